import java.util.Vector;

/**
 * The contact list (screen kind 20): one row for each roster entry, in roster order. A row is a
 * CHAT button whose selectedChild is its Contact, so FormItem paints it as a contact.
 */
public class ContactList extends ItemScreen
{
	public ContactList(ItemScreen parent)
	{
		super(parent, 1176, 0, 20);
	}

	/**
	 * Brings the rows in line with the roster: rows of removed contacts go, and each contact that
	 * matches the type flags (as Contact.getContactsByFlags reads them) gets a row at its place.
	 */
	public void refresh(int flags)
	{
		synchronized (items)
		{
			for (int i = items.size() - 1; i >= 0; i--)
				if (!Contact.contacts.contains(((FormItem) items.elementAt(i)).selectedChild))
					items.removeElementAt(i);
			Vector fresh = Contact.getContactsByFlags(flags);
			for (int i = 0, row = 0; i < Contact.contacts.size(); i++)
			{
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (row < items.size() && ((FormItem) items.elementAt(row)).selectedChild == c)
					row++;
				else if (fresh.contains(c))
				{
					FormItem f = new FormItem(c.nickname, Command3.CHAT);
					f.selectedChild = c;
					items.insertElementAt(f, row++);
				}
			}
		}
		layoutItems();
		App.repaint();
	}
}
