/*
 * Wraps the multipicker ImagePicker for choosing gallery images. The chosen image reaches the
 * ImagePickerCallback after the Activity passes its result Intent to setIntentData.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

public class ImageHelper {

    private final ImagePicker picker;

    /**
     * Each pick also yields thumbnails and metadata.
     */
    public ImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {
        picker = new ImagePicker(activity);
        picker.setImagePickerCallback(imagePickerCallback);
        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
        picker.setCacheLocation(400);
    }

    /**
     * With no picker, both instance methods do nothing.
     */
    public ImageHelper() {
        picker = null;
    }

    public  void pickImageFromGallery() {
        if (picker != null) {
            picker.pickImage();
        }
    }

    public  void setIntentData(Intent data) {
        if (picker != null) {
            picker.submit(data);
        }
    }
}
