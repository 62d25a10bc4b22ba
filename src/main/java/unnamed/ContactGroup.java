/*
 * Node of a contact tree shown as a flat, scrollable list. A group starts out holding ChatItems
 * directly in members, sorted by its comparator; the first setNodeListener call turns it into a
 * parent whose items are moved into subgroups that the listener creates and picks, and later
 * listeners pass down to those subgroups. getSize, getAt and countFrom map between nodes and list
 * rows, where each subgroup is one row plus, when expanded, its own rows, and a flag hides offline
 * entries. Changes bump version for the getMembers cache, keep offlineCount current and, unless
 * suppressUpdates is set, refresh the list view and notify the callback.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ContactGroup implements TreeNode {
    /**
     * The first listener given; while null the group holds items itself, once set it holds
     * subgroups instead.
     */
    private NodeListener nodeListener;
    /**
     * Single list view refreshed after changes; addListener replaces it.
     */
    protected ContactListCanvas listView;
    private ContactGroup parent;
    /**
     * Child groups sorted by the first node listener; null until setNodeListener runs, and again
     * after clear.
     */
    private RedBlackSet subgroups;
    protected final RedBlackSet members;
    /**
     * While true, list view refreshes and callback notifications are skipped; turning it off
     * refreshes once.
     */
    protected boolean suppressUpdates;
    /**
     * Bumped on changes to members so getMembers knows to rebuild; cachedVersion starts at -1 so
     * the first call always builds.
     */
    protected int version;
    private int cachedVersion;
    private Vector cachedChildren;
    private int sortIndex;
    /**
     * Every node listener given, in order; attach passes all but the first to new subgroups.
     */
    private Vector nodeListeners;
    private Callback callback;
    private String name;
    private Object userData;
    private boolean expanded;
    private boolean offline;
    /**
     * Offline direct children: items in a leaf group, or subgroups reported through onItemChanged
     * in a parent; getSize subtracts it when hiding offline rows.
     */
    protected int offlineCount;

    public ContactGroup() {
        // A root with no name and no parent, sorting items by NameComparator.
        this(null, new NameComparator(), null);
    }

    public ContactGroup(final String name, final ItemComparator itemComparator, final ContactGroup contactGroup) {
        this.expanded = false;
        this.offline = false;
        this.offlineCount = 0;
        this.version = 0;
        this.cachedVersion = -1;
        this.suppressUpdates = false;
        this.sortIndex = 0;
        this.name = name;
        this.parent = contactGroup;
        this.members = new RedBlackSet(itemComparator);
        this.nodeListeners = new Vector();
    }

    public final void setSuppressUpdates(final boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
        if (!this.suppressUpdates && this.listView != null) {
            this.listView.refresh(false);
        }
    }

    /**
     * Empties members and drops every listener and the subgroups, so the group holds items
     * directly again; the list view and callback are kept and told.
     */
    public void clear() {
        this.members.clear();
        ++this.version;
        this.nodeListeners.removeAllElements();
        this.nodeListener = null;
        this.userData = null;
        this.subgroups = null;
        this.expanded = false;
        this.offline = false;
        this.offlineCount = 0;
        if (!this.suppressUpdates && this.listView != null) {
            this.listView.refresh(false);
        }
        if (!this.suppressUpdates && this.callback != null) {
            this.callback.notifyCleared();
        }
    }

    /**
     * index is a row among this group's visible rows, offline entries skipped when b is true. In a
     * parent each subgroup takes one row and, if expanded, its rows follow: with A expanded over
     * two rows then B, index 0 gives A, 1 and 2 give A.getAt(0) and A.getAt(1), and 3 gives B.
     */
    public TreeNode getAt(int index, final boolean b) {
        if (index > this.getSize(b)) {
            return null;
        }
        if (!this.isGrouped()) {
            int n = 0;
            final Enumeration elements = this.subgroups.elements();
            while (elements.hasMoreElements()) {
                final ContactGroup contactGroup = (ContactGroup)elements.nextElement();
                if (b && contactGroup.isOffline()) {
                    continue;
                }
                if (n == index) {
                    return contactGroup;
                }
                ++n;
                if (!contactGroup.isExpanded()) {
                    continue;
                }
                final int size = contactGroup.getSize(b);
                if (index - n < size) {
                    return contactGroup.getAt(index - n, b);
                }
                n += size;
            }
        }
        else {
            int n2 = 0;
            final Enumeration elements2 = this.members.elements();
            while (elements2.hasMoreElements()) {
                final TreeNode treeNode = (TreeNode)elements2.nextElement();
                if (treeNode.isOffline() && b) {
                    continue;
                }
                if (n2 == index) {
                    return treeNode;
                }
                ++n2;
            }
        }
        return null;
    }

    public final ContactGroup getOwner() {
        return this.parent;
    }

    /**
     * Offline entries are not skipped; in a parent the result is the first subgroup itself, the
     * row that heads it.
     */
    public TreeNode getFirst() {
        if (this.isGrouped()) {
            return (TreeNode)this.members.first();
        }
        if (this.subgroups.isEmpty()) {
            return null;
        }
        return (TreeNode)this.subgroups.first();
    }

    /**
     * Finds the last visible row: in a leaf the last item, stepping back with lower past offline
     * ones when b is true, and this group itself if none qualify; in a parent the last visible
     * subgroup, descending into it when expanded.
     */
    public TreeNode getLast(final boolean b) {
        if (this.isGrouped()) {
            TreeNode treeNode;
            if ((treeNode = (TreeNode)this.members.last()) != null && (!b || !treeNode.isOffline())) {
                return treeNode;
            }
            for (int i = 0; i < this.members.size(); ++i) {
                if ((treeNode = (TreeNode)this.members.lower(treeNode)) != null && (!b || !treeNode.isOffline())) {
                    return treeNode;
                }
            }
            return this;
        }
        if (this.subgroups.isEmpty()) {
            return null;
        }
        ContactGroup contactGroup;
        if ((contactGroup = (ContactGroup)this.subgroups.last()) != null && (!b || !contactGroup.isOffline())) {
            if (contactGroup.isExpanded()) {
                return contactGroup.getLast(b);
            }
            return contactGroup;
        }
        for (int i = 0; i < this.subgroups.size(); ++i) {
            if ((contactGroup = (ContactGroup)this.subgroups.lower(contactGroup)) != null) {
                if (b && contactGroup.isOffline()) {
                    continue;
                }
                if (contactGroup.isExpanded()) {
                    return contactGroup.getLast(b);
                }
                return contactGroup;
            }
        }
        return this;
    }

    /**
     * Moves only among siblings in sort order: items through members, groups through subgroups.
     */
    public TreeNode getNext(final TreeNode treeNode) {
        if (treeNode instanceof ChatItem) {
            return (TreeNode)this.members.higher(treeNode);
        }
        if (this.subgroups != null) {
            return (TreeNode)this.subgroups.higher(treeNode);
        }
        return null;
    }

    public TreeNode getPrevious(final TreeNode treeNode) {
        if (treeNode instanceof ChatItem) {
            return (ChatItem)this.members.lower(treeNode);
        }
        if (this.subgroups != null) {
            return (TreeNode)this.subgroups.lower(treeNode);
        }
        return null;
    }

    /**
     * Counts ancestors except the root, so the root and its children are at 0 and grandchildren at
     * 1.
     */
    public int getDepth() {
        ContactGroup contactGroup = this.parent;
        int n = 0;
        while (contactGroup != null && contactGroup.parent != null) {
            contactGroup = contactGroup.parent;
            ++n;
        }
        return n;
    }

    public void addListener(final ContactListCanvas listView) {
        this.listView = listView;
    }

    public Vector getChildren() {
        // Returns a new Vector each call, empty when there are no subgroups.
        if (this.subgroups == null) {
            return new Vector(0);
        }
        final Vector vector = new Vector(this.subgroups.size());
        final Enumeration elements = this.subgroups.elements();
        while (elements.hasMoreElements()) {
            vector.addElement(elements.nextElement());
        }
        return vector;
    }

    public final Vector getMembers() {
        // Rebuilds only when version has moved since the last build; until then every caller gets
        // the same Vector.
        if (this.cachedVersion != this.version) {
            this.cachedChildren = new Vector(this.members.size());
            this.members.collectValues(this.cachedChildren);
            this.cachedVersion = this.version;
        }
        return this.cachedChildren;
    }

    public final Vector getAllChildren() {
        final Vector vector = new Vector();
        this.collectChildren(vector);
        return vector;
    }

    public final int getChildCount() {
        if (this.isGrouped()) {
            return this.members.size();
        }
        return this.subgroups.size();
    }

    /**
     * Gathers items depth-first from every leaf group below this one, in subgroup order.
     */
    private void collectChildren(final Vector vector) {
        if (this.isGrouped()) {
            this.members.collectValues(vector);
            return;
        }
        final Enumeration elements = this.subgroups.elements();
        while (elements.hasMoreElements()) {
            ((ContactGroup)elements.nextElement()).collectChildren(vector);
        }
    }

    final void attach(final ContactGroup contactGroup) {
        // Starts at 1, skipping listener 0, by which this group's subgroups are created and
        // sorted; every later listener goes to the new subgroup.
        for (int i = 1; i < this.nodeListeners.size(); ++i) {
            contactGroup.setNodeListener((NodeListener)this.nodeListeners.elementAt(i));
        }
        this.subgroups.add(contactGroup);
        this.notifyChange();
        if (!this.suppressUpdates && this.listView != null) {
            this.listView.refresh(true);
        }
    }

    /**
     * The first call converts a leaf: the listener becomes the subgroup comparator, creates the
     * subgroups and places each existing item in one, after which members is emptied and
     * offlineCount reset. Later calls only pass the listener on to each subgroup, which converts
     * itself on its own first call.
     */
    public final void setNodeListener(final NodeListener nodeListener) {
        this.nodeListeners.addElement(nodeListener);
        if (this.nodeListener == null) {
            this.nodeListener = nodeListener;
            this.subgroups = new RedBlackSet(nodeListener);
            nodeListener.createGroups(this);
            final Enumeration elements = this.members.elements();
            while (elements.hasMoreElements()) {
                nodeListener.addToGroup((ChatItem)elements.nextElement(), this.subgroups, this);
            }
            this.members.clear();
            this.offlineCount = 0;
            ++this.version;
            return;
        }
        final Enumeration elements2 = this.subgroups.elements();
        while (elements2.hasMoreElements()) {
            ((ContactGroup)elements2.nextElement()).setNodeListener(nodeListener);
        }
    }

    public final void setExpanded(final boolean expanded) {
        this.expanded = expanded;
        this.notifyChange();
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    /**
     * True while no node listener is set, meaning the group holds items rather than subgroups.
     */
    public boolean isGrouped() {
        return this.nodeListener == null;
    }

    public void addChild(final ChatItem chatItem) {
        // An item belongs to one group at a time, so it is first removed from its previous owner.
        if (chatItem.getOwner() != null) {
            chatItem.getOwner().removeItem(chatItem);
        }
        if (this.isGrouped()) {
            this.members.add(chatItem);
            ++this.version;
            chatItem.setParent(this);
            if (chatItem.isOffline()) {
                ++this.offlineCount;
            }
            this.notifyChange();
        }
        else {
            // A parent lets its listener pick or create the subgroup for the item.
            this.nodeListener.addToGroup(chatItem, this.subgroups, this);
        }
        if (!this.suppressUpdates && this.listView != null) {
            this.listView.refresh(false);
        }
    }

    /**
     * Refreshes and notifies only when something was removed; the result says whether it was.
     */
    public boolean removeChild(final ChatItem chatItem) {
        final boolean removeItem;
        if (removeItem = removeItem(chatItem)) {
            if (!this.suppressUpdates && this.listView != null) {
                this.listView.refresh(false);
            }
            this.notifyChange();
        }
        return removeItem;
    }

    private boolean removeItem(final ChatItem o) {
        // A null item counts as removed.
        if (o == null) {
            return true;
        }
        boolean remove = false;
        if (this.isGrouped()) {
            remove = this.members.remove(o);
            // version is bumped whether or not the item was present.
            ++this.version;
            if (remove) {
                o.setParent((ContactGroup)null);
                o.removeGroup(this);
            }
            if (remove && o.isOffline()) {
                --this.offlineCount;
            }
        }
        else {
            final Enumeration elements = this.subgroups.elements();
            // Tries each subgroup in order until one reports removal.
            while (elements.hasMoreElements() && !(remove = ((ContactGroup)elements.nextElement()).removeChild(o))) {}
        }
        return remove;
    }

    /**
     * Matches on the account by identity and on the key ignoring case, searching subgroups
     * depth-first.
     */
    public final ChatItem findChild(final String s, final Contact contact) {
        if (this.isGrouped()) {
            final Enumeration elements = this.members.elements();
            ChatItem chatItem;
            while (elements.hasMoreElements()) {
                if ((chatItem = (ChatItem)elements.nextElement()).getAccount() == contact) {
                    if (chatItem.getKey().toLowerCase().equals(s.toLowerCase())) {
                        return chatItem;
                    }
                }
            }
        }
        else {
            final Enumeration elements2 = this.subgroups.elements();
            ChatItem chatItem2;
            while (elements2.hasMoreElements()) {
                if ((chatItem2 = ((ContactGroup)elements2.nextElement()).findChild(s, contact)) != null) {
                    return chatItem2;
                }
            }
        }
        return null;
    }

    /**
     * Returns treeNode's row among visible rows, counted as in getAt, or -1 if it is not below
     * this group; null gives 0. A direct child is counted in place, each expanded group before it
     * adding its own row plus its rows; otherwise expanded visible subgroups are searched in turn.
     * With A expanded over two rows then B, B is at 3 and A's second row at 1 + 1 = 2.
     */
    public int countFrom(final TreeNode treeNode, final boolean b) {
        if (treeNode == null) {
            return 0;
        }
        int n = 0;
        final boolean b2 = this.isGrouped() ? this.members.contains(treeNode) : this.subgroups.contains(treeNode);
        if (!b2) {
            if (!this.isGrouped()) {
                final Enumeration elements = this.subgroups.elements();
                while (elements.hasMoreElements()) {
                    final ContactGroup contactGroup = (ContactGroup)elements.nextElement();
                    if (b && contactGroup.isOffline()) {
                        continue;
                    }
                    ++n;
                    if (!contactGroup.isExpanded()) {
                        continue;
                    }
                    final int index;
                    if ((index = contactGroup.countFrom(treeNode, b)) == -1) {
                        n += contactGroup.getSize(b);
                        continue;
                    }
                    return n + index;
                }
                return -1;
            }
            return -1;
        }
        final Enumeration enumeration = this.isGrouped() ? this.members.elements() : this.subgroups.elements();
        while (enumeration.hasMoreElements()) {
            final TreeNode treeNode2 = (TreeNode)enumeration.nextElement();
            if (b && treeNode2.isOffline()) {
                continue;
            }
            if (treeNode2 == treeNode) {
                return n;
            }
            if (treeNode2 instanceof ContactGroup && ((ContactGroup)treeNode2).isExpanded()) {
                n += ((ContactGroup)treeNode2).getSize(b) + 1;
            }
            else {
                ++n;
            }
        }
        return -1;
    }

    /**
     * Picks the text matching the member sort: the key under ContactComparator, the display name
     * under NameComparator or RecentComparator, null for any other comparator.
     */
    public final String labelOf(final ChatItem chatItem) {
        final ItemComparator comparator;
        if ((comparator = this.members.getComparator()) instanceof ContactComparator) {
            return chatItem.getKey();
        }
        if (comparator instanceof NameComparator || comparator instanceof RecentComparator) {
            return chatItem.getDisplayName();
        }
        return null;
    }

    public String toString() {
        return this.name;
    }

    public final Object getUserData() {
        return this.userData;
    }

    public final void setUserData(final Object userData) {
        this.userData = userData;
    }

    public void setCallback(final Callback callback) {
        this.callback = callback;
    }

    public final void notifyChange() {
        if (!this.suppressUpdates && this.callback != null) {
            this.callback.notifyChanged(this);
        }
    }

    /**
     * Acts only on a real change, which keeps the parent's offlineCount, adjusted through
     * onItemChanged, in step.
     */
    public final void setOffline(final boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
            if (this.parent != null) {
                this.parent.onItemChanged(this);
            }
            if (!this.suppressUpdates && this.listView != null) {
                this.listView.refresh(false);
            }
            this.notifyChange();
        }
    }

    public final boolean isOffline() {
        return this.offline;
    }

    /**
     * Adds one if treeNode is now offline and subtracts one if not, so it must follow an actual
     * change of that node's state.
     */
    public final void onItemChanged(final TreeNode treeNode) {
        this.offlineCount += (treeNode.isOffline() ? 1 : -1);
        this.notifyChange();
        if (!this.suppressUpdates && this.listView != null) {
            this.listView.refresh(false);
        }
    }

    public final int getOfflineCount() {
        return this.offlineCount;
    }

    public final int getSortIndex() {
        return this.sortIndex;
    }

    public final void setSortIndex(final int sortIndex) {
        this.sortIndex = sortIndex;
        this.notifyChange();
    }

    /**
     * Counts visible rows: each child is one row, an expanded subgroup adds its own rows, and
     * offline children are left out when b is true; two online subgroups, one expanded over three
     * rows, give 3 + 2 = 5.
     */
    public int getSize(final boolean b) {
        int n = 0;
        if (!this.isGrouped()) {
            final Enumeration elements = this.subgroups.elements();
            while (elements.hasMoreElements()) {
                final ContactGroup contactGroup = (ContactGroup)elements.nextElement();
                if (contactGroup.isExpanded()) {
                    if (b && contactGroup.isOffline()) {
                        continue;
                    }
                    n += contactGroup.getSize(b);
                }
            }
        }
        return n + (this.getChildCount() - (b ? this.offlineCount : 0));
    }

    public final void setParent(final ContactGroup parent) {
        this.parent = parent;
    }
}
