package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Starts uCrop for a taken or picked image. The cropped file is written to the app's external
 * pictures directory, and the result arrives in the activity's onActivityResult with
 * UCrop.REQUEST_CROP; UCrop.getOutput gives its file:// Uri.
 */
public class CropImageUtil {

    private CropImageUtil() {
    }

    /**
     * aspectRatio has the form "x:y", e.g. "16:9". Null, empty or unreadable values leave the crop
     * frame free.
     */
    public static void cropImageForCamera(Uri source, Activity activity, String aspectRatio) {
        UCrop crop = UCrop.of(source, Uri.fromFile(createCropFile(activity)));

        float[] ratio = parseAspectRatio(aspectRatio);
        if (ratio != null) {
            crop = crop.withAspectRatio(ratio[0], ratio[1]);
        }
        crop.start(activity);
    }

    public static void cropImageForGallery(String filePath, Activity activity) {
        UCrop.of(Uri.fromFile(new File(filePath)), Uri.fromFile(createCropFile(activity))).start(activity);
    }

    /**
     * Reads the file path of a media store Uri. Uris without a data column (file:// or other
     * providers) give their path part.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentUri.getPath();
    }

    private static File createCropFile(Context context) {
        // The time in milliseconds names each cropped file, beside the photos CameraFragment takes.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + "_cropped.jpg");
    }

    private static float[] parseAspectRatio(String aspectRatio) {
        if (aspectRatio == null) {
            return null;
        }
        String[] parts = aspectRatio.split(":");
        if (parts.length != 2) {
            return null;
        }
        try {
            float x = Float.parseFloat(parts[0].trim());
            float y = Float.parseFloat(parts[1].trim());
            return x > 0 && y > 0 ? new float[]{x, y} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
