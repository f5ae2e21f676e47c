package de.pelrivo.webapp.library.web.jscalls;

/**
 * Player state sent to the page by name ("state", "oldstate"). The first five follow the order of
 * chromecast.utils.CastPlayerState, whose ordinals MainActivity maps onto these.
 */
public enum PlayerState {
    UNKNOWN,
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    FINISHED
}
