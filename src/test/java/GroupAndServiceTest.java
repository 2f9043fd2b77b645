import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Group chat, server-driven content, bots and bookmarks, other networks, SMS, encryption. */
public class GroupAndServiceTest
{
	static Session.Client signIn(Session s, String name) throws Exception
	{
		Session.Client c = s.client(name);
		SignInTest.signUp(c, name, "s3cret!");
		return c;
	}

	/** Opens the chat of the contact called name once it is listed (and no longer an invitation). */
	static void open(Session.Client c, String name) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			c.await("screen", ";" + name + ";");
			c.ask("select " + name);
			c.key(-5);
			if (c.ask("screen").startsWith(name + "|38|"))
				return;
			c.key(-7);
		}
		throw new AssertionError("no chat with " + name);
	}

	/** Opens the chat of the contact called name where it is not shown, types text and sends it. */
	static void say(Session.Client c, String name, String text) throws Exception
	{
		if (!c.ask("screen").startsWith(name + "|"))
			open(c, name);
		c.ask("type " + text);
		c.ask("menu Send");
	}

	@Test
	public void groupMessagesReachItsMembersWithTheirSender() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice"), b = signIn(s, "bob"), c = signIn(s, "carol");
			Session.befriend(a, b, "alice", "bob");
			Session.befriend(a, c, "alice", "carol");
			a.ask("menu New group");
			a.ask("type Friends");
			a.ask("select bob");
			a.key(-5);
			a.ask("menu OK");
			b.await("screen", ";Friends;");
			open(a, "Friends");
			// the group's menu offers Video, the one media feature its flags hold (0x1000)
			a.key(-6);
			a.await("screen", ";Chat;Video;Profile;");
			a.key(-7);
			// Add members offers those not in the group
			a.ask("menu Add members");
			a.await("screen", "\\|carol;$");
			a.ask("select carol");
			a.key(-5);
			a.ask("menu OK");
			say(a, "Friends", "Hello group");
			// each member sees the text under the name of the one who wrote it
			open(b, "Friends");
			b.await("rows", "alice .*~Hello group~");
			say(c, "Friends", "Hi from carol");
			b.await("rows", "carol .*~Hi from carol~");
			a.await("rows", "carol .*~Hi from carol~");
			// bob is removed (Remove members offers those in the group): his phone drops the group
			a.ask("menu Remove members");
			a.await("screen", "\\|bob;carol;$");
			a.ask("select bob");
			a.key(-5);
			a.ask("menu OK");
			a.await("screen", "^Friends\\|");
			say(a, "Friends", "Bob is out");
			c.await("rows", "~Bob is out~");
			assertTrue(!b.ask("rows").contains("Bob is out"));
			b.await("contact room1@groups", "^none$");
			// carol leaves: the group goes from her list, and her messages no longer reach it
			c.ask("menu Leave group");
			c.await("screen", "^Contacts\\|20\\|[^|]*\\|[^|]*\\|[^|]*\\|carol;alice;$");
		}
	}

	/** b chooses the newest link of the chat it shows. */
	static void choose(Session.Client b, String rowsRegex) throws Exception
	{
		b.await("rows", rowsRegex);
		b.key(-1, -5);
	}

	@Test
	public void serverCommandsInMessagesActOnlyWhenSigned() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "botshop"), b = signIn(s, "bob");
			Session.befriend(a, b, "botshop", "bob");
			open(b, "botshop");
			// an unsigned request to open a page is shown but not acted on: its answer reports err 2
			say(a, "bob", "::op=cmd|type=platreq|nm=p1|selmsg=Open|dest=http%3A//www.chatapp.example/:");
			choose(b, "nm=p1");
			a.await("rows", "bob .*~type=platreq\\|nm=p1\\|err=2~");
			// signed by the server for bob, a service's command to send an SMS is carried out
			say(a, "bob", "::op=cmd|type=sendsms|nm=s1|selmsg=Text|dest=0821234567|msg=Hi there|id=?:");
			choose(b, "nm=s1");
			a.await("rows", "~type=sendsms\\|nm=s1\\|err=0~");
			assertTrue(b.printed.toString().contains("SMS to 0821234567: Hi there"));
			// a reply link needs no signature: choosing it sends its reply
			say(a, "bob", "Coffee? ::op=cmd|type=reply|selmsg=Yes|replymsg=yes please:");
			choose(b, "Coffee");
			a.await("rows", "bob .*~yes please~");
		}
	}

	@Test
	public void inlineTableIsFilledAndSubmitted() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice"), b = signIn(s, "bob"), c = signIn(s, "carol");
			Session.befriend(a, b, "alice", "bob");
			Session.befriend(c, b, "carol", "bob");
			// with two chats open, left and right on the table move between its cells
			open(b, "carol");
			b.key(-7);
			open(b, "alice");
			say(a, "bob", "Vote ::op=tbl|nm=poll|col=4|row=1|al=sel,,2,0;reset,;submit,"
				+ "|d=t=Red%3Ba=0~t=Blue%3Ba=0~t=Reset%3Ba=1~t=Send%3Ba=2:");
			b.await("rows", "Vote \\[7\\]");
			// Red is chosen, the table reset, Blue chosen and the table submitted
			b.key(-1, -5, -4, -4, -5, -3, -5, -4, -4, -5);
			a.await("rows", "bob .*~type=tbl\\|nm=poll\\|res=sel,1\\.0.*place,\\|err=0~");
			// beside a locked column the free columns fill the table's width: none of its own colour shows
			say(a, "bob", "Grid ::op=tbl|nm=grid|col=3|row=1|w=90%|s=bg,123456|colp=0c|sl=bg,FF0000;bg,00FF00;bg,0000FF"
				+ "|d=t=A%3Bs=0~t=Bb%3Bs=1~t=Ccc%3Bs=2:");
			b.await("rows", "Grid ~\\[7\\]");
			assertTrue(b.shows(0x0000FF) && !b.shows(0x123456));
		}
	}

	@Test
	public void inlineImagesAreFetchedByIdAndByAddress() throws Exception
	{
		try (Session s = new Session())
		{
			java.io.File dir = new java.io.File(s.home, ".microemulator/filesystem/c");
			dir.mkdirs();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, 2), "png", new java.io.File(dir, "pic.png"));
			Session.Client a = signIn(s, "alice"), b = signIn(s, "bob");
			Session.befriend(a, b, "alice", "bob");
			open(b, "alice");
			// alice sends a picture (the server's file 1001), then shows it in a message by its id and by its address
			open(a, "bob");
			Session.sendFile(a, "pic.png");
			a.await("rows", "pic.png was sent");
			String r = new String(java.nio.file.Files.readAllBytes(new java.io.File(s.jad).toPath())).replaceAll("(?s).*\nr: (\\S+).*", "$1");
			say(a, "bob", "Pics ::op=img|sid=1001: ::op=img|src=" + r.replace(":", "%3A") + "?type%3Dfile&id%3D1001:");
			b.await("rows", "Pics \\[image 20x10\\].*\\[image 20x10\\]");
			// a picture larger than the screen is shown scaled down
			java.io.ByteArrayOutputStream big = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 400, 12), "png", big);
			say(a, "bob", "Big ::op=img|dat=" + java.util.Base64.getEncoder().encodeToString(big.toByteArray()) + ":");
			b.await("rows", "Big ~?\\[image [1-9]\\d?x\\d+\\]");
		}
	}

	@Test
	public void botMessageShowsAndClosedGroupStaysClosedAfterRestart() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice"), bot = signIn(s, "botnews");
			// alice adds the service into her group Services
			a.ask("menu Add contact");
			a.ask("type botnews");
			a.key(-2, -2);
			a.ask("type Services");
			a.ask("menu Done");
			bot.await("screen", ";alice;");
			bot.ask("select alice");
			bot.key(-5);
			bot.ask("menu Accept");
			say(bot, "alice", "Today's news *here*");
			open(a, "botnews");
			a.await("rows", "botnews .*~Today's news \\[style 1\\]here\\[style 0\\]~");
			// the group is closed, and is still closed when alice signs in again on a restarted phone
			a.key(-7);
			a.ask("select Services");
			a.key(-5);
			a.await("screen", "\\|alice;\\+ Services;$");
			a.ask("menu Exit");
			assertTrue(a.exited());
			a = s.client("alice");
			a.await("screen", "^Sign in\\|.*;alice;");
			a.ask("menu Sign in");
			a.await("screen", "^Contacts\\|20\\|.*\\|alice;\\+ Services;$");
		}
	}

	/** b gives a key through the newest Show link. */
	static void key(Session.Client b, String key) throws Exception
	{
		b.key(-1, -5);
		b.ask("type " + key);
		b.ask("menu OK");
	}

	@Test
	public void messageEncryptedWithTheContactKeyIsReadInClearWithThatKey() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice"), b = signIn(s, "bob");
			Session.befriend(a, b, "alice", "bob");
			open(b, "alice");
			open(a, "bob");
			a.ask("menu Encrypt");
			a.ask("type k3y");
			a.ask("menu OK");
			say(a, "bob", "secret plan");
			// bob's phone cannot read it until bob gives the key through its Show link
			String rows = b.await("rows", "alice .*~This message is encrypted. ~\\[link Show\\]~");
			assertTrue(!rows.contains("secret"));
			// a wrong key is refused, and not kept: bob's answer, which can't be encrypted as he has no key, is not sent
			key(b, "bad");
			b.await("screen", "\\|This message is encrypted");
			b.ask("menu OK");
			b.ask("tap which plan");
			b.key(-5);
			b.await("screen", "could not be encrypted");
			b.ask("menu OK");
			// where the keys differ, bob's next message still shows, and opens with his key
			b.ask("menu Encrypt");
			b.ask("type k4y");
			b.ask("menu OK");
			b.ask("tap at noon");
			b.key(-5);
			a.await("rows", "bob .*~This message is encrypted. ~\\[link Show\\]~$");
			key(a, "k4y");
			assertFalse(a.await("rows", "bob .*~At noon~").contains("hich plan"));
		}
	}

	@Test
	public void smsInvitationReachesThePhonesSmsDevice() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice");
			a.ask("menu Invite by SMS");
			a.ask("type 0821234567");
			a.key(-2);
			a.ask("type Join me");
			a.ask("menu OK");
			a.await("screen", "^Contacts\\|");
			assertTrue(a.printed.toString(), a.printed.toString().contains(
				"SMS to 0821234567: Join me http://www.chatapp.example/get/?r=0821234567&s=E-"));
			// a number shorter than the limit is refused, and nothing is sent
			a.ask("menu Invite by SMS");
			a.ask("type 12");
			a.ask("menu OK");
			a.await("screen", "too short");
			assertTrue(a.printed.indexOf("SMS to 12") < 0);
		}
	}

	@Test
	public void otherNetworkAccountIsAddedAndRemoved() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = signIn(s, "alice");
			a.ask("menu Other networks");
			a.ask("select Facebook");
			a.key(-5, -2);
			a.ask("type alice@fb.example");
			a.key(-2);
			a.ask("type secret");
			a.ask("menu OK");
			// the server lists the network's gateway contact
			a.await("screen", "^Contacts\\|.*;facebook;");
			// a contact on that network is added, listed with its icon, and written to
			a.ask("menu Add contact");
			a.await("screen", ";Network;ChatApp;Facebook;$");
			a.ask("type bob@fb.example");
			a.ask("select Facebook");
			a.key(-5);
			a.ask("menu Done");
			a.await("screen", "\\|alice;bob;facebook;$");
			assertEquals("0;53;0;", a.ask("icons"));
			say(a, "bob", "hi");
			// the server took it for the gateway (not "No such user")
			a.await("get MXit.pendingMessageCount", "^0$");
			a.key(-7);
			// once the account is removed, its network's contacts go
			a.ask("menu Other networks");
			a.ask("select Facebook");
			a.key(-5);
			a.ask("menu Remove account");
			// bob's chat leaves the open chats, and the screens stay (not back to the sign-in)
			assertTrue(a.ask("screen").startsWith("Contacts|"));
			a.await("screen", "^Contacts\\|20\\|[^|]*\\|[^|]*\\|[^|]*\\|alice;$");
		}
	}
}
