package unnamed;

public interface NodeListener extends ItemComparator {
   public void onNodeChanged(ContactGroup source);

   void onChildrenChanged(ChatItem source, RedBlackSet sender, ContactGroup layer);
}
