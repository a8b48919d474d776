/*
 * Base for pickers that get media through a system intent and turn the returned Intent into
 * PhotoModel entries. pickup hides the soft keyboard, then (delayed if the keyboard was open)
 * records the requested count and item id and calls the subclass's single or multiple pick. When
 * the result comes back, createPhotoModels reads that stored count to cap multi-selection. It
 * checks each URI's MIME type and size through the subclass hooks, and builds models from the
 * content resolver's metadata. Subclasses supply the pick intents, the limits and the error
 * messages.
 */
package com.garbelix.operations.base.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.garbelix.operations.migrate.utils.MD5;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.UUID;

public abstract class IntentBasePicker implements IPicker {

    private static final String TAG = "BaseMediaPicker";

    /**
     * Used for the content resolver, the focused view and the input method service.
     */
    public Activity activity;

    /**
     * Set by startPickup and read by createPhotoModels, so a pick must start through pickup before
     * its result is processed.
     */
    public int currentLimitCount;

    /**
     * Item id of the current pick, stored together with the count.
     */
    public String currentItemId;

    public static boolean S_ALLOW_TOAST_FAILED = true;

    /**
     * Size and generated name of one picked file. The defaults (0 and "") remain when the provider
     * returns no row.
     */
    public class FileInfo {
        public long fileSize = 0;
        public String name = "";
    }

    public IntentBasePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Gets a numeric media id: first from the URI's last path segment, then by querying _ID for
     * content URIs, otherwise -1.
     */
    private long getIdForUri(Uri uri) {
        String path = uri.getLastPathSegment();
        LogUtils.i(TAG, "LastPathSegment:" + path);
        // Document-style segments such as "image:42" keep the part after the colon, giving 42. A
        // plain "42" parses directly.
        String[] split = path.split(":");
        if (split.length > 1) {
            path = split[1];
        }
        // Stays -1 when parsing fails and the query finds nothing or the scheme is not content.
        long r = -1;
        try {
            r = Long.parseLong(path);
        } catch (Exception e) {
            LogUtils.i(TAG, "getIdForUri failed");
            LogUtils.d(TAG, "", e);

            // Only content URIs can be queried through the resolver. The cursor is closed in the
            // branch and again in finally if an exception left it open.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = null;
                try {
                    cursor = this.activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID);
                            if (columnIndex > -1) {
                                r = cursor.getLong(columnIndex);
                            }
                        }
                        cursor.close();
                        cursor = null;
                    }
                } catch (Exception e2) {
                    LogUtils.i(TAG, "getIdForUri query failed");
                    LogUtils.d(TAG, "", e2);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        return r;
    }

    /**
     * Hides the keyboard before starting the pick. If the keyboard was accepting text, the start
     * waits 300 ms on the focused view. Every exception is logged and swallowed, so the caller
     * gets no failure signal.
     */
    @Override
    public void pickup(final int count, final String itemId, final String format) {
        LogUtils.d(TAG, "want to pickup count:" + count);
        // 隐藏软键盘
        View view = activity.getCurrentFocus();
        // Stays false when there is no focused view, because getWindowToken then throws inside the
        // try and the pick starts immediately.
        boolean isOpen = false;
        try {
            InputMethodManager imm = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                LogUtils.d(TAG, "isActive:" + imm.isActive());
                LogUtils.d(TAG, "isActive view:" + imm.isActive(view));
                LogUtils.d(TAG, "isAcceptingText :" + imm.isAcceptingText());
                isOpen = imm.isAcceptingText();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        try {
            // The delay needs a view to post on. Without one, or with the keyboard closed, the
            // pick starts right away on the calling thread.
            if (view != null && isOpen) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startPickup(count, itemId, format);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "", e);
                        }
                    }
                }, 300);
            } else {
                startPickup(count, itemId, format);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    /**
     * Stores the limit and item id before picking, so createPhotoModels can compare the selection
     * against this count.
     */
    private void startPickup(int count, String itemId, String format) {
        this.currentLimitCount = count;
        this.currentItemId = itemId;
        // Only exactly 1 takes the single path. Any other value, including 0 or a negative one,
        // asks for multiple.
        if (1 == count) {
            pickUpSingle();
        } else {
            pickUpMultiple();
        }

    }

    public abstract void pickUpSingle();

    public abstract void pickUpMultiple();

    public abstract void showCountMaxError();

    public abstract void showFileTooLargeError();

    public abstract void showFileFormatIllegalError();

    public abstract long getFileMaxSize();

    /**
     * Used by createPhotoModels to reject a URI's type before any size check.
     */
    public abstract boolean isMimeTypeValid(String mimeType);

    /**
     * Maps the MIME type to the value stored as the PhotoModel type.
     */
    public abstract String getType(String mimeType);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Reads size and display name from the provider, and replaces the name with its MD5 digest
     * plus an extension derived from the MIME type.
     */
    public FileInfo getFileInfo(String mimeType, Uri uri) {
        Cursor cursor = null;
        FileInfo info = new FileInfo();
        try {
            cursor = this.activity.getContentResolver().query(uri, null, null, null, null);
            // With no cursor or no row, the defaults stay and no extension is added, giving size 0
            // and an empty name.
            if (cursor != null && cursor.moveToFirst()) {
                int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // Size 0 means unknown here, and it always passes the max-size check.
                if (!cursor.isNull(sizeColumnIndex)) {
                    info.fileSize = cursor.getLong(sizeColumnIndex);
                }

                int nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (!cursor.isNull(nameColumnIndex)) {
                    info.name = cursor.getString(nameColumnIndex);

                    // The display name is hashed, so the uploaded name does not reveal the
                    // original file name.
                    MD5 encoder = new MD5();
                    info.name = encoder.getMD5ofStr(info.name);
                }

                // For image/jpeg the map gives "jpg", so the name ends in ".jpg".
                String type = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                info.name = info.name + "." + type;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
            // On any query failure a random UUID name with the MIME extension is used, and the
            // size stays 0.
            String type = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            info.name = UUID.randomUUID().toString() + "." + type;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        LogUtils.i(TAG, "name:" + info.name + ",size:" + info.fileSize);
        return info;
    }


    /**
     * Turns the picker's activity result into a PickResult. A canceled pick, no data, API level
     * below 16 or no URI at all give CANCEL. A bad type, an oversized file or too many items give
     * FAILURE, after calling the subclass's error hook.
     */
    public PickResult createPhotoModels(int resultCode, Intent data) {
        PickResult result = new PickResult();
        if (resultCode != Activity.RESULT_OK) {
            LogUtils.i(TAG, "resultCode:" + resultCode);
            result.setStatus(PickResult.Status.CANCEL);
            return result;
        }

        // data是空的
        if (null == data) {
            LogUtils.e(TAG, "data is null");
            result.setStatus(PickResult.Status.CANCEL);
            return result;
        }

        // ClipData, used by the multi-select path, is only read on API 16 and above, so older
        // devices always report CANCEL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            result.setStatus(PickResult.Status.CANCEL);
            return result;
        }

        // A single getData URI takes precedence, and ClipData is consulted only when it is null.
        Uri uri = data.getData();
        if (null != uri) {
            // 单图片类型
            LogUtils.i(TAG, "pick up one pic");
            LogUtils.d(TAG, "uri:" + uri.toString());
            String mimeType = activity.getContentResolver().getType(uri);
            LogUtils.i(TAG, "mimeType:" + mimeType);
            boolean filterFormat = isMimeTypeValid(mimeType);
            if (!filterFormat) {
                LogUtils.i(TAG, "invalid mimeType:" + mimeType);
                result.setStatus(PickResult.Status.FAILURE);
                showFileFormatIllegalError();
                return result;
            }
            FileInfo fileInfo = getFileInfo(mimeType, uri);
            // The check uses >=, so a file exactly at the limit fails: with a max of 10 bytes, a
            // 10-byte file gives FAILURE.
            if (fileInfo.fileSize >= getFileMaxSize()) {
                result.setStatus(PickResult.Status.FAILURE);
                showFileTooLargeError();
                return result;
            }
            PhotoModel photoModel = new PhotoModel("");
            photoModel.setId(getIdForUri(uri));
            photoModel.setType(getType(mimeType));
            photoModel.setName(fileInfo.name);
            photoModel.setAbsoluteFileSystemPath("");
            photoModel.setUri(uri.toString());
            photoModel.setSize(fileInfo.fileSize);

            ArrayList<PhotoModel> models = new ArrayList<>();
            models.add(photoModel);
            result.setStatus(PickResult.Status.SUCCESS);
            result.setPhotoModels(models);
            return result;
        }

        // When ClipData is absent too, the intent carried nothing, so this counts as CANCEL rather
        // than FAILURE.
        ClipData clipData = data.getClipData();
        if (null == clipData) {
            LogUtils.e(TAG, "getClipData is null.");
            result.setStatus(PickResult.Status.CANCEL);
            return result;
        }

        LogUtils.i(TAG, "pick up mutil pic:" + data.getClipData().getItemCount());
        // Uses the count stored by startPickup: with a limit of 9, selecting 10 items fails the
        // whole pick.
        if (data.getClipData().getItemCount() > currentLimitCount) {
            LogUtils.i(TAG, "Exceed maximum quantity, pick:" + data.getClipData().getItemCount() + ",wanted:" + currentLimitCount);
            result.setStatus(PickResult.Status.FAILURE);
            showCountMaxError();
            return result;
        }
        ArrayList<PhotoModel> models = new ArrayList<>();
        // Any item that fails a check aborts the whole result. No partial list is returned, and
        // the models built so far are discarded.
        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
            uri = data.getClipData().getItemAt(i).getUri();
            LogUtils.d(TAG, "index:" + i);
            LogUtils.d(TAG, "uri:" + uri.toString());
            String mimeType = activity.getContentResolver().getType(uri);
            LogUtils.i(TAG, "mimeType:" + mimeType);
            boolean filterFormat = isMimeTypeValid(mimeType);
            // One bad item fails the whole selection and shows the format error once.
            if (!filterFormat) {
                LogUtils.i(TAG, "index:" + i + ", invalid mimeType:" + mimeType);
                result.setStatus(PickResult.Status.FAILURE);
                showFileFormatIllegalError();
                return result;
            }

            FileInfo fileInfo = getFileInfo(mimeType, uri);
            if (fileInfo.fileSize >= getFileMaxSize()) {
                result.setStatus(PickResult.Status.FAILURE);
                showFileTooLargeError();
                return result;
            }
            PhotoModel photoModel = new PhotoModel("");
            photoModel.setId(getIdForUri(uri));
            photoModel.setType(getType(mimeType));
            photoModel.setName(fileInfo.name);
            photoModel.setAbsoluteFileSystemPath("");
            photoModel.setUri(uri.toString());
            photoModel.setSize(fileInfo.fileSize);
            models.add(photoModel);
        }
        result.setStatus(PickResult.Status.SUCCESS);
        result.setPhotoModels(models);
        return result;
    }

}
