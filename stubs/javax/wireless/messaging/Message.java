/*
 * Stand-in for the JSR-120 Message, which MicroEmulator 2.0.4 does not ship: the members the client calls.
 */
package javax.wireless.messaging;

public interface Message
{
	String getAddress();

	void setAddress(String address);
}
