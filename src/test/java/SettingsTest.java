import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings screen: a setting changed is kept on the phone and comes back from the server on another phone. */
public class SettingsTest
{
	@Test
	public void settingSurvivesRestartAndFollowsTheUser() throws Exception
	{
		try (Session s = new Session())
		{
			// A named phone, so the restarts below find the same stores.
			Session.Client a = s.client("alice");
			SignInTest.signUp(a, "alice", "s3cret!");
			a.ask("menu Settings");
			// Timestamps is off at first, so the toggle below turns it on.
			assertFalse(a.ask("state").contains("Timestamps;"));
			a.ask("select Timestamps");
			a.key(-5);
			// Alerts off: the code's notification patterns stop (MXit.altMode)
			a.ask("select Alerts");
			a.key(-5);
			a.ask("menu Back");
			// Back applies the changes. Until then altMode need not have changed.
			a.await("get MXit.altMode", "true");
			// the server has the settings (cm 58 answered with its time)
			a.await("get MXit.lastSyncTime", "[1-9]");
			// the program ends and starts again with the phone's own stores
			a.key(-7);
			assertTrue(a.exited());
			// The same name brings back the stores kept before the exit.
			a = s.client("alice");
			a.await("get MXit.showTimestamps", "true");
			a.await("screen", "^Contacts\\|20\\|.*\\|alice;");
			a.ask("menu Settings");
			a.await("state", "Timestamps;");
			a.ask("menu Back");
			// another phone signing in as the same user gets the setting from the server
			Session.Client b = s.client();
			SignInTest.signUp(b, "alice", "s3cret!");
			// its Settings, open before they arrive, show them then; Back keeps them at the server
			b.ask("menu Settings");
			b.await("state", "Timestamps;");
			assertTrue(b.ask("get MXit.altMode").equals("true"));
			b.ask("menu Back");
			// it sets Busy and turns the setting off; the first phone, started again, signs in by itself
			// and gets both, and the server has that presence then
			b.ask("menu Status");
			b.ask("select Busy");
			b.key(-5);
			b.ask("menu Done");
			b.ask("menu Settings");
			b.await("state", "Timestamps;");
			// The sync time before the toggle. The await below then waits for any other value, as
			// the server's answer to the change.
			String synced = b.ask("get MXit.lastSyncTime");
			b.ask("select Timestamps");
			b.key(-5);
			b.ask("menu Back");
			// The negative lookahead matches every answer except exactly the earlier time.
			b.await("get MXit.lastSyncTime", "^(?!" + synced + "$)");
			a.key(-7);
			assertTrue(a.exited());
			a = s.client("alice");
			a.await("screen", "^Contacts\\|20\\|.*\\|alice;");
			a.await("get MXit.showTimestamps", "false");
			assertTrue(a.ask("get MXit.altMode").equals("true"));
			a.await("contact alice", "^alice\\|\\|4\\|");
		}
	}
}
