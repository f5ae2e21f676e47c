/*
 * Wraps the multipicker CameraVideoPicker so an Activity can record a video. The result reaches
 * the VideoPickerCallback once the Activity passes its result Intent to setIntentData.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import java.io.File;

public class CameraVideoHelper {

    private final CameraVideoPicker picker;

    /**
     * Requests preview images and metadata with each video.
     */
    public CameraVideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {
        picker = new CameraVideoPicker(activity);
        picker.setVideoPickerCallback(videoPickerCallback);
        picker.shouldGeneratePreviewImages(true);
        picker.shouldGenerateMetadata(true);
        picker.setCacheLocation(400);
    }

    /**
     * No picker: setIntentData does nothing, and recordVideo needs the other constructor.
     */
    public CameraVideoHelper() {
        picker = null;
    }

    public static File getFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Returns the name of the standard Pictures folder, not a path.
     */
    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
    }

    public String recordVideo() {
        return picker.pickVideo();
    }

    public  void setIntentData(Intent data) {
        if (picker != null) {
            picker.submit(data);
        }
    }
}
