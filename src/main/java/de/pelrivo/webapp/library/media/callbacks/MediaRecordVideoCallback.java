/*
 * Handles a video returned from camera recording: the first video's original path is saved as the
 * last used media, and the video goes with the callback id to the take-video dispatch.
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

public class MediaRecordVideoCallback implements VideoPickerCallback {
	private static final String TAG = MediaPickerCallback.class.getSimpleName();
	String callbackId;
	Context context;

	public MediaRecordVideoCallback(Context context, String callbackId) {
		this.callbackId = callbackId;
        this.context = context;
	}

	@Override
	public void onError(String message) {

	}

	@Override
	public void onVideosChosen(List<ChosenVideo> list) {
		if (list.size() > 0) {
			SettingsHelper.set(context, MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE, list.get(0).getOriginalPath());
			// Called without a null check, so the dispatcher must exist before a recording result
			// arrives; an empty list skips both steps.
			JavaScriptDispatcher.getInstance().dispatchTakeVideoClicked(this.callbackId, list.get(0));
		}
	}
}
