import java.io.File;

import org.junit.Test;

/** Profiles and pictures: one edits its own profile and sets its picture, the other views them. */
public class ProfileTest
{
	@Test
	public void profileEditedAndPictureSetAreSeenByTheContact() throws Exception
	{
		try (Session s = new Session())
		{
			File dir = new File(s.home, ".microemulator/filesystem/c");
			dir.mkdirs();
			// Type 1 is TYPE_INT_RGB, so this unpainted image is all black. Bob's state later
			// reports it as colour 0, and red.png as ff0000.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", new File(dir, "me.png"));
			java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(40, 30, 1);
			java.awt.Graphics g = red.getGraphics();
			g.setColor(java.awt.Color.RED);
			g.fillRect(0, 0, 40, 30);
			javax.imageio.ImageIO.write(red, "png", new File(dir, "red.png"));
			// Unnamed clients start with empty stores. Both share the session's home, so both see
			// the folder c written above.
			Session.Client a = s.client(), b = s.client();
			SignInTest.signUp(a, "alice", "s3cret!");
			SignInTest.signUp(b, "bob", "s3cret!");
			Session.befriend(a, b, "alice", "bob");
			// bob shows contacts' pictures (a setting)
			b.ask("menu Settings");
			b.ask("select Show pictures");
			// Key -5 toggles the selected setting. The profile only carries the picture that
			// "[image 96x96 …]" checks for once this is on.
			b.key(-5);
			b.ask("menu Back");
			// alice edits her profile and takes a picture from the phone's files
			a.ask("menu My profile");
			a.await("screen", "^My profile\\|12\\|.*\\|Full name;[^;]*;Birth date;[^;]*;First name;[^;]*;Last name;[^;]*;E-mail;[^;]*;Mobile number;");
			a.ask("type Alice Smith");
			// Four -2 presses step from Full name past Birth date, First name and Last name to
			// E-mail, the order the screen regex above requires.
			a.key(-2, -2, -2, -2);
			a.ask("type alice@example.com");
			a.ask("select Picture");
			a.key(-5);
			a.ask("select c");
			a.key(-5);
			a.ask("select me.png");
			a.ask("menu Send");
			a.await("screen", "^My profile\\|12\\|");
			a.ask("menu Done");
			a.await("screen", "^Contacts\\|20\\|");
			// bob views alice's profile: her new name, e-mail and picture
			b.ask("select alice");
			b.ask("menu Profile");
			b.await("screen", "^alice\\|104\\|.*Full name: Alice Smith;.*E-mail: alice@example.com;");
			b.await("state", "\\[image 96x96 0\\]");
			// she sets another picture: it replaces the first on her profile, shown and opened again
			a.ask("menu My profile");
			a.ask("select Picture");
			a.key(-5);
			a.ask("select red.png");
			a.ask("menu Send");
			// bob's profile of her, left open, ends with the new picture large, as one opened later
			b.await("state", "\\[image 96x96 ff0000\\]");
			b.ask("menu Back");
			b.ask("menu Profile");
			b.await("state", "\\[image 96x96 ff0000\\]");
			// she clears her full name: her profile and bob's, who saw the old one, show her login
			a.ask("select Alice Smith");
			// Typing an empty text clears the field. The regexes below expect the login shown in
			// its place.
			a.ask("type ");
			a.ask("menu Done");
			a.ask("menu My profile");
			a.await("screen", "^My profile\\|12\\|.*\\|Full name;alice;");
			b.ask("menu Back");
			b.ask("menu Profile");
			b.await("screen", "^alice\\|104\\|.*Full name: alice;");
		}
	}
}
