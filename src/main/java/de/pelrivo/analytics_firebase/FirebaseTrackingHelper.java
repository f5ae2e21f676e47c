/*
 * Sends stream playback and custom events to Firebase Analytics through one process-wide instance.
 * The start methods remember the stream name and start time. The stop methods compare their name
 * against it, ignoring case, to report how long the stream played in whole seconds, and then clear
 * the name. The phone and car variants share this one pair of fields, so a stop of either kind
 * measures whichever start came last.
 */
package de.pelrivo.analytics_firebase;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

public class FirebaseTrackingHelper
{
    /**
     * Created on the first getInstance call; later calls ignore their context and return the same
     * object.
     */
    private static FirebaseTrackingHelper instance;
    private FirebaseAnalytics analytics;
    /**
     * Empty means no stream is being timed; a matching stop resets it to this, so a repeated stop
     * reports 0.
     */
    private String currentStreamName = "";
    private long streamStartMillis = 0L;

    private FirebaseTrackingHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static FirebaseTrackingHelper getInstance(Context context) {
        if ( instance == null ) {
            instance = new FirebaseTrackingHelper(context);
        }
        return instance;
    }

    public void onStreamStart(String streamName, @Nullable Bundle bundle )
    {
        // A null name skips the event entirely; a caller-supplied bundle gets "streamName" added,
        // so it is modified in place.
        if ( streamName != null ) {
            if ( bundle == null ) {
                bundle = new Bundle();
            }
            bundle.putString("streamName", streamName);

            // Start state is recorded only when the event is actually logged, so a later stop can
            // time it.
            if ( analytics != null ) {
                currentStreamName = streamName;
                streamStartMillis = System.currentTimeMillis();
                analytics.logEvent("streamStart", bundle);
            }
        }
    }

    public void onStreamStartCar(String streamName, @Nullable Bundle bundle )
    {
        if ( streamName != null ) {
            if ( bundle == null ) {
                bundle = new Bundle();
            }
            bundle.putString("streamName", streamName);

            if ( analytics != null ) {
                // Overwrites any start still open, so only the latest start can be timed by a
                // stop.
                currentStreamName = streamName;
                streamStartMillis = System.currentTimeMillis();
                analytics.logEvent("streamStartCar", bundle);
            }
        }
    }

    public void onStreamStop(String streamName, @Nullable Bundle bundle )
    {
        if ( streamName != null ) {
            if ( bundle == null ) {
                bundle = new Bundle();
            }
            bundle.putString("streamName", streamName);
            long duration = 0L;
            // Example: a start at 10,000 ms and a stop at 73,500 ms give 63,500 / 1000 = 63
            // seconds, with the remainder dropped by long division.
            if ( StringUtils.equalsAnyIgnoreCase(streamName, currentStreamName) ) {
                // same stream as the last start: duration in seconds
                duration = (System.currentTimeMillis() - streamStartMillis)/1000;
                currentStreamName = "";
            }
            // Duration stays 0 when the name does not match the last started stream.
            bundle.putLong("duration", duration );

            if ( analytics != null ) {
                analytics.logEvent("streamStop", bundle);
            }
        }
    }

    public void onStreamStopCar(String streamName, @Nullable Bundle bundle )
    {
        if ( streamName != null ) {
            if ( bundle == null ) {
                bundle = new Bundle();
            }
            bundle.putString("streamName", streamName);
            long duration = 0L;
            // This can also match a start logged by onStreamStart, since both kinds share
            // currentStreamName.
            if ( StringUtils.equalsAnyIgnoreCase(streamName, currentStreamName) ) {
                // same stream as the last start: duration in seconds
                duration = (System.currentTimeMillis() - streamStartMillis)/1000;
                currentStreamName = "";
            }
            bundle.putLong("duration", duration );

            if ( analytics != null ) {
                analytics.logEvent("streamStopCar", bundle);
            }
        }
    }

    public void trackEvent( String eventName, @Nullable Bundle bundle )
    {
        if ( eventName != null ) {
            if ( analytics != null ) {
                // The bundle is passed through unchanged and may be null.
                analytics.logEvent(eventName, bundle);
            }
        }
    }
}
