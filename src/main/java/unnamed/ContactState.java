package unnamed;

/**
 * The "most recent chats" group at the head of the contact list; its entries wrap the roster's items.
 */
public final class ContactState extends ContactGroup {

    public ContactState(String title) {
        super(title, new RecentComparator(), null);
    }

    /** Drops the entries before they are written anew; the group stays open or closed. */
    public final void save() {
        members.clear();
        ++version;
        expandableCount = 0;
    }

    public final void addEntry(ChatItem item) {
        addChild(new ContactWrapper(item, this));
    }

    public final boolean isEmpty() {
        return getChildCount() == 0;
    }
}
