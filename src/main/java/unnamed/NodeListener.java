/*
 * Adds group building and item placement hooks to an ItemComparator.
 */
package unnamed;

public interface NodeListener extends ItemComparator {
   public void createGroups(ContactGroup group);

   void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup parent);
}
