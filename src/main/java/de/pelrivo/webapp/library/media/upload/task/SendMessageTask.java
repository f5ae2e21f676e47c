/*
 * Posts a map of parameters as an url-encoded form to a fixed URL on a background thread, then
 * reports success or failure to an IUploadResult listener once the request has finished.
 */
package de.pelrivo.webapp.library.media.upload.task;

import android.os.AsyncTask;

import de.pelrivo.webapp.library.utils.UploadTask;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendMessageTask extends AsyncTask<HashMap<String, String>, Void, Integer> {
	private UploadTask.IUploadResult listener;
	private String url;

	public SendMessageTask(String url) {
		this.url = url;
	}

	private void notifyFailure(String targetId, final String message) {
		if (listener != null) {
			listener.onUploadFailure(targetId, message);
		}
	}

	private void notifySuccess(String targetId, final String message) {
		if (listener != null) {
			listener.onUploadSuccess(targetId, message);
		}
	}

	public void setListener(UploadTask.IUploadResult listener) {
		this.listener = listener;
	}

	@Override
	@SafeVarargs
	protected final Integer doInBackground(HashMap<String, String>... params) {
		// Stays 0 when the URL, connection or write fails, and onPostExecute then reports a
		// failure for it.
		int responseCode = 0;
		URL requestUrl;

		try {
			requestUrl = new URL(url);
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) requestUrl.openConnection();
				// A read timeout of 10 s and a connect timeout of 15 s apply. A timeout throws and
				// leaves the code at 0.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// build the url-encoded request body
				StringBuilder result = new StringBuilder();
				boolean first = true;

				// Only the first map is used, and with none or an empty map the body is empty. A
				// map {a=1, b=x y} gives a=1&b=x+y, in the map's iteration order.
				if (params.length > 0) {
					HashMap<String, String> parameter = params[0];

					for (Map.Entry<String, String> entry : parameter.entrySet()) {
						if (first) {
							first = false;
						} else {
							result.append("&");
						}

						result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
						result.append("=");
						result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}

				OutputStream out = urlConnection.getOutputStream();
				DataOutputStream wr = new DataOutputStream(out);
				try {
					// After URL encoding the body is ASCII, so writeBytes, which keeps only the
					// low byte of each char, loses nothing.
					wr.writeBytes(result.toString());
					wr.flush();
				} finally {
					wr.close();
				}

				// read response
				String responseMessage = urlConnection.getResponseMessage();

				urlConnection.disconnect();
				responseCode = urlConnection.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseCode;
	}

	@Override
	protected void onPostExecute(Integer response) {

		// Only 200 and 204 count as success. A 0 from a failed request and every other status go
		// to failure, both with an empty id and message.
		if (response == 200 || response == 204) {
			notifySuccess("", "");
		} else {
			notifyFailure("", "");
		}
	}

	public SendMessageTask() {
	}
}
