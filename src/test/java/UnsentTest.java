import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Messages sent and not yet answered, or still queued, when the program ends are kept (store "usm") and
 * sent after the next sign-in; Exit signs out at once.
 */
public class UnsentTest
{
	@Test
	public void unansweredAndQueuedMessagesAreSentAfterRestart() throws Exception
	{
		// Proxied, so the test can mute what the clients send while the server stays up.
		try (Session s = new Session(true, true))
		{
			Session.Client a = s.client("alice"), b = s.client();
			SignInTest.signUp(a, "alice", "s3cret!");
			SignInTest.signUp(b, "bob", "s3cret!");
			Session.befriend(a, b, "alice", "bob");
			// nothing alice sends reaches the server: the first message waits for its reply, the second behind it
			s.proxy.mute = true;
			a.ask("select bob");
			a.key(-5);
			a.ask("type see you later");
			a.ask("menu Send");
			a.ask("type bye for now");
			a.ask("menu Send");
			// Nothing reached the server before this exit, so both messages are still unanswered
			// here.
			a.key(-7);
			a.ask("menu Exit");
			assertTrue(a.exited());
			s.proxy.mute = false;
			a = s.client("alice");
			SignInTest.signUp(a, "alice", "s3cret!");
			b.ask("select alice");
			b.key(-5);
			String rows = b.await("rows", "bye for now");
			// "see you later" must arrive once and before "bye for now", which ends the rows. A
			// resend must not duplicate it.
			assertTrue(rows, rows.matches("(?s)[^~]*(~.*)?see you later.*~bye for now~") && rows.indexOf("see you later") == rows.lastIndexOf("see you later"));
			// Waits until no "usm_" store is left, that is, until the kept messages were sent.
			a.await("stores", "^(?!.*usm_)");
			// the server learns of the Exit from the sign-out, not from a closed link: bob sees alice offline
			a.ask("menu Exit");
			// The proxy keeps alice's old link open to the server. Only the sign-out can show her
			// offline here.
			b.await("contact alice", "^alice\\|\\|0\\|");
		}
	}
}
