/*
 * Builds Android Message objects that each carry a "javascript:" call string, with what set to 1,
 * for playback, download, upload, file-picker, notification, network and lifecycle events. Every
 * method takes the same path: it collects event fields into a JSONObject, formats that JSON text
 * into either a caller-supplied callback name or a fixed AppEventBridge function, and wraps the
 * result with Message.obtain(). Most builders return null when the JSON object ends up empty. That
 * happens when the first put throws, or when every value put was null. The builders with a fixed
 * empty payload, and the raw, script-call and stop-recording builders, always return a message.
 * The methods keep no state, so they can be called in any order.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Map;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each method builds a fresh JSONObject and obtains its own Message from the
 * pool, so results never share state between calls.
 */
public class PlayerJSCalls {


    /**
     * Reports a pressed button to the given callback with a single btn field.
     */
    Message createButtonPressedMessage(String jsCallback, int btnID) {
        JSONObject resultJSON = new JSONObject();
        try {
            // button index is sent as a negative number
            resultJSON.put("btn", -(btnID+1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The length check returns null only when no key survived. A JSONException on the first
        // put leaves the object empty, while one thrown after earlier puts still sends those
        // earlier keys; every guarded builder below behaves the same way.
        if (resultJSON.length() > 0){
            // The callback name is joined in front of the %s slot, so the JSON text becomes a
            // literal object argument, e.g. callback onBtn with btnID 1 gives
            // javascript:onBtn({"btn":-2}).
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            // Every builder in these classes stamps what = 1 on its message, and obj always holds
            // the complete script string.
            msg.what = 1;
            msg.obj = resultString;
            return msg;
        }
        return null ;

    }


    /**
     * Wraps the given script unchanged: no "javascript:" prefix is added and nothing is checked,
     * so the caller must pass a complete call string.
     */
    Message createRawScriptMessage(String script) {
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = script;
        return msg;
    }



    /**
     * Images get typ picture and picurl; videos get typ video, videourl and an optional thumbnail
     * picurl. Any other ChosenFile subtype gets only state and filesize.
     */
    Message createChosenFileMessage(String jsOnSuccess, ChosenFile file) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "OK");
            if (file instanceof ChosenImage) {
                resultJSON.put("typ", "picture");
                if (StringUtils.startsWith(file.getQueryUri(), "content://")) {
                    resultJSON.put("picurl", "file://" + file.getOriginalPath());
                } else {
                    resultJSON.put("picurl", file.getQueryUri());
                }
            } else if (file instanceof ChosenVideo) {
                resultJSON.put("typ", "video");

                // The thumbnail is added only when non-empty, so picurl is absent rather than
                // empty for videos without one.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(((ChosenVideo) file).getPreviewThumbnail())) {
                    resultJSON.put("picurl", ((ChosenVideo) file).getPreviewThumbnail());
                }
                if (StringUtils.startsWith(file.getQueryUri(), "content://")) {
                    resultJSON.put("videourl", "file://" + file.getOriginalPath());
                } else {
                    resultJSON.put("videourl", file.getQueryUri());
                }
            }

            resultJSON.put("filesize", file.getSize());
            resultJSON.put("state", "OK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsOnSuccess+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;
        }
        return null ;

    }


    /**
     * The deeplink text is stored as a JSON string value, not parsed, so quotes inside it arrive
     * escaped. A null jsonString makes put remove the key, which empties the object and makes the
     * method return null.
     */
    public Message createDeeplinkReceivedMessage(String jsonString) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("deeplink", jsonString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.deeplinkReceived(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;
    }


    /**
     * The download builders share one payload shape, {"downloadID":id,"state":S}, and differ only
     * in S: CANCELLED here, READY, ERROR, and PAUSED or PROGRESS with an extra p field.
     */
    public Message createDownloadCanceledMessage(String jsCallback, String downloadID) {

        JSONObject resultJSON = new JSONObject();
        try {
            // A null downloadID drops that key, but state is still set, so a message is still
            // returned.
            resultJSON.put("downloadID", downloadID);
            resultJSON.put("state", "CANCELLED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }

    public Message createDownloadCompleteMessage(String jsCallback, String downloadID) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("downloadID", downloadID);
            resultJSON.put("state", "READY");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;


    }



    public Message createDownloadFailedMessage(String jsCallback,  String downloadID) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("downloadID", downloadID);
            resultJSON.put("state", "ERROR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }



    /**
     * progressPercent is passed through as a string, so p arrives as JSON text such as "40", not
     * as a number.
     */
    public Message createDownloadPausedMessage(String jsCallback, String downloadID, String progressPercent) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("downloadID", downloadID);
            resultJSON.put("state", "PAUSED");
            resultJSON.put("p", progressPercent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }



    /**
     * Same payload as the paused builder apart from the PROGRESS state.
     */
    public Message createDownloadProgressMessage(String jsCallback, String downloadID, String progressPercent) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("downloadID", downloadID);
            resultJSON.put("state", "PROGRESS");
            resultJSON.put("p", progressPercent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }



    /**
     * uploadInfo is not read. The payload is fixed, so a user cancel reaches the callback with the
     * same ERROR state as a failed upload from createMediaUploadErrorMessage.
     */
    public Message createMediaUploadCanceledMessage(String jsCallback, UploadInfo uploadInfo) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "ERROR");
            resultJSON.put("message", "UPLOAD CANCELED BY USER");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }


    /**
     * Requires a non-null serverResponse. The body is attached as responseBody only when
     * non-empty, so an empty body yields just {"state":"READY"}.
     */
    public Message createMediaUploadCompletedMessage(String jsonCallback, UploadInfo uploadInfo, ServerResponse serverResponse) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "READY");
            String body = serverResponse.getBodyString();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(body)) {
                resultJSON.put("responseBody", body);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            // Every backslash is removed from the callback pattern before the JSON is formatted
            // in, e.g. a callback written as App\.done becomes App.done. Because the removal
            // happens first, escapes inside the JSON text itself stay intact.
            String javascriptCallString = StringUtils.replace("javascript:"+jsonCallback+"(%s)","\\","");
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null;
    }




    /**
     * Unlike the completed builder, serverResponse may be null here, and an empty but non-null
     * body is still copied into message.
     */
    public Message createMediaUploadErrorMessage( String jsCallback,  UploadInfo uploadInfo, ServerResponse serverResponse) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "ERROR");

            if (serverResponse != null && serverResponse.getBodyString() != null) {
                resultJSON.put("message", serverResponse.getBodyString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }


    /**
     * uploadInfo must be non-null. String.valueOf turns the percent into a string, e.g. 42 becomes
     * "42", matching the string p of the download builders.
     */
    public Message createMediaUploadProgressMessage(String jsCallback, UploadInfo uploadInfo) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "PROGRESS");
            resultJSON.put("p", String.valueOf(uploadInfo.getProgressPercent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsCallback+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }








    /**
     * The status text is forwarded unchanged; a null s empties the object, so null is returned.
     */
    public Message createNetworkStatusChangedMessage(String s) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("status",s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.networkStatusChanged(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }







    /**
     * payload carries the notification JSON as a string, not a nested object. opened is always a
     * boolean, so the object stays non-empty even when jsonString is null.
     */
    public Message createNotificationMessage(String jsonString, boolean wasOpened) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("payload", jsonString);
            resultJSON.put("opened", wasOpened);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.pushNotification(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;
        }
        return null ;

    }






    /**
     * Has no length guard: the empty object formats as {}, so the result is always
     * javascript:AppEventBridge.onAppResume({}).
     */
    public Message createOnAppResumeMessage() {


        JSONObject resultJSON = new JSONObject();
        String javascriptCallString = "javascript:AppEventBridge.onAppResume(%s)";
        String resultString = String.format(javascriptCallString,resultJSON.toString());
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = resultString;

        return msg ;

    }



    /**
     * Like the resume builder, this always returns a message with an empty {} argument.
     */
    public Message createOnBackPressedMessage() {


        JSONObject resultJSON = new JSONObject();
        String javascriptCallString = "javascript:AppEventBridge.onbackpressed(%s)";
        String resultString = String.format(javascriptCallString,resultJSON.toString());
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = resultString;

        return msg ;

    }


    /**
     * Copies each map entry as a top-level field. put drops entries with null values, so an empty
     * map, or one holding only null values, yields null. A JSONException, which Android's put
     * raises for a null key, stops the copy but keeps the entries already added.
     */
    public Message createOnConfigChangedMessage(Map<String, String> jsonMap) {

        JSONObject resultJSON = new JSONObject();
        try {
            for (String key: jsonMap.keySet()) {
                resultJSON.put(key,jsonMap.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.onConfigChanged(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;
        }
        return null ;
    }



    /**
     * The bundle is converted by Utils.bundleToJSON and nested under playlistItem. hasNext and
     * hasPrevious are always set, so the object is non-empty whenever the puts succeed.
     */
    public Message createPlayerNextItemStartedMessage(Bundle eventData, boolean hasNext, boolean hasPrevious) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("playlistItem", Utils.bundleToJSON(eventData));
            resultJSON.put("hasNext", hasNext);
            resultJSON.put("hasPrevious", hasPrevious);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.currentPlayerItemChanged(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }

    /**
     * The pattern has no %s, so String.format ignores the JSON argument and the result is always a
     * bare call such as javascript:onStop().
     */
    public Message createStopRecordedAudioMessage(String stopRecordedAudioCallback) {



        JSONObject resultJSON = new JSONObject();

        String javascriptCallString = "javascript:"+stopRecordedAudioCallback+"()";
        String resultString = String.format(javascriptCallString,resultJSON.toString());
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = resultString;
        return msg ;


    }






    /**
     * volume is stored as a JSON number. put rejects NaN or infinite doubles with a JSONException,
     * which leaves the object empty, so null is returned.
     */
    public Message createStreamVolumeChangedMessage(double volume) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("volume", volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.streamVolumeChanged(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }




    /**
     * picurl is the whole URI string. filesize comes from File.length() on the URI path, which is
     * 0 when no file exists at that path.
     */
    Message createChosenPictureMessage(String jsOnSuccess, Uri imageUri) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "OK");
            resultJSON.put("typ", "picture");
            resultJSON.put("picurl", imageUri.toString());
            resultJSON.put("filesize", new File(imageUri.getPath()).length());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsOnSuccess+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;
        }
        return null ;

    }


    /**
     * parameterJSON is inserted verbatim, so it must already be valid script text. An empty or
     * null value, or "null" in any case, yields a call without arguments: callback cb with {"a":1}
     * gives javascript:cb({"a":1}), and NULL gives javascript:cb().
     */
    Message createScriptCallMessage(String callback, String parameterJSON) {

        String script = "javascript:"+callback;


        if (StringUtils.isNotEmpty(parameterJSON) && !StringUtils.equalsAnyIgnoreCase(parameterJSON, "null")) {
            script = String.format(script+"(%s)",parameterJSON);
        } else {
            script += "()";
        }
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = script;

        return msg;


    }


    /**
     * Always returns javascript:AppEventBridge.onPlayerConnected({}), with no guard.
     */
    Message createPlayerConnectedMessage() {


        JSONObject resultJSON = new JSONObject();
        String javascriptCallString = "javascript:AppEventBridge.onPlayerConnected(%s)";
        String resultString = String.format(javascriptCallString,resultJSON.toString());
        Message msg= Message.obtain();
        msg.what = 1;
        msg.obj = resultString;

        return msg ;

    }


    /**
     * A null errormessage drops the only key, so null is returned instead of a message.
     */
    Message createPlayerErrorMessage(String errormessage) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("error", errormessage);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerError(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }


    /**
     * inactive is sent as reason and url as tag; a message is returned when at least one of them
     * is non-null.
     */
    Message createPlayerFinishedMessage(String inactive, String url) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("reason", inactive);
            resultJSON.put("tag", url);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerFinished(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }

    /**
     * The metadata text is sent under StreamTitle; null metaData yields null.
     */
    Message createPlayerMetaMessage(String metaData) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("StreamTitle", metaData);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerMeta(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }


    /**
     * All time values arrive in milliseconds and are sent as seconds, clamped at zero: position
     * 12345 becomes 12.345, and any negative input such as -1 becomes 0.0. Duration goes out here
     * as duration, but as length in createPlayerChangedStateMessage.
     */
    Message createPlayerPositionMessage(long position, long duration, String probableDataUrl, long bufferLength, long bufferPosition, boolean hasNext, boolean hasPrevious, long posDTTS, JSONObject liveStreamJSON) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("position", Math.max(0, position / 1000.0));
            resultJSON.put("duration", Math.max(0, duration / 1000.0));
            resultJSON.put("tag", probableDataUrl);
            resultJSON.put("bufferLength", Math.max(0, bufferLength / 1000.0));
            resultJSON.put("bufferPosition", Math.max(0, bufferPosition / 1000.0));
            resultJSON.put("hasNext", hasNext);
            resultJSON.put("hasPrevious", hasPrevious);
            resultJSON.put("posDTTS",Math.max(0, posDTTS/1000.0));
            // liveStreamExtras is nested as an object and left out entirely when null.
            if (liveStreamJSON != null) {
                resultJSON.put("liveStreamExtras", liveStreamJSON);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerPosition(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }


    /**
     * expiresIn is converted from milliseconds to seconds without clamping, so -2000 is sent as
     * -2.0 rather than 0. playerState is passed through unchanged.
     */
    Message createSleepTimerMessage(String playerState, long expiresIn) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("expiresIn", (expiresIn / 1000.0));
            resultJSON.put("state", playerState);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerSleepTimer(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }


    /**
     * Uses the same millisecond-to-second clamping as the position builder, but duration goes out
     * as length and bufferReady as bufferLength. state and oldState must be non-null because
     * name() is called on both.
     */
    Message createPlayerChangedStateMessage(PlayerState state, PlayerState oldState, long duration, long position, long bufferReady, long bufferPosition, String probableDataUrl, boolean hasNext, boolean hasPrevious) {

        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", state.name());
            resultJSON.put("oldstate", oldState.name());
            resultJSON.put("position", Math.max(0, position / 1000.0));
            resultJSON.put("length", Math.max(0, duration / 1000.0));
            resultJSON.put("bufferLength", Math.max(0, bufferReady / 1000.0));
            resultJSON.put("bufferPosition", Math.max(0, bufferPosition / 1000.0));
            resultJSON.put("tag", probableDataUrl);
            resultJSON.put("hasNext", hasNext);
            resultJSON.put("hasPrevious", hasPrevious);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.playerChangedState(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null;
    }


    /**
     * A null identifier is replaced by an empty string, so the aid key is always present. Without
     * this step, put would drop the key and the method would return null.
     */
    Message createAdvertisingIdMessage(String adIdentifier) {

        JSONObject resultJSON = new JSONObject();
        try {
            if (adIdentifier == null) adIdentifier = "";
            resultJSON.put("aid", adIdentifier);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:AppEventBridge.sendAdvertisingIdOnAppStart(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg ;

        }
        return null ;

    }


    Message createChosenImageMessage(String jsOnSuccess, ChosenImage chosenImage) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "OK");
            resultJSON.put("picurl", chosenImage.getQueryUri());
            resultJSON.put("filesize", chosenImage.getSize());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsOnSuccess+"(%s)";

            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }




    /**
     * Sends the same fields as createChosenPictureMessage except typ; filesize likewise comes from
     * File.length() on the URI path, so it is 0 when no file exists there.
     */
    Message createChosenUriMessage(String jsOnSuccess, Uri chosenUri) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "OK");
            resultJSON.put("picurl", chosenUri.toString());
            resultJSON.put("filesize", new File(chosenUri.getPath()).length());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsOnSuccess+"(%s)";

            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;

    }

    Message createChosenVideoMessage(String jsOnSuccess, ChosenVideo chosenVideo) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("state", "OK");

            if (org.apache.commons.lang3.StringUtils.isNotEmpty(chosenVideo.getPreviewThumbnail())) {
                resultJSON.put("picurl", chosenVideo.getPreviewThumbnail());
            }

            resultJSON.put("videourl", chosenVideo.getOriginalPath());
            resultJSON.put("filesize", chosenVideo.getSize());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultJSON.length() > 0){
            String javascriptCallString = "javascript:"+jsOnSuccess+"(%s)";
            String resultString = String.format(javascriptCallString,resultJSON.toString());
            Message msg= Message.obtain();
            msg.what = 1;
            msg.obj = resultString;
            return msg;

        }
        return null ;
    }

    /**
     * Package-private, so only classes in this package can create an instance.
     */
    PlayerJSCalls() {}
}
