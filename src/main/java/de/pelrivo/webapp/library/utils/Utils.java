/*
 * Static helpers used across the library. They convert between Bundle, Map and JSON, read streams
 * into bytes, and turn URLs into document ids, MD5 hex strings, file names, extensions, MIME types
 * and folder names. They also check free storage against a threshold read from manifest metadata,
 * and cover small Android checks such as Play Services availability, hiding the keyboard and
 * requiring the main thread.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Values go through JSONObject.wrap. A key whose put throws is skipped. A null or empty bundle
     * gives an empty JSONObject.
     */
    public static JSONObject bundleToJSON(Bundle bundle) {

        if (bundle != null && bundle.size() > 0) {
            JSONObject json = new JSONObject();
            for (String key : bundle.keySet()) {
                try {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    // ignore
                }
            }
            return json;
        }

        return new JSONObject();
    }

    /**
     * Values are copied as they are stored, with no type conversion. A null bundle gives an empty
     * map.
     */
    public static Map<String, Object> bundleToMap(Bundle bundle) {

        Map<String, Object> map = new HashMap<>();

        if (bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }

        return map;
    }

    public static boolean checkDeviceMemory(Context context) {

        // The check is strict: with a threshold of 100, more than 104,857,600 bytes must be free.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // the threshold is given in megabytes
        return stat.getAvailableBytes() > (getMemoryThresholdFromMetadata(context) * 1024L * 1024L);
    }

    /**
     * Reads until read returns -1 and leaves the stream open, so closing it is the caller's job.
     */
    public static byte[] consumeInputStream(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        for (; ; ) {
            int rsz = in.read(buffer);

            if (rsz < 0)
                break;

            out.write(buffer, 0, rsz);
        }

        out.flush();

        return out.toByteArray();
    }

    public static Map<String, String> convertBundleToMap(Bundle bundle) {

        Map<String, String> map = new HashMap<>();

        if (bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                // Bundle.getString yields null for a value that is not a String, so such keys map
                // to null.
                map.put(key, bundle.getString(key));
            }
        }

        return map;
    }

    public static Bundle convertMapToBundle(Map<String, String> map) {

        Bundle bundle = new Bundle();

        if (map == null) {
            return bundle;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        return bundle;
    }

    public static String convertUrlToDocId(String url) {

        // Every slash is replaced, for example "a/b/c" becomes "a|b|c".
        return url.replace("/", "|");
    }

    public static String convertUrlToMD5(String url) {

        // Both null and empty URLs give null, as does any exception while hashing.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");

            // Characters outside US-ASCII encode as '?', so URLs that differ only in such
            // characters share a hash.
            md5.update(url.getBytes(StandardCharsets.US_ASCII));

            byte[] digest = md5.digest();

            BigInteger bigInt = new BigInteger(1, digest);
            // zero-padded hex, two digits per digest byte
            return String.format("%0" + (digest.length * 2) + "x", bigInt);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void disableLogging() {

        // Both the handler and the logger are set to OFF, so nothing at any level is published for
        // that logger name.
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.OFF);

        Logger logger = Logger.getLogger("com.cloudant");
        logger = Logger.getLogger("com.cloudant");
        logger.addHandler(handler);
        logger.setLevel(Level.OFF);
    }

    public static String extractEpisodeIdFromDownloadID(String downloadId) {

        if (StringUtils.isEmpty(downloadId)) {
            return "";
        }

        // The text before the first dash, so "42-3" gives "42". StringUtils.split skips empty
        // tokens, so "-7-1" gives "7".
        return StringUtils.split(downloadId, "-")[0];
    }

    public static String generateFileNameFromUrl(String fileUrl) {

        // The extension comes from the MIME type, not straight from the URL. An unknown type gives
        // a name with no extension.
        String mimeType = getMimeType(fileUrl);
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType);

        extension = StringUtils.isEmpty(extension) ? "" : "." + extension;

        String lowerCase = StringUtils.lowerCase(UUID.randomUUID().toString());
        return lowerCase + extension;
    }

    public static InputStream getByteStream(String value) {

        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    public static File getCloudantStoreFile(Context context) {

        return context.getDir(Constants.CLOUDANT_STORE_FOLDER, Context.MODE_PRIVATE);
    }

    public static String getDocIdFromAssetsUrl(String url) {

        // The cut is made after the last occurrence of the scheme. The result then has every '/'
        // turned into '|'.
        if (StringUtils.startsWith(url, Constants.FILE_PROTOCOL)) {
            //  Remove the scheme, keeping the leading slash of the path
            url = url.substring(url.lastIndexOf(Constants.FILE_PROTOCOL) + Constants.FILE_PROTOCOL.length() - 1);
        }

        return convertUrlToDocId(url);
    }

    public static String getExtension(String path) {

        if (path.contains(".")) {
            // Only the last dot in the whole path counts, so "dir.v2/file" gives "v2/file". A path
            // with no dot gives null.
            return path.substring(path.lastIndexOf('.') + 1);
        }
        return null;
    }

    public static String getFolderNameForFile(String url) {

        // Lowercasing makes the match case-insensitive. A URL with no extension gives "" and falls
        // to "others".
        String ext = FilenameUtils.getExtension(url).toLowerCase();

        switch (ext) {

            case "mp3":
            case "wav":
            case "aac":
            case "ogg":
            case "wma":
            case "flac":
            case "m4a":
            case "mp4":
                return "audio";

            default:
                return "others";
        }
    }

    public static int getMemoryThresholdFromMetadata(Context context) {

        int memoryCheckThreshold = Constants.DEFAULT_MEMORY_THRESHOLD;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // Missing metadata, a missing key, or a value of zero or less all fall back to the
            // default. The default also stays if the package lookup throws.
            memoryCheckThreshold = applicationInfo.metaData == null ? 0
                    : applicationInfo.metaData.getInt("com.pelrivo.library.MEMORY_CHECK_THRESHOLD", 0);

            if (memoryCheckThreshold <= 0) {
                memoryCheckThreshold = Constants.DEFAULT_MEMORY_THRESHOLD;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return memoryCheckThreshold;
    }

    public static String getMimeType(String fileUrl) {

        // Returns null when the URL has no extension or the extension has no known MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        String type = null;

        if (StringUtils.isNotEmpty(extension)) {
            type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
        }

        return type;
    }

    public static Map<String, String> getResponseHeaders() {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/json");
        return headers;
    }

    public static int getUnixTimestamp() {

        // Seconds since the epoch, cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void hideSoftInput(Activity activity) {

        // Acts only for MainActivity and only while a view has focus. Otherwise nothing happens.
        if (activity instanceof MainActivity) {
            View view = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isQueryParamExists(Uri path, String key) {

        if (key == null) {
            return false;
        }

        // A key whose value is present but empty counts as absent, just like a null key.
        return StringUtils.isNotEmpty(path.getQueryParameter(key));
    }

    public static void verifyThread() {

        // Compares against the main looper's thread, and throws a RuntimeException when called
        // from any other thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Yooo!!! Player handling should always be done on Main Thread!");
        }
    }
}
