package unnamed;

import java.util.Enumeration;

/* Groups the contacts by the account they belong to */
public final class ContactSorter implements NodeListener
{
	private ItemComparator store;

	public ContactSorter(ItemComparator store)
	{
		if (store == null)
			throw new IllegalArgumentException();

		this.store = store;
	}

	public final void createGroups(ContactGroup group)
	{
	}

	public final void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup group)
	{
		Contact account = item.getOwner2();

		for (Enumeration e = groups.elements(); e.hasMoreElements(); )
		{
			ContactGroup gr = (ContactGroup) e.nextElement();

			if (gr.getUserData() == account)
			{
				gr.addChild(item);
				return;
			}
		}

		ContactGroup g = new ContactGroup(account.getLabel(), store, group);
		g.setUserData(account);
		g.setSortIndex(2);
		group.attach(g);
		g.addChild(item);
	}

	public final int compare(Object obj1, Object obj2)
	{
		Contact a = (Contact) ((ContactGroup) obj1).getUserData();
		Contact b = (Contact) ((ContactGroup) obj2).getUserData();
		int result = a.getLabel().toLowerCase().compareTo(b.getLabel().toLowerCase());

		return result != 0 ? result : a.getProvider().compareOrdinal(b.getProvider());
	}
}
