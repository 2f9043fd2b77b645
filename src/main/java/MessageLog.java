import java.util.Vector;

/**
 * Log of messages kept for the running account; a full reset starts it afresh.
 */
public final class MessageLog {

    /**
     * One list for the whole program. Its elements are untyped, so readers must cast what they
     * take out.
     */
    public static Vector entries = new Vector();
}
