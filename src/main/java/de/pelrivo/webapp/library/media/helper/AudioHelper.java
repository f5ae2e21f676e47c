/*
 * Wraps the multipicker AudioPicker. The constructor binds it to an Activity and a callback, and
 * pickAudio opens the audio chooser. The Activity later hands the returned Intent to
 * setIntentData, so the picker can report the chosen audio through that callback.
 */
package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;

public class AudioHelper {

    private final AudioPicker picker;

    public AudioHelper(Activity activity, AudioPickerCallback audioPickerCallback) {
        picker = new AudioPicker(activity);
        picker.setAudioPickerCallback(audioPickerCallback);
    }

    public  void pickAudio() {
        if (picker != null) {
            picker.pickAudio();
        }
    }

    public  void setIntentData(Intent data) {
        if (picker != null) {
            picker.submit(data);
        }
    }
}
