/*
 * Runs the system content picker for images. The overrides are the hooks IntentBasePicker
 * declares: the intent for one or several files, the size limit, which MIME types are accepted and
 * how each is labelled, and which error toast to show. Results come back through the activity's
 * onActivityResult under this picker's request code, where PickerManager matches them.
 */
package com.garbelix.operations.base.picker;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.garbelix.operations.sdk.R;

/**
 * Picks images with the system's picker.
 */
public class ImageIntentPicker extends IntentBasePicker {

    /**
     * Differs from MediaIntentPicker's 10012, so PickerManager can tell the two results apart.
     */
    public static final int REQUEST_CODE = 10011;

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long MAX_SIZE = 5 * 1024 * 1024;

    public ImageIntentPicker(Activity activity) {
        super(activity);
    }

    /**
     * MediaIntentPicker overrides this, so each picker's startActivityForResult carries its own
     * code.
     */
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    protected Intent createIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    @Override
    public void pickUpSingle() {
        activity.startActivityForResult(createIntent(), getRequestCode());
    }

    @Override
    public void pickUpMultiple() {
        Intent intent = createIntent();
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, getRequestCode());
    }

    @Override
    public void showCountMaxError() {
        showError(activity.getString(R.string.ops_picker_count_max, currentLimitCount));
    }

    @Override
    public void showFileTooLargeError() {
        showError(activity.getString(R.string.ops_picker_file_too_large));
    }

    @Override
    public void showFileFormatIllegalError() {
        showError(activity.getString(R.string.ops_picker_format_illegal));
    }

    private void showError(String message) {
        // When S_ALLOW_TOAST_FAILED is false, all three error toasts are silent.
        if (S_ALLOW_TOAST_FAILED) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public long getFileMaxSize() {
        return MAX_SIZE;
    }

    @Override
    public boolean isMimeTypeValid(String mimeType) {
        // A null type fails; "image/png" passes, "video/mp4" does not.
        return mimeType != null && mimeType.startsWith("image/");
    }

    @Override
    public String getType(String mimeType) {
        return "image";
    }
}
