/*
 * Stand-in for a phone's SMS device: MicroEmulator's Connector opens it for "sms://" URLs
 * (it looks up org.microemu.cldc.<protocol>.Connection). Sending writes the message as one line
 * on standard output, "SMS to <number>: <text>", where a person can read it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException
	{
		if (address == null)
			throw new IOException("closed");
		String to = message.getAddress();
		System.out.println("SMS to " + to.substring(to.indexOf("://") + 3) + ": " + ((TextMessage) message).getPayloadText());
		System.out.flush();
	}

	public void close()
	{
		address = null;
	}

	static final class Text implements TextMessage
	{
		private String address, text;

		public String getAddress() { return address; }

		public void setAddress(String address) { this.address = address; }

		public String getPayloadText() { return text; }

		public void setPayloadText(String text) { this.text = text; }
	}
}
