/*
 * Central entry point for media actions: gallery picking of images, videos or mixed media, camera
 * photos and video, and audio recording and playback. Each open or take method picks the
 * permissions for the running SDK level and asks PermissionHelper with its request code. Only when
 * that returns true does it build a new helper around the given callback, launch it and return
 * true; otherwise it returns false and leaves the fields unchanged. The stored helper lets a later
 * set...Data call hand a result Intent to the flow that started it. All audio calls share one
 * lazily created AudioRecordHelper.
 */
package de.pelrivo.webapp.library.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.helper.CameraImageHelper;
import de.pelrivo.webapp.library.media.helper.CameraVideoHelper;
import de.pelrivo.webapp.library.media.helper.ImageHelper;
import de.pelrivo.webapp.library.media.helper.MediaHelper;
import de.pelrivo.webapp.library.media.helper.VideoHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;

public class MediaManager {
	/**
	 * Key under which the picker and camera callbacks store the path or URI of the first chosen
	 * item.
	 */
	public static final String PREF_KEY_LAST_USED_MEDIA_FILE = "pref_last_used_media";
	/**
	 * One helper per flow kind; a successful open or take call replaces it, so only the newest
	 * flow of that kind receives later intent data.
	 */
	private ImageHelper imageHelper;
	private CameraImageHelper cameraImageHelper;
    private VideoHelper videoHelper;
    private CameraVideoHelper cameraVideoHelper;
    private MediaHelper mediaHelper;
    /**
     * Built by whichever audio method runs first and never replaced, so a filename is used only
     * when startAudioRecording is the call that creates it; later filenames are not used.
     */
    private AudioRecordHelper audioRecordHelper;
	private static MediaManager instance;

	private MediaManager() {}

	/**
	 * Returns the same object after the first call, which keeps the helper fields alive between
	 * launching a flow and delivering its result.
	 */
	public static MediaManager getInstance() {
		if (instance == null) {
			instance = new MediaManager();
		}
		return instance;
	}

	public static final int REQUEST_CODE_SELECT_MEDIA = 10001;
	public static final int REQUEST_CODE_SELECT_IMAGE = 10002;
	public static final int REQUEST_CODE_SELECT_VIDEO = 10003;
	public static final int REQUEST_CODE_TAKE_PICTURE = 10004;
	public static final int REQUEST_CODE_RECORD_VIDEO = 10005;
	public static final int REQUEST_CODE_RECORD_AUDIO = 10006;
	public static final int REQUEST_CODE_SELECT_AUDIO = 10007;
    public static final int REQUEST_CODE_UPLOAD_MEDIA = 10008;
	public static final int REQUEST_CODE_SELECT_IMAGE_CAMERA_X = 10009;

    /**
     * Returns false, delivering nothing, when no openMediaGallery or openMediaGalleryCameraX call
     * has stored a helper in this instance.
     */
    public boolean setMediaIntentData(Intent intent) {
		if (mediaHelper != null) {
			mediaHelper.setIntentData(intent);
			return true;
		}
		return false;
	}

	public boolean setImageIntentData(Intent intent) {
		if (imageHelper != null) {
			imageHelper.setIntentData(intent);
			return true;
		}
		return false;
	}

	/**
	 * takePicture and takePictureCamerax both assign cameraImageHelper, so the data goes to
	 * whichever of them ran last.
	 */
	public boolean setImageCameraData(Intent intent) {
		if (cameraImageHelper != null) {
			cameraImageHelper.setIntentData(intent);
			return true;
		}
		return false;

	}

	public boolean setVideoIntentData(Intent intent) {
		if (videoHelper != null) {
			videoHelper.setIntentData(intent);
			return true;
		}
		return false;
	}

    /**
     * Also works after initCameraVideoHelper alone, since that method assigns cameraVideoHelper
     * too.
     */
    public boolean setVideoCameraData(Intent intent) {
		if (cameraVideoHelper != null) {
			cameraVideoHelper.setIntentData(intent);
			return true;
		}
		return false;
	}

    public boolean openImageGallery(Activity activity, @NonNull ImagePickerCallback imagePickerCallback) {
		String permission;
		// From Android 13 (TIRAMISU) reading needs the per-type media permission; older levels use
		// READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permission = Manifest.permission.READ_MEDIA_IMAGES;
		} else {
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_IMAGE, permission)) {
			imageHelper = new ImageHelper(activity, imagePickerCallback);
			imageHelper.pickImageFromGallery();
			return true;
		}
		return false;
	}

	public void initCameraVideoHelper(Activity activity, @NonNull VideoPickerCallback videoPickerCallback) {
		this.cameraVideoHelper = new CameraVideoHelper(activity, videoPickerCallback);
	}

	public CameraVideoHelper getCameraVideoHelper() {
		return this.cameraVideoHelper;
	}

	public boolean openMediaGallery(Activity activity, @NonNull MediaPickerCallback mediaPickerCallback) {
		String[] permissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Both image and video permissions are requested on Android 13 and later, matching the
			// images and videos that MediaPickerCallback can report.
			permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
		} else {
			permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
		}
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA, permissions)) {
			mediaHelper = new MediaHelper(activity, mediaPickerCallback);
			mediaHelper.picMediaFromGallery();
			return true;
		}
		return false;
	}

	/**
	 * Same permissions and request code as openMediaGallery, but the helper gets no callback and
	 * launches chooseImageFromGallery with the activity; it still lands in mediaHelper, so
	 * setMediaIntentData reaches it.
	 */
	public boolean openMediaGalleryCameraX(Activity activity) {
		String[] permissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
		} else {
			permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
		}
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA, permissions)) {
			mediaHelper = new MediaHelper();
			mediaHelper.chooseImageFromGallery(activity);
			return true;
		}
		return false;
	}

	public boolean openVideoGallery(Activity activity, @NonNull VideoPickerCallback imagePickerCallback) {
		String permission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permission = Manifest.permission.READ_MEDIA_VIDEO;
		} else {
			permission = Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_VIDEO, permission)) {
			videoHelper = new VideoHelper(activity, imagePickerCallback);
			videoHelper.pickVideoFromGallery();
			return true;
		}
		return false;
	}

    /**
     * Up to Android 10 (the manifest's maxSdkVersion 29) asks only for WRITE_EXTERNAL_STORAGE, later for nothing;
     * takePictureCamerax also asks for CAMERA.
     */
    public boolean takePicture(Activity activity, @NonNull ImagePickerCallback imagePickerCallback) {
		// The || short-circuits: above Q (API 29), for example on API 30, PermissionHelper is
		// never called; on API 29 or lower the camera starts only when the call returns true.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
				|| PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			cameraImageHelper = new CameraImageHelper(activity, imagePickerCallback);
			cameraImageHelper.takePicture();
			return true;
		}
		return false;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public boolean takePictureCamerax(Activity activity, @NonNull ImagePickerCallback imagePickerCallback) {
		String[] permissions;
		// Apart from these permissions the path is the same as takePicture: same request code, a
		// new CameraImageHelper and takePicture().
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			permissions = new String[] { Manifest.permission.CAMERA };
		} else {
			permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
		}
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE, permissions)) {
			cameraImageHelper = new CameraImageHelper(activity, imagePickerCallback);
			cameraImageHelper.takePicture();
			return true;
		}
		return false;
	}

    public boolean takeVideo(Activity activity, @NonNull VideoPickerCallback videoPickerCallback) {
		if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_RECORD_VIDEO, Manifest.permission.CAMERA)) {
			// Must run before recordVideo, because it is what assigns cameraVideoHelper.
			initCameraVideoHelper(activity, videoPickerCallback);
		    cameraVideoHelper.recordVideo();
		    return true;
		}
		return false;
	}

	public void startAudioRecording(String audioFilename, AudioRecordListener audioRecordListener) {
		if (audioRecordHelper == null) {
			audioRecordHelper = new AudioRecordHelper(audioFilename);
		}
		audioRecordHelper.addListener(audioRecordListener);
		audioRecordHelper.startRecording();
	}

	/**
	 * Listeners are removed before stopRecording, so none remain attached afterwards; a helper is
	 * created first if none exists, so the call never dereferences null.
	 */
	public long stopAudioRecording() {
		if (audioRecordHelper == null) {
			audioRecordHelper = new AudioRecordHelper();
		}
		audioRecordHelper.removeListeners();
		return audioRecordHelper.stopRecording();
	}

	public long getAudioRecordingFileSize() {
		if (audioRecordHelper == null) {
			audioRecordHelper = new AudioRecordHelper();
		}
		return audioRecordHelper.getFileSize();
	}

	/**
	 * removeAudioRecordListener needs audioRecordHelper to exist already; it is only called by a
	 * listener added to it.
	 */
	public void removeAudioRecordListener(AudioRecordListener listener) {
		audioRecordHelper.removeListener(listener);
	}


	public void removeAllAudioRecordListeners() {
		if (audioRecordHelper != null) {
			audioRecordHelper.removeListeners();
		}
	}

	/**
	 * Playback reuses the recording helper, so it plays the file fixed by the first
	 * startAudioRecording; before any recording in this process there is nothing to play.
	 */
	public void startAudioRecordedPlayback(AudioRecordListener audioRecordListener) {
		// The listener stays attached after stopAudioRecordedPlayback, which only calls
		// stopPlaying; stopAudioRecording or a remove method detaches it.
		if (audioRecordHelper == null) {
			audioRecordHelper = new AudioRecordHelper();
		}
		audioRecordHelper.addListener(audioRecordListener);
		audioRecordHelper.startPlaying();
	}

	/**
	 * Unlike most of the audio methods this creates no helper, so it does nothing before any audio
	 * call has run.
	 */
	public void stopAudioRecordedPlayback() {
		if (audioRecordHelper != null) {
			audioRecordHelper.stopPlaying();
		}
	}

    public String getAudioRecordingTestFileName(Context context) {
		return AudioRecordHelper.getTestAudioFileName(context);
	}
}
