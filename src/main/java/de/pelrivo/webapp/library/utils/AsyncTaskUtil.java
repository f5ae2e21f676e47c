/*
 * Holds two AsyncTask subclasses for network work off the main thread. AudioAsync streams a URL's
 * body into a given file descriptor and reports whether it arrived whole. BitmapAsync fetches an
 * image described by a JSON string, posting form data when the JSON has some, and decodes it. Both
 * turn failures into a false or null result instead of throwing.
 */
package de.pelrivo.webapp.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class AsyncTaskUtil {
  public static class AudioAsync extends AsyncTask<String, String, Boolean> {
    String tag = getClass().getSimpleName();
    /**
     * Destination for the downloaded bytes; it must be open for writing, or the copy fails and
     * false is returned.
     */
    private final FileDescriptor fileDescriptor;

    public AudioAsync(FileDescriptor fileDescriptor) {
      this.fileDescriptor = fileDescriptor;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(@NotNull String... strings) {
      // downloads the audio file and writes it to the file descriptor; false when that failed
      try {
        // A call without arguments throws inside the try and also ends as false.
        String paramString = strings[0];
        if (StringUtils.isEmpty(paramString)) return false;
        final URLConnection connection = new URL(paramString).openConnection();
        long total = 0;
        try (DataInputStream in = new DataInputStream(connection.getInputStream());
             DataOutputStream os = new DataOutputStream(new FileOutputStream(fileDescriptor))) {
          // Copies in 8192-byte chunks and counts the total as a long, so sizes past the int range
          // are counted correctly.
          final byte[] bytes = new byte[8192];
          int read;
          while ((read = in.read(bytes)) != -1) {
            os.write(bytes, 0, read);
            // With a declared length of 1000 bytes and 800 received, the final check returns
            // false; an undeclared length of -1 accepts any total.
            total += read;
          }
          os.flush();
        }
        // a download that broke off before the length the server gave failed too
        return connection.getContentLengthLong() < 0 || total == connection.getContentLengthLong();
      } catch (Exception e) {
        Log.e(tag, "Audio download failed", e);
      }

      // Reached after any exception, such as a malformed URL, a connection error or a failed
      // write.
      return false;
    }

    /**
     * These overrides only call through to AsyncTask and add no behavior.
     */
    @Override
    protected void onPostExecute(@Nullable Boolean downloaded) {
      super.onPostExecute(downloaded);
    }

    @Override
    protected void onProgressUpdate(String... text) {
      super.onProgressUpdate(text);
    }
  }

  //static class that extends AsyncTask
  public static class BitmapAsync extends AsyncTask<String, String, Bitmap> {
    String tag = getClass().getSimpleName();

    /**
     * Joins URL-encoded pairs with &, using UTF-8 for both sides: ("q", "a b") and ("n", "1") give
     * q=a+b&n=1, and an empty list gives an empty string.
     */
    private String buildFormBody(List<Pair<String, String>> params) throws UnsupportedEncodingException {
      StringBuilder result = new StringBuilder();
      boolean first = true;

      for (Pair<String, String> pair : params) {
        if (first)
          first = false;
        else
          result.append("&");

        result.append(URLEncoder.encode(pair.first, "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(pair.second, "UTF-8"));
      }

      return result.toString();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(@NotNull String... strings) {
      try {
        // The argument is a JSON object. A missing "url" throws JSONException and ends as null,
        // and an empty one returns null directly.
        JSONObject paramObject = new JSONObject(strings[0]);
        if (StringUtils.isEmpty(paramObject.getString("url")))
          return null;

        String url = paramObject.getString("url");
        URL urlObj = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();

        List<Pair<String, String>> params = new ArrayList<>();
        JSONObject jsonObject = paramObject.optJSONObject("data");
        // with form data the image is requested by POST
        if (jsonObject != null) {
          httpURLConnection.setRequestMethod("POST");
          httpURLConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
          httpURLConnection.setRequestProperty("Accept", "*/*");
          httpURLConnection.setDoInput(true);
          httpURLConnection.setDoOutput(true);
          Iterator<String> keys = jsonObject.keys();

          // Pairs with an empty key or value are left out of the body.
          while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))
              params.add(new Pair<>(key, value));
          }
          // The whole body is written and closed before getInputStream is called to read the
          // response.
          OutputStream os = httpURLConnection.getOutputStream();
          BufferedWriter writer = new BufferedWriter(
                  new OutputStreamWriter(os, StandardCharsets.UTF_8));
          writer.write(buildFormBody(params));

          writer.flush();
          writer.close();
          os.close();
        }

        // Without form data the connection keeps its default GET method. decodeStream returns null
        // for bytes it cannot decode, and the connection is disconnected either way.
        try (InputStream is = httpURLConnection.getInputStream()) {
          return BitmapFactory.decodeStream(is);
        } finally {
          httpURLConnection.disconnect();
        }
      } catch (Exception e) {
      }

      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
    }

    @Override
    protected void onProgressUpdate(String... text) {
      super.onProgressUpdate(text);
    }
  }
}
