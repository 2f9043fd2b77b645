/*
 * Stand-in for the JSR-120 TextMessage, which MicroEmulator 2.0.4 does not ship: the members the client calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	String getPayloadText();

	void setPayloadText(String text);
}
