import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * The contact list (screen kind 20), the main screen once signed in: the own account first, then
 * the roster in Contact.sortAll order. A group header (kind 11, with expanded set while open) hides its
 * members while closed. A row is a CHAT button whose selectedChild is its Contact, so FormItem
 * paints it as a contact, its left icon the presence (Contact.getIconIndex). The menu adds, renames,
 * moves and removes contacts, answers invitations and sets the own status; the forms it opens come
 * back here.
 */
public class ContactList extends ItemScreen
{
	/** Form kinds: add a contact, rename or move one, an invitation, the own status. */
	static final int KIND_ADD = 175, KIND_EDIT = 176, KIND_INVITE = 177, KIND_STATUS = 178;
	static ScreenCommand add, edit, status, signOut, accept, reject, block;

	public ContactList(ItemScreen parent)
	{
		super(parent, 1176, 0, 20);
		add = new ScreenCommand(1183, Command.SCREEN, 2, (short)180);
		edit = new ScreenCommand(1184, Command.SCREEN, 3, (short)181);
		status = new ScreenCommand(1185, Command.SCREEN, 2, (short)182);
		signOut = new ScreenCommand(1187, Command.SCREEN, 6, (short)183);
		accept = new ScreenCommand(6, Command.SCREEN, 1, (short)184);
		reject = new ScreenCommand(5, Command.SCREEN, 2, (short)185);
		block = new ScreenCommand(1188, Command.SCREEN, 3, (short)186);
		addCommand(ScreenCommand.CHAT);
		addCommand(add);
		addCommand(edit);
		addCommand(ScreenCommand.PROFILE);
		addCommand(ScreenCommand.REMOVE);
		ScreenCommand.REMOVE.listener = this;
		addCommand(status);
		addCommand(signOut);
		addCommand(App.exitCommand);
		// the periodic refresh (App.poll) reaches it through ItemScreen.broadcast
		registerScreen();
	}

	/**
	 * Brings the rows in line with the roster: a header for each group that has none (open), the
	 * own account, then every contact not under a closed header; the rows take the contacts'
	 * names and presence. The list always shows the whole roster, whatever type flags the caller
	 * names (Contact passes 4).
	 */
	public void refresh(int flags)
	{
		Vector rows = new Vector();
		rows.addElement(MXit.currentAccount);
		synchronized (Contact.contacts)
		{
			boolean added = false;
			for (int i = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact)Contact.contacts.elementAt(i);
				if (!MXit.isBlank(c.address) && !c.isSystemContact() && Contact.findOnlineByAddress(c.address) == null)
				{
					Contact h = new Contact(0, c.address);
					// open, unless the account's saved state (MXit.saveAll, "a_") has it closed
					h.expanded = !Contact.savedExpanded.containsKey(c.address) || Contact.takeSavedExpanded(c.address);
					added = true;
					Contact.contacts.addElement(h);
				}
			}
			if (added)
			{
				Contact.sortAll();
			}
			boolean open = true;
			for (int i = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact)Contact.contacts.elementAt(i);
				if (c.kind == 11)
				{
					open = c.expanded;
					if (Contact.getByAddress(c.address).isEmpty())
					{
						// a group left empty by a move or a removal goes
						Contact.contacts.removeElementAt(i--);
						continue;
					}
				}
				else if (MXit.isBlank(c.address))
				{
					open = true;
				}
				if (c != MXit.currentAccount && (open || c.kind == 11))
				{
					rows.addElement(c);
				}
			}
		}
		FormItem selected = getSelectedItem();
		synchronized (items)
		{
			for (int i = 0; i < rows.size(); i++)
			{
				Contact c = (Contact)rows.elementAt(i);
				// rows of contacts that went or are hidden are dropped; a missing one is put in
				while (i < items.size() && getItemAt(i).selectedChild != c && !rows.contains(getItemAt(i).selectedChild))
				{
					items.removeElementAt(i);
				}
				FormItem f = i < items.size() ? getItemAt(i) : null;
				if (f == null || f.selectedChild != c)
				{
					f = new FormItem("", ScreenCommand.CHAT);
					f.selectedChild = c;
					if (i < items.size())
					{
						items.insertElementAt(f, i);
						f.parent = this;
					}
					else
					{
						addItem(f);
					}
				}
				f.setText(c.kind == 11 ? (c.expanded ? "- " : "+ ") + c.address : c.nickname);
				f.leftStyleId = c.kind == 11 ? -1 : Contact.getIconIndex(c.kind, c.state);
			}
			items.setSize(rows.size());
		}
		layoutItems();
		// the selection stays with its contact, or goes to the top where that row went
		int k = selected == null ? 0 : Math.max(0, rows.indexOf(selected.selectedChild));
		if (selected == null || getSelectedItem() != getItemAt(k))
		{
			if (selected != null)
			{
				selected.setEnabled(false);
			}
			select(k);
		}
		App.repaint();
	}

	/** The contact of the selected row (or of the row a command came from). */
	private static Contact contactOf(ScreenCommand c)
	{
		return c.item != null && c.item.selectedChild instanceof Contact ? (Contact)c.item.selectedChild : null;
	}

	/** A form of this list with Done (as its text fields add) and Cancel. */
	private ItemScreen form(int title, int kind, Contact c)
	{
		ItemScreen f = new ItemScreen(this, title, kind);
		f.data = c;
		f.setListener(this);
		f.addCommand(ScreenCommand.DONE);
		f.addCommand(ScreenCommand.CANCEL);
		return f;
	}

	public void onCommand(ScreenCommand cmd)
	{
		ItemScreen s = cmd.screen != null ? cmd.screen : this;
		Contact c = s == this ? contactOf(cmd) : s instanceof ContactSession ? ((ContactSession)s).ownerContact
				: s.data instanceof Contact ? (Contact)s.data : null;
		if (s instanceof ContactSession && cmd.id == ScreenCommand.REMOVE.id)
		{
			// Remove in a chat's menu (Contact.buildMenu) asks here, as in the list
			s = this;
		}
		if (s.kind == App.KIND_MENU && cmd.listener == this)
		{
			// Remove chosen in a soft-key menu: the canvas closes it and hands cmd back from the screen under it
			App.canvas.onCommand(cmd);
		}
		else if (cmd == ScreenCommand.selectCommand || s != this && (s.kind < KIND_ADD || s.kind > KIND_STATUS))
		{
			// a choice made, or a field's text box closed, in a form
		}
		else if (s == this && cmd.listener != null && cmd.listener != this)
		{
			// a command that brings its handler (settings, profiles, groups), as a native command
			cmd.listener.onCommand(cmd);
		}
		else if (s != this && (cmd == ScreenCommand.DONE || cmd == accept || cmd == reject || cmd == block))
		{
			App.showPrevious();
			formDone(s, cmd, c);
		}
		else if (s != this || cmd.getCommandType() == Command.EXIT)
		{
			// Cancel of a form; Exit
			if (cmd.getCommandType() == Command.EXIT)
			{
				App.exit();
			}
			else
			{
				App.showPrevious();
			}
		}
		else if (cmd.id == ScreenCommand.REFRESH_CONTACTS.id)
		{
			Contact.expireStale();
			App.session.sendRosterRequest();
		}
		else if (cmd == signOut)
		{
			MXit.endSession(true);
		}
		else if (cmd == add || cmd == status || c == MXit.currentAccount && cmd == ScreenCommand.CHAT)
		{
			ItemScreen f = form(cmd == add ? 1183 : 1185, cmd == add ? KIND_ADD : KIND_STATUS, null);
			if (cmd == add)
			{
				ContactTools.field(f, 241, "", 64, TextField.ANY);
				ContactTools.field(f, 413, "", 64, TextField.ANY);
				ContactTools.field(f, 259, "", 64, TextField.ANY);
				ContactTools.field(f, 441, "", 250, TextField.ANY);
				// the networks of the accounts registered under Other networks, after this one
				for (int slot = 4; slot < 8; slot++)
				{
					if (MXit.isSlotEnabled(slot))
					{
						if (f.findItemById(1268) == null)
						{
							f.addHeading(1268);
							FormItem own = f.addChoiceItem(Contact.getTypeName(0));
							own.selectedChild = new Integer(0);
							own.setChecked(true);
						}
						f.addChoiceItem(Contact.getTypeName(slot)).selectedChild = new Integer(slot);
					}
				}
			}
			else
			{
				ContactTools.field(f, 1186, MXit.currentAccount.statusText, 250, TextField.ANY);
				f.addHeading(1190);
				int[] modes = { 1, 2, 4 };
				for (int i = 0; i < modes.length; i++)
				{
					FormItem m = f.addChoiceItem(MXit.getStringById(modes[i] == 4 ? 368 : 364 + modes[i]));
					m.id = modes[i];
					m.setChecked(MXit.statusMode == modes[i]);
				}
				// the mood (cm 41), a drop-down as on the settings screen
				Vector moods = new Vector();
				for (int i = 0; i < 16; i++)
				{
					FormItem m = new FormItem(MXit.getStringById(901 + i), ScreenCommand.selectCommand);
					m.id = i;
					moods.addElement(m);
				}
				f.addLabelItem(MXit.getStringById(900));
				f.addItem(new FormItem(moods)).id = 900;
				f.setItemValue(900, MXit.currentAccount.level);
			}
			App.canvas.show(f);
		}
		else if (cmd.id == 188)
		{
			App.session.sendContactRemove((Contact)cmd.data);
		}
		else if (c == null || c == MXit.currentAccount || cmd.id != ScreenCommand.CHAT.id && cmd != edit && cmd.id != ScreenCommand.REMOVE.id)
		{
			// other events that ItemScreen.broadcast hands to every open screen
		}
		else if (cmd.id == ScreenCommand.CHAT.id && c.kind == 11)
		{
			c.expanded = !c.expanded;
			refresh(4);
		}
		else if (cmd.id == ScreenCommand.CHAT.id && c.state == -2)
		{
			// an invitation: its text, and accept, reject or block
			ItemScreen f = form(1176, KIND_INVITE, c);
			f.clearCommands();
			f.addLabelItem(App.formatText(1189, c.nickname));
			f.addLabelItem(c.statusText == null ? "" : c.statusText);
			f.addCommand(accept);
			f.addCommand(reject);
			f.addCommand(block);
			f.addCommand(ScreenCommand.CANCEL);
			App.canvas.show(f);
		}
		else if (cmd.id == ScreenCommand.CHAT.id)
		{
			App.currentContact = App.selectedContact = c;
			App.canvas.show(c.getSession());
		}
		else if (cmd == edit)
		{
			ItemScreen f = form(1184, KIND_EDIT, c);
			ContactTools.field(f, 413, c.nickname, 64, TextField.ANY);
			ContactTools.field(f, 259, c.address, 64, TextField.ANY);
			App.canvas.show(f);
		}
		else if (cmd.id == ScreenCommand.REMOVE.id)
		{
			App.showConfirm(this, App.formatText(634, c.nickname), new ScreenCommand(88, Command.OK, 1, (short)188, c));
		}
	}

	/** A form's Done (or an invitation's answer): the request for it, and the change in the list. */
	private void formDone(ItemScreen f, ScreenCommand cmd, Contact c)
	{
		if (f.kind == KIND_ADD)
		{
			String login = f.getLabel(241).trim();
			if (login.length() > 0)
			{
				// cm 6 carries the chosen network's kind
				FormItem n = f.findGroupItem(1268);
				c = new Contact(0, "", login, f.getLabel(413).trim(), 0, n == null ? 0 : Contact.getTypeCode(((Integer)n.selectedChild).intValue()), null);
				c.originalAddress = f.getLabel(259).trim();
				App.session.sendContactDetails(c, f.getLabel(441));
			}
		}
		else if (f.kind == KIND_EDIT)
		{
			String name = f.getLabel(413).trim();
			c.nickname = name.length() > 0 ? name : c.nickname;
			c.address = f.getLabel(259).trim();
			App.session.sendPresence(c);
			Contact.sortAll();
			MXit.contactsChanged();
		}
		else if (f.kind == KIND_STATUS)
		{
			MXit.setCurrentStatusText(f.getLabel(1186));
			MXit.currentAccount.stateText = MXit.currentAccount.statusText;
			App.session.sendStatusUpdate(null);
			FormItem m = f.findGroupItem(1190);
			if (m != null && m.id != MXit.statusMode)
			{
				MXit.statusMode = m.id;
				App.session.sendAction(m.id, null);
			}
			int mood = f.findItemById(900).getSelectedChild().id;
			if (mood != MXit.currentAccount.level)
			{
				MXit.currentAccount.level = mood;
				App.itemScreen.setItemValue(900, mood);
				App.session.sendUserCount();
			}
			MXit.markSettingsDirty();
		}
		else if (cmd == accept)
		{
			App.session.sendContactEvent(c);
		}
		else
		{
			if (cmd == block)
			{
				// sent at every login (ServerSession.sendStatus, "cr=")
				MXit.blockedList.addElement(c.login);
				MXit.blockedList.addElement(c.nickname);
				MXit.blockedList.addElement("");
				MXit.markSettingsDirty();
			}
			App.session.sendContactUpdate(c, "");
		}
		refresh(4);
	}
}
