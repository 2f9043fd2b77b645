import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program's start (App.init): first-run install, the sign-in screen, keys, exit. */
public class StartTest
{
	@Test
	public void firstRunInstallsThenSignInScreenTakesKeys() throws Exception
	{
		try (Session s = new Session())
		{
			Session.Client c = s.client();
			// The language pack gives the titles and soft keys their text; the skin is stored.
			String screen = c.await("screen", "^Sign in\\|.*\\|Sign in\\|Exit\\|");
			// Commas are added around the list so p0 and s match only as whole store names.
			assertTrue(("," + c.ask("stores") + ",").matches(".*,p0,.*") && ("," + c.ask("stores") + ",").matches(".*,s,.*"));
			int first = Integer.parseInt(screen.split("\\|")[2]);
			c.key(-2);
			// The third field must grow after key -2. A key the screen ignored would leave it
			// unchanged.
			assertTrue(Integer.parseInt(c.ask("screen").split("\\|")[2]) > first);
			// Exit on the right soft key ends the program.
			c.key(-7);
			assertTrue(c.exited());
		}
	}

	@Test
	public void failedInstallShowsErrorForm() throws Exception
	{
		// No server, so the first fetch from the descriptor's address fails.
		try (Session s = new Session(false))
		{
			Session.Client c = s.client();
			c.await("native", "Form\\|ChatApp\\|.*failure");
			c.ask("command Exit");
			assertTrue(c.exited());
		}
	}
}
