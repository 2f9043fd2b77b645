/*
 * Sends an SMS request built from a screen's labels, and reads tag-length-value encoded bytes
 * through a cursor that only moves forward. The static SMS methods do not touch the reader state:
 * sendSmsRequest checks the phone number's length, builds the text and passes it to sendSms, which
 * opens a wireless messaging connection and rethrows any failure unchecked. A reader instance
 * holds one byte array and a position. Every typed read goes through readTagEnd, which checks the
 * tag byte, decodes the length and returns the element's end offset, and the typed reader then
 * consumes bytes up to that end.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class TlvReader {

    public TlvReader() {
    }

    public static void sendSmsRequest(ScreenCommand command) {

        int minLength = Contact.getTableLimit(0, 2);
        int length = command.screen.getLabel(241).length();

        // A number shorter than the table minimum stops here, before any connection is opened; the
        // alert shows that minimum.
        if (length < minLength) {
            App.showAlert(MXit.getStringById(1039) + minLength, null, false);
            return;
        }

        try {
            String phoneNum = command.screen.getLabel(241);

            App.canvas.setState(122, App.defaultAction);
            // send the request text by SMS to the number from the command's screen
            String smsText = command.screen.getLabel(441) + " " + MXit.replaceAll(MXit.getStringById(633), "\\", "") + "/?r=" + phoneNum + "&s=" + MXit.buildClientTag(false) + "&mid=" + "2";

            sendSms(phoneNum, smsText);

        }
        catch (Exception ex) {
            // Any failure from sendSms arrives here, because rethrow lets checked messaging
            // exceptions through as unchecked; the status is cleared and the canvas refreshed
            // whether or not sending worked.
            App.showMessage(1106, null, false);
        }
        App.canvas.setStatus("");
        App.canvas.refresh();
    }

    public static void sendSms(String phoneNum, String smsText) {
        try {
            MessageConnection con = (MessageConnection) Connector.open("sms://" + phoneNum);
            TextMessage smsMsg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);

            smsMsg.setAddress("sms://" + phoneNum);

            smsMsg.setPayloadText(smsText);
            con.send(smsMsg);

            con.close();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected byte[] data;
    protected int position;

    public TlvReader(byte[] data) {
        this.data = data;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public int peekUnsignedByte() {
        if (position < data.length)
            return data[position] & 0xff;
        return -1;
    }

    /**
     * True only when the cursor is still before expectedPosition and the next byte equals
     * expectedTag; the cursor does not move.
     */
    public boolean hasTagAt(int expectedTag, int expectedPosition) {
        if (position < expectedPosition) {
            int tag = peekUnsignedByte();
            if (tag == expectedTag)
                return true;
        }
        return false;
    }

    protected void skipHeader(int numBytes) { position = 4; }

    public int readTagEnd(int expectedTag) {
        int observedTag = readUnsignedByte();
        if (observedTag != expectedTag)
            throw new RuntimeException();

        // the length is read first, so the end is measured from after it
        return readLength() + position;
    }

    /**
     * In the short form, a non-negative first byte is the length itself. In the long form, its low
     * seven bits give how many big-endian length bytes follow: 0x82 0x01 0x00 yields 256 and moves
     * the cursor three bytes.
     */
    public int readLength() {
        int b = data[position++];
        if (b >= 0)
            return b;

        b &= 0x7F;
        int result = 0;
        while (b-- > 0)
            result = (result << 8) + (data[position++] & 0xff);

        return result;
    }

    /**
     * Only forward moves are allowed; seeking back to an earlier position throws.
     */
    public void seek(int newPosition) {
        if (position > newPosition)
            throw new RuntimeException();
        position = newPosition;
    }

    public boolean readTaggedBoolean(int expectedTag) {
        int end = readTagEnd(expectedTag);

        int length = end - position;
        if (length != 1)
            throw new RuntimeException();

        if (data[position ++] != 0)
            return true;
        else
            return false;
    }

    public boolean readBoolean() { return readTaggedBoolean(1); }

    public int readTaggedInt(int expectedTag) {
        int end = readTagEnd(expectedTag);

        int remaining = end - position;
        long result = 0;

        // A set top bit on the first content byte starts the result at all ones, so the value is
        // sign-extended: tag 2, length 1, content 0xFF gives -1, while 0x00 0xFF gives 255.
        if (data[position] < 0)
            result = -1;

        while (remaining-- > 0)
            result = (result << 8) | (data[position++] & 0xff);

        return (int)result;
    }

    public int readInteger() { return readTaggedInt(2); }

    public byte[] readTaggedBytes(int expectedTag) {
        int end = readTagEnd(expectedTag);

        int length = end - position;
        if (length < 0 || end > data.length)
            throw new RuntimeException();
        byte[] result = new byte[length];
        System.arraycopy(data, position, result, 0, length);
        position = end;

        return result;
    }

    public byte[] readBytes() { return readTaggedBytes(4); }

    public int readEnumerated() { return readTaggedInt(10); }

    public String readTaggedString(int expectedTag)
    {
        int end = readTagEnd(expectedTag);
        String result = MXit.decodeUtf8Range(data, position, end - position);
        // If UTF-8 decoding reports an error, the same byte range is decoded with the platform's
        // default charset instead.
        if (MXit.isDecodeError(result))
            result = new String(data, position, end - position);
        position = end;

        return result;
    }

    public String readString() { return readTaggedString(12); }

    public void skipElement() {

        // Uses the next element's own tag, so the tag check in readTagEnd cannot reject it, and
        // the cursor jumps past that element's content.
        int tag = peekUnsignedByte();
        int end = readTagEnd(tag);
        position = end;
    }
}
