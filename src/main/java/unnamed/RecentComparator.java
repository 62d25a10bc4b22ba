/*
 * Comparator for ChatItems that casts both arguments; the name and key steps lowercase both sides,
 * so those comparisons ignore case.
 */
package unnamed;

// Most recently modified first, then by display name, key and provider
public final class RecentComparator implements ItemComparator {
    public final int compare(final Object o, final Object o2) {
        final ChatItem chatItem;
        final long n;
        // o2's time minus o's is positive when o2 is newer, returning 1 so o sorts after it; o at
        // 100 and o2 at 200 give 1.
        if ((n = ((ChatItem)o2).getLastModified() - (chatItem = (ChatItem)o).getLastModified()) > 0L) {
            return 1;
        }
        if (n < 0L) {
            return -1;
        }
        final int compareTo;
        if ((compareTo = chatItem.getDisplayName().toLowerCase().compareTo(((ChatItem)o2).getDisplayName().toLowerCase())) != 0) {
            return compareTo;
        }
        final int compareTo2;
        if ((compareTo2 = chatItem.getKey().toLowerCase().compareTo(((ChatItem)o2).getKey().toLowerCase())) != 0) {
            return compareTo2;
        }
        return chatItem.getAccount().getProvider().compareOrdinal(((ChatItem)o2).getAccount().getProvider());
    }
}
