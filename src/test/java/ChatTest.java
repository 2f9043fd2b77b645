import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Chat between two contacts: a message typed with the multi-tap editor in the chat's input
 * line goes out (ContactSession, ServerSession.sendEncrypted, cm 10), the stand-in server relays it (push
 * cm 9, ServerResponse.parseEntry, Contact.deliver) and the other phone shows it rendered (ChatMessage.render)
 * under its sender and time; a message for a chat that is not open counts as unread, marks its tab and joins the
 * open chats, which left and right go through.
 */
public class ChatTest
{
	/**
	 * Fire on the selected contact opens the chat; kind 38 is the chat screen the title check
	 * waits for.
	 */
	static void open(Session.Client c, String name) throws Exception
	{
		c.ask("select " + name);
		c.key(-5);
		c.await("screen", "^" + name + "\\|38\\|");
	}

	/** The header of a message: sender and time. */
	static String from(String name)
	{
		// A regex for the header: tag 16, the name, a time of the form hh:mm:ss, tag 11, then the
		// row break shown as "~".
		return "\\[16\\]" + name + "  \\d\\d:\\d\\d:\\d\\d\\[11\\]~";
	}

	@Test
	public void typedMessageReachesContactRenderedReplyComesBackAndOpenChatsSwitch() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = s.client("alice"), b = s.client("bob"), c = s.client("carol");
			SignInTest.signUp(a, "alice", "s3cret!");
			SignInTest.signUp(b, "bob", "s3cret!");
			SignInTest.signUp(c, "carol", "s3cret!");
			Session.befriend(a, b, "alice", "bob");
			Session.befriend(a, c, "alice", "carol");
			open(a, "bob");
			a.ask("tap hi *bold* /it/ _un_ :) www.ab.com");
			a.key(-5);
			String body = "Hi \\[style 1\\]bold\\[style 0\\] \\[style 2\\]it\\[style 0\\] \\[style 4\\]un\\[style 0\\] \\[emo :\\)\\] \\[link www.ab.com\\]~";
			a.await("rows", from("alice") + body + "$");
			// bob has no chat open with alice: the message waits there, unread
			b.await("contact alice", "\\|1$");
			open(b, "alice");
			b.await("rows", from("alice") + body + "$");
			// the link is opened; once text is typed, fire sends it
			b.key(-1, -5);
			b.ask("tap ok");
			b.key(-5);
			a.await("rows", from("bob") + "Ok~$");
			// carol writes while alice is in bob's chat: unread, and the next of alice's open chats
			open(c, "alice");
			c.ask("tap yo");
			c.key(-5);
			a.await("contact carol", "\\|1$");
			// her tab is marked: painted in the skin's style for a tab with unread messages (orange)
			assertTrue(a.shows(0xFFB050));
			// Right (-4) moves to the next open chat and left (-3) back.
			a.key(-4);
			a.await("screen", "^carol\\|38\\|");
			// flags bit 0: the tabs of the open chats are shown
			a.await("get App.flags", "[13579]$");
			a.await("rows", from("carol") + "Yo~$");
			a.key(-3);
			a.await("screen", "^bob\\|38\\|");
			// in lower case (# twice from Abc) the symbol key still opens the symbol list
			a.key(35, 35, 42);
			a.await("screen", "^[^|]*\\|76\\|");
		}
	}
}
