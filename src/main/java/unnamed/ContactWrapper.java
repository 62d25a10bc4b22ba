/*
 * Pairs a chat item with a ContactState. Nearly every member forwards to the wrapped delegate, so
 * reads and writes reach the same underlying item, while getOwner reports the state. Equality and
 * hashing also follow the delegate.
 */
package unnamed;

import com.ralnerex.messenger.ContactStatus;

public final class ContactWrapper extends ChatItem
{
	private final ChatItem delegate;
	private ContactState state;

	ContactWrapper(ChatItem delegate, ContactState state)
	{
		// The superclass is built from the delegate's account and key, though the overridden
		// getters read them from the delegate directly.
		super(delegate.getAccount(), delegate.getKey());
		this.state = state;
		this.delegate = delegate;
	}

	/**
	* @return the delegate
	*/
	public final ChatItem getDelegate()
	{
		return delegate;
	}

	/* (non-Javadoc)
	* delegate methods
	*/
	public final void addGroup(ContactGroup group)
	{
		delegate.addGroup(group);
	}

	public final void removeGroup(ContactGroup group)
	{
		delegate.removeGroup(group);
	}

	public final void clearGroups()
	{
		delegate.clearGroups();
	}

	public final String getKey()
	{
		return delegate.getKey();
	}

	public final Contact getAccount()
	{
		return delegate.getAccount();
	}

	public final String getDisplayName()
	{
		return delegate.getDisplayName();
	}

	public final boolean isEnabled()
	{
		return delegate.isEnabled();
	}

	public final void setDisplayName(String name)
	{
		delegate.setDisplayName(name);
	}

	public final void setPresence(ContactStatus presence)
	{
		delegate.setPresence(presence);
	}

	public final ContactStatus getPresence()
	{
		return delegate.getPresence();
	}

	public final void setTimestamp(long timestamp)
	{
		delegate.setTimestamp(timestamp);
	}

	public final long getTimestamp()
	{
		return delegate.getTimestamp();
	}

	public final String getSubtitle()
	{
		return delegate.getSubtitle();
	}

	public final void setSubtitle(String text)
	{
		delegate.setSubtitle(text);
	}

	public final String getStatusText()
	{
		return delegate.getStatusText();
	}

	public final void setStatusText(String text)
	{
		delegate.setStatusText(text);
	}

	public final boolean isSelected()
	{
		return delegate.isSelected();
	}

	public final void setSelected(boolean selected)
	{
		delegate.setSelected(selected);
	}

	public final StringPair getRosterGroup()
	{
		return delegate.getRosterGroup();
	}

	public final void setRosterGroup(StringPair rosterGroup)
	{
		delegate.setRosterGroup(rosterGroup);
	}

	public final String getLabel()
	{
		return delegate.getLabel();
	}

	public final void setParent(ContactGroup parent)
	{
		delegate.setParent(parent);
	}

	public final void setEnabled(boolean enable)
	{
		delegate.setEnabled(enable);
	}

	public final void setOffline(boolean offline)
	{
		delegate.setOffline(offline);
	}

	public final boolean isOffline()
	{
		return delegate.isOffline();
	}

	public final long getLastModified()
	{
		return delegate.getLastModified();
	}

	public final void setLastModified(long lastModified)
	{
		delegate.setLastModified(lastModified);
	}

	/**
	 * Unlike the forwarding members, this returns the state the wrapper was created with rather
	 * than anything from the delegate.
	 */
	public final ContactGroup getOwner()
	{
		return state;
	}

	public final int getDepth()
	{
		return delegate.getDepth();
	}

	public final void setCallback(Callback callback)
	{
		delegate.setCallback(callback);
	}

	/**
	 * Two wrappers are equal when their delegates are, whatever their states. An object that is
	 * not a ContactWrapper, including the bare delegate, is never equal.
	 */
	public final boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof ContactWrapper))
			return false;

		return delegate.equals(((ContactWrapper) obj).delegate);
	}

	/**
	 * Matches equals, so wrappers of equal delegates hash alike.
	 */
	public final int hashCode()
	{
		return delegate.hashCode();
	}
}
