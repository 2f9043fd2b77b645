import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A command of a screen, shown as a soft key or as a native lcdui command, and also the event
 * object queued in App.events and handed to a PointerHandler. id is what handlers switch on; ids
 * are scoped to the screen that listens.
 */
public class Command3 extends Command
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
	public PointerHandler listener;

	public static Command3 CHAT, VOICE, VIDEO, FILE, PROFILE, REMOVE, REFRESH_CONTACTS, CLEAR, SEND, EDIT, DONE, OK,
			CANCEL, BACK, selectCommand, defaultCommand, openCommand, capture, options, store, send, stopRecording,
			cmdBrowse, cmdClose, cmdEdit, cmdNavigate, cmdRenameOk, cmdSave, cmdSearch, cmdSend;

	public Command3(int label, int type, int priority, short id)
	{
		super(label(label), type, priority);
		this.id = id;
	}

	public Command3(int label, int type, int priority, short id, Object data)
	{
		this(label, type, priority, id);
		this.data = data;
	}

	public Command3(short id)
	{
		this(-1, Command.SCREEN, 0, id);
	}

	public Command3(short id, Object data)
	{
		this(-1, Command.SCREEN, 0, id);
		this.data = data;
	}

	/**
	 * A copy of base that shows an icon in menus.
	 */
	public Command3(Command3 base, int icon)
	{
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
		CHAT = new Command3(83, Command.SCREEN, 1, (short) 20);
		VOICE = new Command3(84, Command.SCREEN, 2, (short) 21);
		VIDEO = new Command3(85, Command.SCREEN, 2, (short) 22);
		FILE = new Command3(86, Command.SCREEN, 2, (short) 23);
		PROFILE = new Command3(87, Command.SCREEN, 3, (short) 24);
		REMOVE = new Command3(88, Command.SCREEN, 4, (short) 25);
		REFRESH_CONTACTS = new Command3((short) 114);
		SEND = new Command3(10, Command.OK, 1, (short) 0);
		CLEAR = new Command3(11, Command.ITEM, 1, (short) 102);
		EDIT = new Command3(12, Command.ITEM, 1, (short) 213);
		DONE = new Command3(13, Command.OK, 1, (short) 12);
		OK = new Command3(343, Command.OK, 1, (short) 3);
		CANCEL = new Command3(3, Command.CANCEL, 1, (short) 5);
		BACK = new Command3(1, Command.BACK, 1, (short) 55);
		selectCommand = new Command3(4, Command.ITEM, 0, (short) 8);
		defaultCommand = new Command3(4, Command.ITEM, 0, (short) 9);
		openCommand = new Command3(4, Command.ITEM, 0, (short) 30);
		capture = new Command3(14, Command.OK, 1, (short) 35);
		options = new Command3(15, Command.SCREEN, 2, (short) 37);
		store = new Command3(81, Command.SCREEN, 2, (short) 179);
		send = new Command3(10, Command.OK, 1, (short) 36);
		stopRecording = new Command3(17, Command.STOP, 1, (short) 115);
		cmdNavigate = new Command3(19, Command.ITEM, 1, (short) 41);
		cmdBrowse = new Command3(19, Command.ITEM, 1, (short) 42);
		cmdClose = new Command3(19, Command.ITEM, 1, (short) 43);
		cmdSave = new Command3(20, Command.SCREEN, 2, (short) 44);
		cmdSearch = new Command3(16, Command.SCREEN, 3, (short) 45);
		cmdRenameOk = new Command3(343, Command.OK, 1, (short) 46);
		cmdEdit = new Command3(19, Command.SCREEN, 2, (short) 90);
		cmdSend = new Command3(81, Command.SCREEN, 2, (short) 179);
	}

	public static void dispatch(Command3 cmd)
	{
		dispatch(cmd, cmd.listener);
	}

	/**
	 * Hands cmd to its listener. Without one, a command that names a target screen shows it.
	 */
	public static void dispatch(Command3 cmd, PointerHandler listener)
	{
		if (listener != null)
		{
			listener.onCommandAdded(cmd);
		}
		else if (cmd.target != null)
		{
			App.canvas.show(cmd.target);
		}
	}

	/**
	 * Offers cmd as a native command of the canvas (used while no soft keys are drawn).
	 */
	public static void attach(Command3 cmd, Canvas canvas)
	{
		canvas.addCommand(cmd);
	}
}
