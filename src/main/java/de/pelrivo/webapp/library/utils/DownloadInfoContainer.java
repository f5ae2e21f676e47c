/*
 * Mutable holder that pairs an Android Bundle describing a download with a map of string-keyed
 * extra arguments, so both can be passed around as one object; it has no logic beyond getters and
 * setters.
 */
package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import java.util.Map;

public class DownloadInfoContainer {

    private Bundle downloadBundle;
    private Map args;

    public DownloadInfoContainer(Bundle downloadBundle, Map<String,Object> args) {
        this.downloadBundle = downloadBundle;
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public Bundle getDownloadBundle() {
        return downloadBundle;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    public void setDownloadBundle(Bundle downloadBundle) {
        this.downloadBundle = downloadBundle;
    }
}
