/*
 * Receives a single URI from the CameraX gallery flow, saves its string form as the last used
 * media and forwards it with the callback id to the select-media CameraX dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class MediaPickImageCameraXCallback {
	private static final String TAG = MediaPickerCallback.class.getSimpleName();
	String callbackId;
	Context context;

	public MediaPickImageCameraXCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
		this.context = context;
	}

	public void imageChosen(Uri uri) {
		SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, uri.toString());
		// There is no null check on the dispatcher, so it must exist whenever imageChosen runs.
		JavaScriptDispatcher.getInstance().dispatchSelectMediaClickedCameraX(this.callbackId, uri);
	}
}
