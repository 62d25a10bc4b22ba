package unnamed;

import java.util.Enumeration;

/**
 * Puts roster items into groups by name, ignoring case, and makes a new group under parent when
 * none matches.
 */
public final class ContactRosterHandler implements NodeListener
{
	/* Orders the items in each group */
	private ItemComparator comparator;


	public ContactRosterHandler(ItemComparator comparator)
	{
		/* Validate */
		if (comparator == null)
			throw new IllegalArgumentException();


		this.comparator = comparator;
	}

   public final void createGroups(ContactGroup group) {

   }


   /**
    * The first group whose name equals the item's roster group, ignoring case, takes it, so "Work"
    * and "work" share one group.
    */
   public final void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup parent)
	{
		/* Grab handler */
		String groupName = item.getRosterGroup().getValue();
		String curGname;

		/* Scan */
		for (Enumeration e = groups.elements(); e.hasMoreElements(); )
		{
			/* Grab group */
			ContactGroup group = (ContactGroup) e.nextElement();

			/* Get group title */
			curGname = (String) group.getUserData();

			/* Match? */
			if (curGname.toLowerCase().equals(groupName.toLowerCase()))
			{
				/* Assign group and bail */
				group.addChild(item);
				return;
			}
		}

		/* Create new group for item under domainsection and assign */
		ContactGroup newGroup = new ContactGroup(groupName, comparator, parent);
		newGroup.setUserData(groupName);
		newGroup.setSortIndex(2);

		/* Add group to list */
		parent.attach(newGroup);

		/* Push property */
		newGroup.addChild(item);
	}


   /**
    * Orders groups by their stored name, ignoring case; both user data values must be non-null
    * Strings.
    */
   public final int compare(Object obj1, Object obj2)
	{
		String curGname, title2;

		/* Grab titles */
		curGname = (String) ((ContactGroup) obj1).getUserData();
		title2 = (String) ((ContactGroup) obj2).getUserData();

		int compResult;

		/* Compare titles */
		compResult = curGname.toLowerCase().compareTo(title2.toLowerCase());

		return compResult;
	}


}
