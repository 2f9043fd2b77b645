import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

/**
 * A screen of the app: a title bar and a scrolling column of FormItem rows, painted on the canvas
 * through the skin's widgets (Palette.resolveStyle(mode, kind): kind 0 title, 2 highlighted row,
 * 3 row, 4 item area). In mode 5 it wraps a native Form or TextBox instead.
 * Commands go to the listener (or, when there is none, to the screen's own onCommand).
 */
public class ItemScreen implements CommandHandler
{
	public static Font titleFont, subtitleFont, normalFont, largeFont, smallFont, listFont, mediumFont, defaultFont,
			secondaryFont, bodyFont;
	public static int maxFontHeight, titleBaseline, subtitleBaseline, subtitleAscent, cellHeight, iconSize, cellGap,
			cellWidth, gridCellWidth, paddedWidth;
	/** App.flags bit raised when the fonts were rebuilt. */
	public static final int fontChangedFlag = 2;
	public static boolean useSpinner = true;
	public static byte[] defaultSkin;
	public static Vector openScreens = new Vector();
	public static ItemScreen rootScreen;
	/** Stored options, Integer key to Integer value, persisted by MXit. */
	public static Hashtable savedOptions = new Hashtable();
	private static Hashtable fontOffsets = new Hashtable();

	public int kind;
	public int mode;
	public String title;
	public ItemScreen parent;
	public ItemScreen subMenu;
	public Object data;
	public int state;
	public CommandHandler listener;
	public Vector items = new Vector();
	public Vector commands = new Vector();
	public int width = App.screenWidth;
	public int height = App.screenHeight;
	public int savedX;
	public int savedY;
	public int scrollY;
	public int topIndex;
	public boolean expanded;
	public boolean scrollable;
	public boolean invalidated;

	private Screen nativeScreen;
	private Widget area;
	/**
	 * -1 means no row is selected.
	 */
	private int focus = -1;
	private int extent;
	private String statusText;

	public ItemScreen(int kind)
	{
		this(null, (String) null, 0, kind);
	}

	public ItemScreen(ItemScreen parent, int titleId, int kind)
	{
		this(parent, MXit.getStringById(titleId), 0, kind);
	}

	public ItemScreen(ItemScreen parent, int titleId, int mode, int kind)
	{
		this(parent, MXit.getStringById(titleId), mode, kind);
	}

	public ItemScreen(ItemScreen parent, String title, int mode, int kind)
	{
		this.parent = parent;
		this.title = title;
		this.mode = mode;
		this.kind = kind;
		// The first screen built becomes the root and stays so until it is disposed.
		if (rootScreen == null)
		{
			rootScreen = this;
		}
	}

	/**
	 * Wraps a native Form or TextBox, shown by the canvas (display) through getScreen; its
	 * commands reach MXit.commandAction.
	 */
	public ItemScreen(Screen nativeScreen, ItemScreen parent, Object display, int kind, int mode)
	{
		this(parent, nativeScreen.getTitle(), mode, kind);
		this.nativeScreen = nativeScreen;
		nativeScreen.setCommandListener(MXit.getInstance());
	}

	public Screen getScreen()
	{
		return nativeScreen;
	}

	public final TextBox getTextBox()
	{
		return (TextBox) nativeScreen;
	}

	public String getTitle()
	{
		return title;
	}

	public void setParent(ItemScreen parent)
	{
		this.parent = parent;
	}

	public final void setListener(CommandHandler listener)
	{
		this.listener = listener;
	}

	public final void registerScreen()
	{
		if (!openScreens.contains(this))
		{
			openScreens.addElement(this);
		}
	}

	public final boolean isListMode()
	{
		return mode == 3 || mode == 4 || mode == 9 || mode == 11;
	}

	/** The file browser's own panel: commands from it return to the screen under it. */
	public final boolean isMainMode()
	{
		return mode == 0;
	}

	/** Search results show the avatars of every contact row. */
	public final boolean isSearchMode()
	{
		return kind == 104;
	}

	/** Items flow left to right in rows (the symbol picker). */
	public final boolean isHorizontalMode()
	{
		return mode == 7;
	}

	public static boolean isEditMode(int mode)
	{
		return mode == 8 || mode == 12;
	}

	public final int getStyleColor(int styleKind)
	{
		Widget w = Palette.resolveStyle(mode, styleKind);
		return w == null ? 0 : w.color;
	}

	// ---------------------------------------------------------------- items

	public final FormItem addItem(FormItem item)
	{
		item.parent = this;
		items.addElement(item);
		// The first selectable row added takes the focus and is highlighted.
		if (focus < 0 && isSelectable(item))
		{
			focus = items.size() - 1;
			item.setEnabled(true);
		}
		// The next paint lays the rows out again.
		invalidated = true;
		return item;
	}

	private FormItem addItem(FormItem item, int id)
	{
		item.id = id;
		return addItem(item);
	}

	/** A heading, e.g. the header of a group of choices. */
	public final FormItem addHeading(int stringId)
	{
		return addItem(new FormItem(16, MXit.getStringById(stringId)), stringId);
	}

	/** A radio choice of the group above it; it starts unchecked. */
	public final FormItem addChoiceItem(String label)
	{
		FormItem item = addItem(new FormItem(4, label));
		item.setChecked(false);
		return item;
	}

	public final FormItem addTextField(int id, String text, int maxLength, int constraints)
	{
		return addItem(new FormItem(MXit.getStringById(id), text, maxLength, constraints), id);
	}

	public final FormItem addLabelItem(String text)
	{
		return addItem(new FormItem(5, text));
	}

	public final FormItem addImageItem(Image image)
	{
		return addItem(new FormItem(image));
	}

	/** A check box; its state is read with isChecked. */
	public final FormItem addCheckBox(int stringId)
	{
		return addItem(new FormItem(6, MXit.getStringById(stringId)), stringId);
	}

	/** A row that sends its own command id when chosen. */
	public final FormItem addCommandItem(int stringId, short commandId)
	{
		return addItem(new FormItem(MXit.getStringById(stringId), new ScreenCommand(commandId)), stringId);
	}

	public final void clearItems()
	{
		items.removeAllElements();
		focus = -1;
		scrollY = 0;
		topIndex = 0;
		invalidated = true;
	}

	/** A line drawn below the items. */
	public final void setStatusText(String text)
	{
		statusText = text;
	}

	public final int getItemCount()
	{
		return items.size();
	}

	public final FormItem getItemAt(int index)
	{
		return (FormItem) items.elementAt(index);
	}

	public final int indexOfId(int id)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof FormItem && ((FormItem) o).id == id)
			{
				return i;
			}
		}
		return -1;
	}

	public final FormItem findItemById(int id)
	{
		int i = indexOfId(id);
		return i < 0 ? null : getItemAt(i);
	}

	/** The first item from index start whose value (selectedChild) equals value. */
	public final FormItem findItemByValue(String value, int start)
	{
		for (int i = start; i < items.size(); i++)
		{
			FormItem item = getItemAt(i);
			if (value != null && value.equals(item.selectedChild))
			{
				return item;
			}
		}
		return null;
	}

	public final FormItem findItem(String text, int type)
	{
		for (int i = 0; i < items.size(); i++)
		{
			FormItem item = getItemAt(i);
			if (item.getType() == type && text.equals(item.text))
			{
				return item;
			}
		}
		return null;
	}

	/** The screen opened by the item labelled text. */
	public final ItemScreen findSubScreen(String text)
	{
		for (int i = 0; i < items.size(); i++)
		{
			FormItem item = getItemAt(i);
			if (text.equals(item.text) && item.value instanceof ItemScreen)
			{
				return (ItemScreen) item.value;
			}
		}
		return null;
	}

	/** Drops the item that opens screen. */
	public void removeSubScreenItem(ItemScreen screen)
	{
		// Walks backwards so removals do not skip rows. The focus is clamped and becomes -1 when
		// no rows are left.
		for (int i = items.size(); --i >= 0;)
		{
			if (getItemAt(i).value == screen)
			{
				items.removeElementAt(i);
				focus = Math.min(focus, items.size() - 1);
				invalidated = true;
			}
		}
	}

	/** The checked choice of the group under the heading with this id. */
	public final FormItem findGroupItem(int headerId)
	{
		// When the heading is absent, indexOfId gives -1, so i starts at 0, fails i > 0, and null
		// is returned.
		for (int i = indexOfId(headerId) + 1; i > 0 && i < items.size() && !getItemAt(i).isHeading(); i++)
		{
			if (getItemAt(i).isChecked())
			{
				return getItemAt(i);
			}
		}
		return null;
	}

	/** Checks item and unchecks the other choices of its group. */
	public final void selectItemInGroup(FormItem item)
	{
		int i = items.indexOf(item);
		// Moves back to the first row after the group's heading, or to row 0. An item that is not
		// on the screen gives -1 and nothing changes.
		while (i > 0 && !getItemAt(i - 1).isHeading())
		{
			i--;
		}
		// The item itself passes even if it is a heading. The loop stops at the next heading.
		for (; i >= 0 && i < items.size() && (getItemAt(i) == item || !getItemAt(i).isHeading()); i++)
		{
			if (getItemAt(i).isChoice())
			{
				getItemAt(i).setChecked(getItemAt(i) == item);
			}
		}
	}

	/** The text of the item with this id (a field's contents), or null. */
	public final String getLabel(int id)
	{
		FormItem item = findItemById(id);
		return item == null ? null : item.toString();
	}

	/** Selects the child with that id of a drop-down, or shows the number. */
	public final void setItemValue(int id, int value)
	{
		FormItem item = findItemById(id);
		if (item != null)
		{
			if (item.hasChildren())
			{
				item.selectChildById(value);
			}
			else
			{
				item.setText(Integer.toString(value));
			}
		}
	}

	public final FormItem getSelectedItem()
	{
		Object o = focus >= 0 && focus < items.size() ? items.elementAt(focus) : null;
		return o instanceof FormItem ? (FormItem) o : null;
	}

	private static boolean isSelectable(FormItem item)
	{
		// Flag 512 marks rows that can take the focus.
		return (item.flags & 512) != 0 && !item.isLabelOnly() && !item.isSeparator() && !item.isImage();
	}

	/** Selects the row at index, as the arrow keys do (ContactList keeps its selected contact with it). */
	public final void select(int index)
	{
		FormItem old = getSelectedItem();
		if (old != null)
		{
			old.setEnabled(false);
		}
		focus = index;
		FormItem item = getSelectedItem();
		// index must name a FormItem row within range.
		item.setEnabled(true);
		if (kind == 48)
		{
			// the file browser's menu follows the selected row (file or folder)
			FileBrowser.refreshMenu();
		}
		// Scrolls only as far as needed to show the whole row. For example, with a view of 100,
		// scrollY 0 and a row at y 90 of height 20, it scrolls by 10.
		int view = getItemLayout().innerHeight;
		if (item.y < scrollY)
		{
			scrollBy(0, item.y - scrollY);
		}
		else if (item.y + item.height > scrollY + view)
		{
			scrollBy(0, item.y + item.height - scrollY - view);
		}
		App.repaint();
	}

	public void activateSelected()
	{
		FormItem item = getSelectedItem();
		if (item != null)
		{
			item.dispatchAction();
		}
	}

	// ---------------------------------------------------------------- commands

	/** Adds cmd once; null (a menu item whose feature is off, Contact.getMenuItem) adds nothing. */
	public final void addCommand(ScreenCommand cmd)
	{
		if (cmd != null && !commands.contains(cmd))
		{
			commands.addElement(cmd);
			if (nativeScreen != null)
			{
				nativeScreen.addCommand(cmd);
			}
		}
	}

	public final void removeCommand(ScreenCommand cmd)
	{
		commands.removeElement(cmd);
		if (nativeScreen != null)
		{
			nativeScreen.removeCommand(cmd);
		}
	}

	public final void clearCommands()
	{
		// Walks backwards because removeCommand shrinks the vector.
		for (int i = commands.size(); --i >= 0;)
		{
			removeCommand((ScreenCommand) commands.elementAt(i));
		}
	}

	/** Removes the commands of an lcdui command type. */
	public final void removeCommandsByType(int type)
	{
		for (int i = commands.size(); --i >= 0;)
		{
			ScreenCommand cmd = (ScreenCommand) commands.elementAt(i);
			if (cmd.getCommandType() == type)
			{
				removeCommand(cmd);
			}
		}
	}

	/** A command chosen by the user (soft key, menu or native command). */
	public final void dispatchCommand(ScreenCommand cmd)
	{
		// The select command activates the row and never reaches a listener.
		if (cmd == ScreenCommand.selectCommand)
		{
			activateSelected();
			return;
		}
		cmd.item = getSelectedItem();
		handleCommand(cmd);
	}

	public void handleCommand(ScreenCommand cmd)
	{
		// Handled before any listener, so every open screen applies the settings when this is
		// broadcast.
		if (cmd.id == 198)
		{
			// the settings from the server (ServerResponse.processProperties): applied once no download is due
			MXit.setPendingSettings((String) cmd.data);
			App.session.applySettings();
			return;
		}
		handleCommandOn(cmd, getSelectedItem());
	}

	/**
	 * A native screen takes its value on OK and closes on OK, Back and Cancel. A choice made in a
	 * drop-down popup is stored in its box. The command then goes to its own listener, else this screen's,
	 * for a native screen its parent's, else this screen's own onCommand.
	 */
	protected void handleCommandOn(ScreenCommand cmd, FormItem source)
	{
		cmd.screen = this;
		// An item already stamped by dispatchCommand is kept.
		if (cmd.item == null)
		{
			cmd.item = source;
		}
		int type = cmd.getCommandType();
		if (nativeScreen != null && (type == Command.OK || type == Command.BACK || type == Command.CANCEL))
		{
			if (type == Command.OK)
			{
				if (data instanceof MultiTapTextField)
				{
					((MultiTapTextField) data).setText(getTextBox().getString(), true);
				}
				else if (data instanceof FormItem && ((Form) nativeScreen).get(0) instanceof DateField)
				{
					((FormItem) data).setText(MXit.formatDateTime(((DateField) ((Form) nativeScreen).get(0)).getDate(), 1));
				}
			}
			// OK stores the value first and then continues to the listener. Back and Cancel only
			// close the screen.
			App.showPrevious();
			if (type != Command.OK)
			{
				return;
			}
		}
		// In a drop-down popup, a command on one of its rows selects that row in the box (data, a
		// FormItem) and closes the popup.
		if (mode == 13 && cmd.item != null && cmd.item.parent == this)
		{
			((FormItem) data).selectChild(cmd.item);
			App.showPrevious();
		}
		CommandHandler target = listener != null ? listener : nativeScreen != null && parent != null ? parent.listener : null;
		// a command that brings its own listener (ContactTools) goes there, whatever screen shows it
		(cmd.listener != null ? cmd.listener : target != null ? target : this).onCommand(cmd);
	}

	/**
	 * The default handling: back, cancel and OK close the screen; edit (213) opens the selected
	 * field's editor; a symbol row (101) is typed into its field; the file browser (kind 48) and
	 * its file details form (49) hand the rest to FileBrowser.
	 */
	public void onCommand(ScreenCommand cmd)
	{
		FormItem item = cmd.item != null ? cmd.item : getSelectedItem();
		int type = cmd.getCommandType();
		if (cmd.id == 101 && item != null && item.owner instanceof MultiTapTextField)
		{
			MultiTapTextField field = (MultiTapTextField) item.owner;
			field.insertText(item.text, field.getCursorPos());
			App.showPrevious();
		}
		else if (cmd.id == 213 && item != null && item.value instanceof ItemScreen)
		{
			ItemScreen editor = (ItemScreen) item.value;
			editor.setParent(this);
			editor.data = item;
			App.canvas.show(editor);
		}
		else if ((kind == 48 || kind == 49) && type != Command.BACK && type != Command.CANCEL)
		{
			FileBrowser.handleCommand(cmd);
		}
		else if (nativeScreen == null && (type == Command.BACK || type == Command.CANCEL || type == Command.OK))
		{
			App.showPrevious();
		}
	}

	/**
	 * Sends cmd (id stamped in) to every open screen.
	 */
	public static void broadcast(int id, ScreenCommand cmd)
	{
		// The same command object is reused with its id overwritten. Walking backwards lets a
		// screen remove itself from openScreens while handling it.
		cmd.id = id;
		for (int i = openScreens.size(); --i >= 0;)
		{
			((ItemScreen) openScreens.elementAt(i)).handleCommand(cmd);
		}
	}

	/**
	 * Shows the open screen of that kind, handing it the command's data.
	 */
	public static void openScreen(int kind, ScreenCommand cmd)
	{
		// The most recently registered screen of the kind is found first. If none is open, nothing
		// is shown.
		for (int i = openScreens.size(); --i >= 0;)
		{
			ItemScreen s = (ItemScreen) openScreens.elementAt(i);
			if (s.kind == kind)
			{
				s.data = cmd == null ? null : cmd.data;
				App.canvas.show(s);
				return;
			}
		}
	}

	// ---------------------------------------------------------------- layout

	public Widget getTitleLayout()
	{
		Widget t = Palette.resolveStyle(mode, 0);
		if (t != null)
		{
			if (t.font == null)
			{
				t.updateFont(mode);
			}
			// A missing or empty title gives height 0, and paint then skips the title bar.
			int h = title == null || title.length() == 0 ? 0 : getFontHeight(t.font) + t.marginTop - t.marginBottom;
			// The new height is stored only when the width changes or the title switches between
			// empty and set.
			if (t.width != width || (h == 0) != (t.height == 0))
			{
				t.width = width;
				t.height = h;
				t.invalidate();
			}
			t.setX(savedX);
			t.setY(savedY);
			t.update(mode, h > 0);
		}
		return t;
	}

	/** The row style (widget kind 3, the list row); the highlighted row uses getHighlight (kind 2). */
	public Widget getMainLayout()
	{
		Widget w = Palette.resolveStyle(mode, 3);
		if (w.font == null)
		{
			w.updateFont(mode);
		}
		return w;
	}

	/** The item area, below the title and above the soft-key bar. */
	public final Widget getItemLayout()
	{
		if (area == null)
		{
			// Built lazily, under the current title.
			layoutRegion(true, getTitleLayout());
		}
		return area;
	}

	/** The highlight behind the selected row, in screen coordinates; null when none. */
	public Widget getHighlight(Widget itemArea)
	{
		FormItem item = getSelectedItem();
		Widget h = Palette.resolveStyle(mode, 2);
		if (item == null || h == null)
		{
			return null;
		}
		if (h.font == null)
		{
			h.updateFont(mode);
		}
		// The highlight takes the size of the selected row.
		if (h.width != item.width || h.height != item.height)
		{
			h.width = item.width;
			h.height = item.height;
			h.invalidate();
		}
		h.setX(itemArea.innerX + item.x);
		// Row y is in content coordinates, so the scroll is subtracted to reach screen
		// coordinates.
		h.setY(itemArea.innerY + item.y - scrollY);
		h.update(mode, true);
		return h;
	}

	public void updateLayout(boolean create)
	{
		layoutRegion(create, getTitleLayout());
	}

	/**
	 * Places the item area under the widget above (or at the top), down to height. create takes a
	 * fresh copy of the area style.
	 */
	protected void layoutRegion(boolean create, Widget above)
	{
		// Clamped at 0. For example, with savedY 0, height 320 and a title ending at 24, the area
		// is 296 high.
		int top = above == null ? savedY : above.posY + above.height, h = Math.max(0, savedY + height - top);
		if (create || area == null)
		{
			Widget style = Palette.resolveStyle(mode, 4);
			area = style == null ? new Widget() : style.copy();
			area.kind = 4;
		}
		if (create || area.width != width || area.height != h)
		{
			area.width = width;
			area.height = h;
			area.invalidate();
		}
		area.setX(savedX);
		area.setY(top);
		area.update(mode, true);
	}

	/**
	 * Gives every row its place: one column, or rows of cells in horizontal mode. A popup (mode 13)
	 * takes the height of its rows, within the screen.
	 */
	public void layoutItems()
	{
		layoutRegion(false, getTitleLayout());
		Widget a = area;
		Widget row = getMainLayout();
		int pad = row.marginTop - row.marginBottom;
		int x = 0, y = 0, cell = 0, line = 0;
		// In horizontal mode, every cell is as wide as the widest label plus a gap on each side.
		// For example, a widest label of 30 with cellGap 3 and no margins gives 36.
		for (int i = 0; i < items.size() && isHorizontalMode(); i++)
		{
			cell = Math.max(cell, row.font.stringWidth(items.elementAt(i).toString()) + (cellGap << 1) + row.marginLeft - row.marginRight);
		}
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof FormItem)
			{
				FormItem item = (FormItem) o;
				// An image row is as tall as its image, a label-only row is 3 px, and any other
				// row is at least cellHeight.
				item.height = item.isImage() ? ((Image) item.value).getHeight() : item.isLabelOnly() ? 3
						: Math.max(cellHeight, getFontHeight(row.font)) + pad;
				if (item.selectedChild instanceof Contact)
				{
					// A contact row has room for the name, the status line below it, and the icon.
					item.height = Math.max(iconSize, getFontHeight(row.font) + getFontHeight(subtitleFont)) + pad;
				}
				item.width = cell > 0 ? cell : a.innerWidth;
				// Wraps when a cell would overflow. x > 0 keeps a single over-wide cell on its own
				// line instead of leaving an empty line.
				if (x > 0 && x + item.width > a.innerWidth)
				{
					x = 0;
					y += line;
				}
				item.x = x;
				item.y = y;
				// A line advances by the height of its last cell.
				line = item.height;
				if (cell > 0)
				{
					x += item.width;
				}
				else
				{
					y += line;
				}
			}
		}
		// In horizontal mode, a partly filled last line still counts.
		extent = y + (x > 0 ? line : 0);
		if (mode == 13 && a.height != extent)
		{
			// A popup shrinks to its rows, capped at the screen below savedY, and is laid out
			// again with no title above.
			height = Math.min(extent, App.screenHeight - savedY);
			layoutRegion(false, null);
		}
		scrollable = extent > a.innerHeight;
		// Clamps scrollY to the new extent and recomputes topIndex.
		scrollBy(0, 0);
		invalidated = false;
	}

	/**
	 * Scrolls by rows and pixels, kept within the items; true if the view moved.
	 */
	public boolean scrollBy(int rows, int pixels)
	{
		int old = scrollY;
		// The view stays within 0 and extent minus the view height; content shorter than the view
		// gives 0. For example, extent 500 and view 200 allow 0 to 300.
		scrollY = Math.max(0, Math.min(scrollY + rows * cellHeight + pixels, extent - getItemLayout().innerHeight));
		topIndex = 0;
		// topIndex becomes the first row not wholly above the view. It stops at a non-FormItem or
		// at the last row.
		while (topIndex < items.size() - 1 && items.elementAt(topIndex) instanceof FormItem
				&& getItemAt(topIndex).y + getItemAt(topIndex).height <= scrollY)
		{
			topIndex++;
		}
		if (scrollY != old)
		{
			App.repaint();
			return true;
		}
		return false;
	}

	public void refresh()
	{
		invalidated = true;
		App.repaint();
	}

	/** Timer tick: repaints while a visible row shows an animated icon. */
	public void refreshVisible()
	{
		// A single repaint covers every row, so the loop stops at the first row that asks for one.
		for (int i = topIndex; i < items.size() && items.elementAt(i) instanceof FormItem; i++)
		{
			FormItem item = getItemAt(i);
			if (item.y - scrollY > getItemLayout().innerHeight)
			{
				break;
			}
			if (item.advanceIcons())
			{
				App.repaint();
				return;
			}
		}
	}

	/** A drop-down popup gives its rows back to their box when it goes. */
	public void onHide()
	{
		if (mode == 13 && data instanceof FormItem)
		{
			for (int i = 0; i < items.size(); i++)
			{
				// The popup's addItem made it the parent of these rows; they are handed back to
				// the box.
				getItemAt(i).parent = data;
			}
		}
	}

	public void onDispose()
	{
		openScreens.removeElement(this);
		if (rootScreen == this)
		{
			rootScreen = null;
		}
	}

	// ---------------------------------------------------------------- paint and keys

	/**
	 * Paints the title, the item area, the rows with the highlight, then paintContent below the
	 * rows.
	 */
	public void paint(Graphics g)
	{
		if (invalidated)
		{
			// Layout runs before anything is drawn, so the positions and extent are current.
			layoutItems();
		}
		Widget t = getTitleLayout();
		if (t != null && t.height > 0)
		{
			t.paint(g);
			t.drawText(g, title, t.innerX + alignHorizontal(t.alignment, t.innerWidth, t.font.stringWidth(title)),
					t.innerY + t.getTextOffsetY());
		}
		Widget a = getItemLayout();
		a.paint(g);
		paintItems(g);
		(subMenu == App.chatList && App.isFlagSet(0) ? App.chatList : this).paintContent(g, a.innerX, a.innerY + extent - scrollY);
	}

	/** The rows in view, the selected one over its highlight. */
	public void paintItems(Graphics g)
	{
		Widget a = getItemLayout();
		Widget row = getMainLayout();
		Widget h = getHighlight(a);
		// The clip is saved so it can be restored after clipping to the item area.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(a.innerX, a.innerY, a.innerWidth, a.innerHeight);
		if (h != null)
		{
			h.paint(g);
		}
		g.translate(a.innerX, a.innerY - scrollY);
		for (int i = topIndex; i < items.size() && items.elementAt(i) instanceof FormItem; i++)
		{
			FormItem item = getItemAt(i);
			// Stops at the first row that starts below the view.
			if (item.y - scrollY >= a.innerHeight)
			{
				break;
			}
			// The selected row uses the highlight's font and colour.
			Widget w = i == focus && h != null ? h : row;
			g.setFont(w.font);
			g.setColor(w.color);
			// a contact's name goes above the line its status takes at the bottom of the row
			item.paint(g, w.alignTextY(item.height - w.marginTop + w.marginBottom
					- (item.selectedChild instanceof Contact ? getFontHeight(subtitleFont) : 0)), w, this);
		}
		g.translate(-a.innerX, scrollY - a.innerY);
		if (scrollable)
		{
			g.setColor(row.color);
			// A 2 px bar at the right edge. With a view of 200, extent 800 and scrollY 300, the
			// thumb sits at 75 and is 50 long, never less than 4.
			g.fillRect(a.innerX + a.innerWidth - 2, a.innerY + scrollY * a.innerHeight / extent, 2,
					Math.max(4, a.innerHeight * a.innerHeight / extent));
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Below the rows at (x, y): the status line. */
	public void paintContent(Graphics g, int x, int y)
	{
		if (statusText != null)
		{
			g.setFont(smallFont);
			g.setColor(getStyleColor(2));
			g.drawString(statusText, x + cellGap, y + cellGap, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Up and down (left and right in horizontal mode) move the selection, or scroll where there
	 * is nothing to select; fire activates the selected row. Keys not used give false, so the
	 * canvas can use them (soft keys, fire command).
	 */
	public boolean handleKey(int keyCode, int gameAction)
	{
		// Fire is consumed only when a row is selected.
		if (gameAction == Canvas.FIRE && getSelectedItem() != null)
		{
			activateSelected();
			return true;
		}
		int step = gameAction == Canvas.UP ? -1 : gameAction == Canvas.DOWN ? 1 : 0;
		if (isHorizontalMode())
		{
			FormItem item = getSelectedItem();
			// Up and down jump a whole line of cells. For example, a width of 240 with cells of 36
			// moves 6 items.
			int columns = item == null ? 1 : Math.max(1, getItemLayout().innerWidth / item.width);
			step = gameAction == Canvas.LEFT ? -1 : gameAction == Canvas.RIGHT ? 1 : step * columns;
		}
		if (step == 0)
		{
			return false;
		}
		// Skips rows that cannot be selected and stops at the edge or at a non-FormItem. If
		// nothing is found, it scrolls by step rows.
		for (int i = focus + step; i >= 0 && i < items.size() && items.elementAt(i) instanceof FormItem; i += step)
		{
			if (isSelectable(getItemAt(i)))
			{
				select(i);
				return true;
			}
		}
		return scrollBy(step, 0);
	}

	// ---------------------------------------------------------------- fonts and metrics

	/** Builds the fonts and the metrics derived from them. */
	public static void initFonts()
	{
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		subtitleFont = smallFont;
		secondaryFont = smallFont;
		listFont = normalFont;
		mediumFont = normalFont;
		defaultFont = normalFont;
		bodyFont = MXit.largeMessageFont ? largeFont : normalFont;
		initFontOffsets();
		// At least a tenth of the screen height.
		maxFontHeight = Math.max(getFontHeight(normalFont), App.screenHeight / 10);
		subtitleAscent = getFontBaseline(subtitleFont);
		subtitleBaseline = subtitleAscent;
		// The part of subtitleFont below its baseline.
		titleBaseline = subtitleFont.getHeight() - subtitleAscent;
		cellHeight = getFontHeight(normalFont) + 2;
		cellWidth = getFontHeight(normalFont);
		gridCellWidth = cellWidth;
		// A quarter of the line height, at least 2. For example, a line of 16 gives 4.
		cellGap = Math.max(2, cellWidth >> 2);
		paddedWidth = cellWidth + 4;
		iconSize = Math.max(16, getFontHeight(normalFont) + getFontHeight(subtitleFont));
	}

	/**
	 * Measures, for each font, the blank rows a device draws above the glyphs.
	 */
	public static void initFontOffsets()
	{
		Font[] fonts = { titleFont, subtitleFont, normalFont, largeFont, smallFont, listFont, mediumFont, defaultFont,
				secondaryFont, bodyFont };
		for (int i = 0; i < fonts.length; i++)
		{
			Font f = fonts[i];
			// Each font object is measured only once.
			if (f != null && !fontOffsets.containsKey(f))
			{
				int w = f.stringWidth("AW"), h = f.getHeight(), top = 0;
				Image image = Image.createImage(w, h);
				Graphics g = image.getGraphics();
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, w, h);
				g.setColor(0);
				g.setFont(f);
				g.drawString("AW", 0, 0, Graphics.TOP | Graphics.LEFT);
				int[] line = new int[w];
				// Counts blank rows from the top until a row holds a dark pixel. An all-blank
				// image gives top == h, which is stored as 0.
				for (boolean blank = true; blank && top < h; top += blank ? 1 : 0)
				{
					image.getRGB(line, 0, w, 0, top, w, 1);
					for (int x = 0; x < w && blank; x++)
					{
						// Alpha is masked off, so only the colour is compared with white.
						blank = (line[x] & 0xFFFFFF) == 0xFFFFFF;
					}
				}
				fontOffsets.put(f, new Integer(top == h ? 0 : top));
			}
		}
	}

	public static int getFontTopOffset(Font font)
	{
		Integer top = font == null ? null : (Integer) fontOffsets.get(font);
		return top == null ? 0 : top.intValue();
	}

	/** Height of the font without the blank rows above its glyphs. */
	public static int getFontHeight(Font font)
	{
		return font.getHeight() - getFontTopOffset(font);
	}

	public static int getFontBaseline(Font font)
	{
		return font.getBaselinePosition();
	}

	public static Font getSmallerFont(Font font)
	{
		// Large becomes medium; medium and small both become small.
		int size = font.getSize() == Font.SIZE_LARGE ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		return Font.getFont(font.getFace(), font.getStyle(), size);
	}

	// ---------------------------------------------------------------- drawing helpers

	/** Offset of size within avail for the horizontal part of a Graphics anchor. */
	public static int alignHorizontal(int align, int avail, int size)
	{
		// With no horizontal flag, or LEFT, the offset is 0.
		return (align & Graphics.HCENTER) != 0 ? (avail - size) >> 1 : (align & Graphics.RIGHT) != 0 ? avail - size : 0;
	}

	public static int alignVertical(int align, int avail, int size)
	{
		return (align & Graphics.VCENTER) != 0 ? (avail - size) >> 1 : (align & Graphics.BOTTOM) != 0 ? avail - size : 0;
	}

	/** A one-pixel frame: top and left in colour top, bottom and right in colour bottom. */
	public static void drawBorder(Graphics g, int x, int y, int w, int h, int top, int bottom)
	{
		g.setColor(top);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.setColor(bottom);
		g.drawLine(x, y + h, x + w, y + h);
		// Starts at y + 1 because the top line already drew that corner.
		g.drawLine(x + w, y + 1, x + w, y + h);
	}

	/**
	 * Fills with lines blending from colour c1 to c2 (ARGB), across if horizontal, else down;
	 * the alpha is honoured unless opaque.
	 */
	public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean horizontal,
			boolean opaque)
	{
		int n = horizontal ? w : h;
		for (int i = 0; i < n; i++)
		{
			int c = 0;
			for (int shift = 0; shift < 32; shift += 8)
			{
				int a = (c1 >>> shift) & 0xFF, b = (c2 >>> shift) & 0xFF;
				// Interpolates each ARGB channel. Dividing by n - 1 makes the last line exactly
				// c2, and the max(1, …) keeps n = 1 from dividing by zero. For example, 0 to 255
				// over 5 lines gives 0, 63, 127, 191, 255.
				c |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
			}
			// opaque forces full alpha, so such lines take the fillRect path.
			c |= opaque ? 0xFF000000 : 0;
			if (c >>> 24 == 0xFF)
			{
				// drawRGB ignores translation and clip on some hosts; an opaque line is a plain fill
				g.setColor(c);
				g.fillRect(horizontal ? x + i : x, horizontal ? y : y + i, horizontal ? 1 : w, horizontal ? h : 1);
				continue;
			}
			fillTranslucent(g, c, horizontal ? x + i : x, horizontal ? y : y + i, horizontal ? 1 : w, horizontal ? h : 1);
		}
	}

	/** Fills a rectangle with an ARGB colour, blended by its alpha. */
	public static void fillTranslucent(Graphics g, int color, int x, int y, int w, int h)
	{
		// An empty rectangle draws nothing and allocates no array.
		if (w <= 0 || h <= 0)
		{
			return;
		}
		int[] line = new int[w];
		for (int i = 0; i < w; i++)
		{
			line[i] = color;
		}
		for (int i = 0; i < h; i++)
		{
			// One row of pixels is reused for every line.
			g.drawRGB(line, 0, w, x, y + i, w, 1, true);
		}
	}

	public static Image createImage(int[] rgb, int w, int h)
	{
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** The image scaled down, if needed, to the height of the font's line. */
	public static Image fitToFont(Image image, Font font)
	{
		int h = getFontHeight(font);
		// Images are only scaled down, never up.
		if (image.getHeight() <= h)
		{
			return image;
		}
		// The width keeps the aspect ratio and is at least 1. For example, 64x32 fitted to 16
		// gives 32x16.
		return SpriteSheet.splitGrid(image, Math.max(1, image.getWidth() * h / image.getHeight()), h);
	}

	/** True when the RGB colours are too close to tell apart (text over a fill). */
	public static boolean isSimilarColor(int c1, int c2)
	{
		int d = 0;
		for (int shift = 0; shift < 24; shift += 8)
		{
			// Sums the differences of the R, G and B channels, ignoring alpha; the total ranges
			// from 0 to 765. For example, 0x808080 against 0x909090 gives 48, so the two count as
			// similar.
			d += Math.abs(((c1 >> shift) & 0xFF) - ((c2 >> shift) & 0xFF));
		}
		return d < 96;
	}

	// ---------------------------------------------------------------- skin

	/**
	 * Reads the base skin from store "s" into Palette, after releasing the current one if asked,
	 * then the chosen installed skin; the base bytes stay in defaultSkin for a reset.
	 */
	public static void loadSkin(boolean release)
	{
		if (release)
		{
			Palette.release();
		}
		defaultSkin = MXit.readStoreBytes("s");
		if (defaultSkin != null)
		{
			// The base skin is read first so the chosen skin is applied over it.
			new Palette(defaultSkin);
		}
		// the installed skin chosen (MXit.installedSkins: name, store, time; the user's store), over the base one
		byte[] chosen = MXit.selectedSkin < 0 || MXit.selectedSkin * 3 + 1 >= MXit.installedSkins.size() ? null
				: MXit.readStoreBytes(MXit.installedSkins.elementAt(MXit.selectedSkin * 3 + 1) + "_" + MXit.currentAccount.login);
		if (chosen != null)
		{
			new Palette(chosen);
		}
	}

	/**
	 * After a new skin: its message styles take the message font and are rebuilt; its image 0, the
	 * icon frames (w x h each), takes sprite indices from 0 (presence, moods, the chat tab).
	 */
	public static void applySkin()
	{
		Palette.applyFont(defaultFont);
		AnimationFrame icons = Palette.getEntry(0);
		if (icons != null)
		{
			// Frames of w x h from skin image 0 take sprite indices from 0.
			new SpriteSheet(MXit.createImage(icons.data), icons.width, icons.height, false).replaceAt(0);
		}
	}

	/** Lays out the open screens and the shown one again; keepScroll keeps their positions. */
	public static void refreshAll(boolean keepScroll)
	{
		// A snapshot of the list, with the shown screen added if it is not registered.
		Vector screens = new Vector();
		for (int i = 0; i < openScreens.size(); i++)
		{
			screens.addElement(openScreens.elementAt(i));
		}
		if (App.currentScreen() != null && !screens.contains(App.currentScreen()))
		{
			screens.addElement(App.currentScreen());
		}
		for (int i = 0; i < screens.size(); i++)
		{
			ItemScreen s = (ItemScreen) screens.elementAt(i);
			if (!keepScroll)
			{
				s.scrollY = 0;
			}
			// A fresh item area is taken before the rows are laid out.
			s.updateLayout(true);
			s.layoutItems();
		}
		App.repaint();
	}
}
