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
 *   rows            the rows of the shown chat screen, tags as WebLink/ChatMessage read them
 *   get CLASS.FIELD a static field's value
 *   stores          the names of the record stores
 *   native          the native Displayable on the device, with its title and items
 *   command LABEL   fires the native command with that label on the shown native Displayable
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
			if (App.device != null && !"get".equals(cmd[0]))
				App.device.callSerially(action);
			else
				action.run();
			for (int i = 0; answer[0] == null && i < 500; i++)
				Thread.sleep(10);
			System.out.println("@@ " + (answer[0] == null ? "timeout" : answer[0].replace('\n', '~')));
			System.out.flush();
		}
		System.exit(0);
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
			Field f = Class.forName(arg.substring(0, dot)).getField(arg.substring(dot + 1));
			return String.valueOf(f.get(null));
		}
		if (what.equals("stores"))
		{
			String[] names = javax.microedition.rms.RecordStore.listRecordStores();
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
		ItemScreen s = App.topScreen();
		if (what.equals("screen"))
		{
			if (s == null)
				return "none";
			StringBuffer b = new StringBuffer();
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

	/** One tag as text: plain text as is, the others in brackets with their type. */
	static String describe(char[] tag)
	{
		switch (tag[0])
		{
			case 0: return "";
			case 2: return tag[1] == 0 ? new String(tag, 2, tag.length - 2) : "[emo " + new String(tag, 2, tag.length - 2) + "]";
			case 9: return "[style " + (int) tag[2] + "]";
			case 10: return "[link " + WebLink.toText(tag) + "]";
			case 12: return "[nl]";
			default: return "[" + (int) tag[0] + "]";
		}
	}

	static Command findCommand(Displayable d, String label) throws Exception
	{
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object o : (java.util.Vector<?>) m.invoke(d))
		{
			Command c = o instanceof Command ? (Command) o : ((org.microemu.device.ui.CommandUI) o).getCommand();
			if (label.equals(c.getLabel()))
				return c;
		}
		return null;
	}
}
