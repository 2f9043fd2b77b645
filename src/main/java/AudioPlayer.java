import javax.microedition.media.Player;

/**
 * The player of a received voice note. MXit restores its volume and releases it when playback
 * stops.
 */
public final class AudioPlayer {

    public static AudioPlayer instance;

    public Player player;
    public boolean playing;
    public boolean pendingRestart;
    public int volume;

    /**
     * Closes the player at once and drops this as the current instance.
     */
    public final void releaseNow() {
        if (player != null) {
            try {
                player.close();
            }
            catch (Throwable t) {
            }
            player = null;
        }
        if (instance == this) {
            instance = null;
        }
    }
}
