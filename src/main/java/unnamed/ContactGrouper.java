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
  
  public final void onNodeChanged(TreeNode node)
  {
    ContactStatus userData = ContactStatus.offline;
    TreeNode offlineGroup = new TreeNode(userData.getName(), owner, node);
    offlineGroup.setLevel(1);
    offlineGroup.setOwner(userData);
    node.addChild(offlineGroup);
    userData = ContactStatus.online;
    TreeNode onlineGroup = new TreeNode(userData.getName(), owner, node);
    onlineGroup.setLevel(1);
    onlineGroup.setOwner(userData);
    onlineGroup.setExpanded(true);
    node.addChild(onlineGroup);
  }
  
  public final void onChildrenChanged(ChatItem parent, RedBlackSet redBlackSetA, TreeNode parentNode)
  {
    ContactStatus s1 = parent.getPresence() == ContactStatus.online ? ContactStatus.online : ContactStatus.offline;
    Enumeration enumeration = redBlackSetA.elements();
    while(enumeration.hasMoreElements())
    {
      TreeNode group;
      ContactStatus userData = (ContactStatus)(group = (TreeNode)enumeration.nextElement()).getOwner();
      if(userData == s1)
      {
        group.setSelected(parent);
        return;
      }
    }
    TreeNode newGroup = new TreeNode(s1.getName(), owner, parentNode);
    newGroup.setLevel(1);
    newGroup.setOwner(s1);
    newGroup.setExpanded(s1 == ContactStatus.online);
    parentNode.addChild(newGroup);
    newGroup.setSelected(parent);
  }
  
  public final int compare(Object o1, Object o2)
  {
    ContactStatus offlineGroupA = (ContactStatus)((TreeNode)o1).getOwner();
    ContactStatus offlineGroupB = (ContactStatus)((TreeNode)o2).getOwner();
    if((offlineGroupA == ContactStatus.offline) && (offlineGroupB == ContactStatus.online)) {
      return -1;
    }
    if(offlineGroupA == offlineGroupB) {
      return 0;
    }
    return 1;
  }
}
