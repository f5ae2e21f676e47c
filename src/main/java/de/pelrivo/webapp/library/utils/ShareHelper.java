/*
 * Builds an ACTION_SEND intent and opens the system chooser for one of three kinds of content,
 * checked in order: image, audio, then plain text. An image is decoded from a JSON description, an
 * http URL or an attachment in the local images document store, then written to the MediaStore
 * images collection. Audio is downloaded into a new MediaStore audio entry, and text joins subject
 * and message. Both fetch helpers block on an AsyncTask result, and any failure in the image or
 * audio path returns without showing a chooser.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import com.cloudant.sync.documentstore.Attachment;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {
    /**
     * The caller fills these fields before calling shareIt; audioURL has no setter and is assigned
     * directly. Empty strings and null both count as absent in the StringUtils checks.
     */
    static public class ShareData {
        public String subject = "";
        public String message = "";
        public String imageUrl = null;
        public String bitmapJSON = null;
        public String audioURL = null;

        public void setBitmapJSON(String bitmapJSON) {
            this.bitmapJSON = bitmapJSON;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }


    /**
     * Blocks the calling thread until the download finishes. Returns false when it failed.
     */
    public static boolean downloadAudioFile(String url, FileDescriptor audioFileDescriptor){
        try {
            AsyncTask<?, ?, ?> task = new AsyncTaskUtil.AudioAsync(audioFileDescriptor).execute(url);
            return Boolean.TRUE.equals(task.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks on task.get() and returns null when the task fails. shareIt passes JSON text here,
     * such as an object whose "url" key holds the image URL, not a bare URL.
     */
    public static Bitmap getImageBitmap(String url) {
        Bitmap bitmap = null;
        try {
            AsyncTask<?, ?, ?> task = new AsyncTaskUtil.BitmapAsync().execute(url);
            bitmap = (Bitmap) task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static void shareIt(Activity activity, ShareData shareData) {
        String title, content;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        title = activity.getString(R.string.dialog_share_title);
        if (StringUtils.isNotEmpty(shareData.bitmapJSON) || StringUtils.isNotEmpty(shareData.imageUrl)) {
            Bitmap bitmap = null;


            // bitmapJSON takes precedence over imageUrl. When bitmapJSON is empty, the check above
            // guarantees imageUrl is non-empty, so the startsWith call never sees null. A value
            // starting with "http", https included, is fetched; any other value is looked up as a
            // document id in the images store.
            if (StringUtils.isNotEmpty(shareData.bitmapJSON)) {
                bitmap = getImageBitmap(shareData.bitmapJSON);
            } else if(shareData.imageUrl.startsWith("http")) {
                JSONObject bitmapJSON = new JSONObject();
                try {
                    bitmapJSON.put("url", shareData.imageUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bitmap = getImageBitmap(bitmapJSON.toString());
            } else {
                try {
                    File dataPath = Utils.getCloudantStoreFile(activity);
                    SyncDocumentStore store = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, dataPath);
                    Attachment imageFile = store.getAttachmentFromDoc(shareData.imageUrl);
                    if(null != imageFile) {
                        // try-with-resources closes the attachment stream after decoding.
                        // decodeStream returns null for data it cannot decode, which then leads to
                        // the early return below.
                        try (InputStream imageStream = imageFile.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(imageStream);
                        }
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }

            if (bitmap != null) {
                // Stores the bitmap in the shared images collection under a name built from the
                // current time in milliseconds. The returned content URI string is what the
                // receiving app reads.
                String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        bitmap, "IMG_" + System.currentTimeMillis(), "");
                if (path == null) {
                    return;
                }
                Uri imageUri = Uri.parse(path);

                // todo: uri describes a image only here
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                if (StringUtils.isNotEmpty(shareData.message))
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareData.message);

                sendIntent.setType("image/*");
            } else {
                return;
            }

        } else if(StringUtils.isNotEmpty(shareData.audioURL)) {
            Uri uri;
            ParcelFileDescriptor parcelFileDescriptor;
            // audio/mpeg is the fallback and is replaced only when the content resolver reports a
            // type for audioURL.
            String musicType = "audio/mpeg";

            ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
            int buildVersion = Build.VERSION.SDK_INT;

            // From Android Q on, the primary external volume is named explicitly; older versions
            // use the fixed external content URI.
            if (buildVersion >= Build.VERSION_CODES.Q) {
                uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            String type = contentResolver.getType(Uri.parse(shareData.audioURL));
            if (StringUtils.isNotEmpty(type)) {
                musicType = type;
            }

            String fileName = URLUtil.guessFileName(shareData.audioURL, null, musicType);
            // The URL names no file: a random name keeps the guessed extension.
            if (StringUtils.startsWithIgnoreCase(fileName, "downloadfile.")) {
                // "downloadfile" is 12 characters, so "downloadfile.mp3" becomes a random UUID
                // followed by ".mp3".
                fileName = UUID.randomUUID().toString() + fileName.substring("downloadfile".length());
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Audio.Media.MIME_TYPE, musicType);
            // RELATIVE_PATH exists only from Q on and puts the file under Music/Audio.
            if (buildVersion >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Audio");
            }

            Uri insertUri = contentResolver.insert(uri, values);
            if (insertUri == null) {
                return;
            }

            try {
                // The entry is opened for writing. The finally block closes the descriptor even if
                // the download throws, and a failure to close ends up in the IOException handler.
                parcelFileDescriptor = contentResolver.openFileDescriptor(insertUri, "w");
                boolean downloaded;
                try {
                    downloaded = downloadAudioFile(shareData.audioURL, parcelFileDescriptor.getFileDescriptor());
                } finally {
                    parcelFileDescriptor.close();
                }
                // No chooser is shown after a failed download.
                if (!downloaded) {
                    return;
                }
                sendIntent.putExtra(Intent.EXTRA_STREAM, insertUri);
                if (StringUtils.isNotEmpty(shareData.message))
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareData.message);

                sendIntent.setType("audio/*");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            sendIntent.setType("text/plain");
            content = "";

            // Example: subject "News" and message "Read this" give the title "News" and the text
            // "News\nRead this". A message alone becomes the text, and it becomes the title only
            // when the resource title is empty.
            if (StringUtils.isNotEmpty(shareData.subject)) {
                title = shareData.subject;
                content = title;
            }

            if (StringUtils.isNotEmpty(shareData.message)) {
                if (StringUtils.isEmpty(title)) title = shareData.message;
                if (StringUtils.isNotEmpty(content)) content += "\n";
                content += shareData.message;
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        }

        // Lets the chosen app read the content URI placed in EXTRA_STREAM. setFlags replaces any
        // flags set earlier on the intent.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(Intent.createChooser(sendIntent, title));
    }
}
