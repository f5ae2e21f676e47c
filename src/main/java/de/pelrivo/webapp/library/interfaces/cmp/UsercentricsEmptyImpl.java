/*
 * Inert Usercentrics implementation: every method either does nothing or returns a neutral value
 * (false, an empty String, or a new empty HashMap), so callers can run without a consent SDK
 * present.
 */
package de.pelrivo.webapp.library.interfaces.cmp;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.HashMap;
import java.util.Map;

public class UsercentricsEmptyImpl implements Usercentrics {

    @Override
    public Map<String,Object> getCmpVendorConsents(@NonNull String vendorTyp,  LocalDocumentStore documentStore) {
        // A new HashMap is created on each call, so a caller that fills the returned map does not
        // change what later calls return.
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getIABVendorConsents(LocalDocumentStore doStore) {
        return new HashMap<>();
    }

    @Override
    public void init(Context ctx) {

    }

    @Override
    public void clean() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getTCString(Context context) {
        return "";
    }

    @Override
    public String getControllerId() {
        return "";
    }

    /**
     * No view is added to viewGroup here, and showSecondLayer below behaves the same.
     */
    @Override
    public void showFirstLayer(ViewGroup viewGroup, Context context) {

    }

    @Override
    public void showSecondLayer(ViewGroup viewGroup, Context context) {

    }

    @Override
    public boolean isSdkReady() {
        return false;
    }

    @Override
    public String getUserSessionData() {
        return "";    }
}
