/*
 * Orders chat items by key, then by display name, both ignoring letter case, and last by the
 * account's cache key compared with case, so items whose texts differ only in case still get a
 * fixed order.
 */
package unnamed;

public final class ContactComparator implements ItemComparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        ChatItem chatItem = (ChatItem) obj;
        ChatItem chatItem2 = (ChatItem) obj2;
        int compareTo = chatItem.getKey().toLowerCase().compareTo(chatItem2.getKey().toLowerCase());
        if (compareTo != 0) {
            return compareTo;
        }
        int compareTo2 = chatItem.getDisplayName().toLowerCase().compareTo(chatItem2.getDisplayName().toLowerCase());
        if (compareTo2 != 0) {
            return compareTo2;
        }
        return chatItem.getAccount().getCacheKey().compareTo(chatItem2.getAccount().getCacheKey());
    }
}
