package unnamed;

public interface NodeListener extends ItemComparator {
   public void onNodeChanged(TreeNode source);

   void onChildrenChanged(ChatItem source, RedBlackSet sender, TreeNode layer);
}
