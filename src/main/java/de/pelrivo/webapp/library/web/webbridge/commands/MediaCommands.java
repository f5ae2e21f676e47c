/*
 * Turns media requests from the web bridge into android.os.Message objects posted to
 * generalHandler. Most handlers choose a Constants action code as msg.what, copy the callback name
 * and other options into a Bundle, send the message and reply at once with a successful response.
 * The real picking, capture, playback or upload therefore happens later, wherever generalHandler
 * processes the message. stopAudioRecording also calls MediaManager directly to get the recording
 * length and file size, and stores the recording path under "pref_last_used_media". The public key
 * constants name both the JSON body fields and the Bundle keys, so the receiving side must read
 * the same strings.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MediaCommands extends SubCommandInterface {

    /**
     * All callback key constants hold the same string "callback", so a handler that uses another
     * section's constant still reads and writes the same key.
     */
    public final static String MEDIA_KEY_SELECT_MEDIA_CALLBACK = "callback";
    public final static String MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA = "allowedMedia";

    public final static String MEDIA_KEY_TAKE_PICTURE_CALLBACK = "callback";
    public final static String MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO = "aspectRatio";

    public final static String MEDIA_KEY_TAKE_VIDEO_CALLBACK = "callback";

    public final static String MEDIA_KEY_UPLOAD_CALLBACK = "callback";
    public final static String MEDIA_KEY_UPLOAD_URL = "url";
    public final static String MEDIA_KEY_UPLOAD_PARAMS = "params";
    public final static String MEDIA_KEY_UPLOAD_HEADER = "header";

    /**
     * Select Media From Storage
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map selectMedia(Map<String, Object> parsedJSONBody) {
        // The message is obtained up front but only sent after the callback check succeeds; every
        // early return leaves it unsent.
        final Message msg = Message.obtain(generalHandler);

        final Bundle msgParams = new Bundle();

        // A null body is answered with the wrong-parameter-type response, whereas upload answers a
        // null body with the missing-parameter response.
        if (parsedJSONBody != null) {
            if (parsedJSONBody.containsKey(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA)) {
                Object possibleBodyValue = parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA);
                // Only a one-element list or a plain string can narrow the choice. "picture"
                // selects images and "video" selects videos, ignoring case. For example, ["Video"]
                // gives the video action, while ["picture","video"], [] or a number gives the
                // general media action.
                if (possibleBodyValue instanceof List) {
                    List<String> possibleValues = (List<String>) possibleBodyValue;

                    if (possibleValues.size() > 0) {
                        if (possibleValues.size() == 1) {
                            if (StringUtils.equalsIgnoreCase(possibleValues.get(0), "picture")) {
                                msg.what = Constants.ACTION_MEDIA_SELECT_IMAGE;
                            } else if (StringUtils.equalsIgnoreCase(possibleValues.get(0), "video")) {
                                msg.what = Constants.ACTION_MEDIA_SELECT_VIDEO;
                            } else {
                                msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
                            }
                        } else {
                            msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
                        }
                    } else {
                        msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
                    }
                } else if (possibleBodyValue instanceof String) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(possibleBodyValue), "picture")) {
                        msg.what = Constants.ACTION_MEDIA_SELECT_IMAGE;
                    } else if (StringUtils.equalsIgnoreCase(String.valueOf(possibleBodyValue), "video")) {
                        msg.what = Constants.ACTION_MEDIA_SELECT_VIDEO;
                    } else {
                        msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
                    }
                } else {
                    msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
                }
            } else {
                msg.what = Constants.ACTION_MEDIA_SELECT_MEDIA;
            }


            // The callback must be a String; without it the request fails with the
            // missing-parameter response and nothing is sent to the handler.
            if (parsedJSONBody.containsKey(MEDIA_KEY_SELECT_MEDIA_CALLBACK) && parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK) instanceof String) {
                String callbackIdent = convertToString(parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK));
                msgParams.putString(MEDIA_KEY_SELECT_MEDIA_CALLBACK, callbackIdent);
            } else {
                return getResponseMissingParameter();
            }

            msg.setData(msgParams);
            generalHandler.sendMessage(msg);
        } else {
            return getResponseWrongParameterType();
        }
        return getResponseSuccessful();
    }


    /**
     * play Audio recorded by microphone and stored locally on device
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map playRecordedAudio(Map<String, Object> parsedJSONBody) {
        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY;
        final Bundle params = new Bundle();
        if (parsedJSONBody != null) {
            // The callback value is copied whenever the body is non-null, without checking that
            // the key exists or what type it has.
            params.putString(MEDIA_KEY_SELECT_MEDIA_CALLBACK, convertToString(parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK)));
        }

        msg.setData(params);
        generalHandler.sendMessage(msg);
        return getResponseSuccessful();
    }

    /**
     * START audio Recording
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map startAudioRecording(Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret = new HashMap<>();

        // The start message is sent before the permission check, so the handler receives it even
        // when the reply is "403".
        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_START;
        msg.setData(new Bundle());
        generalHandler.sendMessage(msg);

        // Only RECORD_AUDIO is checked, against the context held by generalHandler; a denied
        // permission yields {error: "403"} instead of the success response.
        if (ContextCompat.checkSelfPermission(generalHandler.mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ret.put("error", String.valueOf(403));
        } else {
            return getResponseSuccessful();
        }
        return ret;
    }

    /**
     * STOP playback of audio previously recorded
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map stopRecordedAudio(Map<String, Object> parsedJSONBody) {
        // Stopping playback needs no parameters, so an empty message carrying only the action code
        // is enough.
        generalHandler.sendEmptyMessage(Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK);
        return getResponseSuccessful();
    }

    /**
     * STOP audio Recording
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map stopAudioRecording(Map<String, Object> parsedJSONBody) {
        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_STOP;
        msg.setData(new Bundle());
        generalHandler.sendMessage(msg);

        // WORK FOR STORING LAST USED MEDIA START
        long res = MediaManager.getInstance().stopAudioRecording();
        final String audioFilePath = MediaManager.getInstance().getAudioRecordingTestFileName(generalHandler.mContext);
        // The path stored as last used media is the one MediaManager reports for its recording
        // file, regardless of whether the recording succeeded.
        SettingsHelper.set(generalHandler.mContext, "pref_last_used_media", audioFilePath);
        // WORK FOR STORING LAST USED MEDIA STOP

        Map<String, Object> retMap = new HashMap<>();
        final long fileSize = MediaManager.getInstance().getAudioRecordingFileSize();
        // Both the length and the file size must be positive to count as success. For example,
        // length 0 with size 2048 still gives the error reply. Here "error" is the Integer 500,
        // not a string as in the other handlers.
        if (res > 0 && fileSize > 0) {
            retMap.put("length", res);
            retMap.put("filesize", fileSize);
        } else {
            retMap.put("error", 500);
            retMap.put("msg", "AUDIO COULD NOT BE CREATED");
        }
        return retMap;
    }

    /**
     * OPEN PICTURE MEDIA
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map takePicture(Map<String, Object> parsedJSONBody) {
        // Any camera feature is enough. Without one, the reply is error "415" with a message, and
        // no message is sent to the handler.
        if (!generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            final Map<String, Object> retFeatureNotAvail = new HashMap<>();
            retFeatureNotAvail.put("error", "415");
            retFeatureNotAvail.put("msg", "Hardware Camera not available on this device");
            return retFeatureNotAvail;
        }

        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_TAKE_PICTURE;
        final Bundle msgParams = new Bundle();
        // Callback and aspect ratio are both optional and are copied as strings only when their
        // keys are present.
        if (parsedJSONBody != null && parsedJSONBody.containsKey(MEDIA_KEY_TAKE_PICTURE_CALLBACK)) {
            String callbackIdent = convertToString(parsedJSONBody.get(MEDIA_KEY_TAKE_PICTURE_CALLBACK));
            msgParams.putString(MEDIA_KEY_TAKE_PICTURE_CALLBACK, callbackIdent);
        }
        if (parsedJSONBody != null && parsedJSONBody.containsKey(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)) {
            String aspectRatio = convertToString(parsedJSONBody.get(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO));
            msgParams.putString(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO, aspectRatio);
        }

        msg.setData(msgParams);
        generalHandler.sendMessage(msg);
        return getResponseSuccessful();
    }

    /**
     * OPEN VIDEO MEDIA
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map takeVideo(Map<String, Object> parsedJSONBody) {
        // Video capture uses the same camera check and "415" reply as takePicture.
        if (!generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            final Map<String, Object> retFeatureNotAvail = new HashMap<>();
            retFeatureNotAvail.put("error", "415");
            retFeatureNotAvail.put("msg", "Hardware Camera not available on this device");
            return retFeatureNotAvail;
        }

        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_TAKE_VIDEO;
        final Bundle msgParams = new Bundle();
        // The callback is the only optional value passed on for video.
        if (parsedJSONBody != null && parsedJSONBody.containsKey(MEDIA_KEY_TAKE_VIDEO_CALLBACK)) {
            String callbackIdent = convertToString(parsedJSONBody.get(MEDIA_KEY_TAKE_VIDEO_CALLBACK));
            msgParams.putString(MEDIA_KEY_TAKE_VIDEO_CALLBACK, callbackIdent);
        }
        msg.setData(msgParams);
        generalHandler.sendMessage(msg);
        return getResponseSuccessful();
    }

    /**
     * UPLOAD to the given url with optional params and header
     *
     * @param parsedJSONBody NVP Parsed JSON Body
     * @return JSON Response: {error: String, msg: String}
     */
    private Map upload(Map<String, Object> parsedJSONBody) {
        final Message msg = Message.obtain(generalHandler);
        msg.what = Constants.ACTION_MEDIA_UPLOAD_MEDIA;
        final Bundle msgParams = new Bundle();

        if (parsedJSONBody != null) {
            // "url" must be a String that passes isValidUrl. An invalid URL is reported with the
            // same missing-parameter response as an absent one, and no message is sent.
            if (parsedJSONBody.containsKey(MEDIA_KEY_UPLOAD_URL) && parsedJSONBody.get(MEDIA_KEY_UPLOAD_URL) instanceof String) {
                String urlTarget = convertToString(parsedJSONBody.get(MEDIA_KEY_UPLOAD_URL));
                if (isValidUrl(urlTarget)) {
                    msgParams.putString(MEDIA_KEY_UPLOAD_URL, urlTarget);
                } else {
                    return getResponseMissingParameter();
                }
            } else {
                return getResponseMissingParameter();
            }

            // Values are flattened with String.valueOf into a serializable HashMap, because the
            // Bundle needs string pairs. For example, {n: 5} becomes {n: "5"} and a null value
            // becomes "null". An empty map is still put into the Bundle.
            if (parsedJSONBody.containsKey(MEDIA_KEY_UPLOAD_PARAMS) && parsedJSONBody.get(MEDIA_KEY_UPLOAD_PARAMS) instanceof Map) {
                // parse to ensure Map<String,String> Pairs
                final HashMap<String, String> params = new HashMap<>();
                final Map<String, Object> rawBody = (Map<String, Object>) parsedJSONBody.get(MEDIA_KEY_UPLOAD_PARAMS);
                if (rawBody != null && rawBody.keySet().size() > 0) {
                    for (final String key : rawBody.keySet()) {
                        params.put(key, String.valueOf(rawBody.get(key)));
                    }
                }
                msgParams.putSerializable(MEDIA_KEY_UPLOAD_PARAMS, params);
            }

            // Headers go through the same string conversion as params and are stored under their
            // own key.
            if (parsedJSONBody.containsKey(MEDIA_KEY_UPLOAD_HEADER) && parsedJSONBody.get(MEDIA_KEY_UPLOAD_HEADER) instanceof Map) {
                // parse to ensure Map<String,String> Pairs
                final HashMap<String, String> header = new HashMap<>();
                final Map<String, Object> rawHeader = (Map<String, Object>) parsedJSONBody.get(MEDIA_KEY_UPLOAD_HEADER);
                if (rawHeader != null && rawHeader.keySet().size() > 0) {
                    for (final String key : rawHeader.keySet()) {
                        header.put(key, String.valueOf(rawHeader.get(key)));
                    }
                }
                msgParams.putSerializable(MEDIA_KEY_UPLOAD_HEADER, header);
            }

            // The callback here is optional. It is read through the select-media constant, which
            // holds the same "callback" string as MEDIA_KEY_UPLOAD_CALLBACK.
            if (parsedJSONBody.containsKey(MEDIA_KEY_SELECT_MEDIA_CALLBACK) && parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK) instanceof String) {
                final String callbackIdent = convertToString(parsedJSONBody.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK));
                msgParams.putString(MEDIA_KEY_SELECT_MEDIA_CALLBACK, callbackIdent);
            }
            msg.setData(msgParams);
            generalHandler.sendMessage(msg);
        } else {
            return getResponseMissingParameter();
        }

        return getResponseSuccessful();
    }

    // ********************  INTERFACE   ******************** //

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parsedJSONBody) {
        Map<String, Object> ret;
        // Subcommand names are matched in lowercase and differ from the method names in places,
        // for example "startaudiorec" calls startAudioRecording.
        switch (subcommand.toLowerCase()) {
            case "selectmedia":
                ret = selectMedia(parsedJSONBody);
                break;
            case "startaudiorec":
                ret = startAudioRecording(parsedJSONBody);
                break;
            case "stopaudiorec":
                ret = stopAudioRecording(parsedJSONBody);
                break;
            case "playrecordedaudio":
                ret = playRecordedAudio(parsedJSONBody);
                break;
            case "stoprecordedaudio":
                ret = stopRecordedAudio(parsedJSONBody);
                break;
            case "takepicture":
                ret = takePicture(parsedJSONBody);
                break;
            case "takevideo":
                ret = takeVideo(parsedJSONBody);
                break;
            case "upload":
                ret = upload(parsedJSONBody);
                break;
            default:
                ret = getResponseNotFound(subcommand);
        }
        return ret;
    }
}
