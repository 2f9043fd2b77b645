import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A command of a screen, shown as a soft key or as a native lcdui command, and also the event
 * object queued in App.events and handed to a CommandHandler. id is what handlers switch on; ids
 * are scoped to the screen that listens.
 */
public class ScreenCommand extends Command
{
	public int id;
	public int kind;
	public int icon = -1;
	public Object data;
	public ItemScreen screen;
	public ItemScreen parentScreen;
	public ItemScreen target;
	public FormItem item;
	public FormItem selectedItem;
	public CommandHandler listener;

	public static ScreenCommand CHAT, VOICE, VIDEO, FILE, PROFILE, REMOVE, REFRESH_CONTACTS, CLEAR, SEND, EDIT, DONE, OK,
			CANCEL, BACK, selectCommand, defaultCommand, openCommand, capture, options, store, send, stopRecording,
			cmdBrowse, cmdClose, cmdEdit, cmdNavigate, cmdRenameOk, cmdSave, cmdSearch, cmdSend;

	/**
	 * label is a string table id resolved through label(); -1 or an unknown id gives an empty
	 * label. The short id is stored widened to int.
	 */
	public ScreenCommand(int label, int type, int priority, short id)
	{
		super(label(label), type, priority);
		this.id = id;
	}

	public ScreenCommand(int label, int type, int priority, short id, Object data)
	{
		this(label, type, priority, id);
		this.data = data;
	}

	/**
	 * A command with an empty label and priority 0, used where only the id matters, as for
	 * REFRESH_CONTACTS.
	 */
	public ScreenCommand(short id)
	{
		this(-1, Command.SCREEN, 0, id);
	}

	public ScreenCommand(short id, Object data)
	{
		this(-1, Command.SCREEN, 0, id);
		this.data = data;
	}

	/**
	 * A copy of base that shows an icon in menus.
	 */
	public ScreenCommand(ScreenCommand base, int icon)
	{
		// Only label, type, priority, id and data are copied. kind, screen, target, listener and
		// the other fields start empty, so dispatching the copy does nothing unless a listener or
		// target is set on it.
		super(base.getLabel(), base.getCommandType(), base.getPriority());
		id = base.id;
		data = base.data;
		this.icon = icon;
	}

	/**
	 * The label of a string id; an unknown id or a missing string table gives "", because an
	 * lcdui Command refuses a null label.
	 */
	private static String label(int id)
	{
		String s = null;
		try
		{
			// Any exception from the lookup yields the empty label, not only a missing entry.
			s = MXit.getStringById(id);
		}
		catch (Exception e) {}
		return s == null ? "" : s;
	}

	/**
	 * Builds the shared commands; runs once the string table is loaded, so labels are localised.
	 * Each row: label string id, lcdui type, priority, id.
	 */
	public static void initCommands()
	{
		// Several commands share a label (4, 19, 343) and store and cmdSend share id 179. Handlers
		// switch on id alone, so two commands with one id act the same.
		CHAT = new ScreenCommand(83, Command.SCREEN, 1, (short) 20);
		VOICE = new ScreenCommand(84, Command.SCREEN, 2, (short) 21);
		VIDEO = new ScreenCommand(85, Command.SCREEN, 2, (short) 22);
		FILE = new ScreenCommand(86, Command.SCREEN, 2, (short) 23);
		PROFILE = new ScreenCommand(87, Command.SCREEN, 3, (short) 24);
		REMOVE = new ScreenCommand(88, Command.SCREEN, 4, (short) 25);
		REFRESH_CONTACTS = new ScreenCommand((short) 114);
		SEND = new ScreenCommand(10, Command.OK, 1, (short) 0);
		CLEAR = new ScreenCommand(11, Command.ITEM, 1, (short) 102);
		EDIT = new ScreenCommand(12, Command.ITEM, 1, (short) 213);
		DONE = new ScreenCommand(13, Command.OK, 1, (short) 12);
		OK = new ScreenCommand(343, Command.OK, 1, (short) 3);
		CANCEL = new ScreenCommand(3, Command.CANCEL, 1, (short) 5);
		BACK = new ScreenCommand(1, Command.BACK, 1, (short) 55);
		selectCommand = new ScreenCommand(4, Command.ITEM, 0, (short) 8);
		defaultCommand = new ScreenCommand(4, Command.ITEM, 0, (short) 9);
		openCommand = new ScreenCommand(4, Command.ITEM, 0, (short) 30);
		capture = new ScreenCommand(14, Command.OK, 1, (short) 35);
		options = new ScreenCommand(15, Command.SCREEN, 2, (short) 37);
		store = new ScreenCommand(81, Command.SCREEN, 2, (short) 179);
		send = new ScreenCommand(10, Command.OK, 1, (short) 36);
		stopRecording = new ScreenCommand(17, Command.STOP, 1, (short) 115);
		cmdNavigate = new ScreenCommand(19, Command.ITEM, 1, (short) 41);
		cmdBrowse = new ScreenCommand(19, Command.ITEM, 1, (short) 42);
		cmdClose = new ScreenCommand(19, Command.ITEM, 1, (short) 43);
		cmdSave = new ScreenCommand(20, Command.SCREEN, 2, (short) 44);
		cmdSearch = new ScreenCommand(16, Command.SCREEN, 3, (short) 45);
		cmdRenameOk = new ScreenCommand(343, Command.OK, 1, (short) 46);
		cmdEdit = new ScreenCommand(19, Command.SCREEN, 2, (short) 90);
		cmdSend = new ScreenCommand(81, Command.SCREEN, 2, (short) 179);
	}

	public static void dispatch(ScreenCommand cmd)
	{
		dispatch(cmd, cmd.listener);
	}

	/**
	 * Hands cmd to its listener. Without one, a command that names a target screen shows it.
	 */
	public static void dispatch(ScreenCommand cmd, CommandHandler listener)
	{
		// An explicit listener wins over cmd.listener. With neither a listener nor a target, the
		// command is dropped silently.
		if (listener != null)
		{
			listener.onCommand(cmd);
		}
		else if (cmd.target != null)
		{
			App.canvas.show(cmd.target);
		}
	}

	/**
	 * Offers cmd as a native command of the canvas (used while no soft keys are drawn).
	 */
	public static void attach(ScreenCommand cmd, Canvas canvas)
	{
		// The canvas shows it through lcdui, so the label comes from label() and is never null.
		canvas.addCommand(cmd);
	}
}
