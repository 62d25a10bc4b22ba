package unnamed;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ContactStatus;

import java.util.Enumeration;
import java.util.Vector;

/** A user on a chat network, with its status, presence and listeners
 *
 */
public final class Contact
{
	private final Vector listeners;
	private Vector items;

	// protocol specific information
	private final ChatNetwork provider;
	private com.ralnerex.messenger.ContactStatus presence;
	private String statusMessage;
	private String hash;
	private String note;
	private String password;
	private String prefix;
	private String cacheKey;

	// basic data
	private int status;
	private String userName;
	private boolean muted, visible, blocked;
	/**
	 * Volatile, so a change made on one thread is seen by the others without locking.
	 */
	private volatile boolean busy;

	/** Build a Contact object from a protocol
	* and username
	* @param provider chat provider
	* @param userName user name
	*/
	public Contact(ChatNetwork provider, String userName)
	{
		this.note = "";
		this.muted = false;
		this.visible = true;
		this.blocked = false;

		// A null provider or user name throws here, so provider and userName are never null
		// afterwards.
		if (provider == null || userName == null)
			throw new NullPointerException("provider or user null");

		this.provider = provider;
		this.userName = userName;

		// For example, a provider printing as "xmpp" and the user "Bob" give "xmppbob". Here
		// userName keeps its case; setUserName lowercases it.
		cacheKey = getPrefix() + userName.toLowerCase();

		items = new Vector();
		presence = ContactStatus.OFFLINE;
		hash = "";
		listeners = new Vector();
	}

	/** Set user items for user
	* @param item
	*/
	public final void addItem(StringPair item)
	{
		items.addElement(item);
	}

	/** Find & return item matching key
	* @param key
	* @return the item or null if not found
	*/
	public final StringPair findItem(String key)
	{
		final Enumeration items = this.items.elements();

		while (items.hasMoreElements())
		{
			StringPair item = (StringPair) items.nextElement();

			// The first match wins. addItem accepts duplicate keys, and later ones are never
			// returned.
			if (item.getKey().equals(key))
				return item;
		}

		return null;
	}

	public final void setStatus(int status)
	{
		this.status = status;

		// Only status and user name changes notify listeners; the other setters do not.
		notifyListeners();
	}

	public final void addListener(AccountListController listener)
	{
		// A listener is stored once but is always sent the current state right away, even when it
		// was already registered.
		if (!listeners.contains(listener))
			listeners.addElement(listener);

		listener.updateSessionItem(this);
	}

	public final void removeListener(AccountListController listener)
	{
		listeners.removeElement(listener);
	}

	private void notifyListeners()
	{
		final Enumeration listeners = this.listeners.elements();

		while (listeners.hasMoreElements())
		{
			final AccountListController controller = (AccountListController) listeners.nextElement();
			controller.updateSessionItem(this);
		}
	}

	/** Get chat provider
	* @return chat provider
	*/
	public final ChatNetwork getProvider()
	{
		return provider;
	}

	/** Get username
	* @return username
	*/
	public final String getUserName()
	{
		return userName;
	}

	public final String getLabel()
	{
		return provider.toString() + ": " + userName;
	}

	/** Set username
	* @param userName username to set
	*/
	public final void setUserName(String userName)
	{
		if (userName == null)
			throw new NullPointerException("user is null");

		this.userName = userName.toLowerCase();
		// The cache key is computed only here and in the constructor, so setPrefix alone leaves it
		// unchanged.
		this.cacheKey = getPrefix() + this.userName;

		notifyListeners();
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	public final int getStatus()
	{
		return status;
	}

	public final Enumeration getItems()
	{
		return items.elements();
	}

	public final String getHash()
	{
		return hash;
	}

	public final void setHash(String hash)
	{
		this.hash = hash;
	}

	public final boolean isOnline()
	{
		// Only status values 1 and 2 count as online.
		return status == 1 ||
			status == 2;
	}

	/** Set contact display mood and personal message
	* @param presence
	*/
	public final void setPresence(ContactStatus presence)
	{
		this.presence = presence;
	}

	public final ContactStatus getPresence()
	{
		return presence;
	}

	public final String toString()
	{
		return provider + "_" + userName;
	}

	/**
	 * @return the note
	 */
	public final String getNote()
	{
		return note;
	}

	/**
	 * @param note the note to set
	 */
	public final void setNote(String note)
	{
		this.note = note;
	}

	/**
	 * @return the statusMessage
	 */
	public final String getStatusMessage()
	{
		return statusMessage;
	}

	/**
	 * @param statusMessage the statusMessage to set
	 */
	public final void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	/**
	 * @return the muted
	 */
	public final boolean isMuted()
	{
		return muted;
	}

	/**
	 * @param muted the muted to set
	 */
	public final void setMuted(boolean muted)
	{
		this.muted = muted;
	}

	/**
	 * @return the visible
	 */
	public final boolean isVisible()
	{
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final String getPrefix()
	{
		return prefix != null ? prefix : provider.toString();
	}

	public final void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public final boolean isBlocked()
	{
		return blocked;
	}

	public final void block(boolean blocked)
	{
		this.blocked = blocked;
	}

	public final String getCacheKey()
	{
		return cacheKey;
	}

	public final boolean isBusy()
	{
		return busy;
	}

	public final void setBusy(boolean busy)
	{
		this.busy = busy;
	}
}
