/*
 * Built from a picked PhotoModel, whose identity and location fields it copies. The fields saying
 * where and for whom the file goes stay null, and isInternalFile false, until the caller sets
 * them.
 */
package com.garbelix.operations.service.upload.bean;

import com.garbelix.photoselector.model.PhotoModel;

/**
 * One file to upload: the picked file, and where and for whom it goes.
 */
public class UploadFileInfoJ {
    public long id;
    public String uploadId;
    public String itemId;
    public String moduleName;
    public String channelIdentify;
    public String type;
    public String name;
    public long size;
    public String uri;
    public String absoluteFileSystemPath;
    /** A file of the app's own, sent from its path under a fresh name. */
    public boolean isInternalFile;

    public UploadFileInfoJ(PhotoModel model) {
        id = model.getId();
        type = model.getType();
        name = model.getName();
        size = model.getSize();
        uri = model.getUri();
        absoluteFileSystemPath = model.getAbsoluteFileSystemPath();
    }
}
