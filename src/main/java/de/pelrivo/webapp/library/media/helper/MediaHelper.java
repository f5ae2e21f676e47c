/*
 * Lets an Activity pick images or videos through the multipicker MediaPicker, with results going
 * to a MediaPickerCallback once the result Intent is passed to setIntentData.
 * chooseImageFromGallery takes a separate path: it starts the system image picker directly. Its
 * result therefore comes back to the Activity under the MediaManager request code rather than
 * through the picker callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;

import java.io.File;

public class MediaHelper {

    private final MediaPicker picker;

    /**
     * Thumbnails, preview images and metadata are all requested for each item.
     */
    public MediaHelper(Activity activity, MediaPickerCallback mediaPickerCallback) {
        picker = new MediaPicker(activity);
        picker.setMediaPickerCallback(mediaPickerCallback);

        picker.shouldGenerateThumbnails(true);
        picker.shouldGenerateMetadata(true);
        picker.shouldGeneratePreviewImages(true);
        picker.setCacheLocation(400);
    }

    /**
     * No picker: picMediaFromGallery and setIntentData do nothing, while chooseImageFromGallery
     * still works because it never touches the picker.
     */
    public MediaHelper() {
        picker = null;
    }

    public static File getFilesDirectory(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getImageFilesDirectoryName() {
        return Environment.DIRECTORY_PICTURES;
    }

    public void chooseImageFromGallery(Activity activity) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(galleryIntent, MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X);
    }

    public void picMediaFromGallery() {
        if (picker != null) {
            picker.pickMedia();
        }
    }

    public void setIntentData(Intent data) {
        if (picker != null) {
            picker.submit(data);
        }
    }
}
