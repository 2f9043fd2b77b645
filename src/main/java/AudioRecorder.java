import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Records from a capture player into an in-memory buffer.
 */
public final class AudioRecorder
implements PlayerListener
{
	
	public Player player;
	RecordControl mediaControl;
	ByteArrayOutputStream raw;
	
	public AudioRecorder(String recorder) throws IOException, MediaException
	{
		// Fall back to the default audio capture locator
		try
		{
			player = Manager.createPlayer(recorder);
			player.addPlayerListener(this);
		}
		catch (Exception ex)
		{
			player = Manager.createPlayer("capture://audio");
			player.addPlayerListener(this);
		}
		player.realize();
		mediaControl = (RecordControl) player.getControl("RecordControl");
	}
	
	public final void startRecording() throws MediaException
	{
		// The earlier recording is discarded; close errors are ignored.
		try { if (raw != null) { raw.reset(); raw.close(); } } catch (Throwable t) {}
		raw = new ByteArrayOutputStream();
		// The stream must be set before startRecord.
		mediaControl.setRecordStream(raw);
		mediaControl.startRecord();
		player.prefetch();
		player.start();
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.RECORD_STARTED
		 || event == PlayerListener.STARTED)
		{
			// Either event means capture is running, so the stop command is offered.
			Command3.attach(Command3.stopRecording, App.canvas);
		}
	}
}
