/*
 * Compile-time stand-in for the JSR-135 PlayerListener: MicroEmulator's own interface lacks
 * RECORD_STARTED. The build reads this file only to resolve that constant (javac inlines it) and
 * writes no class for it, so MicroEmulator's PlayerListener is the one loaded at run time.
 */
package javax.microedition.media;

public interface PlayerListener
{
	String STARTED = "started";
	String STOPPED = "stopped";
	String END_OF_MEDIA = "endOfMedia";
	String DURATION_UPDATED = "durationUpdated";
	String DEVICE_UNAVAILABLE = "deviceUnavailable";
	String DEVICE_AVAILABLE = "deviceAvailable";
	String VOLUME_CHANGED = "volumeChanged";
	String ERROR = "error";
	String CLOSED = "closed";
	String RECORD_STARTED = "recordStarted";

	void playerUpdate(Player player, String event, Object eventData);
}
