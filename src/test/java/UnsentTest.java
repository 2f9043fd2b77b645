import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A message still queued when the program ends is kept (store "usm") and sent after the next sign-in. */
public class UnsentTest
{
	/** Stops or resumes the stand-in server's process (SIGSTOP, SIGCONT): it keeps its state, and the connections stay open. */
	static void server(Session s, String signal) throws Exception
	{
		new ProcessBuilder("kill", "-" + signal, Long.toString(s.processes.get(0).pid())).start().waitFor();
	}

	@Test
	public void queuedMessageIsSentAfterRestart() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client a = s.client("alice"), b = s.client();
			SignInTest.signUp(a, "alice", "s3cret!");
			SignInTest.signUp(b, "bob", "s3cret!");
			Session.befriend(a, b, "alice", "bob");
			// the server stops answering: the profile request waits for its reply, the message behind it
			server(s, "STOP");
			a.ask("select bob");
			a.ask("menu Profile");
			a.key(-7);
			a.ask("select bob");
			a.key(-5);
			a.ask("type see you later");
			a.ask("menu Send");
			a.key(-7);
			a.ask("menu Exit");
			assertTrue(a.exited());
			server(s, "CONT");
			a = s.client("alice");
			SignInTest.signUp(a, "alice", "s3cret!");
			b.ask("select alice");
			b.key(-5);
			String rows = b.await("rows", "see you later");
			assertTrue(rows, rows.indexOf("see you later") == rows.lastIndexOf("see you later"));
			a.await("stores", "^(?!.*usm_)");
		}
	}
}
