/*
 * Wraps the app's default SharedPreferences in static getters and setters, and also keeps small
 * string sets inside one string value using "#" delimiters. add, contains(key, value) and remove
 * each read the current string, treat a missing key as empty, and test for "#value#", so every
 * entry stays enclosed by "#" on both sides. All writes use apply(), which updates the in-memory
 * preferences at once and persists them in the background.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

public class SettingsHelper {

    /**
     * Every method looks up the default preferences for the given context, so they all share one
     * preferences file.
     */
    private static SharedPreferences getPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns true only when the value was absent and got appended. Example: a missing key becomes
     * "#a#", adding "b" then gives "#a#b#", and adding "a" again returns false and writes nothing.
     */
    public static boolean add(Context context, String key, String newValue) {
        String currentValue = getString(context, key);
        if(currentValue == null) currentValue = "";
        if(!currentValue.contains("#"+newValue+"#")) {
            if(StringUtils.isEmpty(currentValue)) currentValue+="#";
            currentValue += newValue + "#";
            set(context,key,currentValue);
            return true;
        }
        return false;
    }

    public static boolean contains(Context context,String key, String value) {
        String currentValue = getString(context, key);
        if(currentValue == null) currentValue = "";
        return currentValue.contains("#"+value+"#");
    }

    /**
     * Checks whether the key exists with any type, unlike the three-argument overload, which
     * searches the "#"-delimited string.
     */
    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void delete(Context context, String key){
        SharedPreferences.Editor editor =getPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, Boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * A missing key yields -1, so callers cannot tell it apart from a stored -1; getLong behaves
     * the same.
     */
    public static int getInteger(Context context, String key){
        return getPreferences(context).getInt(key,-1);
    }

    public static int getInteger(Context context, String key, Integer defaultValue) {
        return getPreferences(context).getInt(key,defaultValue);
    }

    public static long getLong(Context context, String key){
        return getPreferences(context).getLong(key,-1);
    }

    public static String getString(Context context, String key) {
        // Get the shared preferences
        return getPreferences(context).getString(key, null);
    }

    public static String getString(Context context, String key,String defaultValue) {
        // Get the shared preferences
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * Replacing "#a#" with a single "#" keeps the delimiters intact: "#a#b#" becomes "#b#", and
     * removing "b" leaves "#", which add extends to "#x#".
     */
    public static boolean remove(Context context,String key, String newValue){
        String currentValue = getString(context, key);
        if(currentValue == null) currentValue = "";
        if(currentValue.contains("#"+newValue+"#")) {
            currentValue = currentValue.replace("#"+newValue+"#","#");
            set(context,key,currentValue);
            return true;
        }
        return false;
    }

    /**
     * Reads the previous value before writing and returns it, or null when the key was absent; the
     * boolean, int and long overloads return false or -1 in that case.
     */
    public static String set(Context context, String key, String value) {
        String oldValue = getString(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
        return oldValue;
    }

    public static boolean set(Context context, String key, boolean value) {
        boolean oldValue = getBoolean(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key,value);
        editor.apply();
        return oldValue;
    }

    public static int set(Context context, String key, int value) {
        int oldValue = getInteger(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key,value);
        editor.apply();
        return oldValue;
    }

    public static long set(Context context, String key, long value) {
        long oldValue = getLong(context, key);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key,value);
        editor.apply();
        return oldValue;
    }
}
