/*
 * Stand-in for the JSR-135 RecordControl, which MicroEmulator 2.0.4 does not ship:
 * the members the client calls, nothing more. The host has no capture player that hands one out.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control
{
	void setRecordStream(OutputStream stream);

	void startRecord();

	void commit() throws java.io.IOException;
}
