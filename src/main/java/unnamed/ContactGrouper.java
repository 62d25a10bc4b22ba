/*
 * Sorts contacts into two presence groups, offline and online, and any presence other than OFFLINE
 * counts as online. createGroups attaches both groups to a parent up front. addToGroup puts an
 * item into the matching group of a set, and creates and attaches that group first if it is
 * missing. compare orders the groups offline before online by the status stored as each group's
 * user data.
 */
package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.ContactStatus;

public final class ContactGrouper implements NodeListener
{
  private ItemComparator comparator;
  
  public ContactGrouper(ItemComparator comparator)
  {
    // Every group created here needs the comparator, so null is rejected at once.
    if(comparator == null) {
      throw new IllegalArgumentException();
    }
    this.comparator = comparator;
  }
  
  public final void createGroups(ContactGroup parent)
  {
    ContactStatus status = ContactStatus.OFFLINE;
    ContactGroup offlineGroup = new ContactGroup(status.getLabel(), comparator, parent);
    offlineGroup.setSortIndex(1);
    offlineGroup.setUserData(status);
    parent.attach(offlineGroup);
    status = ContactStatus.ONLINE;
    ContactGroup onlineGroup = new ContactGroup(status.getLabel(), comparator, parent);
    onlineGroup.setSortIndex(1);
    onlineGroup.setUserData(status);
    onlineGroup.setExpanded(true);
    parent.attach(onlineGroup);
  }
  
  public final void addToGroup(ChatItem item, RedBlackSet groups, ContactGroup parent)
  {
    ContactStatus status = item.getPresence() != ContactStatus.OFFLINE ? ContactStatus.ONLINE : ContactStatus.OFFLINE;
    Enumeration enumeration = groups.elements();
    while(enumeration.hasMoreElements())
    {
      ContactGroup group;
      ContactStatus groupStatus = (ContactStatus)(group = (ContactGroup)enumeration.nextElement()).getUserData();
      // Matching compares the status held as user data by identity, and the first matching group
      // takes the item.
      if(groupStatus == status)
      {
        group.addChild(item);
        return;
      }
    }
    ContactGroup newGroup = new ContactGroup(status.getLabel(), comparator, parent);
    newGroup.setSortIndex(1);
    newGroup.setUserData(status);
    newGroup.setExpanded(status == ContactStatus.ONLINE);
    parent.attach(newGroup);
    newGroup.addChild(item);
  }
  
  public final int compare(Object o1, Object o2)
  {
    ContactStatus a = (ContactStatus)((ContactGroup)o1).getUserData();
    ContactStatus b = (ContactStatus)((ContactGroup)o2).getUserData();
    // Only the offline-before-online pair returns -1. Equal statuses give 0, and every other pair,
    // including online against offline, gives 1.
    if((a == ContactStatus.OFFLINE) && (b == ContactStatus.ONLINE)) {
      return -1;
    }
    if(a == b) {
      return 0;
    }
    return 1;
  }
}
