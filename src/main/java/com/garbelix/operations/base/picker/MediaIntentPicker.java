/*
 * Widens the image picker to videos as well, with its own request code and a 50 MB limit. The
 * parent's single and multiple intents and its error toasts are reused through the createIntent
 * override.
 */
package com.garbelix.operations.base.picker;

import android.app.Activity;
import android.content.Intent;

/**
 * Picks images and videos with the system's picker.
 */
public class MediaIntentPicker extends ImageIntentPicker {

    public static final int REQUEST_CODE = 10012;

    private static final long MAX_SIZE = 50 * 1024 * 1024;

    public MediaIntentPicker(Activity activity) {
        super(activity);
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    protected Intent createIntent() {
        Intent intent = super.createIntent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        return intent;
    }

    @Override
    public long getFileMaxSize() {
        return MAX_SIZE;
    }

    @Override
    public boolean isMimeTypeValid(String mimeType) {
        return super.isMimeTypeValid(mimeType) || (mimeType != null && mimeType.startsWith("video/"));
    }

    @Override
    public String getType(String mimeType) {
        // Anything that isn't video counts as image, null included.
        return mimeType != null && mimeType.startsWith("video/") ? "video" : "image";
    }
}
