package unnamed;

// A node of RedBlackSet's tree. A new node links to itself, so the set's nil sentinel is its own child and parent.
final class RedBlackNode {
   Object key;
   RedBlackNode left;
   RedBlackNode right;
   RedBlackNode parent;
   boolean red;

   RedBlackNode() {
      this.left = this;
      this.right = this;
      this.parent = this;
   }
}
