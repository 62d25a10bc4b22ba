/*
 * Sorts contacts into one ContactGroup per account, with the account stored as the group's user
 * data. Groups are ordered by account label, ignoring case, and then by provider.
 */
package unnamed;

import java.util.Enumeration;

/* Groups the contacts by the account they belong to */
public final class ContactSorter implements NodeListener
{
	private ItemComparator comparator;

	public ContactSorter(ItemComparator comparator)
	{
		if (comparator == null)
			throw new IllegalArgumentException();

		this.comparator = comparator;
	}

	/**
	 * No groups are made in advance; addToGroup creates each group when the first contact of its
	 * account arrives.
	 */
	public final void createGroups(ContactGroup group)
	{
	}

	public final void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup parent)
	{
		Contact account = item.getAccount();

		for (Enumeration e = groups.elements(); e.hasMoreElements(); )
		{
			ContactGroup group = (ContactGroup) e.nextElement();

			// The account object is matched by identity, not by equals.
			if (group.getUserData() == account)
			{
				group.addChild(item);
				return;
			}
		}

		// The new group takes the account's label, is attached to the parent and then receives the
		// item.
		ContactGroup newGroup = new ContactGroup(account.getLabel(), comparator, parent);
		newGroup.setUserData(account);
		newGroup.setSortIndex(2);
		parent.attach(newGroup);
		newGroup.addChild(item);
	}

	public final int compare(Object obj1, Object obj2)
	{
		Contact a = (Contact) ((ContactGroup) obj1).getUserData();
		Contact b = (Contact) ((ContactGroup) obj2).getUserData();
		int result = a.getLabel().toLowerCase().compareTo(b.getLabel().toLowerCase());

		// When two labels are equal, the provider order decides, so accounts with the same label
		// on different networks do not compare as equal.
		return result != 0 ? result : a.getProvider().compareOrdinal(b.getProvider());
	}
}
