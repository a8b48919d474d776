/*
 * A plain holder that PickerManager fills: the picker builds it with a status and files, then the
 * manager sets the type. Every field is null until set.
 */
package com.garbelix.operations.base.picker;

import com.garbelix.photoselector.model.PhotoModel;

import java.util.ArrayList;

/**
 * What a pick gave: its status, the picked files, and the picker's type ("image" or "media").
 */
public class PickResult {

    public enum Status {
        SUCCESS, FAILURE, CANCEL
    }

    private Status status;
    private ArrayList<PhotoModel> photoModels;
    private String type;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public ArrayList<PhotoModel> getPhotoModels() {
        return photoModels;
    }

    public void setPhotoModels(ArrayList<PhotoModel> photoModels) {
        this.photoModels = photoModels;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
