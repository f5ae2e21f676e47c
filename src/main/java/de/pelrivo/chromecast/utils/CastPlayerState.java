package de.pelrivo.chromecast.utils;

/**
 * Player state of the cast receiver, passed on by ordinal. The order equals the head of
 * web.jscalls.PlayerState, which MainActivity indexes with these ordinals.
 */
public enum CastPlayerState
{
	UNKNOWN,
	IDLE,
	BUFFERING,
	PLAYING,
	PAUSED
}
