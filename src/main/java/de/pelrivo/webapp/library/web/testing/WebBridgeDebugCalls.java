/*
 * Wires the buttons of a debug layout to click handlers that exercise the web bridge from the
 * app's own WebView. Each click shows a toast; the play, video-play and stop handlers also build a
 * jQuery $.ajax POST script and run it in binding.localWebview. That script addresses a bridge URL
 * whose last path segment has the command.subcommand form that
 * WebBridgeManager.handleWebBridgeCommand splits. The constructor stores the binding before
 * attaching the listeners, and the listeners read that field only when clicked, so it must be the
 * binding the buttons belong to.
 */
package de.pelrivo.webapp.library.web.testing;

import android.view.View;
import android.widget.Toast;

import de.pelrivo.webapp.library.databinding.ActivityMainBinding;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeDebugCalls {

    /**
     * Sends a player.play bridge call carrying a JSON body with a stream url and a start position.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();


            // The body is built as a JSONObject so the values are quoted and escaped; pos is
            // stored as the string "0", not as a number.
            JSONObject jsonParam = new JSONObject();
            String jsonParamString = "";
            try {
                jsonParam.put("url",
                        "https://radio-stream.example/live/mp3/128/stream.mp3");
                jsonParam.put("pos",
                        "0");
                jsonParamString = jsonParam.toString();
            } catch (JSONException e) {
                // If a put fails, jsonParamString stays empty and the script below passes no
                // argument to JSON.stringify.
                e.printStackTrace();
            }

            // The JSON text is spliced into the script as a JavaScript object literal, which
            // JSON.stringify turns back into the same text as the request body; the success
            // callback only logs the result to the WebView console.
            String postData = "$.ajax(" +
                    "{" +
                    "type: 'POST'," +
                    "url: 'file:///cloudant_store/SampleApp/AppBridge/player.play'," +
                    "contentType: 'application/json'," +
                    " data: JSON.stringify(" + jsonParamString + ")," +
                    "success: function(resultData) { console.log(\"Success :: \", resultData)}" +
                    "});";

            if(StringUtils.isNotEmpty(postData)){
               // A javascript: URL makes loadUrl evaluate the script in the page currently loaded
               // in the WebView instead of navigating, so that page must provide jQuery for $.ajax
               // to exist.
               binding.localWebview.loadUrl( "javascript: " + postData);
            } else {
                Toast.makeText(view.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same flow as the play listener, but it targets videoplayer.play and sends a video file url.
     */
    private View.OnClickListener playVideoButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK VIDEO PLAY", Toast.LENGTH_SHORT).show();


            JSONObject jsonParam = new JSONObject();
            String jsonParamString = "";
            try {
                jsonParam.put("url",
                        "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4");
                jsonParam.put("pos",
                        "0");
                jsonParamString = jsonParam.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the bridge path differs from the audio script, so the same body shape reaches
            // the video player command.
            String postData = "$.ajax(" +
                    "{" +
                    "type: 'POST'," +
                    "url: 'file:///cloudant_store/SampleApp/AppBridge/videoplayer.play'," +
                    "contentType: 'application/json'," +
                    " data: JSON.stringify(" + jsonParamString + ")," +
                    "success: function(resultData) { console.log(\"Success :: \", resultData)}" +
                    "});";

            if(StringUtils.isNotEmpty(postData)){
                binding.localWebview.loadUrl( "javascript: " + postData);
            } else {
                Toast.makeText(view.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows a toast only; no bridge script is run.
     */
    private View.OnClickListener pauseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sends player.stop with an empty object as the body, so no JSONObject is needed.
     */
    private View.OnClickListener stopButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK STOP", Toast.LENGTH_SHORT).show();

            String postData = "$.ajax(" +
                    "{" +
                    "type: 'POST'," +
                    "url: 'file:///cloudant_store/SampleApp/AppBridge/player.stop'," +
                    "contentType: 'application/json'," +
                    " data: JSON.stringify(" + "{}" + ")," +
                    "success: function(resultData) { console.log(\"Success :: \", resultData)}" +
                    "});";

            if(StringUtils.isNotEmpty(postData)){
                binding.localWebview.loadUrl( "javascript: " + postData);
            } else {
                Toast.makeText(view.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * This and the following listeners up to getStatus only show a toast and send nothing to the
     * bridge.
     */
    private View.OnClickListener seekButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener skipSecButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener getPositionButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener getLengthButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener canSeekButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener getStatusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toast.makeText(view.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Set by the constructor before any listener can fire; the three bridge-calling listeners read
     * it at click time to reach the WebView.
     */
    ActivityMainBinding binding;
    /**
     * Registers ten listeners on binding.layoutDebug buttons, each listener on exactly one button.
     */
    public WebBridgeDebugCalls(ActivityMainBinding binding) {
        this.binding = binding;

        binding.layoutDebug.debugBtnPlayerPlay.setOnClickListener(playButtonListener);
        binding.layoutDebug.debugBtnPlayerStop.setOnClickListener(stopButtonListener);
        binding.layoutDebug.debugBtnPlayerPause.setOnClickListener(pauseButtonListener);
        binding.layoutDebug.debugBtnPlayerSeek.setOnClickListener(seekButtonListener);
        binding.layoutDebug.debugBtnPlayerSkipSec.setOnClickListener(skipSecButtonListener);
        binding.layoutDebug.debugBtnPlayerGetPosition.setOnClickListener(getPositionButtonListener);
        binding.layoutDebug.debugBtnPlayerGetLength.setOnClickListener(getLengthButtonListener);
        binding.layoutDebug.debugBtnPlayerCanSeek.setOnClickListener(canSeekButtonListener);
        binding.layoutDebug.debugBtnPlayerGetStatus.setOnClickListener(getStatusButtonListener);

        binding.layoutDebug.debugBtnPlayerPlayVideo.setOnClickListener(playVideoButtonListener);
    }
}
