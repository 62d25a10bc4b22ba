package unnamed;

/**
 * The "most recent chats" group at the head of the contact list; its entries wrap the roster's items.
 */
public final class ContactState extends ContactGroup {

    public ContactState(String title) {
        super(title, new RecentComparator(), null);
    }

    /** Drops the entries before they are written anew; the group stays open or closed. */
    public final void clearEntries() {
        members.clear();
        ++version;
        offlineCount = 0;
    }

    /** Not through addChild: the entry's setParent would move the roster's item itself into this group. */
    public final void addEntry(ChatItem item) {
        members.add(new ContactWrapper(item, this));
        ++version;
    }

    /** Its rows: its own and, when open, one per entry (offline ones are shown too); ChainNode counts on it. */
    public final int getSize(boolean hideOffline) {
        return isExpanded() ? getChildCount() + 1 : 1;
    }

    public final boolean isEmpty() {
        return getChildCount() == 0;
    }
}
