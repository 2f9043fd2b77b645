import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link to the server: lost, it is made again once the server is back; a socket refused at sign-in gives way to HTTP after ten tries. */
public class ConnectionTest
{
	@Test
	public void reconnectsAndFallsBackToHttp() throws Exception
	{
		// capd 0x800000: a file goes up 100 bytes each 100 ms
		try (Session s = new Session(true, true, 0x800000))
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
			// lost while a file goes up to bob: the upload is given up, and the phone is back online
			java.io.File dir = new java.io.File(s.home, ".microemulator/filesystem/c");
			dir.mkdirs();
			java.nio.file.Files.write(new java.io.File(dir, "notes.txt").toPath(), new byte[20000]);
			Session.Client b = s.client("bob");
			SignInTest.signUp(b, "bob", "s3cret!");
			Session.befriend(c, b, "alice", "bob");
			GroupAndServiceTest.open(c, "bob");
			Session.sendFile(c, "notes.txt");
			c.await("rows", "notes.txt");
			// under way (20 s)
			Thread.sleep(3000);
			s.proxy.down();
			Thread.sleep(3000);
			s.proxy.up();
			c.await("rows", "notes.txt could not be sent", 60);
			c.await("contact alice", "^alice\\|\\|1\\|", 60);
			c.key(-7);
			// the socket refused from the next start on: the auto sign-in tries it again and again, then HTTP
			c.ask("menu Exit");
			assertTrue(c.exited());
			s.proxy.down();
			c = s.client("phone");
			c.await("screen", "^Contacts\\|20\\|.*\\|alice;", 90);
		}
	}
}
