/*
 * Handles videos picked from the gallery: the first video's original path is saved as the last
 * used media, and the video is passed with the callback id to the select-media dispatch.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickVideoCallback implements VideoPickerCallback {
	private static final String TAG = MediaPickerCallback.class.getSimpleName();
	String callbackId;
	Context context;

	public MediaPickVideoCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
        this.context = context;
	}

	@Override
	public void onError(String message) {

	}

	@Override
	public void onVideosChosen(List<ChosenVideo> list) {
		// Extra videos are ignored and an empty list does nothing; a missing dispatcher skips only
		// the dispatch, not the save.
		if (list.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
			if (JavaScriptDispatcher.getInstance() != null) {
				JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(this.callbackId, list.get(0));
			}
		}
	}
}
