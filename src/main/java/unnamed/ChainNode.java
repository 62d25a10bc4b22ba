/*
 * Builds a chain of contact entries: each node holds one ContactState as its head and another
 * ContactGroup as the rest, and becomes the parent of both. Position queries put the head first
 * and shift everything in the rest by the head's size. Listener and callback registration is
 * forwarded to the head and then down the rest.
 */
package unnamed;

import java.util.Vector;

public final class ChainNode extends ContactGroup
{
  private ContactState head;
  private ContactGroup rest;
  
  public ChainNode(ContactState head, ContactGroup rest)
  {
    this.head = head;
    this.head.setParent(this);
    this.rest = rest;
    this.rest.setParent(this);
  }
  
  public final boolean isGrouped()
  {
    return rest.isGrouped();
  }


  /**
   * Returns the row offset of node. A non-empty head gives 0, and ContactWrapper or TextContent
   * nodes are counted by the head itself. Other nodes get the head's size plus their offset in
   * rest, so a head of size 3 and an offset of 2 in rest give 5.
   */
  public final int countFrom(TreeNode node, boolean hideOffline)
  {
    boolean empty;
    if(((!(empty = head.isEmpty())) && (node == head)))
    {
      return 0;
    }
    if((!((node instanceof ContactWrapper)))
          &&(!((node instanceof TextContent))))
    {
      int i = 0;
      
      if(empty)
      {
        i = rest.countFrom(node, hideOffline);
      }
      else
      {
        i = head.getSize(hideOffline) + rest.countFrom(node, hideOffline);
      }
      return i;
    }
    else
    {
      return head.countFrom(node, hideOffline);
    }
  }

  

  public final TreeNode getNext(TreeNode node)
  {
    return node == head ? rest.getFirst() : rest.getNext(node);
  }

  public final TreeNode getPrevious(TreeNode node)
  {
    // The head has no node before it in this chain, so it gets null.
    return node == head ? null : rest.getPrevious(node);
  }

  public final void addListener(ContactListCanvas canvas)
  {
    head.addListener(canvas);
    rest.addListener(canvas);
  }

  public final void setCallback(Callback callback)
  {
    head.setCallback(callback);
    rest.setCallback(callback);
  }

  /**
   * The head only counts when rest is non-empty: rest 4 and head 2 give 6, but rest 0 gives 0.
   */
  public final int getSize(boolean hideOffline)
  {
    int i = rest.getSize(hideOffline);
    if(i > 0)
    {
      i += head.getSize(hideOffline);
    }
    return i;
  }

  public final TreeNode getFirst()
  {
    return head;
  }

  public final TreeNode getLast(boolean hideOffline)
  {
    return rest.getLast(hideOffline);
  }

  public final Vector getChildren()
  {
    Vector vector = rest.getChildren();
    vector.insertElementAt(head, 0);
    return vector;
  }

  public final ChatItem findEntry(ContactWrapper wrapper)
  {
    Vector entries;
    int index;
    if((index = (entries = head.getMembers()).indexOf(wrapper)) != -1) {
      return (ChatItem)entries.elementAt(index);
    }
    return wrapper.getDelegate();
  }
  
  public final TreeNode getAt(int index, boolean hideOffline)
  {
    if(index > getSize(hideOffline)) {
      return null;
    }
    int i = 0;
    if(index == 0) {
      return head;
    }
    i++;
    // An offline head shows its members inline. With a head of size 4, index 2 maps to
    // head.getAt(1), while index 5 skips 3 rows and asks rest for index 1.
    if(head.isOffline())
    {
      int j = head.getSize(false);
      if(index - 1 < j - 1) {
        return head.getAt(index - 1, false);
      }
      i += j - 1;
    }
    return rest.getAt(index - i, hideOffline);
  }
}
