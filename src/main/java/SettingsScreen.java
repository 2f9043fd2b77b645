import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The settings screen (App.itemScreen, kind App.KIND_SETTINGS) and the profile screens: one's own
 * (kind 12: edited, sent with cm 58, and the picture set) and a contact's (kind 104: read with cm 57).
 * App.itemScreen also takes the main screen's Settings and My profile commands and ScreenCommand.PROFILE,
 * which carry it as their listener.
 */
public class SettingsScreen extends ItemScreen
{
	/** The main screen's menu entries, and the own profile's picture entry. */
	public static ScreenCommand settings, profile, picture;
	/** What a drop-down's choices send: the choice only closes the popup. */
	private static ScreenCommand pick;
	/** The check boxes, in the order of values(). */
	private static final int[] checks = { 1332, 1333, 1335, 1336, 1337, 1339, 133 };
	/** The profile attributes that one edits, labelled by the string ids 1342 on. */
	private static final String[] names = { "fullname", "birthdate", "firstname", "lastname", "email", "mobilenumber" };
	private Contact contact;

	/**
	 * The kind decides the whole behaviour: App.KIND_SETTINGS for the settings screen, 12 for
	 * one's own profile, 104 for a contact's.
	 */
	private SettingsScreen(ItemScreen parent, String title, int kind)
	{
		super(parent, title, 0, kind);
	}

	/** Builds App.itemScreen with its items, and the commands that open these screens. */
	static void init()
	{
		SettingsScreen s = new SettingsScreen(null, MXit.getStringById(1330), App.KIND_SETTINGS);
		settings = new ScreenCommand(1330, Command.SCREEN, 5, (short) 250);
		profile = new ScreenCommand(1331, Command.SCREEN, 5, (short) 251);
		picture = new ScreenCommand(353, Command.SCREEN, 2, (short) 252);
		pick = new ScreenCommand((short) 253);
		// One SettingsScreen listens to all three commands, so onCommand tells them apart by
		// identity or id, not by the screen they were chosen on.
		settings.listener = profile.listener = ScreenCommand.PROFILE.listener = s;
		s.addHeading(80);
		s.addLabelItem(MXit.getStringById(82));
		for (int i = 0; i < checks.length; i++)
		{
			s.addCheckBox(checks[i]);
		}
		// Each mood choice's id is its level, so chosen(900) gives the level itself (0 to 15).
		int[] levels = new int[16];
		String[] moods = new String[16];
		for (int i = 0; i < moods.length; i++)
		{
			levels[i] = i;
			moods[i] = MXit.getStringById(901 + i);
		}
		s.addChoices(900, levels, moods);
		// each mood but none shows its icon (sprite 80 + mood), on contact rows too (FormItem.paint)
		for (int i = 1; i < moods.length; i++)
		{
			s.findItemById(900).findChildById(i).setLeftStyle(80 + i);
		}
		// Choice ids are the seconds stored in MXit.refreshSeconds; the labels show minutes, e.g.
		// 1800 / 60 = "30".
		int[] seconds = { 300, 600, 1800, 3600 };
		String[] minutes = new String[seconds.length];
		for (int i = 0; i < seconds.length; i++)
		{
			minutes[i] = App.formatText(1341, Integer.toString(seconds[i] / 60));
		}
		s.addChoices(370, seconds, minutes);
		// The ids are the volume itself, so chosen(1340) stores 0, 20, ... 100 directly.
		s.addChoices(1340, new int[] { 0, 20, 40, 60, 80, 100 }, new String[] { "0", "20", "40", "60", "80", "100" });
		// the skin chooser (FileContent.chooseSkin)
		s.addCommand(new ScreenCommand(1253, Command.SCREEN, 4, (short) 255));
		s.addCommand(ScreenCommand.BACK);
		App.itemScreen = s;
		s.fill();
	}

	/** A heading, then a drop-down (with that id) whose choices have the ids values. */
	private void addChoices(int id, int[] values, String[] labels)
	{
		// The heading above the drop-down uses the same string id as the drop-down's own id.
		addLabelItem(MXit.getStringById(id));
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++)
		{
			FormItem c = new FormItem(labels[i], pick);
			// The value goes into the id, so chosen() returns it without mapping an index back to
			// a value.
			c.id = values[i];
			v.addElement(c);
		}
		FormItem f = new FormItem(v);
		f.id = id;
		addItem(f);
	}

	/**
	 * Must stay in the order of checks. Some boxes show the inverse of their flag, e.g. 1332 is
	 * checked when not muted, and apply() inverts them back the same way.
	 */
	private boolean[] values()
	{
		// Alerts: the notification patterns MXit.run plays unless altMode is set
		return new boolean[] { !MXit.muted, !MXit.altMode, MXit.showPresence,
				MXit.showTimestamps, !MXit.hideKeyHints, MXit.sessionOpen, MXit.hasBalance };
	}

	/** Shows the stored settings, also those that arrive while the screen is open (MXit.applyUpdates). */
	void fill()
	{
		boolean[] v = values();
		for (int i = 0; i < checks.length; i++)
		{
			findItemById(checks[i]).setChecked(v[i]);
		}
		setItemValue(900, MXit.currentAccount.level);
		setItemValue(370, MXit.refreshSeconds);
		setItemValue(1340, MXit.defaultVolume);
		MXit.refreshStatusLabel();
	}

	private boolean checked(int id)
	{
		return findItemById(id).isChecked();
	}

	private int chosen(int id)
	{
		return findItemById(id).getSelectedChild().id;
	}

	/** Takes the settings shown: they are stored a little later (MXit.periodicFlush) and sent to the server. */
	private void apply()
	{
		// Old values are kept so that later steps act only on a change (level) or an off-to-on
		// switch (session).
		boolean open = MXit.sessionOpen;
		int level = MXit.currentAccount.level;
		// The box means sound on, so equal values mean a mismatch. For example, muted true and the
		// box checked call for unmuting.
		if (MXit.muted == checked(1332))
		{
			// sound off and on as '#' turns it, the playing sound too
			MXit.toggleMute();
		}
		MXit.altMode = !checked(1333);
		MXit.showPresence = checked(1335);
		MXit.showTimestamps = checked(1336);
		MXit.hideKeyHints = !checked(1337);
		MXit.sessionOpen = checked(1339);
		MXit.hasBalance = checked(133);
		MXit.currentAccount.level = chosen(900);
		MXit.refreshSeconds = chosen(370);
		MXit.defaultVolume = chosen(1340);
		// Set after toggleMute so that MXit.muted is already final. Muted plays at 0, otherwise at
		// the chosen default volume.
		MXit.setGlobalVolume(MXit.muted ? 0 : MXit.defaultVolume);
		if (level != MXit.currentAccount.level)
		{
			// Sent only when the mood level really changed.
			App.session.sendUserCount();
		}
		// Only when the option goes from off to on, not every time the screen is left with it on.
		if (MXit.sessionOpen && !open)
		{
			// the own profile, and with it the own picture (as MXit.applyUpdates does when they are turned on)
			App.session.fetchProfile(MXit.currentAccount);
		}
		MXit.markSettingsDirty();
		MXit.syncState(false);
	}

	/** Opens the profile of c: one's own to edit, a contact's to read; either is fetched anew. */
	static void openProfile(ItemScreen back, Contact c)
	{
		// Identity, not login: only the account object itself opens the editable screen.
		boolean me = c == MXit.currentAccount;
		SettingsScreen s = new SettingsScreen(back, me ? MXit.getStringById(1331) : c.nickname, me ? 12 : 104);
		s.contact = c;
		s.registerScreen();
		if (me)
		{
			s.addCommand(ScreenCommand.DONE);
		}
		s.addCommand(ScreenCommand.BACK);
		// Cached fields show at once; the reply to fetchProfile refills the screen through
		// onCommand (ids 187/16).
		s.fillProfile();
		App.canvas.show(s);
		App.session.fetchProfile(c);
		// The large picture is requested only when it is missing and an id is known to ask for.
		if (c.avatars[1] == null && c.avatarId != null)
		{
			// the large picture too (MXit.run sends it)
			MXit.setAvatarId(c, c.avatarId, true);
		}
	}

	/** The profile's rows from the contact's fields, as ServerResponse.processProperties fills them. */
	private void fillProfile()
	{
		Contact c = contact;
		// Index order must match names and the string ids 1342 + i. One's own first row edits the
		// nickname, which saveProfile writes back.
		String[] v = { kind == 12 ? c.nickname : c.fullName, c.birthDate, c.firstName, c.lastName, c.email, c.mobileNumber };
		clearItems();
		// Prefers the large picture and falls back to the small one; no picture row when both are
		// null.
		Image a = c.avatars[1] != null ? c.avatars[1] : c.avatars[0];
		if (a != null)
		{
			addImageItem(a);
		}
		for (int i = 0; i < v.length; i++)
		{
			if (kind == 12)
			{
				// Each field takes at most 64 characters; index 4 (email) and 5 (mobile number)
				// get matching input constraints.
				ContactTools.field(this, 1342 + i, v[i], 64, i == 4 ? TextField.EMAILADDR : i == 5 ? TextField.PHONENUMBER : TextField.ANY);
			}
			else if (!MXit.isBlank(v[i]))
			{
				addLabelItem(MXit.getStringById(1342 + i) + ": " + v[i]);
			}
		}
		if (kind == 12)
		{
			addItem(new FormItem(MXit.getStringById(353), picture));
		}
		else if (!MXit.isBlank(c.stateText))
		{
			addLabelItem(MXit.getStringById(80) + ": " + c.stateText);
		}
		App.relayout();
	}

	/** Sends one's own profile (cm 58: name, type, value for each attribute) and keeps it. */
	private void saveProfile()
	{
		StringBuffer sb = new StringBuffer();
		String[] v = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			v[i] = getLabel(1342 + i);
			if (i == 0 && MXit.isBlank(v[0]))
			{
				// a cleared full name is the login, as every phone shows a user who has none
				v[0] = contact.login;
			}
			// append(10) writes the digits "10". Each entry is name, 10, value joined by \001, and
			// entries are joined by \001 too, e.g.
			// "fullname\00110\001Ann\001birthdate\00110\001...".
			sb.append(i == 0 ? "" : "\001").append(names[i]).append('\001').append(10).append('\001').append(v[i]);
		}
		App.session.sendMessageList(sb, null);
		Contact c = contact;
		// The local copy is updated only after the message is queued.
		c.nickname = v[0];
		c.birthDate = v[1];
		c.firstName = v[2];
		c.lastName = v[3];
		c.email = v[4];
		c.mobileNumber = v[5];
		MXit.contactsChanged();
	}

	public void onCommand(ScreenCommand cmd)
	{
		int type = cmd.getCommandType();
		if (cmd.listener == this && cmd.screen.kind == App.KIND_MENU)
		{
			// chosen in a soft-key menu: the canvas closes it and hands cmd back from the screen under it
			App.canvas.onCommand(cmd);
		}
		else if (cmd == settings)
		{
			// Back from the settings screen returns to whichever screen opened it.
			App.itemScreen.parent = cmd.screen;
			((SettingsScreen) App.itemScreen).fill();
			App.canvas.show(App.itemScreen);
		}
		else if (cmd.id == 255 || cmd.id == 256)
		{
			FileContent.chooseSkin(this, cmd);
		}
		else if (cmd == profile)
		{
			openProfile(cmd.screen, MXit.currentAccount);
		}
		else if (cmd.id == 24)
		{
			// ScreenCommand.PROFILE: the contact of the chat, or the one chosen in a list
			ItemScreen on = cmd.screen instanceof ItemStrip ? ((ItemStrip) cmd.screen).getCurrent() : cmd.screen;
			Object o = on instanceof ContactSession ? ((ContactSession) on).ownerContact
					: cmd.item != null ? cmd.item.selectedChild : null;
			if (o instanceof Contact)
			{
				openProfile(cmd.screen, (Contact) o);
			}
		}
		else if ((cmd.id == 187 || cmd.id == 16) && contact != null)
		{
			// the profile (or the pictures) arrived: ServerResponse.processProperties, processCommands
			if (cmd.data == null || cmd.data == contact)
			{
				fillProfile();
			}
		}
		else if (cmd == picture)
		{
			// mode 5 offers Send for pictures; AppCanvas.send makes one sent to oneself one's picture
			App.currentContact = MXit.currentAccount;
			FileBrowser.navigateTo(cmd, 5);
		}
		else if (type == Command.BACK || type == Command.OK)
		{
			// Both Back and OK take the settings; a profile is sent only on OK (Done), so Back
			// discards edits.
			if (kind == App.KIND_SETTINGS)
			{
				apply();
			}
			else if (kind == 12 && type == Command.OK)
			{
				saveProfile();
			}
			// The settings screen is App.itemScreen and is reused, so only profile screens are
			// disposed.
			if (kind != App.KIND_SETTINGS)
			{
				onDispose();
			}
			App.canvas.show(parent);
		}
	}
}
