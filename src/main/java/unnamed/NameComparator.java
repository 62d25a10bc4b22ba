/*
 * Orders chat items case-insensitively by display name, then by key, and breaks any remaining tie
 * with the ordinal comparison of their accounts' providers; both arguments must be ChatItem
 * instances or the casts throw.
 */
package unnamed;

// By display name, then key and provider
public final class NameComparator implements ItemComparator {
    public final int compare(final Object o, final Object o2) {
        final ChatItem a = (ChatItem)o;
        final ChatItem b = (ChatItem)o2;
        final int byName;
        if ((byName = a.getDisplayName().toLowerCase().compareTo(b.getDisplayName().toLowerCase())) != 0) {
            return byName;
        }
        final int byKey;
        if ((byKey = a.getKey().toLowerCase().compareTo(b.getKey().toLowerCase())) != 0) {
            return byKey;
        }
        return a.getAccount().getProvider().compareOrdinal(b.getAccount().getProvider());
    }
}
