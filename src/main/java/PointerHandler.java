/**
 * Receives command packets; Component uses it for replies to its record requests.
 */
public interface PointerHandler {

    public void onCommandAdded(Command3 packet);
}
