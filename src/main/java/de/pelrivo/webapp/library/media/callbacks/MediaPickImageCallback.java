/*
 * Handles images returned by the picker library for a gallery selection: the first image's
 * original path is saved under the last-used-media preference, and the image is sent with its
 * callback id to the web layer's select-media dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickImageCallback implements ImagePickerCallback {
	private static final String TAG = MediaPickerCallback.class.getSimpleName();
	String callbackId;
	Context context;

	public MediaPickImageCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
        this.context = context;
	}

	@Override
	public void onError(String message) {

	}

	@Override
	public void onImagesChosen(List<ChosenImage> list) {
		// Only the first image is used and an empty list does nothing; with no dispatcher the path
		// is still saved.
		if (list.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
			if (JavaScriptDispatcher.getInstance() != null) {
				JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(this.callbackId, list.get(0));
			}
		}
	}
}
