package unnamed;

import java.util.Vector;

public final class ChainNode extends TreeNode
{
  private ContactState head;
  private TreeNode rest;
  
  public ChainNode(ContactState head, TreeNode rest)
  {
    this.head = head;
    this.head.setParent(this);
    this.rest = rest;
    this.rest.setParent(this);
  }
  
  public final boolean isExpandable2()
  {
    return rest.isExpandable2();
  }


  public final int countFrom(ListNode node, boolean bRecursive)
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
        i = rest.countFrom(node, bRecursive);
      }
      else
      {
        i = head.getSize(bRecursive) + rest.countFrom(node, bRecursive);
      }
      return i;
    }
    else
    {
      return head.countFrom(node, bRecursive);
    }
  }

  

  public final ListNode getNext(ListNode node)
  {
    return node == head ? rest.getFirst() : rest.getNext(node);
  }

  public final ListNode getPrevious(ListNode node)
  {
    return node == head ? null : rest.getPrevious(node);
  }

  public final void addListener(ContactListCanvas canvas)
  {
    head.addListener(canvas);
    rest.addListener(canvas);
  }

  public final void handleEvent(Callback callback)
  {
    head.handleEvent(callback);
    rest.handleEvent(callback);
  }

  public final int getSize(boolean bRecursive)
  {
    int i = rest.getSize(bRecursive);
    if(i > 0)
    {
      i += head.getSize(bRecursive);
    }
    return i;
  }

  public final ListNode getFirst()
  {
    return head;
  }

  public final ListNode getLast(boolean bRecursive)
  {
    return rest.getLast(bRecursive);
  }

  public final Vector getChildren()
  {
    Vector vector = rest.getChildren();
    vector.insertElementAt(head, 0);
    return vector;
  }

  public final ChatItem findEntry(ContactWrapper wrapper)
  {
    Vector childrens;
    int contactId;
    if((contactId = (childrens = head.getMembers()).indexOf(wrapper)) != -1) {
      return (ChatItem)childrens.elementAt(contactId);
    }
    return wrapper.getChatItem();
  }
  
  public final ListNode getAt(int index, boolean recursive)
  {
    if(index > getSize(recursive)) {
      return null;
    }
    int i = 0;
    if(index == 0) {
      return head;
    }
    i++;
    if(head.isExpandable())
    {
      int j = head.getSize(false);
      if(index - 1 < j - 1) {
        return head.getAt(index - 1, false);
      }
      i += j - 1;
    }
    return rest.getAt(index - i, recursive);
  }
}
