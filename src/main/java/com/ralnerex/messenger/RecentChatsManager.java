/*
 * Keeps the recent-chats list. Chat items sit in a sorted set ordered by RecentComparator, and
 * refreshList copies the first ones with a recorded time into the ContactState shown as the most
 * recent chats group. Per-contact times are also kept in a two-level table keyed by contact cache
 * key and user id. saveRecentChats writes that table, plus up to five queued items per contact, to
 * the "recentchats" file, and loadRecentChats reads it back into the table so that addBuddy can
 * restore times as items come back. A saved file with another account name is deleted on load.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ContactState;
import unnamed.RecentComparator;
import unnamed.DirectInputForm;
import unnamed.XmlElement;
import unnamed.RedBlackSet;
import unnamed.ChatItem;
import unnamed.ConfigReader;
import unnamed.EmbeddedFiles;
import unnamed.Contact;
import unnamed.TabBar;
import unnamed.MarkupTextItem;

public final class RecentChatsManager
{
    private final ContactState store;
    private final RedBlackSet queue;
    /**
     * Time of the last item refreshList looked at; addBuddy rebuilds the list only when a new
     * item's time is greater.
     */
    private long latestTime;
    /**
     * Maps a contact cache key to a table of user id to the Long time of the last chat; it is
     * created on the first recordTime call.
     */
    private Hashtable /*<String, Hashtable<String, Long>>*/ timestamps;
    private static RecentChatsManager instance;
    private static final ThemeLoader strings = ThemeLoader.getInstance();

    private RecentChatsManager()
    {
        queue = new RedBlackSet(new RecentComparator());
        store = new ContactState(strings.getTranslationOrKey("%TXT_MOST_RECENT_CHATS%"));
    }

    /**
     * Creates the instance on the first call; the method is not synchronized.
     */
    public static RecentChatsManager getInstance()
    {
        if (instance == null)
        {
            instance = new RecentChatsManager();
        }

        return instance;
    }

    public final ContactState getStore()
    {
        return store;
    }

    public final void markChatted(final ChatItem bmItem)
    {
        if (bmItem == null)
        {
            return;
        }

        // Stamps the item with the current time, which takes effect only if it is later than the
        // item's time, then rebuilds the shown list.
        updateTime(bmItem, System.currentTimeMillis());
        refreshList();
    }

    public final void refreshList()
    {
        // Store updates are suppressed while it is cleared and refilled, and one change
        // notification is sent at the end.
        store.setSuppressUpdates(true);
        store.clearEntries();

        int i = 0;
        for (ChatItem bmItem = (ChatItem) queue.first();
            bmItem != null;)
        {
            latestTime = bmItem.getLastModified();

            // Only chats with a recorded time are added
            if (bmItem.getLastModified() > 0)
            {
                store.addEntry(bmItem);
                bmItem = (ChatItem) queue.higher(bmItem);
            }

            // At most five passes
            if (++i >= 5)
            {
                break;
            }
        }

        store.setSuppressUpdates(false);
        store.notifyChange();
    }

    public final void setLocked(final boolean locked)
    {
        store.setSuppressUpdates(locked);
    }

    public final boolean updateTime(final ChatItem bmItem, final long time)
    {
        // Only moves a time forward. With a stored time of 1000, a call with 900 returns false and
        // changes nothing, while 1200 updates it.
        if (time > bmItem.getLastModified())
        {
            bmItem.setLastModified(time);
            // The item is taken out and put back so that the sorted set places it by its new time.
            queue.remove(bmItem);
            queue.add(bmItem);
            return true;
        }
        return false;
    }

    private void recordTime(final String contactKey, final String userId, final long time)
    {
        if (timestamps == null)
        {
            timestamps = new Hashtable();
        }
        Hashtable ht;
        if ((ht = (Hashtable) timestamps.get(contactKey)) == null)
        {
            ht = new Hashtable(5);
            timestamps.put(contactKey, ht);
        }
        final Long previous;
        // Keeps the larger time for a user id: with 500 stored, a new value of 400 leaves 500.
        if ((previous = (Long) ht.get(userId)) == null || previous.longValue() < time)
        {
            ht.put(userId, new Long(time));
        }
    }

    public final void recordContactTime(final Contact contact, final String userId, final long time)
    {
        recordTime(contact.getCacheKey(), userId, time);
    }

    /**
     * Copies up to five of this contact's queued chats into the time table, in queue order,
     * stopping at the first item with a time of 0. The contact is matched by identity against
     * getAccount.
     */
    public final void rememberChats(final Contact contact)
    {
        final int n = 5;
        final Vector vector = new Vector(n);
        final Enumeration elements = queue.elements();
        while (elements.hasMoreElements())
        {
            final ChatItem chatItem;
            if ((chatItem = (ChatItem) elements.nextElement()).getAccount() == contact)
            {
                if (chatItem.getLastModified() == 0)
                {
                    break;
                }
                vector.addElement(chatItem);
                if (vector.size() >= n)
                {
                    break;
                }
            }
        }
        for (int i = 0; i < vector.size(); ++i)
        {
            final ChatItem item;
            recordContactTime(contact, (item = (ChatItem) vector.elementAt(i)).getKey(), item.getLastModified());
        }
    }

    public final void addBuddy(final ChatItem bmItem)
    {
        if (bmItem == null)
        {
            return;
        }

        long recorded = 0L;
        boolean found = false;
        Hashtable ht;
        Long time;
        if (timestamps != null &&
            (ht = (Hashtable) timestamps.get(bmItem.getAccount().getCacheKey())) != null &&
            (time = (Long) ht.get(bmItem.getKey())) != null)
        {
            recorded = time.longValue();
            found = true;
        }
        // If a recorded time exists and is newer, updateTime has already re-queued the item;
        // otherwise the item is added only when the set does not already hold it, so it is not
        // queued twice.
        if (!(found && updateTime(bmItem, recorded)) && !queue.contains(bmItem))
        {
            queue.add(bmItem);
        }
        // The list is rebuilt only when this item is newer than the last one refreshList looked
        // at.
        if (bmItem.getLastModified() > latestTime)
        {
            refreshList();
        }
    }

    public final void removeBuddy(final ChatItem bmItem)
    {
        removeBuddy(bmItem, true);
    }

    /**
     * Passing false lets a caller remove several items and refresh once at the end.
     */
    public final void removeBuddy(final ChatItem bmItem, final boolean refresh)
    {
        queue.remove(bmItem);
        if (refresh)
        {
            refreshList();
        }
    }

    /**
     * Returns null when no times are stored for the contact, and the caller then writes an empty
     * element.
     */
    private XmlElement createContactEntry(final Contact contact)
    {
        if (timestamps == null)
        {
            return null;
        }
        final Hashtable<String, Long> ht;
        if ((ht = (Hashtable<String, Long>) timestamps.get(contact.getCacheKey())) == null)
        {
            return null;
        }
        final XmlElement xmlElement = new XmlElement(contact.getCacheKey(), null, null);
        final Enumeration<String> keys = ht.keys();
        while (keys.hasMoreElements())
        {
            final String s;
            xmlElement.addChild(createContactElement(s = (String) keys.nextElement(), String.valueOf((Long) ht.get(s))));
        }
        return xmlElement;
    }

    private static XmlElement createContactElement(final String userId, final String lastChat)
    {
        final Hashtable ht = new Hashtable();
        ht.put("userID", userId);
        ht.put("lastChat", lastChat);
        return new XmlElement("contact", null, ht);
    }

    public final void saveRecentChats(final Account account)
    {
        if (account == null)
        {
            return;
        }
        final XmlElement xmlElement = new XmlElement("recentchats", null, null);
        xmlElement.setAttribute("accountID", account.getUserName());
        Vector accounts = null;
        if ((accounts = (MessengerSession.getInstance().getAccounts())) == null)
        {
            return;
        }
        final Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
        for (int i = 0; i < accounts.size(); ++i)
        {
            XmlElement contactElement = null;
            final Contact contact;
            // Contacts whose status is 2 get no stored times, only an empty element, though queued
            // items can still be added to it below.
            if ((contact = (Contact) accounts.elementAt(i)).getStatus() != 2)
            {
                contactElement = createContactEntry(contact);
            }
            xmlElement.addChild((contactElement == null) ? new XmlElement(contact.getCacheKey(), null, null) : contactElement);
            // Counts the queued items written for each contact; a queued item whose contact is not
            // in the session's list is skipped.
            ht.put(contact.getCacheKey(), 0);
        }
        final Enumeration elements = queue.elements();
        while (elements.hasMoreElements())
        {
            final Object nextElement;
            String cacheKey = ((ChatItem) (nextElement = elements.nextElement())).getAccount().getCacheKey();
            final Integer n = ht.get(cacheKey);
            if (n == null)
            {
                continue;
            }
            // At most five queued items per contact, in queue order; a contact with seven queued
            // items gets the first five. They are added after any stored times, so a user id can
            // appear twice.
            if (n < 5)
            {
                xmlElement.findChild(cacheKey).addChild(createContactElement(((ChatItem) nextElement).getKey(), String.valueOf(((ChatItem) nextElement).getLastModified())));
                ht.put(cacheKey, n + 1);
            }
        }
        // String.getBytes uses the platform default encoding, matching the default
        // InputStreamReader used by loadRecentChats.
        EmbeddedFiles.writeFile("recentchats", xmlElement.toString().getBytes());
    }

    public final void loadRecentChats(final Account account)
    {
        if (account == null)
        {
            return;
        }
        final byte[] file;
        if ((file = EmbeddedFiles.readFile("recentchats")) == null)
        {
            return;
        }
        XmlElement xmlElement;
        if ((xmlElement = ConfigReader.parse(new InputStreamReader(new ByteArrayInputStream(file)))) == null)
        {
            return;
        }
        // A file saved under another account name is deleted so that its times are not applied to
        // this account.
        if (!account.getUserName().equals(xmlElement.getAttribute("accountID")))
        {
            EmbeddedFiles.deleteFile("recentchats");
            return;
        }
        Vector children;
        if ((children = xmlElement.getChildren()) != null)
        {
            for (int i = 0; i < children.size(); ++i)
            {
                final XmlElement childElement = (XmlElement) children.elementAt(i);
                // Each child element's name is the contact cache key written by saveRecentChats.
                final String name = childElement.getName();
                Vector entries;
                if ((entries = childElement.getChildren()) == null)
                {
                    continue;
                }
                for (int j = 0; j < entries.size(); ++j)
                {
                    try
                    {
                        final XmlElement entryElement = (XmlElement) entries.elementAt(j);
                        // recordTime keeps the larger value, so duplicate entries for a user
                        // resolve to the latest time. An entry with a missing or non-numeric
                        // lastChat throws and is skipped by the catch below.
                        recordTime(name, entryElement.getAttribute("userID"), Long.parseLong(entryElement.getAttribute("lastChat")));
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }

    /**
     * Walks the contact tabs and hides the input of each direct-input tab. When such a tab holds
     * messages and its user data is a Conversation with a buddy, that buddy is marked as chatted
     * now, which rebuilds the list once per such tab.
     */
    public final void refreshPending()
    {
        TabBar tabBar;
        if ((tabBar = MessengerSession.getInstance().getDisplayManager().getContactsContainer()) == null)
        {
            return;
        }
        final Enumeration elements = tabBar.getTabList().elements();
        while (elements.hasMoreElements())
        {
            final MarkupTextItem item;
            if (!((item = (MarkupTextItem) elements.nextElement()) instanceof DirectInputForm))
            {
                continue;
            }
            final DirectInputForm directInputForm;
            if ((directInputForm = (DirectInputForm) item).isInputVisible())
            {
                directInputForm.setInputVisible(false);
            }
            final Object userData;
            if (directInputForm.containsMessages() &&
                (userData = item.getUserData()) instanceof Conversation)
            {
                final Conversation conversation;
                ChatItem bmItem;
                if ((bmItem = (conversation = (Conversation) userData).getBuddy()) != null)
                {
                    markChatted(bmItem);
                }
            }
        }
    }
}
