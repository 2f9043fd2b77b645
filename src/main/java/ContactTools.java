import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Group chats, the invitation by SMS, the accounts on other networks and the contact key of encrypted
 * chats: the commands they add to the contact list and to a chat (their listener is this), and the
 * forms behind them.
 */
public final class ContactTools implements CommandHandler
{
	/** Form kinds: a new group or its members, the SMS invitation, the other networks, a contact key. */
	public static final int KIND_MEMBERS = 170, KIND_SMS = 171, KIND_NETWORKS = 172, KIND_KEY = 173;
	private static final ContactTools tools = new ContactTools();
	private static ScreenCommand newGroup, invite, networks, addMembers, removeMembers, leave, unregister, ok, encrypt;

	private static ScreenCommand command(int label, int priority)
	{
		// The id is the label cast to short, and submit tests the form's state against these
		// labels.
		ScreenCommand c = new ScreenCommand(label, Command.SCREEN, priority, (short)label);
		c.listener = tools;
		return c;
	}

	/** The contact list's commands: a new group, the SMS invitation, the other networks. */
	public static void addTo(ItemScreen list)
	{
		// The commands are built only on the first call. Until then addMembers is null, so
		// addChatCommands adds nothing.
		if (newGroup == null)
		{
			newGroup = command(1260, 5);
			invite = command(1262, 6);
			networks = command(1263, 7);
			addMembers = command(1264, 5);
			removeMembers = command(1265, 5);
			leave = command(1266, 6);
			unregister = command(1267, 2);
			encrypt = command(1269, 6);
			ok = command(343, 1);
		}
		list.addCommand(newGroup);
		list.addCommand(invite);
		list.addCommand(networks);
	}

	/** A group's chat: add and remove members, leave; a contact's chat: encrypt with a key. */
	public static void addChatCommands(Contact c, ItemScreen chat)
	{
		if (addMembers != null && c.isConference())
		{
			chat.addCommand(addMembers);
			chat.addCommand(removeMembers);
			chat.addCommand(leave);
		}
		else if (addMembers != null && c.isNormal())
		{
			chat.addCommand(encrypt);
		}
	}

	/**
	 * Asks for a contact's key (Contact.encryptionKey): for the chat's encrypt command (m null), after which
	 * messages to it go with flag 0x10, or for the "Show" link of a message m encrypted with it.
	 */
	public static void askKey(ContactSession chat, ChatMessage m)
	{
		ItemScreen f = new ItemScreen(chat, 1270, KIND_KEY);
		f.setListener(tools);
		f.data = m;
		field(f, 1270, "", 32, TextField.PASSWORD);
		show(f, null);
	}

	private static ItemScreen form(ItemScreen back, ScreenCommand c, int kind)
	{
		ItemScreen f = new ItemScreen(back, c.getLabel(), 0, kind);
		f.state = c.id;
		f.setListener(tools);
		return f;
	}

	private static void show(ItemScreen f, ScreenCommand other)
	{
		f.addCommand(ok);
		if (other != null)
		{
			f.addCommand(other);
		}
		f.addCommand(ScreenCommand.CANCEL);
		App.canvas.show(f);
	}

	/** A text field under its label. */
	static void field(ItemScreen f, int id, String text, int max, int constraints)
	{
		f.addLabelItem(MXit.getStringById(id));
		f.addTextField(id, text, max, constraints);
	}

	public void onCommand(ScreenCommand c)
	{
		ItemScreen s = c.screen;
		if (s.kind == App.KIND_MENU)
		{
			// chosen in a soft-key menu: the canvas closes it and hands c to the screen under it
			App.canvas.onCommand(c);
		}
		else if (c == newGroup || c == addMembers || c == removeMembers)
		{
			// a check box for each of my contacts, after the name of a new group
			ItemScreen f = form(s, c, KIND_MEMBERS);
			Vector all = Contact.getContactsByFlags(4);
			// A null first slot marks a new group, and submit branches on it. Otherwise it holds
			// the group whose chat this is.
			f.data = new Object[] { c == newGroup ? null : ((ContactSession)s).ownerContact, all };
			// Counting down lets removeElementAt shift only entries already visited. For a new
			// group the loop never runs, so every contact is offered.
			for (int i = all.size(); c != newGroup && --i >= 0; )
			{
				// Add offers those not in the group, Remove those in it (the group's status text lists them)
				if (("," + ((ContactSession)s).ownerContact.statusText + ",").indexOf("," + ((Contact)all.elementAt(i)).login + ",") < 0 == (c == removeMembers))
				{
					all.removeElementAt(i);
				}
			}
			if (c == newGroup)
			{
				field(f, 1261, "", 64, TextField.ANY);
			}
			for (int i = 0; i < all.size(); i++)
			{
				f.addItem(new FormItem(6, all.elementAt(i).toString())).setChecked(false);
			}
			show(f, null);
		}
		else if (c == invite)
		{
			ItemScreen f = form(s, c, KIND_SMS);
			field(f, 241, "", 20, TextField.PHONENUMBER);
			field(f, 441, "", 100, TextField.ANY);
			show(f, null);
		}
		else if (c == networks)
		{
			ItemScreen f = form(s, c, KIND_NETWORKS);
			f.addHeading(1268);
			for (int slot = 4; slot < 8; slot++)
			{
				FormItem n = f.addChoiceItem(Contact.getTypeName(slot));
				// submit reads the chosen slot back from selectedChild; slot 4 starts checked.
				n.selectedChild = new Integer(slot);
				n.setChecked(slot == 4);
			}
			field(f, 1171, "", 64, TextField.ANY);
			field(f, 1172, "", 32, TextField.PASSWORD);
			show(f, unregister);
		}
		else if (c == encrypt)
		{
			askKey((ContactSession)s, null);
		}
		else if (c == leave)
		{
			App.session.sendContactRemove(((ContactSession)s).ownerContact);
			App.showPrevious();
		}
		else if (s.listener != tools)
		{
			// a field's own editor closing: nothing to do
		}
		else if (c == ok || c == unregister)
		{
			// The form is closed before submit runs, so an error screen that submit shows over the
			// chat is not closed again.
			App.showPrevious();
			submit(s, c);
		}
		else if (c == ScreenCommand.CANCEL)
		{
			App.showPrevious();
		}
	}

	private static void submit(ItemScreen f, ScreenCommand c)
	{
		if (f.kind == KIND_KEY)
		{
			Contact owner = ((ContactSession)f.parent).ownerContact;
			ChatMessage m = (ChatMessage)f.data;
			if (m == null)
			{
				// With no message, the key is stored and the flag set unchecked.
				owner.encryptionKey = f.getLabel(1270);
				owner.statusFlags |= 0x10;
				return;
			}
			try
			{
				// the key is kept once it opened the message
				m.decode(owner, f.getLabel(1270));
				// This is reached only if decode did not throw, so a wrong key is not kept.
				owner.encryptionKey = f.getLabel(1270);
				((ContactSession)f.parent).addEntry(owner, m, 2, -1);
			}
			catch (Exception e)
			{
				App.showError(1043, f.parent, false);
			}
		}
		else if (f.kind == KIND_SMS)
		{
			TlvReader.sendSmsRequest(c);
		}
		else if (f.kind == KIND_NETWORKS)
		{
			int slot = ((Integer)f.findGroupItem(1268).selectedChild).intValue();
			if (c == unregister)
			{
				// sends cm 56 and drops the network's contacts
				MXit.setSlotEnabled(slot, false);
				App.contactList.refresh(4);
				return;
			}
			// the slot is enabled once the server accepts the account (ServerSession.handleResponse, cm 54)
			MXit.setNameAt(slot, f.getLabel(1171));
			MXit.setSecondaryAt(slot, f.getLabel(1172));
			Contact.setTableStatus(slot, 1);
			App.session.sendAttachment(f.getLabel(1171), f.getLabel(1172), "", Contact.getTypeCode(slot), slot);
		}
		else
		{
			Object[] d = (Object[])f.data;
			Vector all = (Vector)d[1], chosen = new Vector();
			for (int i = 0; i < all.size(); i++)
			{
				// The check boxes are the form's last all.size() items, added in the same order as
				// all, so box i sits at items.size() - all.size() + i. For example, a new group
				// has a label, a name field and three boxes, so there are 5 items and box 0 is
				// item 2. Adding any item after the boxes would break this.
				if (f.getItemAt(f.items.size() - all.size() + i).isChecked())
				{
					chosen.addElement(all.elementAt(i));
				}
			}
			if (d[0] == null)
			{
				App.session.sendGroupMembers(null, f.getLabel(1261), chosen);
			}
			else
			{
				// The form's state is the command id. That id equals the label (see command), so
				// 1264 means Add and anything else means Remove.
				App.session.sendGroupInvite(f.state == 1264, ((Contact)d[0]).login, chosen, null);
			}
		}
	}
}
