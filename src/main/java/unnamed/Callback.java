package unnamed;

import java.util.Hashtable;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;

/**
 * Formats the rows of the contact tree and keeps them until the tree tells that
 * an item, a group or the whole tree changed.
 */
public final class Callback
{
	private final Hashtable rows = new Hashtable();
	private int rowWidth = -1;

	public Callback(ContactGroup tree)
	{
		tree.setCallback(this);
	}

	/**
	 * @param node the row's item
	 * @param width width available for the row, 0 for no limit
	 * @param hideOffline whether offline contacts are hidden
	 * @param line 0 = the row, 1 = the status text, 2 = the nick
	 * @return the items to draw
	 */
	public final Object[] formatRow(TreeNode node, int width, boolean hideOffline, int line)
	{
		if (line == 0)
		{
			if (width != rowWidth)
			{
				rows.clear();
				rowWidth = width;
			}

			Object[] row = (Object[]) rows.get(node);

			if (row == null)
			{
				row = format(node, width);
				rows.put(node, row);
				node.setCallback(this);
			}

			return row;
		}

		ChatItem item = (ChatItem) node;
		return new RichText(" " + (line == 1 ? item.getStatusText() : item.getDisplayName()),
			item.getAccount().getProvider()).toItems(false);
	}

	private static Object[] format(TreeNode node, int width)
	{
		ChatNetwork network = ChatNetwork.unknown;
		String text;

		if (node instanceof ChatItem)
		{
			ChatItem item = (ChatItem) node;
			String label = item.getOwner() == null ? null : item.getOwner().labelOf(item);

			network = item.getAccount().getProvider();
			text = "`i" + item.getPresence().getKey() + "_" + network.getProtocolId() + "` "
				+ (label == null ? item.getDisplayName() : label);
		}
		else if (node instanceof ContactGroup)
		{
			ContactGroup group = (ContactGroup) node;
			int count = group.getChildCount();

			text = "`itree.3/" + (group.isExpanded() ? 1 : 0) + "` " + group;

			if (group.isGrouped())
				text += " (" + (count - group.getOfflineCount()) + "/" + count + ")";
		}
		else
			return new Object[0];

		if (width > 0)
			return RichText.wrap(rowStyle(node), ThemeLoader.getInstance(), width, text, network);

		return new RichText(text, network).toItems(false);
	}

	/** @return the font style of the row: groups are bold */
	public static int rowStyle(TreeNode node)
	{
		return node instanceof ContactGroup ? 1 : 0;
	}

	public final void onChanged(ChatItem item)
	{
		rows.remove(item);
	}

	public final void notifyChanged(ContactGroup group)
	{
		rows.remove(group);
	}

	public final void notifyCleared()
	{
		rows.clear();
	}
}
