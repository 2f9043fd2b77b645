import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign-up and sign-in through the sign-in screen, sign-out, the input checks, and a second account chosen from the chooser. */
public class SignInTest
{
	/** Fills the sign-in screen (name, password) and chooses Sign in. */
	static void signIn(Session.Client c, String name, String password) throws Exception
	{
		c.await("screen", "^Sign in\\|61\\|");
		// Four -1 presses put the focus on the name field whatever field had it. -2 then moves to
		// the password.
		c.key(-1, -1, -1, -1);
		c.ask("type " + name);
		c.key(-2);
		c.ask("type " + password);
		c.ask("menu Sign in");
	}

	/** Signs up (or in) and waits for the contact list, the own account first. */
	static void signUp(Session.Client c, String name, String password) throws Exception
	{
		signIn(c, name, password);
		// The own account is the first entry after the field separator, hence the "|" before the
		// name.
		c.await("screen", "^Contacts\\|20\\|.*\\|" + name + ";");
	}

	static void signOut(Session.Client c) throws Exception
	{
		c.ask("menu Sign out");
		c.await("screen", "You have signed out");
		c.key(-6);
	}

	@Test
	public void signUpSignOutSignInChecksAndSecondAccount() throws Exception
	{
		try (Session s = new Session())
		{
			// A named phone, so its stores survive the restarts at 473 and 528.
			Session.Client c = s.client("phone");
			signUp(c, "alice", "s3cret!");
			signOut(c);
			// the server refuses a wrong password; the code shows its message
			signIn(c, "alice", "wrong!");
			// -6 dismisses this message and the ones below, returning to the sign-in screen.
			c.await("screen", "^ChatApp\\|60\\|.*Wrong password");
			c.key(-6);
			// a refused sign-in leaves nothing that signs in by itself at the next start
			c.key(-7);
			assertTrue(c.exited());
			c = s.client("phone");
			c.await("screen", "^Sign in\\|61\\|");
			// After the refused sign-in, nothing started signing in on this start.
			assertTrue(c.ask("get MXit.sessionWorkerRunning").equals("false"));
			// the code's own checks: an empty name, a name with a bad character, a weak PIN
			signIn(c, "", "s3cret!");
			c.await("screen", "The name must be 3 to 63 characters long");
			c.key(-6);
			signIn(c, "al-ice", "s3cret!");
			c.await("screen", "The name may only contain");
			c.key(-6);
			signIn(c, "alice", "1234");
			c.await("screen", "The password is too easy to guess");
			c.key(-6);
			signUp(c, "alice", "s3cret!");
			// a second account on the same phone, signed in right after alice accepted bob: it has no bob,
			// then the chooser offers both
			Session.Client b = s.client();
			signUp(b, "bob", "pa55word");
			b.ask("menu Add contact");
			b.ask("type alice");
			b.ask("menu Done");
			c.await("screen", ";bob;");
			c.ask("select bob");
			c.key(-5);
			c.await("screen", "invites you");
			// the server holds its answer to the accept (and bob's entry) until jon_p is signing in; the
			// accept goes out before the sign-out
			s.server("STOP");
			// The server is stopped before Accept is chosen, so its answer can only come after
			// CONT.
			c.ask("menu Accept");
			// Gives the client time to send the accept before the sign-out that follows.
			Thread.sleep(1000);
			signOut(c);
			signIn(c, "jon_p", "x9y8z7!");
			// Resumed only after jon_p's sign-in is sent, so the held answer arrives while jon_p
			// is signing in.
			s.server("CONT");
			c.await("screen", "^Contacts\\|20\\|.*\\|jon_p;");
			// An unknown contact is answered with "none".
			assertTrue(c.ask("contact bob").equals("none"));
			signOut(c);
			c.await("screen", "^Accounts\\|62\\|.*alice;jon_p;");
			c.ask("select alice");
			c.key(-5);
			// the remembered password fills the field: Sign in alone signs in
			c.await("screen", "^Sign in\\|61\\|");
			c.ask("menu Sign in");
			c.await("screen", "^Contacts\\|20\\|.*\\|alice;");
			assertTrue(c.ask("get MXit.userToken").startsWith("05alice"));
			// the chooser removes an account after asking; one account left needs no chooser
			signOut(c);
			c.ask("select jon_p");
			c.ask("menu Remove account");
			c.await("screen", "Delete jon_p\\?");
			// The first Remove account only asks. This second one confirms it.
			c.ask("menu Remove account");
			c.await("screen", "^Sign in\\|61\\|.*Name;alice;");
			// Removing the account also removes its stores.
			assertTrue(!c.ask("stores").contains("jon_p"));
			// with auto-login on (the default), the next start signs in by itself (cm 1)
			c.key(-7);
			assertTrue(c.exited());
			c = s.client("phone");
			c.await("screen", "^Contacts\\|20\\|.*\\|alice;");
		}
	}
}
