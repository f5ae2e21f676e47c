package de.pelrivo.webapp.library.web.retrofit.podcast;

/**
 * Answer of the podcast-subscription service: error >= 0 means done, a negative error carries msg.
 */
public class SubscribingPodcastResponse {

    public int error;
    public String msg;
}
