/*
 * Stand-in for the ImagePicker builder of the nguyenhoanglam image picker, which no registry
 * serves. The look-and-feel setters the app calls are accepted and have no effect; start() opens
 * ImagePickerActivity, which returns one picked image to the activity as request code 100 with the
 * extra "ImagePickerImages".
 */
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    public static final int REQUEST_CODE = 100;
    public static final String EXTRA_IMAGES = "ImagePickerImages";

    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker setToolbarColor(String color) { return this; }

    public ImagePicker setStatusBarColor(String color) { return this; }

    public ImagePicker setToolbarTextColor(String color) { return this; }

    public ImagePicker setToolbarIconColor(String color) { return this; }

    public ImagePicker setProgressBarColor(String color) { return this; }

    public ImagePicker setBackgroundColor(String color) { return this; }

    /**
     * cameraOnly and showCamera are dropped. The stub's screen always asks the system for existing
     * content and never opens the camera, which the library does when these are set.
     */
    public ImagePicker setCameraOnly(boolean cameraOnly) { return this; }

    public ImagePicker setMultipleMode(boolean multipleMode) { return this; }

    public ImagePicker setFolderMode(boolean folderMode) { return this; }

    public ImagePicker setShowCamera(boolean showCamera) { return this; }

    public ImagePicker setFolderTitle(String title) { return this; }

    public ImagePicker setDoneTitle(String title) { return this; }

    public ImagePicker setSavePath(String path) { return this; }

    public void start() {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), REQUEST_CODE);
    }
}
