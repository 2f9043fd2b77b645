import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

/**
 * The static controller: starts the program, holds the screen stack, the dialogs, the event queue
 * and the state the other classes share. The one lcdui Canvas is App.canvas.
 */
public final class App
{
	/** Screen kinds of the screens built here. */
	public static final int KIND_DIALOG = 60, KIND_SIGNIN = 61, KIND_ACCOUNTS = 62, KIND_MENU = 63, KIND_PROMPT = 64, KIND_SETTINGS = 65;

	/** 1 ready, 2 installing, 4 signing out or shutting down. */
	public static int state;
	public static boolean busy, exiting, hidden, rosterLoaded, showProgress = true;
	public static int busyCount, flags, rosterOverflow, offsetX, offsetY, defaultValue, defaultAction;
	public static int screenWidth, screenHeight;
	public static Display device;
	/** The canvas; menus, fileSender and fileManager are the same object. */
	public static AppCanvas canvas, menus, fileSender, fileManager;
	/** The default server session. */
	public static ServerSession session;
	/** Queued UI events (ScreenCommand), run by processEvents on the event thread. */
	public static Vector events = new Vector();
	/** The screen history; the last element is shown. */
	public static Vector stack = new Vector();
	public static ItemScreen mainScreen, itemScreen, textBoxScreen;
	public static ItemStrip chatList;
	public static ContactList contactList;
	public static Contact ownContact, selectedContact, currentContact;
	public static ScreenCommand leftCommand, rightCommand, fireCommand, signInCommand, exitCommand, menuCommand;
	private static boolean reload, started;
	private static long lastInput;
	/** Seconds since the roster was last asked for (MXit.refreshSeconds). */
	private static int refreshTicks;

	/**
	 * Order matters: the canvas must exist before its size is read and before the store checks.
	 * The timer starts last, once state is set, because tick and poll both read state.
	 */
	public static void init()
	{
		device = Display.getDisplay(MXit.getInstance());
		canvas = menus = fileSender = fileManager = new AppCanvas();
		canvas.setFullScreenMode(MXit.fullScreenMode);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		session = new ServerSession();
		MXit.loadSettings();
		byte[] tag = MXit.readStoreBytes("p");
		device.setCurrent(canvas);
		// An install runs when store "p0" or "p" is missing, or when the stored tag differs from
		// buildClientTag(true). busy holds start() back until the background work ends, and reload
		// makes start() read the settings again.
		if (MXit.readStoreBytes("p0") == null || tag == null || !MXit.buildClientTag(true).equals(new String(tag)))
		{
			state = 2;
			busy = reload = true;
			MXit.startBackgroundWork();
		}
		else
		{
			state = 1;
		}
		canvas.startTimer();
	}

	/** Runs on the event thread about every 40 ms. */
	static void tick()
	{
		processEvents();
		// started is set first thing in start(), so this runs once. It waits while state is 2 or
		// busy is set.
		if (state == 1 && !busy && !started)
		{
			start();
		}
		ItemScreen s = topScreen();
		// Animation stops once no key has been pressed for 60000 ms (a minute). Mode 5 screens are
		// native and never painted by the canvas.
		if (s != null && s.mode != 5 && System.currentTimeMillis() - lastInput < 60000)
		{
			// cursor blink, blinking tabs (the strip of open chats passes it on to the chat) and animations
			(isFlagSet(0) ? chatList : s).refreshVisible();
			if (s instanceof MultiTapTextField)
			{
				((MultiTapTextField)s).tickCursor();
			}
		}
		if (isFlagSet(ItemScreen.fontChangedFlag))
		{
			// The flag is cleared before relayout, so one font change gives one layout.
			setFlag(ItemScreen.fontChangedFlag, false);
			relayout();
		}
		canvas.expireStatus();
	}

	/** Runs on the timer thread about once a second: saving, the sessions' keep-alive, background work. */
	static void poll()
	{
		// refreshTicks counts poll calls, one a second. With refreshSeconds 30, every 30th poll
		// queues one REFRESH_CONTACTS and the count starts again. A value of 0 turns this off.
		if (MXit.loggedIn && MXit.refreshSeconds > 0 && ++refreshTicks >= MXit.refreshSeconds)
		{
			refreshTicks = 0;
			events.addElement(ScreenCommand.REFRESH_CONTACTS);
		}
		MXit.periodicFlush();
		ServerSession.pollAll();
		// At most one background job starts per poll, and the vibration queue goes first. The
		// active flags stop a second start while a job runs.
		if (!MXit.vibrationQueueActive && !MXit.vibrationQueue.isEmpty())
		{
			MXit.vibrationQueueActive = true;
			MXit.startBackgroundWork();
		}
		else if (!MXit.vibrationQueueActive && !MXit.sendingAvatarRequests
				&& (!MXit.smallAvatarRequests.isEmpty() || !MXit.largeAvatarRequests.isEmpty()))
		{
			MXit.sendingAvatarRequests = true;
			MXit.startBackgroundWork();
		}
	}

	/** After the install: strings, skin, commands, then the first screen. */
	private static void start()
	{
		// This is set before the steps below, so a throwing step is not repeated on every tick.
		started = true;
		canvas.clearStatus();
		// reload is set only by init when an install ran.
		if (reload)
		{
			MXit.loadSettings();
		}
		ItemScreen.initFonts();
		ItemScreen.loadSkin(true);
		ItemScreen.applySkin();
		signInCommand = new ScreenCommand(1170, 4, 1, (short)1);
		exitCommand = new ScreenCommand(1173, 7, 2, (short)2);
		menuCommand = new ScreenCommand(1174, 1, 1, (short)3);
		// the settings screen with its items, and the commands that open it and the profiles
		SettingsScreen.init();
		// the roster arrives on the reader thread and goes straight into the list
		mainScreen = contactList = new ContactList(null);
		contactList.addCommand(SettingsScreen.profile);
		contactList.addCommand(SettingsScreen.settings);
		showFirst();
	}

	/** The account chooser where several accounts are stored, else the sign-in screen. */
	public static void showFirst()
	{
		stack.removeAllElements();
		// the open chats (kind 80: a tab with unread messages is marked), in the order they were opened (none before a sign-in); left and right in a chat go through them
		chatList = new ItemStrip(null, screenWidth, 80);
		if (MXit.hasMultipleAccounts())
		{
			ItemScreen s = mainScreen = new ItemScreen(null, 1175, KIND_ACCOUNTS);
			for (int i = 0; i < MXit.accountCount; i++)
			{
				// Each account takes five elements of accountRecords: login, name, password,
				// status and channelMode. The chooser lists the name, at i * 5 + 1.
				s.addItem(new FormItem((String)MXit.accountRecords.elementAt(i * 5 + 1), new ScreenCommand((short)4, new Integer(i))));
			}
			s.addCommand(new ScreenCommand(1191, javax.microedition.lcdui.Command.SCREEN, 2, (short)6));
			s.addCommand(exitCommand);
			s.setListener(canvas);
			canvas.show(s);
			return;
		}
		if (MXit.isSingleAccount())
		{
			MXit.selectFirstAccount();
			// the own account heads the roster, as a chosen one does (selectAccount)
			Contact.contacts.removeAllElements();
			Contact.contacts.addElement(MXit.currentAccount);
		}
		openAccount();
	}

	/** Shows the sign-in screen for the selected account, and signs in at once where auto-login and a token allow. */
	static void openAccount()
	{
		ownContact = MXit.currentAccount;
		ItemScreen s = mainScreen = new ItemScreen(null, 1170, KIND_SIGNIN);
		// i is the account's first element. stored needs element i + 2, the password:
		// selectedIndex 1 gives i 5, so size must exceed 7.
		int i = MXit.selectedIndex * 5;
		boolean stored = MXit.hasAccounts() && i + 2 < MXit.accountRecords.size();
		s.addLabelItem(MXit.getStringById(1171));
		s.addTextField(1171, stored ? (String)MXit.accountRecords.elementAt(i + 1) : "", 64, TextField.ANY);
		s.addLabelItem(MXit.getStringById(1172));
		s.addTextField(1172, stored && MXit.rememberPassword ? (String)MXit.accountRecords.elementAt(i + 2) : "", 32, TextField.PASSWORD);
		s.addCheckBox(1181).setChecked(MXit.rememberPassword);
		s.addCheckBox(1182).setChecked(MXit.autoLogin);
		s.addCommand(signInCommand);
		s.addCommand(exitCommand);
		s.setListener(canvas);
		canvas.show(s);
		// Signs in at once only in state 1, so neither during an install nor during a sign-out.
		if (stored && MXit.autoLogin && MXit.hasPid() && state == 1)
		{
			// a stored token logs in again with cm 1
			if (Contact.contacts.size() <= 1)
			{
				MXit.loadRosterCache(MXit.currentAccount.login);
			}
			session.sendStatus();
		}
	}

	/** Chooser pick: makes account i the current one. */
	static void selectAccount(int i)
	{
		MXit.selectedIndex = i;
		Contact a = MXit.currentAccount;
		a.login = (String)MXit.accountRecords.elementAt(i * 5);
		a.nickname = (String)MXit.accountRecords.elementAt(i * 5 + 1);
		a.state = ((Integer)MXit.accountRecords.elementAt(i * 5 + 3)).intValue();
		Contact.contacts.removeAllElements();
		Contact.contacts.addElement(a);
		MXit.setCurrentAccount(a);
		if (mainScreen.kind == KIND_ACCOUNTS)
		{
			openAccount();
		}
	}

	/**
	 * Signs in with a login name and password: validates both, stores the account (switching to it
	 * where it is stored already), then connects on a thread of its own (connect).
	 */
	public static void signIn(String login, String password)
	{
		// With a trimmed, lower-case login, "Bob " and "bob" find the same record. Null becomes
		// empty.
		login = login == null ? "" : login.trim().toLowerCase();
		password = password == null ? "" : password;
		// -1 means valid. A login of digits only skips validateDomain, which gives -1 or a message
		// id.
		int error = login.length() > 0 && MXit.isAllDigits(login) ? -1 : MXit.validateDomain(login);
		if (error == -1 && MXit.isAllDigits(password) && MXit.isLowVariance(password))
		{
			// an empty, repeated or running PIN such as 1111 or 1234
			error = 1180;
		}
		if (error != -1)
		{
			showError(error, mainScreen, false);
			return;
		}
		FormItem remember = mainScreen.findItemById(1181), auto = mainScreen.findItemById(1182);
		if (remember != null)
		{
			// The checkboxes are read only where mainScreen has them. Auto-login also turns on
			// remembering the password.
			MXit.rememberPassword = remember.isChecked() || auto.isChecked();
			MXit.autoLogin = auto.isChecked();
		}
		int i = MXit.accountCount;
		// Searches from the last record down and ends at -1 when nothing matches. The login is
		// compared with the name element (+1).
		while (--i >= 0 && !login.equals(MXit.accountRecords.elementAt(i * 5 + 1)))
		{
		}
		// Stored at element +3: 2 auto-login, 1 password remembered, 0 neither.
		int status = MXit.autoLogin ? 2 : MXit.rememberPassword ? 1 : 0;
		if (i < 0)
		{
			// a new account starts with the default settings, and no token, addresses or contacts of the last one
			MXit.resetAllSettings();
			MXit.resetSession();
			// resetAllSettings cleared both flags, so they are set again from status.
			MXit.rememberPassword = status != 0;
			MXit.autoLogin = status == 2;
			MXit.currentAccount.login = MXit.currentAccount.nickname = login;
			// The record takes the login as its name as well, and the password only where it is
			// remembered.
			MXit.accountRecords.addElement(login);
			MXit.accountRecords.addElement(login);
			MXit.accountRecords.addElement(status != 0 ? password : "");
			MXit.accountRecords.addElement(new Integer(status));
			MXit.accountRecords.addElement(new Integer(MXit.channelMode));
			// selectedIndex takes the new record's index before accountCount grows.
			MXit.selectedIndex = MXit.accountCount++;
		}
		else
		{
			// selectAccount clears the contacts, so it is called only for another account.
			if (!login.equals(MXit.currentAccount.login))
			{
				selectAccount(i);
			}
			MXit.setSelectedSecondary(status != 0 ? password : "");
			MXit.accountRecords.setElementAt(new Integer(status), i * 5 + 3);
		}
		MXit.setActiveName(login);
		MXit.setActiveSecondary(password);
		MXit.saveState();
		canvas.showStatusMessage(104, events);
		// connect may sleep and fetch over the network, so it runs apart from the event thread
		// that calls this.
		new Thread()
		{
			public void run()
			{
				connect();
			}
		}.start();
	}

	/**
	 * Asks the sign-in service (JAD "m", answering key=value lines) for the user token and the server
	 * addresses where they are missing or belong to another name, then logs in (cm 11).
	 */
	static void connect()
	{
		// Waits for onDisconnect to set state 1 again.
		while (state == 4)
		{
			// a sign-out still under way
			MXit.sleepMs(200);
		}
		String name = MXit.getActiveName();
		if (MXit.hasServiceEndpoint() && (!MXit.hasPid() || MXit.isProfileIncomplete() || !MXit.getUserId().equals(name)))
		{
			// Element 1 of the result is the body, null where the fetch failed.
			byte[] body = (byte[])session.fetchUrl(MXit.getAppProperty("m", "") + "?login=" + name, false)[1];
			String[] lines = MXit.splitText(body == null ? "" : new String(body), '\n');
			for (int i = 0; i < lines.length; i++)
			{
				String[] kv = MXit.splitText(lines[i], '=');
				// The value is everything after the first '=', trimmed, so "userToken=a=b" gives
				// "a=b". A line without '=' gives "", and unknown keys are skipped.
				String v = kv.length > 1 ? lines[i].substring(kv[0].length() + 1).trim() : "";
				if (kv[0].equals("userToken")) MXit.userToken = v;
				else if (kv[0].equals("contactKeyA")) MXit.contactKeyA = v;
				else if (kv[0].equals("contactKeyB")) MXit.contactKeyB = v;
				else if (kv[0].equals("contactKeyC")) MXit.contactKeyC = v;
				else if (kv[0].equals("contactKeyD")) MXit.contactKeyD = v;
				else if (kv[0].equals("countryCode")) MXit.countryCode = v;
				else if (kv[0].equals("ipPrefix")) MXit.ipPrefix = v;
				else if (kv[0].equals("localeCode")) MXit.localeCode = v;
			}
			// Fails on no answer, or on an answer that still leaves no token.
			if (body == null || !MXit.hasPid())
			{
				showError(1102, mainScreen, false);
				canvas.clearStatus();
				return;
			}
		}
		MXit.setSlotEnabled(0, true);
		if (Contact.contacts.size() <= 1)
		{
			MXit.loadRosterCache(MXit.currentAccount.login);
		}
		// queuing cm 11 starts the session (ServerSession.start) where none runs
		session.sendSessionInit(0, MXit.getEncryptedSecondary());
	}

	/** Ends the program: signs out where a session runs, then closes on the background thread. */
	public static void exit()
	{
		// exiting is set before state 4, so onDisconnect does not return to state 1.
		exiting = true;
		state = 4;
		if (MXit.sessionWorkerRunning)
		{
			session.setPaused(false);
		}
		MXit.startBackgroundWork();
	}

	/** Ends the user's session and returns to the first screen with a message. */
	public static void exitSession(int msgId, ItemScreen back, boolean signOut)
	{
		if (MXit.sessionWorkerRunning)
		{
			// signs out; the canvas's onDisconnect sets state 1 again once the session stopped
			state = 4;
			session.setPaused(false);
		}
		MXit.loggedIn = false;
		// Locked because the reader thread fills Contact.contacts.
		synchronized (Contact.contacts)
		{
			// With clearChatOnExit off, the loop ends at once and no chat is closed.
			for (int i = 0; MXit.clearChatOnExit && i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact)Contact.contacts.elementAt(i);
				if (c.hasSession())
				{
					c.getSession().close();
				}
			}
		}
		// The first screen comes first, so the message dialog sits above it.
		showFirst();
		showMessage(msgId, back, signOut);
	}

	/* ---- screen stack ---- */

	/** The shown screen, below any popup (mode 13). */
	public static ItemScreen currentScreen()
	{
		synchronized (stack)
		{
			for (int i = stack.size() - 1; i >= 0; i--)
			{
				ItemScreen s = (ItemScreen)stack.elementAt(i);
				if (s.mode != 13)
				{
					return s;
				}
			}
		}
		return null;
	}

	/** The top of the history, a popup where one is open: it gets the keys. */
	public static ItemScreen topScreen()
	{
		synchronized (stack)
		{
			return stack.isEmpty() ? null : (ItemScreen)stack.lastElement();
		}
	}

	public static void showPrevious()
	{
		removeScreen(topScreen());
		ItemScreen s = topScreen();
		if (s != null)
		{
			canvas.show(s);
		}
		else
		{
			showFirst();
		}
	}

	public static void removeScreen(ItemScreen s)
	{
		// A Vector's own methods lock the vector itself, the same lock synchronized (stack) takes.
		stack.removeElement(s);
	}

	public static void resetScreens()
	{
		synchronized (stack)
		{
			// Keeps only the bottom screen. An empty history stays empty.
			stack.setSize(Math.min(stack.size(), 1));
		}
	}

	public static boolean isCurrentSession(ItemScreen s)
	{
		ItemScreen c = currentScreen();
		// A chat inside the open-chats strip counts as current as well.
		return s != null && (c == s || c instanceof ItemStrip && ((ItemStrip)c).getCurrent() == s);
	}

	public static boolean isShown(ItemScreen s)
	{
		return !hidden && isCurrentSession(s);
	}

	public static boolean supportsSearch()
	{
		ItemScreen s = currentScreen();
		return s != null && s.isSearchMode();
	}

	/* ---- dialogs ---- */

	private static void dialog(ItemScreen back, String text, ScreenCommand yes, boolean signOut)
	{
		if (state == 2 || mainScreen == null)
		{
			// no skin yet: the canvas shows the text alone
			canvas.setStatus(text);
			return;
		}
		// Returns to back, else to the screen now on top. The title is the MIDlet-Name property.
		ItemScreen d = new ItemScreen(back != null ? back : topScreen(), MXit.getAppProperty("MIDlet-Name", ""), 0, KIND_DIALOG);
		d.addLabelItem(text);
		if (yes != null)
		{
			d.addCommand(yes);
		}
		// OK alone for a notice, and Cancel beside the confirm command.
		d.addCommand(yes != null ? ScreenCommand.CANCEL : ScreenCommand.OK);
		// TRUE makes onCommand show the first screen once the dialog closes.
		d.data = signOut ? Boolean.TRUE : null;
		d.setListener(canvas);
		canvas.show(d);
	}

	public static void showError(int msgId, ItemScreen back, boolean signOut)
	{
		dialog(back, MXit.getStringById(msgId), null, signOut);
	}

	public static void showMessage(int msgId, ItemScreen back, boolean signOut)
	{
		dialog(back, MXit.getStringById(msgId), null, signOut);
	}

	public static void showAlert(String text, ItemScreen back, boolean signOut)
	{
		dialog(back, text, null, signOut);
	}

	public static void showConfirm(ItemScreen back, String text, ScreenCommand yes)
	{
		dialog(back, text, yes, false);
	}

	/** A short note in the status line. */
	public static void showStatus(int msgId, ItemScreen s)
	{
		canvas.showPrompt(MXit.getStringById(msgId), s, false, null, true, 3);
	}

	/** Reports a failed SMS send (1 error, 2 refused); 0 shows nothing. */
	public static void showResult(int result, ItemScreen back, boolean signOut)
	{
		if (result != 0)
		{
			showMessage(1106, back, signOut);
		}
	}

	public static String formatText(int msgId, String value)
	{
		// Every "$N" in the text becomes value: "$N is away" with "bob" gives "bob is away".
		return MXit.replaceAll(MXit.getStringById(msgId), "$N", value);
	}

	/* ---- events ---- */

	public static void post(int id, Object data)
	{
		// Callers may run on any thread. addElement takes the Vector's lock.
		events.addElement(new ScreenCommand((short)id, data));
	}

	public static void processEvents()
	{
		ScreenCommand e;
		while (true)
		{
			synchronized (events)
			{
				if (events.isEmpty())
				{
					return;
				}
				// The event is taken under the lock but runs outside it, so a handler can post
				// more. Those run in this same call, until the queue is empty.
				e = (ScreenCommand)events.elementAt(0);
				events.removeElementAt(0);
			}
			if (e.id == 113)
			{
				MXit.playMedia(e.data);
			}
			else
			{
				ItemScreen.broadcast(e.id, e);
			}
		}
	}

	/* ---- painting ---- */

	public static AppCanvas getInstance()
	{
		return canvas;
	}

	public static void repaint()
	{
		canvas.repaint();
	}

	public static void repaint(ItemScreen s)
	{
		if (s != null && isCurrentSession(s))
		{
			canvas.repaint();
		}
	}

	public static void serviceRepaints()
	{
		canvas.serviceRepaints();
	}

	public static void refresh()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void relayout()
	{
		canvas.invalidate();
	}

	public static void refreshUi()
	{
		canvas.repaint();
	}

	public static void reloadUi()
	{
		canvas.invalidate();
	}

	public static void updateMedia()
	{
		canvas.repaint();
	}

	public static void updateStatus()
	{
		canvas.repaint();
	}

	public static void updateProgress()
	{
		canvas.repaint();
	}

	public static void updateOwnProfile(Contact c)
	{
		ownContact = c;
		canvas.repaint();
	}

	public static void notifyMessage()
	{
		MXit.alertForSlot(0, 0);
		canvas.repaint();
	}

	/** 1 not connected, 2 logged in: the contact list becomes the main screen. */
	public static void setConnectionState(int s)
	{
		canvas.clearStatus();
		// Acts only on the first switch to logged in. The history then holds the contact list
		// alone.
		if (s == 2 && mainScreen != contactList)
		{
			MXit.saveAll();
			synchronized (stack)
			{
				stack.removeAllElements();
				stack.addElement(contactList);
			}
			mainScreen = contactList;
			contactList.refresh(0x40);
			ContactTools.addTo(contactList);
			canvas.show(contactList);
		}
	}

	/* ---- input and flags ---- */

	/** 1000 for the left soft key, 1001 for the right one, else the key code. */
	public static int mapKey(int keyCode)
	{
		// Both codes of a pair mean the same soft key: -21 and -6 give 1000.
		return keyCode == -6 || keyCode == -21 ? 1000 : keyCode == -7 || keyCode == -22 ? 1001 : keyCode;
	}

	public static void resetIdle()
	{
		lastInput = System.currentTimeMillis();
	}

	public static void clearInput()
	{
		resetIdle();
		canvas.clearStatus();
	}

	public static void setFlag(int bit, boolean set)
	{
		// bit is 0 to 31: setFlag(3, true) on 0 gives 8.
		flags = set ? flags | (1 << bit) : flags & ~(1 << bit);
	}

	public static boolean isFlagSet(int bit)
	{
		return (flags & (1 << bit)) != 0;
	}

	/* ---- helpers for other classes ---- */

	/** Adds one name/type/value triple for ServerSession.sendMessageList. */
	public static void appendEntry(StringBuffer sb, String value, int type)
	{
		// Entries are joined by \001: ("x", 5) on an empty buffer gives
		// "/client/settings\0015\001x".
		if (sb.length() > 0)
		{
			sb.append('\001');
		}
		sb.append("/client/settings").append('\001').append(type).append('\001').append(value);
	}

	/** Device names that no file may take. */
	public static boolean isReservedName(String name)
	{
		int dot = name.indexOf('.');
		// Only the part before the first dot counts, in upper case: "con.txt" is reserved and
		// "console" is not. The spaces make only whole names match, so "COM" alone does not.
		String base = (dot < 0 ? name : name.substring(0, dot)).toUpperCase();
		return " CON PRN AUX NUL COM1 COM2 COM3 COM4 LPT1 LPT2 LPT3 ".indexOf(" " + base + " ") >= 0;
	}

	/** The recipients of a file: the contact of the open chat. */
	public static Contact[] getRecipients(FileContent file)
	{
		// null where no chat is open.
		return currentContact == null ? null : new Contact[] { currentContact };
	}

	/** Sends the camera settings with the other synced settings. */
	public static void applySettings()
	{
		MXit.syncState(false);
	}
}
