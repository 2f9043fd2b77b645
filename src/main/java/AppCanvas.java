import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The one lcdui Canvas (App.canvas). It paints the current ItemScreen, the soft keys, the status
 * line and the progress bar, passes keys on to the screen, and runs the timer.
 */
public final class AppCanvas extends Canvas implements CommandHandler, Runnable
{
	/**
	 * The status line's font, and the soft-key bar's where the skin has no bar.
	 */
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public boolean screenReady;
	/** progressState 1 ends the progress bar, redrawState 1 clears the whole canvas on the next paint. */
	public int retries, progressState, redrawState, statusIcon;
	private int progress, progressMax, promptId, lastY;
	private String status;
	private long statusUntil;
	private Thread timer;
	private boolean queued, closed;
	/** The native commands on the canvas. */
	private Vector added = new Vector();

	void startTimer()
	{
		(timer = new Thread(this)).start();
	}

	/** On the timer thread: the loop; on the event thread (callSerially): one App.tick. */
	public void run()
	{
		// One method serves two threads. queued is cleared first, so the timer may queue the next
		// tick while this one runs.
		if (Thread.currentThread() != timer)
		{
			queued = false;
			try
			{
				App.tick();
			}
			catch (Throwable e)
			{
				// a failing screen must not stop the event thread
			}
			return;
		}
		// Ends once shutdown sets closed.
		for (int n = 0; !closed; n++)
		{
			MXit.sleepMs(40);
			// Stops calls piling up on the event thread when a tick takes longer than 40 ms.
			if (!queued)
			{
				queued = true;
				App.device.callSerially(this);
			}
			// Every 25th step of 40 ms polls, about once a second. Polling is skipped during an
			// install.
			if (n % 25 == 0 && App.state != 2)
			{
				App.poll();
			}
		}
	}

	/* ---- screens ---- */

	/** Shows a screen. One already in the history is returned to, dropping those above it. */
	public void show(ItemScreen s)
	{
		if (s == null)
		{
			return;
		}
		ItemScreen old = App.topScreen();
		if (s.kind == 38)
		{
			// a chat shown is one of the open chats, and the current one
			App.chatList.addItem(s, -1, true);
			App.chatList.updateLayout(false);
			s.savedY = Palette.resolveStyle(1, 9).posY;
		}
		// flags bit 0: the tabs of the open chats are shown, with a chat
		App.setFlag(0, s.kind == 38);
		synchronized (App.stack)
		{
			// Stack A, B, C showing B leaves A, B.
			int i = App.stack.indexOf(s);
			if (i >= 0)
			{
				App.stack.setSize(i + 1);
			}
			else
			{
				App.stack.addElement(s);
			}
		}
		// A popup leaves the screen below it visible, so that screen is not hidden.
		if (old != null && old != s && s.mode != 13)
		{
			old.onHide();
		}
		// Returns before updateCommands, so the canvas's commands stay as they were.
		if (s.mode == 5)
		{
			// a wrapped Form or TextBox: its commands are native and reach MXit.commandAction
			App.device.setCurrent(s.getScreen());
			return;
		}
		updateCommands(s);
		invalidate();
		if (App.device.getCurrent() != this)
		{
			App.device.setCurrent(this);
		}
	}

	public void showScreen(ItemScreen s)
	{
		show(s);
	}

	/** Closes a screen of this class's own kinds and shows the one it returns to. */
	private void back(ItemScreen s)
	{
		App.removeScreen(s);
		ItemScreen b = s.parent != null ? s.parent : App.topScreen();
		if (b != null)
		{
			show(b);
		}
		else
		{
			App.showFirst();
		}
	}

	/** Puts the screen's commands on the soft keys, or on the Canvas as native commands. */
	public void updateCommands(ItemScreen s)
	{
		// The first back-like command takes the right key. The others go to fire and the left key.
		ScreenCommand right = null;
		Vector other = new Vector();
		for (int i = 0; i < s.commands.size(); i++)
		{
			ScreenCommand c = (ScreenCommand)s.commands.elementAt(i);
			int t = c.getCommandType();
			// BACK, CANCEL, STOP and EXIT go to the right
			if (right == null && (t == 2 || t == 3 || t == 6 || t == 7))
			{
				right = c;
			}
			else
			{
				other.addElement(c);
			}
		}
		// With no back-like command and exactly two others, the second goes right, so no menu is
		// needed.
		if (right == null && other.size() == 2)
		{
			right = (ScreenCommand)other.lastElement();
			other.removeElement(right);
		}
		App.fireCommand = other.isEmpty() ? null : (ScreenCommand)other.firstElement();
		// OK, Send and Back give Back on the right, OK on fire, and the menu on the left.
		App.leftCommand = other.size() > 1 ? App.menuCommand : App.fireCommand;
		App.rightCommand = right;
		if (!MXit.fullScreenMode && s.mode != 5)
		{
			// The old native commands go first, so none pile up from screen to screen.
			for (int i = 0; i < added.size(); i++)
			{
				removeCommand((ScreenCommand)added.elementAt(i));
			}
			added.removeAllElements();
			for (int i = 0; i < s.commands.size(); i++)
			{
				addCommand((ScreenCommand)s.commands.elementAt(i));
				added.addElement(s.commands.elementAt(i));
			}
			setCommandListener(MXit.getInstance());
		}
		repaint();
	}

	private void dispatch(ItemScreen s, ScreenCommand c)
	{
		if (c == App.menuCommand)
		{
			// the options menu: every command but the right one
			ItemScreen m = new ItemScreen(s, c.getLabel(), 0, App.KIND_MENU);
			for (int i = 0; i < s.commands.size(); i++)
			{
				if (s.commands.elementAt(i) != App.rightCommand)
				{
					m.addItem(new FormItem(((ScreenCommand)s.commands.elementAt(i)).getLabel(), (ScreenCommand)s.commands.elementAt(i)));
				}
			}
			m.addCommand(ScreenCommand.CANCEL);
			m.setListener(this);
			show(m);
		}
		else
		{
			s.dispatchCommand(c);
		}
	}

	/** Commands of the screens built by App and this class. */
	public void onCommand(ScreenCommand c)
	{
		ItemScreen s = c.screen != null ? c.screen : App.topScreen();
		switch (s.kind)
		{
			case App.KIND_MENU:
			case App.KIND_DIALOG:
				// The menu or dialog is closed first, so the screen under it is shown when the
				// command runs.
				back(s);
				// a dialog's own OK and Cancel only close it; a menu's entries all go to the screen under it
				if (c != ScreenCommand.CANCEL && (c != ScreenCommand.OK || s.kind == App.KIND_MENU))
				{
					dispatch(s.parent, c);
				}
				if (s.data == Boolean.TRUE)
				{
					App.showFirst();
				}
				break;
			case App.KIND_PROMPT:
				back(s);
				// Done, which the key's field adds, as OK
				if (c == ScreenCommand.OK || c == ScreenCommand.DONE)
				{
					FileContent f = (FileContent)s.data;
					int r;
					try
					{
						// The key is the field's text. Any exception shows 1111, and -1 from
						// display means no message.
						f.decrypt(s.getLabel(promptId));
						r = f.display(s.parent);
					}
					catch (Exception e)
					{
						r = 1111;
					}
					if (r != -1)
					{
						App.showError(r, s.parent, false);
					}
				}
				break;
			case App.KIND_SIGNIN:
				if (c == App.signInCommand)
				{
					App.signIn(s.getLabel(1171), s.getLabel(1172));
				}
				else if (c == App.exitCommand)
				{
					App.exit();
				}
				break;
			case App.KIND_ACCOUNTS:
				if (c == App.exitCommand)
				{
					App.exit();
				}
				else if (c.data instanceof Integer)
				{
					App.selectAccount(((Integer)c.data).intValue());
				}
				else if (c.data instanceof String)
				{
					// confirmed: the account and its stores go
					MXit.removeAccount((String)c.data);
					App.showFirst();
				}
				else if (s.getSelectedItem() != null)
				{
					// Remove account: asks first
					String login = (String)MXit.accountRecords.elementAt(((Integer)((ScreenCommand)s.getSelectedItem().value).data).intValue() * 5);
					App.showConfirm(s, App.formatText(634, s.getSelectedItem().text), new ScreenCommand(1191, javax.microedition.lcdui.Command.OK, 1, (short)7, login));
				}
				break;
		}
	}

	/** Asks for the key of an encrypted archive, then shows it. */
	public void showDialog(ItemScreen back, int msgId, FileContent f)
	{
		ItemScreen d = new ItemScreen(back, msgId, App.KIND_PROMPT);
		// promptId keeps the field's id for onCommand, so one key prompt is open at a time.
		d.addTextField(promptId = msgId, "", 32, TextField.PASSWORD);
		d.addCommand(ScreenCommand.OK);
		d.addCommand(ScreenCommand.CANCEL);
		d.data = f;
		d.setListener(this);
		show(d);
	}

	/** Lays out the current screen again and repaints. */
	public void invalidate()
	{
		ItemScreen s = App.topScreen();
		if (s != null && s.mode != 5)
		{
			// Popups keep their size and only lay out their items.
			if (s.mode != 13)
			{
				// the full canvas less the soft-key bar
				Widget b = MXit.fullScreenMode ? bar(s) : null;
				s.width = App.screenWidth;
				// The bar's height is taken off, else a font line + 2 in full screen, and savedY
				// too. 320 high with a 14 px font leaves 304 - savedY.
				s.height = App.screenHeight - (b != null ? b.height : MXit.fullScreenMode ? font.getHeight() + 2 : 0) - s.savedY;
				s.updateLayout(false);
			}
			s.layoutItems();
		}
		repaint();
	}

	/** Lays out a screen of the history again; the shown one also gets its commands anew. */
	public void refresh(ItemScreen s)
	{
		if (App.stack.contains(s))
		{
			if (s == App.topScreen())
			{
				updateCommands(s);
			}
			invalidate();
		}
	}

	public void refresh()
	{
		repaint();
	}

	public void refreshView()
	{
		invalidate();
	}

	public void relayout(boolean commands)
	{
		ItemScreen s = App.topScreen();
		if (commands && s != null)
		{
			updateCommands(s);
		}
		invalidate();
	}

	/* ---- App.menus, App.fileManager, App.fileSender ---- */

	/** A menu of the settings screen by item id. */
	public FormItem getMenu(int id)
	{
		return App.itemScreen == null ? null : App.itemScreen.findItemById(id);
	}

	public FormItem findItem(int id, FormItem menu)
	{
		return menu == null ? null : menu.findChildById(id);
	}

	/** Stores a file in the file browser's folder, asking before it overwrites. */
	public void save(FileContent f)
	{
		FileBrowser.saveFile(new ScreenCommand((short)119, f), true);
	}

	/** Sends a file to the contact of the open chat and returns to the chat. */
	public void send(FileContent f)
	{
		if (App.currentContact == MXit.currentAccount)
		{
			// a picture chosen from one's own profile (SettingsScreen) becomes one's picture (cm 27 kind 13)
			if (App.session.sendFile(f))
			{
				App.showPrevious();
			}
		}
		else if (ServerSession.sendMessage(f) && App.currentContact != null)
		{
			show(App.currentContact.getSession());
		}
	}

	/* ---- status line, progress, prompts ---- */

	public void setStatus(String text)
	{
		// Empty text counts as none, so no line is painted. statusUntil 0 keeps it until cleared.
		status = text == null || text.length() == 0 ? null : text;
		statusUntil = 0;
		repaint();
	}

	public void showStatusText(String text, Vector queue)
	{
		setStatus(text);
	}

	public void showStatusMessage(int msgId, Vector queue)
	{
		setStatus(MXit.getStringById(msgId));
	}

	public void setState(int msgId, int icon)
	{
		statusIcon = icon;
		setStatus(MXit.getStringById(msgId));
	}

	public void setStatusIcon(int icon)
	{
		statusIcon = icon;
		invalidate();
	}

	public void clearStatus()
	{
		setStatus(null);
	}

	void expireStatus()
	{
		if (statusUntil != 0 && statusUntil < System.currentTimeMillis())
		{
			clearStatus();
		}
	}

	/** A dialog where modal, else a status line note, for the given seconds where brief. */
	public void showPrompt(String text, ItemScreen back, boolean modal, ScreenCommand yes, boolean brief, int seconds)
	{
		if (modal)
		{
			App.showConfirm(back, text, yes);
			return;
		}
		setStatus(text);
		// 1000L keeps the product a long. Brief for 3 s ends at now + 3000.
		statusUntil = brief ? System.currentTimeMillis() + seconds * 1000L : 0;
	}

	public void showProgress(int msgId, ItemScreen s)
	{
		setStatus(MXit.getStringById(msgId));
		serviceRepaints();
	}

	public void hideProgress()
	{
		progressMax = 0;
		clearStatus();
	}

	public void startProgress(int total)
	{
		progress = 0;
		progressMax = total;
		repaint();
	}

	public void advanceProgress(int count)
	{
		progress += count;
		repaint();
	}

	/* ---- session end ---- */

	/** The default session stopped while state was 4: signed out unless the program ends. */
	public void onDisconnect()
	{
		if (!App.exiting)
		{
			App.state = 1;
		}
		repaint();
	}

	/** On the background thread: lets a sign-out go out, then ends the program. */
	public void close()
	{
		// Waits at most 50 × 100 ms, 5 s, for the sign-out to go out.
		for (int i = 0; i < 50 && MXit.sessionWorkerRunning && App.session.pauseUnsent; i++)
		{
			MXit.sleepMs(100);
		}
		shutdown(true);
	}

	public void shutdown(boolean destroy)
	{
		// closed ends the timer loop. exiting keeps onDisconnect from setting state 1.
		App.exiting = closed = true;
		App.state = 4;
		ServerSession.stopAll();
		// what is not sent yet goes out after the next sign-in (ServerSession.handleResponse)
		ServerResponse.saveUserStore();
		MXit.saveAll();
		if (destroy)
		{
			MXit.getInstance().notifyDestroyed();
		}
	}

	/* ---- lcdui ---- */

	/** The skin's soft-key bar of a screen, placed at the bottom; null without one. */
	private Widget bar(ItemScreen s)
	{
		Widget b = s == null ? null : Palette.resolveStyle(s.mode, 1);
		if (b != null)
		{
			// Resized and invalidated only when the size changed, not on every paint.
			int h = ItemScreen.getFontHeight(b.font == null ? ItemScreen.titleFont : b.font) + b.marginTop - b.marginBottom;
			if (b.width != getWidth() || b.height != h)
			{
				b.width = getWidth();
				b.height = h;
				b.invalidate();
			}
			b.setX(0);
			b.setY(getHeight() - h);
			b.update(s.mode, true);
		}
		return b;
	}

	protected void paint(Graphics g)
	{
		ItemScreen s = App.topScreen();
		Widget b = MXit.fullScreenMode ? bar(s) : null;
		// y is the top of the bottom band: the bar's top, h - fh in full screen without a bar,
		// else h. Progress and status stack above it.
		int w = getWidth(), h = getHeight(), fh = font.getHeight() + 2, y = b != null ? b.posY : MXit.fullScreenMode ? h - fh : h;
		g.setClip(0, 0, w, h);
		// every paint starts from a clear canvas: a screen's rows and highlight leave no trace when they move
		if (s == null || s.mode != 5 || redrawState == 1)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, w, h);
			redrawState = 0;
		}
		if (s != null && s.mode != 5)
		{
			ItemScreen under = App.currentScreen();
			// A popup paints over the screen below it. The clip is reset after each, as screens
			// set their own.
			if (s.mode == 13 && under != null)
			{
				under.paint(g);
				g.setClip(0, 0, w, h);
			}
			s.paint(g);
			g.setClip(0, 0, w, h);
			screenReady = true;
		}
		g.setFont(font);
		// progressState 1 ends the bar on this paint.
		if (progressState == 1)
		{
			progressState = progressMax = 0;
		}
		if (progressMax > 0)
		{
			g.setColor(0x808080);
			g.fillRect(0, y -= 4, w, 4);
			g.setColor(0x3070F0);
			// The long product cannot overflow, and the bar is clamped at full: w 240 at 30 of 120
			// gives 60 px.
			g.fillRect(0, y, (int)((long)w * Math.min(progress, progressMax) / progressMax), 4);
		}
		if (status != null)
		{
			// With no screen, the line is centered.
			y = s == null ? (h - fh) >> 1 : y - fh;
			g.setColor(0x000000);
			g.fillRect(0, y, w, fh);
			g.setColor(0xFFFFFF);
			g.drawString(status, w >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
		if (MXit.fullScreenMode && s != null)
		{
			int x = 2, ty = y + 1, tw = w - 4;
			if (b != null)
			{
				b.paint(g);
				g.setFont(b.font == null ? ItemScreen.titleFont : b.font);
				x = b.innerX;
				ty = b.innerY + b.getTextOffsetY();
				tw = b.innerWidth;
				g.setColor(b.color);
			}
			else
			{
				g.setColor(0x000000);
				g.fillRect(0, y, w, fh);
				g.setColor(0xFFFFFF);
			}
			if (App.leftCommand != null)
			{
				g.drawString(App.leftCommand.getLabel(), x, ty, Graphics.TOP | Graphics.LEFT);
			}
			if (App.rightCommand != null)
			{
				g.drawString(App.rightCommand.getLabel(), x + tw, ty, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		App.resetIdle();
		ItemScreen s = App.topScreen();
		// Keys do nothing while busy is set.
		if (s == null || App.busy)
		{
			return;
		}
		int key = App.mapKey(keyCode), action = 0;
		if (key < 1000)
		{
			try
			{
				// getGameAction throws IllegalArgumentException on a code that is no valid key.
				// Action then stays 0.
				action = getGameAction(keyCode);
			}
			catch (Exception e)
			{
			}
		}
		// The screen gets the key first, and mute and the soft keys get only what it leaves.
		boolean used = s.handleKey(keyCode, action);
		if (!used && keyCode == KEY_POUND)
		{
			// '#' turns all sound off, and on again
			MXit.toggleMute();
			App.showStatus(MXit.muted ? 1251 : 1252, s);
		}
		else if (!used && MXit.fullScreenMode)
		{
			// Soft keys are painted and handled here only in full screen. Otherwise the native
			// commands serve.
			ScreenCommand c = key == 1000 ? App.leftCommand : key == 1001 ? App.rightCommand : action == FIRE ? App.fireCommand : null;
			if (c != null)
			{
				dispatch(s, c);
			}
		}
		repaint();
	}

	protected void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y)
	{
		lastY = y;
		Widget b = MXit.fullScreenMode ? bar(App.topScreen()) : null;
		// A touch on the bottom band presses a soft key: on 240 wide, x 100 is the left one (-6).
		if (MXit.hasTouch && MXit.fullScreenMode && y >= (b != null ? b.posY : getHeight() - font.getHeight() - 2))
		{
			keyPressed(x < getWidth() >> 1 ? -6 : -7);
		}
	}

	protected void pointerDragged(int x, int y)
	{
		ItemScreen s = App.topScreen();
		// Dragging up scrolls forward by lastY - y.
		if (MXit.hasTouch && s != null && s.scrollBy(0, lastY - y))
		{
			repaint();
		}
		lastY = y;
	}

	protected void sizeChanged(int w, int h)
	{
		App.screenWidth = w;
		App.screenHeight = h;
		relayout(true);
	}

	protected void showNotify()
	{
		App.hidden = false;
	}

	protected void hideNotify()
	{
		// Read by App.isShown.
		App.hidden = true;
	}
}
