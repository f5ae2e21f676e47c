/*
 * Wraps the multipicker VideoPicker for choosing a gallery video. The Activity starts it with
 * pickVideoFromGallery and passes its result Intent to setIntentData, and the choice then reaches
 * the VideoPickerCallback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

public class VideoHelper {

    private final VideoPicker picker;

    public VideoHelper(Activity activity, VideoPickerCallback videoPickerCallback) {
        picker = new VideoPicker(activity);
        picker.setVideoPickerCallback(videoPickerCallback);
        // Each chosen video also yields preview images and metadata.
        picker.shouldGeneratePreviewImages(true);
        picker.shouldGenerateMetadata(true);
        picker.setCacheLocation(400);
    }

    public  void pickVideoFromGallery() {
        if (picker != null) {
            picker.pickVideo();
        }
    }

    public  void setIntentData(Intent data) {
        if (picker != null) {
            picker.submit(data);
        }
    }
}
