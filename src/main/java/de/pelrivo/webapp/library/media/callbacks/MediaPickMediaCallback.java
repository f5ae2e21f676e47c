/*
 * Handles mixed picker results: at most one item, the first image or else the first video, has its
 * original path saved as the last used media and is sent with the callback id to the select-media
 * dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickMediaCallback implements MediaPickerCallback {
	private static final String TAG = MediaPickerCallback.class.getSimpleName();
	String callbackId;
	Context context;

	public MediaPickMediaCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
        this.context = context;
	}

	@Override
	public void onError(String message) {

	}

	@Override
	public void onMediaChosen(List<ChosenImage> images, List<ChosenVideo> videos) {
		// Images take priority over videos: with one image and two videos only the image is saved
		// and dispatched; null or empty lists are skipped, and if both are empty nothing happens.
		if (images != null && images.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, images.get(0).getOriginalPath());
			if (JavaScriptDispatcher.getInstance() != null) {
				JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(this.callbackId, images.get(0));
			}
		} else if (videos != null && videos.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, videos.get(0).getOriginalPath());
			if (JavaScriptDispatcher.getInstance() != null) {
				JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(this.callbackId, videos.get(0));
			}
		}
	}
}
