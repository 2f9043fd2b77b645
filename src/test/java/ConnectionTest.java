import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link to the server: lost, it is made again once the server is back; a socket refused at sign-in gives way to HTTP after ten tries. */
public class ConnectionTest
{
	@Test
	public void reconnectsAndFallsBackToHttp() throws Exception
	{
		try (Session s = new Session(true, true))
		{
			Session.Client c = s.client("phone");
			SignInTest.signUp(c, "alice", "s3cret!");
			c.await("contact alice", "^alice\\|\\|1\\|");
			// the server is gone for 20 s: the phone shows itself offline meanwhile, then is back online by itself
			s.proxy.down();
			c.await("contact alice", "^alice\\|\\|0\\|");
			assertEquals("2;", c.ask("icons"));
			Thread.sleep(20000);
			s.proxy.up();
			c.await("contact alice", "^alice\\|\\|1\\|");
			// the socket refused from the next start on: the auto sign-in tries it again and again, then HTTP
			c.ask("menu Exit");
			assertTrue(c.exited());
			s.proxy.down();
			c = s.client("phone");
			c.await("screen", "^Contacts\\|20\\|.*\\|alice;", 90);
		}
	}
}
