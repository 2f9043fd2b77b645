import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The contact list of two users: invite and accept, presence, status and mood, rename and move, groups, remove. */
public class ContactsTest
{
	@Test
	public void inviteAcceptPresenceStatusMoodRenameMoveRemove() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = s.client("alice"), b = s.client("bob");
			SignInTest.signUp(a, "alice", "s3cret!");
			SignInTest.signUp(b, "bob", "pa55word");
			// alice adds bob (name, nickname, group, message)
			a.ask("menu Add contact");
			a.await("screen", "\\|Cell number or name;;Name;;Group;;Message;;$");
			a.ask("type bob");
			a.key(-2);
			a.ask("type Bobby");
			a.key(-2);
			a.ask("type Friends");
			a.key(-2);
			a.ask("type hi bob");
			a.ask("menu Done");
			// bob sees the invitation in his list and accepts it
			b.await("screen", "^Contacts\\|20\\|.*;alice;");
			b.ask("select alice");
			b.key(-5);
			b.await("screen", "^Contacts\\|177\\|.*alice invites you to chat\\.;hi bob;");
			b.ask("menu Accept");
			// each sees the other online; alice's list has the group open with Bobby in it
			a.await("contact bob", "^Bobby\\|Friends\\|1\\|");
			b.await("contact alice", "^alice\\|\\|1\\|");
			// the reply came: "Updating..." has gone from bob's status line
			b.await("status", "^$");
			a.await("screen", "\\|alice;- Friends;Bobby;$");
			// presence icons from the skin (Contact.getIconIndex: 0 online, 1 away); the mood's (80 + mood)
			assertEquals("0;-;0;", a.ask("icons"));
			// bob sets a status message, a mood, then Away: alice sees them
			b.ask("menu Status");
			b.await("screen", "\\|Status message;[^;]*;Presence;");
			// the heading, not selected, is drawn in the skin's heading colour (style 9), not the form's white
			assertTrue(b.shows(0x1A4D80));
			b.ask("type At lunch");
			b.ask("select No mood");
			b.key(-5);
			b.ask("select Happy");
			b.key(-5);
			b.ask("select Away");
			b.key(-5);
			b.ask("menu Done");
			// pushed: alice sends nothing meanwhile (keep-alive after 50 s); bob's own echoes of his
			// first requests (old mood) must not undo what he set
			a.await("contact bob", "^Bobby\\|Friends\\|2\\|4\\|At lunch\\|");
			a.await("icons", "^0;-;1\\+84;$");
			assertTrue(b.ask("contact bob").matches("bob\\|\\|\\d\\|4\\|At lunch\\|.*"));
			// bob's phone starts again and signs in by itself: his Status form, his own row and alice's
			// list show the same presence (kept) and mood (not kept: "Keep my mood" is off)
			b.key(-7);
			assertTrue(b.exited());
			b = s.client("bob");
			b.await("contact bob", "^bob\\|\\|2\\|0\\|");
			a.await("contact bob", "^Bobby\\|Friends\\|2\\|0\\|");
			b.ask("menu Status");
			assertEquals("Away;No mood;", b.ask("state"));
			b.ask("menu Cancel");
			// alice goes on on another phone (a fresh one): the list comes from the server
			a.key(-7);
			assertTrue(a.exited());
			a = s.client("alice2");
			SignInTest.signUp(a, "alice", "s3cret!");
			a.await("screen", "\\|alice;- Friends;Bobby;$");
			// a group closes and opens
			a.ask("select Friends");
			a.key(-5);
			a.await("screen", "\\|alice;\\+ Friends;$");
			a.key(-5);
			// rename and move to another group
			a.ask("select Bobby");
			a.ask("menu Rename or move");
			a.await("screen", "\\|Name;Bobby;Group;Friends;$");
			a.ask("type Bob B");
			a.key(-2);
			a.ask("type Work");
			a.ask("menu Done");
			a.await("screen", "\\|alice;- Work;Bob B;$");
			assertTrue(a.ask("contact bob").startsWith("Bob B|Work|"));
			// remove from the chat's menu (Contact.buildMenu), after the confirmation
			a.ask("select Bob B");
			a.key(-5);
			a.await("screen", "^Bob B\\|38\\|");
			a.ask("menu Remove");
			a.await("screen", "Delete Bob B\\?");
			a.ask("menu Remove");
			a.await("contact bob", "^none$");
			assertEquals("alice;", a.await("screen", "\\|alice;$").replaceAll(".*\\|", ""));
			// bob and carol invite alice; she blocks both: the invitations go, and both are on the list sent at login
			Session.Client c = s.client();
			SignInTest.signUp(c, "carol", "x9y8z7!");
			for (Session.Client x : new Session.Client[] { b, c })
			{
				x.ask("menu Add contact");
				x.ask("type alice");
				x.ask("menu Done");
			}
			a.await("screen", "\\|alice;bob;carol;$");
			for (String name : new String[] { "bob", "carol" })
			{
				a.ask("select " + name);
				a.key(-5);
				a.ask("menu Block");
			}
			a.await("screen", "^Contacts\\|20\\|.*\\|alice;$");
			// started again, alice signs in by herself with the list; carol, the second on it, cannot invite her
			a.key(-7);
			assertTrue(a.exited());
			a = s.client("alice2");
			a.await("get MXit.loggedIn", "true");
			c.ask("menu Add contact");
			c.ask("type alice");
			c.ask("menu Done");
			c.await("contact alice", "^alice\\|");
			Thread.sleep(1000);
			assertEquals("none", a.ask("contact carol"));
			// the phones, started again, list what the server has: bob's no longer alice, who refused him;
			// alice's first phone neither bob nor his invitation, now or after another restart
			b.key(-7);
			assertTrue(b.exited());
			b = s.client("bob");
			b.await("screen", "^Contacts\\|20\\|.*\\|bob;$");
			for (int i = 0; i < 2; i++)
			{
				a = s.client("alice");
				a.await("screen", "^Contacts\\|20\\|.*\\|alice;$");
				a.key(-7);
				assertTrue(a.exited());
			}
		}
	}
}
