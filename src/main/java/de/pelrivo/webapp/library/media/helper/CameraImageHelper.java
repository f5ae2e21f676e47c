/*
 * Wraps the multipicker CameraImagePicker so an Activity can take a photo or pick an image. The
 * result reaches the ImagePickerCallback after the Activity passes its result Intent to
 * setIntentData.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

import java.io.File;

public class CameraImageHelper {

    private final CameraImagePicker picker;

    /**
     * Requests thumbnails and metadata with each image.
     */
    public CameraImageHelper(Activity activity, ImagePickerCallback imagePickerCallback) {
        picker = new CameraImagePicker(activity);
        picker.setImagePickerCallback(imagePickerCallback);
        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
        picker.setCacheLocation(400);
    }

    /**
     * No picker: the gallery pick and setIntentData do nothing, and takePicture needs the other
     * constructor.
     */
    public CameraImageHelper() {
        picker = null;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable.
     */
    public static File getFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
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

    public  String takePicture() {
        return picker.pickImage();
    }
}
