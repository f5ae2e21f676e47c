/*
 * Takes the URI of a CameraX photo, saves its string form as the last used media and forwards it
 * with the callback id to the take-picture CameraX dispatch; the dispatcher must already exist.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class MediaTakeImageCameraXCallback {
	String callbackId;
	Context context;

	public MediaTakeImageCameraXCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
		this.context = context;
	}

	public void imageChosen(Uri uri) {
		SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, uri.toString());
		JavaScriptDispatcher.getInstance().dispatchTakePictureClickedCameraX(this.callbackId, uri);
	}
}
