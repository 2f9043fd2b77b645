/*
 * Stand-in for the JSR-120 MessageConnection, which MicroEmulator 2.0.4 does not ship: the members the client calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
