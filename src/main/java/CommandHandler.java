/**
 * Receives ScreenCommand packets; Component implements it to get replies to its file requests.
 */
public interface CommandHandler {

    public void onCommand(ScreenCommand packet);
}
