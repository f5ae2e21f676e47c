package de.pelrivo.chromecast.listeners;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

/**
 * Cast session, route and progress events of KonsoleCast. Where KonsoleCast knows no device
 * (connecting, disconnecting, errors) it passes null.
 */
public interface KonsoleCastListener
{
	void onCastDeviceConnecting(KonsoleCastDevice device);

	void onCastDeviceConnected(KonsoleCastDevice device);

	void onCastDeviceDisconnecting(KonsoleCastDevice device);

	/**
	 * @param lastPositionMs last known receiver position, -1 if unknown
	 */
	void onCastDeviceDisconnected(KonsoleCastDevice device, long lastPositionMs);

	void onCastDeviceConnectionError(KonsoleCastDevice device);

	/**
	 * The remote-playback routes currently known.
	 */
	void availableCastDevices(List<DiscoveredDevice> devices);

	/**
	 * States are CastPlayerState ordinals, times in ms (-1 if unknown).
	 */
	void onPlayerStateChanged(int newState, int previousState, long durationMs, long positionMs);

	void onStreamProgressUpdate(long positionMs, long durationMs);
}
