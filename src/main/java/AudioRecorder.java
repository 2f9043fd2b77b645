/*
 * Records a voice note from the device microphone into memory and sends it to a chat. open builds
 * the recorder with an AMR capture locator, and the constructor falls back to plain audio capture,
 * realizes the player and gets its RecordControl. Capture (command 35) starts recording into a
 * fresh byte stream and swaps Capture for Stop. Stop (command 115) commits the recording and sends
 * the bytes as a file. Any other command, or a failure, closes the player and returns to the chat.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder
implements PlayerListener, CommandHandler
{
	
	public Player player;
	RecordControl recordControl;
	/**
	 * Null until the first startRecording, so Stop sends nothing before Capture has run.
	 */
	ByteArrayOutputStream raw;
	/** The chat the voice note goes to, and the recording screen. */
	private ContactSession chat;
	private ItemScreen screen;

	/**
	 * The voice note screen of a chat: Capture records, Stop ends it and sends the recording to
	 * the chat's contact. Throws where the device has no capture player.
	 */
	public static void open(ContactSession chat) throws IOException, MediaException
	{
		AudioRecorder r = new AudioRecorder("capture://audio?encoding=amr");
		r.chat = chat;
		ItemScreen s = r.screen = new ItemScreen(chat, 84, 0, 39);
		s.addCommand(ScreenCommand.capture);
		s.addCommand(ScreenCommand.BACK);
		s.setListener(r);
		App.canvas.show(s);
	}

	public final void onCommand(ScreenCommand cmd)
	{
		try
		{
			if (cmd.id == 35)
			{
				startRecording();
				screen.removeCommand(ScreenCommand.capture);
				screen.addCommand(ScreenCommand.stopRecording);
				App.canvas.updateCommands(screen);
				return;
			}
			// With raw still null this sends nothing, but the player is still closed below.
			if (cmd.id == 115 && raw != null)
			{
				// commit finishes writing the recorded data into raw before toByteArray reads it.
				recordControl.commit();
				FileContent f = new FileContent(raw.toByteArray());
				f.name = "voice." + FileContent.getExtensionForMime(f.mimeType);
				f.owner = chat.ownerContact;
				ServerSession.sendMessage(f);
			}
		}
		catch (Exception e)
		{
			// After the error is shown, control falls through to close the player.
			App.showError(1111, chat, false);
		}
		// Reached after Stop, Back or a failure; Capture returns earlier, so the player stays open
		// while recording.
		player.close();
		App.canvas.show(chat);
	}
	
	public AudioRecorder(String locator) throws IOException, MediaException
	{
		// Fall back to the default audio capture locator
		try
		{
			player = Manager.createPlayer(locator);
			player.addPlayerListener(this);
		}
		catch (Exception ex)
		{
			player = Manager.createPlayer("capture://audio");
			player.addPlayerListener(this);
		}
		player.realize();
		recordControl = (RecordControl) player.getControl("RecordControl");
	}
	
	public final void startRecording() throws MediaException
	{
		// Drops any earlier recording; errors while closing it are ignored.
		try { if (raw != null) { raw.reset(); raw.close(); } } catch (Throwable t) {}
		raw = new ByteArrayOutputStream();
		// The stream must be set before startRecord, and the player is started only after both.
		recordControl.setRecordStream(raw);
		recordControl.startRecord();
		player.prefetch();
		player.start();
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.RECORD_STARTED
		 || event == PlayerListener.STARTED)
		{
			ScreenCommand.attach(ScreenCommand.stopRecording, App.canvas);
		}
	}
}
