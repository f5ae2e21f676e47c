/*
 * Handles a photo returned from the camera: the first image's original path is saved as the last
 * used media, and the image goes with the callback id to the take-picture dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaTakeImageCallback implements ImagePickerCallback {
	String callbackId;
	Context context;

	public MediaTakeImageCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
        this.context = context;
	}

	@Override
	public void onError(String message) {

	}

	@Override
	public void onImagesChosen(List<ChosenImage> list) {
		if (list.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
			// The dispatcher is used unchecked, so it must already exist; an empty list never
			// reaches this line.
			JavaScriptDispatcher.getInstance().dispatchTakePictureClicked(this.callbackId, list.get(0));
		}
	}
}
