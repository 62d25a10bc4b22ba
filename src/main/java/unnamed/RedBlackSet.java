/*
 * Orders elements with the supplied comparator in a red-black tree whose empty children all point
 * to one shared sentinel node. A hashtable maps each element to its node, so contains, remove,
 * higher and lower find it without searching the tree. Uniqueness comes from the hashtable's
 * equals and hashCode, not from the comparator. Two unequal elements that compare as 0 are both
 * stored, with the later one placed to the right. add descends by comparator, then recolors and
 * rotates. remove splices out the node or its successor and then rebalances. size counts the
 * hashtable entries.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Sorted set backed by a red-black tree; each element's node is also indexed for direct lookup.
public final class RedBlackSet {
   /**
    * Element to its tree node. It must stay in step with the tree, which is why remove repoints an
    * entry whenever it moves a key between nodes.
    */
   private final Hashtable nodes;
   /**
    * Shared sentinel used as every empty child and as the root's parent. The fixup loops read its
    * red flag as black. remove also writes its parent field so the fixup can climb from it.
    */
   private final RedBlackNode nil;
   private ItemComparator comparator;
   private RedBlackNode root;
   private int size;

   /**
    * A null comparator throws IllegalArgumentException.
    */
   public RedBlackSet(ItemComparator comparator) {
      this.nodes = new Hashtable();
      this.nil = new RedBlackNode();
      this.root = this.nil;
      this.size = 0;
      if (comparator == null) {
         throw new IllegalArgumentException();
      } else {
         this.comparator = comparator;
      }
   }

   public final ItemComparator getComparator() {
      return this.comparator;
   }

   public final int size() {
      return this.size;
   }

   public final boolean isEmpty() {
      return this.size == 0;
   }

   /**
    * Drops the whole tree in constant time by resetting root to the sentinel.
    */
   public final void clear() {
      this.root = this.nil;
      this.size = 0;
      this.nodes.clear();
   }

   public final boolean contains(Object key) {
      return this.nodes.containsKey(key);
   }

   /**
    * Appends the keys in ascending comparator order to target without clearing it first.
    */
   public final void collectValues(Vector target) {
      this.collectInOrder(this.root, target, true);
   }

   /**
    * Returns a snapshot, so later adds and removes do not change an enumeration already handed
    * out.
    */
   public final Enumeration elements() {
      Vector v = new Vector();
      this.collectInOrder(this.root, v, true);
      return v.elements();
   }

   /**
    * In-order walk: left subtree, node, right subtree. Both callers in this class pass true, so
    * keys are collected rather than nodes.
    */
   private void collectInOrder(RedBlackNode current, Vector target, boolean values) {
      if (current != this.nil) {
         this.collectInOrder(current.left, target, values);
         target.addElement(values ? current.key : current);
         this.collectInOrder(current.right, target, values);
      }

   }

   /**
    * Returns the next element in order, or null when the element is absent or is the largest. The
    * node lookup is a hash lookup, and the step is at most the tree height.
    */
   public final Object higher(Object element) {
      RedBlackNode current;
      if ((current = (RedBlackNode)this.nodes.get(element)) == null) {
         return null;
      } else {
         RedBlackNode next;
         return (next = this.successor(current)) == this.nil ? null : next.key;
      }
   }

   /**
    * With a right subtree, the answer is its leftmost node. Otherwise it climbs until it leaves a
    * left child. For a root 2 with left child 1, the successor of 1 has no right subtree, 1 is 2's
    * left child, so the result is 2.
    */
   private RedBlackNode successor(RedBlackNode node) {
      if (node.right != this.nil) {
         return this.minimum(node.right);
      } else {
         RedBlackNode cursor;
         for(cursor = node.parent; cursor != this.nil && node == cursor.right; cursor = cursor.parent) {
            node = cursor;
         }

         return cursor;
      }
   }

   /**
    * Mirror of higher: the previous element, or null when absent or the smallest.
    */
   public final Object lower(Object element) {
      RedBlackNode current;
      if ((current = (RedBlackNode)this.nodes.get(element)) == null) {
         return null;
      } else {
         RedBlackNode prev = this.preceding(current);
         return prev == this.nil ? null : prev.key;
      }
   }

   /**
    * Mirror of successor: the rightmost node of the left subtree, or the first ancestor reached
    * from a right child.
    */
   private RedBlackNode preceding(RedBlackNode node) {
      if (node.left != this.nil) {
         return this.maximum(node.left);
      } else {
         RedBlackNode cursor;
         for(cursor = node.parent; cursor != this.nil && node == cursor.left; cursor = cursor.parent) {
            node = cursor;
         }

         return cursor;
      }
   }

   public final Object first() {
      RedBlackNode min;
      // A sentinel result means there is no element, and it becomes null.
      return (min = this.minimum(this.root)) == this.nil ? null : min.key;
   }

   private RedBlackNode minimum(RedBlackNode from) {
      for(; from.left != this.nil; from = from.left) {
      }

      return from;
   }

   public final Object last() {
      RedBlackNode max;
      return (max = this.maximum(this.root)) == this.nil ? null : max.key;
   }

   private RedBlackNode maximum(RedBlackNode from) {
      for(; from.right != this.nil; from = from.right) {
      }

      return from;
   }

   /**
    * pivot's right child takes pivot's place, pivot becomes its left child, and the child's old
    * left subtree becomes pivot's right. Parent links are updated on all three, and root moves
    * when pivot was the root.
    */
   private void rotateLeft(RedBlackNode pivot) {
      RedBlackNode tmp = pivot.right;
      pivot.right = tmp.left;
      if (tmp.left != this.nil) {
         tmp.left.parent = pivot;
      }

      tmp.parent = pivot.parent;
      if (pivot.parent == this.nil) {
         this.root = tmp;
      } else if (pivot == pivot.parent.left) {
         pivot.parent.left = tmp;
      } else {
         pivot.parent.right = tmp;
      }

      tmp.left = pivot;
      pivot.parent = tmp;
   }

   /**
    * Mirror of rotateLeft: the left child rises and its right subtree moves under pivot.
    */
   private void rotateRight(RedBlackNode pivot) {
      RedBlackNode tmp = pivot.left;
      pivot.left = tmp.right;
      if (tmp.right != this.nil) {
         tmp.right.parent = pivot;
      }

      tmp.parent = pivot.parent;
      if (pivot.parent == this.nil) {
         this.root = tmp;
      } else if (pivot == pivot.parent.right) {
         pivot.parent.right = tmp;
      } else {
         pivot.parent.left = tmp;
      }

      tmp.right = pivot;
      pivot.parent = tmp;
   }

   public final void add(Object element) {
      // An element already present, judged by equals, is ignored, and size does not change.
      if (!this.nodes.containsKey(element)) {
         RedBlackNode fresh = new RedBlackNode();
         fresh.key = element;
         this.nodes.put(element, fresh);
         ++this.size;
         RedBlackNode parent = this.nil;
         RedBlackNode current = this.root;

         while(current != this.nil) {
            parent = current;
            // Ties go right, so an element that compares equal to stored ones lands after them in
            // order.
            if (this.comparator.compare(fresh.key, current.key) < 0) {
               current = current.left;
            } else {
               current = current.right;
            }
         }

         fresh.parent = parent;
         if (parent == this.nil) {
            this.root = fresh;
         } else if (this.comparator.compare(fresh.key, parent.key) < 0) {
            parent.left = fresh;
         } else {
            parent.right = fresh;
         }

         fresh.left = this.nil;
         fresh.right = this.nil;
         fresh.red = true;
         current = fresh;

         // restore the red-black properties after insertion
         while(current.parent.red) {
            RedBlackNode uncle;
            if (current.parent == current.parent.parent.left) {
               uncle = current.parent.parent.right;
               if (uncle.red) {
                  current.parent.red = false;
                  uncle.red = false;
                  current.parent.parent.red = true;
                  current = current.parent.parent;
               } else {
                  // A zig-zag shape is first turned into a straight line so that the single
                  // rotation below balances it.
                  if (current == current.parent.right) {
                     current = current.parent;
                     this.rotateLeft(current);
                  }

                  current.parent.red = false;
                  current.parent.parent.red = true;
                  this.rotateRight(current.parent.parent);
               }
            } else {
               uncle = current.parent.parent.left;
               if (uncle.red) {
                  current.parent.red = false;
                  uncle.red = false;
                  current.parent.parent.red = true;
                  current = current.parent.parent;
               } else {
                  if (current == current.parent.left) {
                     current = current.parent;
                     this.rotateRight(current);
                  }

                  current.parent.red = false;
                  current.parent.parent.red = true;
                  this.rotateLeft(current.parent.parent);
               }
            }
         }

         // Recoloring can leave the root red, and the root must be black.
         this.root.red = false;
      }
   }

   /**
    * Returns false when the element is absent. y is origin when origin has at most one child;
    * otherwise y is origin's successor, which has no left child. x is y's only child or the
    * sentinel.
    */
   public final boolean remove(Object element) {
      RedBlackNode origin;
      if ((origin = (RedBlackNode)this.nodes.get(element)) == null) {
         return false;
      } else {
         RedBlackNode y = origin;
         if (origin.left != this.nil && origin.right != this.nil) {
            y = this.successor(origin);
         }

         RedBlackNode x;
         if (y.left != this.nil) {
            x = y.left;
         } else {
            x = y.right;
         }

         // Set even when x is the sentinel, so the fixup below can reach its parent and sibling.
         x.parent = y.parent;
         if (y.parent == this.nil) {
            this.root = x;
         } else if (y == y.parent.left) {
            y.parent.left = x;
         } else {
            y.parent.right = x;
         }

         // When the successor is spliced out, its key moves into origin's node and its table entry
         // is repointed there. The removed element's own entry is deleted at the end. For example,
         // removing 5 with successor 6 leaves origin's node holding 6, the table mapping 6 to that
         // node, and 5 gone.
         if (y != origin) {
            origin.key = y.key;
            this.nodes.put(origin.key, origin);
         }

         // restore the red-black properties after removing a black node
         if (!y.red) {
            RedBlackNode current = x;
            // A red sibling is rotated up so that the sibling becomes black. Two black nephews
            // mean the sibling turns red and the extra black moves up. Otherwise one or two
            // rotations settle it, and current is set to root to end the loop.
            while(current != this.root && !current.red) {
               RedBlackNode sibling;
               if (current == current.parent.left) {
                  sibling = current.parent.right;
                  if (sibling.red) {
                     sibling.red = false;
                     current.parent.red = true;
                     this.rotateLeft(current.parent);
                     sibling = current.parent.right;
                  }

                  if (sibling.left.red || sibling.right.red) {
                     if (!sibling.right.red) {
                        sibling.left.red = false;
                        sibling.red = true;
                        this.rotateRight(sibling);
                        sibling = current.parent.right;
                     }

                     sibling.red = current.parent.red;
                     current.parent.red = false;
                     sibling.right.red = false;
                     this.rotateLeft(current.parent);
                     current = this.root;
                  } else {
                     sibling.red = true;
                     current = current.parent;
                  }
               } else {
                  sibling = current.parent.left;
                  if (sibling.red) {
                     sibling.red = false;
                     current.parent.red = true;
                     this.rotateRight(current.parent);
                     sibling = current.parent.left;
                  }

                  if (sibling.right.red || sibling.left.red) {
                     if (!sibling.left.red) {
                        sibling.right.red = false;
                        sibling.red = true;
                        this.rotateLeft(sibling);
                        sibling = current.parent.left;
                     }

                     sibling.red = current.parent.red;
                     current.parent.red = false;
                     sibling.left.red = false;
                     this.rotateRight(current.parent);
                     current = this.root;
                  } else {
                     sibling.red = true;
                     current = current.parent;
                  }
               }
            }

            // Ends on a red node, which absorbs the extra black, or on the root.
            current.red = false;
         }

         --this.size;
         this.nodes.remove(element);
         return true;
      }
   }
}
