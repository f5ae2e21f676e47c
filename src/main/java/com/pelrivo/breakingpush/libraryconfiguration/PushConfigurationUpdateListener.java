package com.pelrivo.breakingpush.libraryconfiguration;

import java.util.Map;

/**
 * Called with the whole push configuration (key -> value) whenever it changed.
 */
public interface PushConfigurationUpdateListener {

    void onConfigurationUpdated(Map<String, String> configuration);
}
