package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One playlist entry of player.play / player.addToPlaylist. PlayerCommands fills the exposed
 * fields with Gson from the item's play bundle (as JSON) and attaches the bundle itself; the list
 * travels to the player as a Serializable in the message Bundle.
 */
public class PlaylistMediaItem implements Serializable {

    @Expose
    public String url;

    @Expose
    @SerializedName("subtitle")
    public String subtitleUrl;

    @Expose
    public String tag;

    /**
     * Start position in ms.
     */
    @Expose
    public long pos;

    /**
     * Max audio bitrate, 0 or less for none.
     */
    @Expose
    public int maxBitrate;

    /**
     * The full play bundle (metadata, tracking, flags); not serialized, a Bundle is not
     * Serializable.
     */
    public transient Bundle playBundle;
}
