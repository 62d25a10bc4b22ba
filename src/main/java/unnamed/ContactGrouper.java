package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.ContactStatus;

public final class ContactGrouper implements NodeListener
{
  private ItemComparator owner;
  
  public ContactGrouper(ItemComparator owner)
  {
    if(owner == null) {
      throw new IllegalArgumentException();
    }
    this.owner = owner;
  }
  
  public final void createGroups(ContactGroup node)
  {
    ContactStatus userData = ContactStatus.OFFLINE;
    ContactGroup offlineGroup = new ContactGroup(userData.getLabel(), owner, node);
    offlineGroup.setSortIndex(1);
    offlineGroup.setUserData(userData);
    node.attach(offlineGroup);
    userData = ContactStatus.ONLINE;
    ContactGroup onlineGroup = new ContactGroup(userData.getLabel(), owner, node);
    onlineGroup.setSortIndex(1);
    onlineGroup.setUserData(userData);
    onlineGroup.setExpanded(true);
    node.attach(onlineGroup);
  }
  
  public final void addToGroup(ChatItem parent, RedBlackSet redBlackSetA, ContactGroup parentNode)
  {
    ContactStatus s1 = parent.getPresence() != ContactStatus.OFFLINE ? ContactStatus.ONLINE : ContactStatus.OFFLINE;
    Enumeration enumeration = redBlackSetA.elements();
    while(enumeration.hasMoreElements())
    {
      ContactGroup group;
      ContactStatus userData = (ContactStatus)(group = (ContactGroup)enumeration.nextElement()).getUserData();
      if(userData == s1)
      {
        group.addChild(parent);
        return;
      }
    }
    ContactGroup newGroup = new ContactGroup(s1.getLabel(), owner, parentNode);
    newGroup.setSortIndex(1);
    newGroup.setUserData(s1);
    newGroup.setExpanded(s1 == ContactStatus.ONLINE);
    parentNode.attach(newGroup);
    newGroup.addChild(parent);
  }
  
  public final int compare(Object o1, Object o2)
  {
    ContactStatus offlineGroupA = (ContactStatus)((ContactGroup)o1).getUserData();
    ContactStatus offlineGroupB = (ContactStatus)((ContactGroup)o2).getUserData();
    if((offlineGroupA == ContactStatus.OFFLINE) && (offlineGroupB == ContactStatus.ONLINE)) {
      return -1;
    }
    if(offlineGroupA == offlineGroupB) {
      return 0;
    }
    return 1;
  }
}
