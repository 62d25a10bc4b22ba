package unnamed;

// By display name, then key and provider
public final class NameComparator implements ItemComparator {
    public final int compare(final Object o, final Object o2) {
        final ChatItem chatItem = (ChatItem)o;
        final ChatItem chatItem2 = (ChatItem)o2;
        final int compareTo;
        if ((compareTo = chatItem.getDisplayName().toLowerCase().compareTo(chatItem2.getDisplayName().toLowerCase())) != 0) {
            return compareTo;
        }
        final int compareTo2;
        if ((compareTo2 = chatItem.getKey().toLowerCase().compareTo(chatItem2.getKey().toLowerCase())) != 0) {
            return compareTo2;
        }
        return chatItem.getOwner2().getProvider().compareOrdinal(chatItem2.getOwner2().getProvider());
    }
}
