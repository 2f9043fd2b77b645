import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Runs one client in MicroEmulator's headless mode (its own JVM, MIDlet classes on the system class
 * loader; with a second argument, a name, its record stores persist) and acts as its user: it reads one command a line on standard input and answers one line
 * starting with "@@ " on standard output. Every action runs on the emulator's event thread.
 *   key CODE        press and release a key (soft keys -6/-7, arrows -1/-2/-3/-4, fire -5)
 *   screen          the shown screen: "title|kind|selected index|left soft key|right soft key|item;item;..."
 *   rows            the rows of the shown chat screen, tags as WebLink/ChatMessage read them (an inline
 *                   image once loaded as "[image WxH]")
 *   get CLASS.FIELD a static field's value (private ones too)
 *   stores          the names of the record stores
 *   native          the native Displayable on the device, with its title and items
 *   command LABEL   fires the native command with that label on the shown native Displayable
 *   type TEXT       enters TEXT in the selected field: fire opens its native TextBox, TEXT replaces
 *                   the box's contents and its OK command is chosen (a shown TextBox is used as is)
 *   menu LABEL      chooses the command LABEL of the shown screen: by its soft key, else through the
 *                   left soft key's menu (moving down to the entry, then fire)
 *   link LABEL      opens the last link with that label in the shown chat (a link without markup
 *                   is shown by its label in rows)
 *   select TEXT     moves the selection down (from the top) to the first row whose text (a field's
 *                   contents, a drop-down's choice) contains TEXT
 *   shot FILE       paints the canvas into FILE (PNG), to look at what the user sees
 *   status          the canvas's status line ("" when none)
 *   contact LOGIN   the roster entry: "nickname|group|presence|mood|status text|unread messages", or "none"
 *   icons           the shown screen's rows' icons as FormItem.paint finds them: "left[+mood];..." (sprite
 *                   indices, "-" for one that draws nothing)
 *   state           the shown screen's rows that hold a state: checked boxes and choices whose tick the skin draws (label),
 *                   drop-downs (their choice), pictures ("[image WxH C]", C the middle pixel's RGB in
 *                   hex), "label;..."
 *   tap TEXT        types TEXT with the number keys as the multi-tap editor reads them (a key pressed
 *                   as often as its table needs; a pause before the same key again)
 */
public class ClientDriver
{
	public static void main(String[] args) throws Exception
	{
		// A named client keeps its record stores in files (under user.home), so it survives a restart.
		String[] rms = args.length > 1 ? new String[] { "--rms", "file", "--id", args[1] } : new String[0];
		String[] start = { "--quit", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", args[0], "MXit" };
		String[] all = new String[rms.length + start.length];
		System.arraycopy(rms, 0, all, 0, rms.length);
		System.arraycopy(start, 0, all, rms.length, start.length);
		// Commands are read only once this returns with the MIDlet started.
		org.microemu.app.Headless.main(all);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			final String[] cmd = line.split(" ", 2);
			final String[] answer = new String[1];
			Runnable action = new Runnable()
			{
				public void run()
				{
					try
					{
						answer[0] = perform(cmd[0], cmd.length > 1 ? cmd[1] : "");
					}
					catch (Throwable t)
					{
						answer[0] = "error " + t;
					}
				}
			};
			// tap must sleep between presses, so it runs here and posts each press itself. get
			// only reads a field and also works before App.device exists.
			if ("tap".equals(cmd[0]))
				answer[0] = tap(cmd[1]);
			else if (App.device != null && !"get".equals(cmd[0]))
				App.device.callSerially(action);
			else
				action.run();
			// Waits at most 500 × 10 ms = 5 s. An action still running after that answers
			// "timeout", and its late result is dropped.
			for (int i = 0; answer[0] == null && i < 500; i++)
				Thread.sleep(10);
			// Newlines become '~' so that every answer stays on one line after "@@ ".
			System.out.println("@@ " + (answer[0] == null ? "timeout" : answer[0].replace('\n', '~')));
			System.out.flush();
		}
		System.exit(0);
	}

	/** A sprite index as an icon drawn from it, or "-" when it draws nothing. */
	static String icon(int index)
	{
		return SpriteSheet.findByIndex(index).hasSprite() ? String.valueOf(index) : "-";
	}

	/** Whether the sprite frame index draws anything (a blank one leaves a white image white). */
	static boolean drawn(int index)
	{
		SpriteSheet s = SpriteSheet.findByIndex(index);
		// At least 1 × 1, since createImage rejects a zero size. A new mutable image starts all
		// white, which is what the scan below tests against.
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(Math.max(1, s.frameWidth), Math.max(1, s.frameHeight));
		s.drawFrame(img.getGraphics(), 0, 0, index);
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int p : rgb)
			if ((p & 0xFFFFFF) != 0xFFFFFF)
				return true;
		return false;
	}

	static String perform(String what, String arg) throws Exception
	{
		if (what.equals("key"))
		{
			int code = Integer.parseInt(arg);
			App.canvas.keyPressed(code);
			return "ok";
		}
		if (what.equals("get"))
		{
			int dot = arg.lastIndexOf('.');
			// lastIndexOf, so a class name containing dots still splits at the field.
			Field f = Class.forName(arg.substring(0, dot)).getDeclaredField(arg.substring(dot + 1));
			f.setAccessible(true);
			return String.valueOf(f.get(null));
		}
		if (what.equals("stores"))
		{
			String[] names = javax.microedition.rms.RecordStore.listRecordStores();
			// listRecordStores gives null, not an empty array, when there are no stores.
			return names == null ? "" : String.join(",", names);
		}
		if (what.equals("native") || what.equals("command"))
		{
			Displayable d = App.device == null ? null : App.device.getCurrent();
			if (what.equals("command"))
			{
				Command c = findCommand(d, arg);
				if (c == null)
					return "no command " + arg;
				// The command goes straight to the MIDlet's commandAction, as if the device had
				// fired it.
				MXit.getInstance().commandAction(c, d);
				return "ok";
			}
			StringBuffer b = new StringBuffer(d == null ? "null" : d.getClass().getName() + "|" + d.getTitle());
			if (d instanceof Form)
				for (int i = 0; i < ((Form) d).size(); i++)
				{
					Item item = ((Form) d).get(i);
					b.append('|').append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
				}
			return b.toString();
		}
		if (what.equals("type"))
		{
			// Fire opens the field's TextBox unless the top screen is already in mode 5, in which
			// case the shown box is used.
			if (App.topScreen().mode != 5)
				App.canvas.keyPressed(-5);
			// the display shows a new Displayable later; the screen stack has it at once
			Displayable d = App.topScreen().getScreen();
			if (!(d instanceof javax.microedition.lcdui.TextBox))
				return "no text box";
			((javax.microedition.lcdui.TextBox) d).setString(arg);
			MXit.getInstance().commandAction(ScreenCommand.OK, d);
			return "ok";
		}
		ItemScreen s = App.topScreen();
		if (what.equals("menu"))
		{
			// A soft key's own command is used first; otherwise the left soft key opens the menu
			// and the entry is searched by its exact label.
			if (App.rightCommand != null && arg.equals(App.rightCommand.getLabel()))
				App.canvas.keyPressed(-7);
			else if (App.leftCommand != null && arg.equals(App.leftCommand.getLabel()))
				App.canvas.keyPressed(-6);
			else
			{
				App.canvas.keyPressed(-6);
				if (!select(App.topScreen(), arg, true))
					return "no menu entry " + arg;
				App.canvas.keyPressed(-5);
			}
			return "ok";
		}
		if (what.equals("shot"))
		{
			int w = App.canvas.getWidth(), h = App.canvas.getHeight();
			javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
			App.canvas.paint(img.getGraphics());
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, 0, 0, w, h);
			java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
			out.setRGB(0, 0, w, h, rgb, 0, w);
			javax.imageio.ImageIO.write(out, "png", new java.io.File(arg));
			return "ok";
		}
		if (what.equals("status"))
		{
			Field f = AppCanvas.class.getDeclaredField("status");
			f.setAccessible(true);
			return f.get(App.canvas) == null ? "" : (String) f.get(App.canvas);
		}
		if (what.equals("contact"))
		{
			Contact c = Contact.findByLogin(arg);
			return c == null ? "none" : c.nickname + "|" + c.address + "|" + c.state + "|" + c.level + "|" + c.stateText + "|" + c.getUnreadCount();
		}
		if (what.equals("link"))
		{
			// the last link of the shown chat with that label, opened as fire on it opens it
			for (int i = ((ContactSession) s).rows.size(); --i >= 0;)
				for (char[] tag : (char[][]) ((ContactSession) s).rows.elementAt(i))
					if (tag[0] == 10 && describe(tag).equals("[link " + arg + "]"))
					{
						((ContactSession) s).openLink(ContactSession.currentOf(tag));
						return "ok";
					}
			return "no link " + arg;
		}
		if (what.equals("select"))
			return select(s, arg, false) ? "ok" : "no row " + arg;
		if (what.equals("screen"))
		{
			if (s == null)
				return "none";
			StringBuffer b = new StringBuffer();
			// The index is -1 when nothing is selected.
			b.append(s.title).append('|').append(s.kind).append('|').append(s.items.indexOf(s.getSelectedItem()));
			b.append('|').append(App.leftCommand == null ? "" : App.leftCommand.getLabel());
			b.append('|').append(App.rightCommand == null ? "" : App.rightCommand.getLabel()).append('|');
			for (int i = 0; i < s.items.size(); i++)
			{
				Object o = s.items.elementAt(i);
				b.append(o instanceof FormItem ? ((FormItem) o).text : String.valueOf(o)).append(';');
			}
			return b.toString();
		}
		if (what.equals("state"))
		{
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < s.items.size(); i++)
			{
				// Every item is taken to be a FormItem; any other item ends this command with an
				// error answer.
				FormItem f = (FormItem) s.items.elementAt(i);
				if (f.isContainer())
					b.append(f.toString()).append(';');
				else if (f.isImage())
				{
					javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) f.value;
					int[] rgb = new int[1];
					img.getRGB(rgb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
					b.append("[image ").append(img.getWidth()).append('x').append(img.getHeight()).append(' ').append(Integer.toHexString(rgb[0] & 0xffffff)).append("];");
				}
				else if ((f.isCheckbox() || f.isChoice()) && f.isChecked() && drawn(f.rightStyleId))
					b.append(f.text).append(';');
			}
			return b.toString();
		}
		if (what.equals("icons"))
		{
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < s.items.size(); i++)
			{
				FormItem f = (FormItem) s.items.elementAt(i);
				Contact c = f.selectedChild instanceof Contact ? (Contact) f.selectedChild : null;
				// Level 0 has no mood icon; otherwise the mood entry is looked up in menu 900 by
				// its level.
				FormItem m = c == null || c.level == 0 ? null : App.menus.findItem(c.level, App.menus.getMenu(900));
				b.append(icon(f.getLeftStyle())).append(m == null ? "" : "+" + icon(m.getLeftStyle())).append(';');
			}
			return b.toString();
		}
		if (what.equals("rows"))
		{
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < ((ContactSession) s).rows.size(); i++)
			{
				for (char[] tag : (char[][]) ((ContactSession) s).rows.elementAt(i))
					b.append(describe(tag));
				b.append('~');
			}
			return b.toString();
		}
		return "unknown " + what;
	}

	/** Moves the selection down from the first row to the row whose text is (or contains) text. */
	static boolean select(ItemScreen s, String text, boolean exact)
	{
		// Up presses, bounded by the row count, to reach the first row before searching down.
		for (int i = 0; i < s.items.size() && s.getSelectedItem() != null; i++)
			App.canvas.keyPressed(-1);
		// size + 1 positions are checked, so a screen whose selection never matches gives up
		// instead of looping.
		for (int i = 0; i <= s.items.size(); i++)
		{
			FormItem f = s.getSelectedItem();
			// Menu entries need the exact label; select matches any part of the row's string form,
			// which includes a field's contents or a drop-down's choice.
			if (f != null && (exact ? text.equals(f.text) : String.valueOf(f).contains(text)))
				return true;
			App.canvas.keyPressed(-2);
		}
		return false;
	}

	/** Off the event thread, so that the editor's 700 ms tap window can pass between letters of one key. */
	static String tap(String text) throws Exception
	{
		Field f = MultiTapTextField.class.getDeclaredField("keyChars");
		f.setAccessible(true);
		char[] table = (char[]) f.get(null);
		int last = -1;
		for (char c : text.toCharArray())
		{
			int i = 0;
			while (i < table.length && Character.toLowerCase(table[i]) != Character.toLowerCase(c))
				i++;
			if (i == table.length)
				return "no key for " + c;
			// Table indices 0–4 belong to key 0 (i + 1 taps), 5–46 to key 1 (i - 4 taps), and from
			// 47 on five per key. For example, index 52 is key 3 with 1 tap.
			int key = i < 5 ? 0 : i < 47 ? 1 : 2 + (i - 47) / 5, taps = i < 5 ? i + 1 : i < 47 ? i - 4 : (i - 47) % 5 + 1;
			if (key == last)
				Thread.sleep(800);
			for (int n = 0; n < taps; n++)
			{
				// 48 + key is the digit's character code ('0' to '9').
				final int code = 48 + key;
				final boolean[] done = new boolean[1];
				App.device.callSerially(new Runnable()
				{
					public void run()
					{
						App.canvas.keyPressed(code);
						done[0] = true;
					}
				});
				// Each press must finish on the event thread before the next, or taps could be
				// merged or reordered.
				while (!done[0])
					Thread.sleep(5);
			}
			last = key;
		}
		return "ok";
	}

	/** One tag as text: plain text as is, the others in brackets with their type. */
	static String describe(char[] tag)
	{
		switch (tag[0])
		{
			case 0: return "";
			// tag[1] == 0 marks plain text; anything else is an emoticon.
			case 2: return tag[1] == 0 ? new String(tag, 2, tag.length - 2) : "[emo " + new String(tag, 2, tag.length - 2) + "]";
			case 9: return "[style " + (int) tag[2] + "]";
			// A link without markup is shown by its label.
			case 10: return "[link " + (WebLink.toText(tag).length() > 0 ? WebLink.toText(tag) : new String(tag, 6, tag[5])) + "]";
			case 12: return "[nl]";
			case 7: Component c = Component.getById(tag[2]);
				return c != null && c.hasSprite() ? "[image " + c.width + "x" + c.height + "]" : "[7]";
			default: return "[" + (int) tag[0] + "]";
		}
	}

	static Command findCommand(Displayable d, String label) throws Exception
	{
		// getCommands is not public, hence the reflection.
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object o : (java.util.Vector<?>) m.invoke(d))
		{
			// The list holds either plain Commands or CommandUI wrappers around them.
			Command c = o instanceof Command ? (Command) o : ((org.microemu.device.ui.CommandUI) o).getCommand();
			if (label.equals(c.getLabel()))
				return c;
		}
		return null;
	}
}
