import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files and media between two signed-in contacts, alice and bob, whose phones share one
 * JSR-75 file system (root c/ under the session's user.home): file transfer, the file browser,
 * skins, emoticon packs, chat archives, playback and mute, the new-message tone, the camera.
 */
public class FilesTest
{
	static Session s;
	static Session.Client a, b;
	static File dir;

	@BeforeClass
	public static void start() throws Exception
	{
		s = new Session();
		dir = new File(s.home, ".microemulator/filesystem/c");
		dir.mkdirs();
		write("pic.png", png(20, 10));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, 1), "jpg", jpeg);
		write("photo.jpeg", jpeg.toByteArray());
		a = s.client("alice");
		b = s.client("bob");
		SignInTest.signUp(a, "alice", "s3cret!");
		SignInTest.signUp(b, "bob", "s3cret!");
		Session.befriend(a, b, "alice", "bob");
		b.await("contact alice", "\\|1\\|");
	}

	@AfterClass
	public static void stop()
	{
		s.close();
	}

	/** Back to the contact list. */
	static void home(Session.Client c) throws Exception
	{
		for (String t; !(t = c.ask("screen")).startsWith("Contacts|20|") && !t.equals("none");)
			if (c.ask("native").startsWith("javax"))
				c.ask("command Back");
			else
				c.key(t.startsWith("ChatApp|60|") ? -6 : -7);
	}

	/** The chat with who, from the contact list. */
	static void chat(Session.Client c, String who) throws Exception
	{
		home(c);
		c.await("screen", who + ";");
		c.ask("select " + who);
		c.key(-5);
		c.await("screen", "^" + who + "\\|38\\|");
	}

	/** From alice's chat with bob: Send file, into folder c where the browser is not there yet, then the file selected. */
	static void browse(String name) throws Exception
	{
		chat(a, "bob");
		a.ask("menu Send file");
		find(name);
	}

	/** In the browser, into folder c where it is not there yet, then the file selected. */
	static void find(String name) throws Exception
	{
		if (!a.await("screen", "^/\\|48\\|").contains(";" + name + ";"))
		{
			a.ask("select c");
			a.key(-5);
			a.await("screen", ";" + name + ";");
		}
		a.ask("select " + name);
	}

	static void send(String name) throws Exception
	{
		browse(name);
		a.ask("menu Send");
	}

	/** Bob accepts the last offer of name and opens it. */
	static void receive(String name) throws Exception
	{
		chat(b, "alice");
		b.await("rows", name + ".*\\[link Accept\\].*\\[link Reject\\]~$");
		b.ask("link Accept");
		// the offer becomes the file, still the last message ([16] starts a message)
		b.await("rows", "File: " + name + " ~?\\[link Open\\](?!.*\\[16\\])");
		b.ask("link Open");
	}

	static void write(String name, byte[] data) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	static byte[] cat(byte[]... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p);
		return out.toByteArray();
	}

	/** A TLV element as TlvReader reads it. */
	static byte[] tlv(int tag, byte[]... parts) throws Exception
	{
		byte[] c = cat(parts);
		int n = c.length;
		return cat(new byte[] { (byte)tag }, n < 0x80 ? new byte[] { (byte)n } : new byte[] { (byte)0x82, (byte)(n >> 8), (byte)n }, c);
	}

	static byte[] num(int tag, int v) throws Exception
	{
		return tlv(tag, new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v });
	}

	static byte[] str(String text) throws Exception
	{
		return tlv(12, text.getBytes("UTF-8"));
	}

	static byte[] png(int w, int h) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, 2), "png", out);
		return out.toByteArray();
	}

	/** As the client encrypts: AES-128 with the key over "1234567890123456", over a header, the data and the padding's length. */
	static byte[] encrypt(String key, byte[] data) throws Exception
	{
		byte[] k = "1234567890123456".getBytes();
		System.arraycopy(key.getBytes(), 0, k, 0, key.length());
		int pad = 16 - (data.length + 10) % 16;
		byte[] plain = cat("<chatapp/>".getBytes(), data, new byte[pad]);
		plain[plain.length - 1] = (byte)pad;
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k, "AES"));
		return c.doFinal(plain);
	}

	/** n samples of 8 kHz 8-bit mono silence as a WAV file. */
	static byte[] wav(int n) throws Exception
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeBytes("RIFF");
		d.writeInt(Integer.reverseBytes(36 + n));
		d.writeBytes("WAVEfmt ");
		d.write(new byte[] { 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0 });
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n));
		d.write(new byte[n]);
		return o.toByteArray();
	}

	@Test
	public void pictureFromBrowserIsAcceptedDownloadedOpenedAndReportedSent() throws Exception
	{
		send("pic.png");
		a.await("rows", "pic.png was sent\\.~$");
		receive("pic.png");
		b.await("native", "Form\\|pic.png");
		b.ask("command Back");
		b.await("screen", "^alice\\|38\\|");
	}

	@Test
	public void rejectedAndOversizedFilesAreRefused() throws Exception
	{
		write("big.wav", new byte[150001]);
		send("big.wav");
		a.await("screen", "Files over 150000 bytes cannot be sent\\.");
		a.key(-6);
		send("pic.png");
		chat(b, "alice");
		b.await("rows", "pic.png.*\\[link Accept\\].*\\[link Reject\\]~$");
		b.ask("link Reject");
		b.await("rows", "pic.png was declined\\.~$");
		a.await("rows", "pic.png was declined\\.~$");
	}

	@Test
	public void browserViewsRenamesAndDeletesWithConfirmationAndSavesReceivedFile() throws Exception
	{
		write("old.png", new byte[] { 1, 2, 3 });
		browse("old.png");
		// the menu on a file: only entries that act (the browser has nothing to save)
		a.key(-6);
		assertFalse(a.ask("screen").contains("Save;"));
		a.key(-7);
		a.ask("menu File details");
		a.await("screen", "^File details\\|49\\|");
		a.ask("type new.png");
		a.ask("menu OK");
		a.await("screen", "^/\\|48\\|.*;new.png;");
		assertTrue(new File(dir, "new.png").exists() && !new File(dir, "old.png").exists());
		a.ask("select new.png");
		a.ask("menu Delete");
		a.await("screen", "Delete new.png\\?");
		a.ask("menu OK");
		a.await("screen", "^/\\|48\\|");
		assertFalse(new File(dir, "new.png").exists());
		// fire on a picture shows it
		a.ask("select pic.png");
		a.key(-5);
		a.await("native", "Form\\|pic.png");
		// and a JPEG named .jpeg
		a.ask("command Back");
		a.ask("select photo.jpeg");
		a.key(-5);
		a.await("native", "Form\\|photo.jpeg");
		// bob saves a received copy: the name exists, so he is asked before it is replaced
		a.ask("command Back");
		send("pic.png");
		receive("pic.png");
		b.ask("command Back");
		b.ask("link Save");
		b.await("screen", "Replace the existing file pic.png");
		b.ask("menu OK");
		b.await("screen", "^/\\|48\\|");
	}

	@Test
	public void skinSentAsFileInstallsForTheReceiverTakesEffectAndIsChosenInSettings() throws Exception
	{
		// MXS\1, element 96: the boolean, colour 30 in the colour map, styles named x (a field follows their
		// section); then the CRC the server binds to the receiver
		write("blue.mxs", cat("MXS\1".getBytes(), tlv(96, tlv(1, new byte[1]), tlv(165, tlv(98, num(10, 30), num(2, 0x123456))),
				tlv(168, tlv(97, tlv(130, "x".getBytes()), tlv(163, tlv(99, num(10, 2), num(2, 0))), tlv(164)))), new byte[4]));
		send("blue.mxs");
		receive("blue.mxs");
		b.await("get Palette.colors", "30=1193046");
		b.await("get Palette.styles", "x=\\{");
		assertEquals("0", b.ask("get MXit.selectedSkin"));
		assertTrue(b.ask("get MXit.installedSkins").startsWith("[blue.mxs, blue.mxs|"));
		// the settings' chooser: back to the standard skin, then the installed one again
		home(b);
		b.ask("menu Settings");
		b.ask("menu Skin");
		b.await("screen", "^Skin\\|63\\|.*\\|Standard;blue.mxs;");
		b.ask("select Standard");
		b.key(-5);
		b.await("get Palette.colors", "30=2187455");
		assertEquals("-1", b.ask("get MXit.selectedSkin"));
		b.ask("menu Skin");
		b.ask("select blue.mxs");
		b.key(-5);
		b.await("get Palette.colors", "30=1193046");
		// the choice is kept in the phone: after a restart the sign-in screen is in that skin
		home(b);
		b.ask("menu Exit");
		assertTrue(b.exited());
		b = s.client("bob");
		b.await("screen", "^Sign in\\|");
		assertTrue(b.ask("get Palette.colors").contains("30=1193046"));
		SignInTest.signUp(b, "bob", "s3cret!");
	}

	@Test
	public void emoticonPackSentAsFileInstallsAndShowsInMessages() throws Exception
	{
		// MXE\1, element 96: name, the image, one emoticon (code, description, 1x1 frames, delay, its region)
		write("faces.mxe", cat("MXE\1".getBytes(), tlv(96, str("Faces"), tlv(4, png(8, 8)),
				tlv(97, str(":x"), str("grin"), num(2, 1), num(2, 1), num(2, 0), num(2, 0), num(2, 0), num(2, 8), num(2, 8)))));
		send("faces.mxe");
		receive("faces.mxe");
		b.await("screen", "Faces is installed\\.");
		assertEquals("", b.ask("status"));
		b.key(-6);
		assertTrue(b.ask("stores").contains("cemostore_bob"));
		// kept in the phone: after a restart the pack is loaded with the account
		home(b);
		b.ask("menu Exit");
		assertTrue(b.exited());
		b = s.client("bob");
		SignInTest.signUp(b, "bob", "s3cret!");
		chat(a, "bob");
		a.ask("type hi :x");
		a.ask("menu Send");
		chat(b, "alice");
		b.await("rows", "hi \\[emo :x\\]~$");
	}

	@Test
	public void chatSavedAsArchiveOpensReadOnlyAlsoEncryptedWithItsKey() throws Exception
	{
		chat(a, "bob");
		a.ask("type hello from the archive");
		a.ask("menu Send");
		a.ask("menu Save");
		find("bob.mxm");
		a.ask("menu Open");
		a.await("screen", "^bob.mxm\\|47\\|.*\\|\\|Back\\|");
		assertTrue(a.ask("rows").contains("hello from the archive"));
		a.key(-7);
		// the same archive encrypted with a key (flag 4 of its version byte): opened after the key is typed and OK chosen
		byte[] m = java.nio.file.Files.readAllBytes(new File(dir, "bob.mxm").toPath());
		write("locked.mxm", cat("MXM\6".getBytes(), encrypt("k3y", java.util.Arrays.copyOfRange(m, 4, m.length))));
		browse("locked.mxm");
		a.key(-5);
		a.await("screen", "^Archive key\\|64\\|");
		a.ask("type k3y");
		a.ask("menu OK");
		a.await("screen", "^locked.mxm\\|47\\|");
		assertTrue(a.ask("rows").contains("hello from the archive"));
		a.key(-7);
	}

	@Test
	public void receivedSoundPlaysAndNewMessageTonesStopWhileMuted() throws Exception
	{
		// the player is asked for (this host has no audio line, so it goes no further)
		write("beep.wav", wav(24000));
		send("beep.wav");
		receive("beep.wav");
		b.await("get MXit.lastMediaKey", "beep.wav");
		// '#' (on the contact list; a chat types it) mutes: a new message plays no tone
		home(b);
		b.key(35);
		assertEquals("true 0", b.ask("get MXit.muted") + " " + b.ask("get MXit.currentVolume"));
		// the settings screen shows Sounds off (its box unticked), and on again below
		b.ask("menu Settings");
		assertFalse(b.ask("state").contains("Sounds;"));
		b.ask("menu Back");
		chat(a, "bob");
		a.ask("type ping");
		a.ask("menu Send");
		chat(b, "alice");
		b.await("rows", "ping~$");
		assertEquals("beep.wav", b.ask("get MXit.lastMediaKey"));
		// unmuted, the skin's tone m2 plays for the next one
		home(b);
		b.key(35);
		b.ask("menu Settings");
		assertTrue(b.ask("state").contains("Sounds;"));
		b.ask("menu Back");
		a.ask("type pong");
		a.ask("menu Send");
		b.await("get MXit.lastMediaKey", "m2");
	}

	@Test
	public void cameraNeedsACaptureDevice() throws Exception
	{
		chat(a, "bob");
		a.ask("menu Video");
		a.await("screen", "no camera or recorder");
		a.key(-6);
	}
}
