package unnamed;

import java.util.Enumeration;

public final class ContactRosterHandler implements NodeListener
{
	/* Item store */
	private ItemComparator store;


	public ContactRosterHandler(ItemComparator store)
	{
		/* Validate */
		if (store == null)
			throw new IllegalArgumentException();


		this.store = store;
	}

   public final void createGroups(ContactGroup group) {

   }


   public final void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup group)
	{
		/* Grab handler */
		String handlerName = item.getHandler().getValue();
		String curGname;

		/* Scan */
		for (Enumeration e = groups.elements(); e.hasMoreElements(); )
		{
			/* Grab group */
			ContactGroup gr = (ContactGroup) e.nextElement();

			/* Get group title */
			curGname = (String) gr.getUserData();

			/* Match? */
			if (curGname.toLowerCase().equals(handlerName.toLowerCase()))
			{
				/* Assign group and bail */
				gr.addChild(item);
				return;
			}
		}

		/* Create new group for item under domainsection and assign */
		ContactGroup g = new ContactGroup(handlerName, store, group);
		g.setUserData(handlerName);
		g.setSortIndex(2);

		/* Add group to list */
		group.attach(g);

		/* Push property */
		g.addChild(item);
	}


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
