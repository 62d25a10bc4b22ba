package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base node of the UI tree. A child's x and y are relative to its parent's content area, which is
 * offset by originX and originY and shifted by the scroll position.
 */
public abstract class UiContainer implements Layoutable {
    
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    
    /** Horizontal offset of the content area. */
    protected int originX;
    
    /** Vertical offset of the content area. */
    protected int originY;
    
    protected int availableWidth;
    protected int availableHeight;
    
    /** Scroll value based up on the scoll happen on the GUI */
    protected int scrollTarget;
    
    /** scroll position at the current time, in 16.16 fixed point. */
    protected int scrollPos;
    
    /** represent the total height of the content.  */
    protected int contentHeight;
    
    /** handle the event/message between the UI and from the root of the UI */
    protected EventListener listener;
    
    protected final String name;
    
    /** parent of the node */
    private UiContainer parent;
    /**
     * getChildren returns this live Vector; changes made through it bypass the parent links kept
     * by addChild and removeChild.
     */
    private Vector children;
    
    /** Layout mode: 0 stacks the children from the top, 2 centers them vertically. */
    private int layoutMode;
    
    private boolean visible;
    private boolean autoScroll;
    private boolean enabled;
    
    /** Vertical space between children. */
    protected int gap;
    protected boolean scrollable;
    
    /** Constructs an unnamed container; the given listener is not used. */
    public UiContainer(EventListener listener) {
        this(null, null);
    }
    
    /** Main Constructor of the class */
    public UiContainer(String name, EventListener listener) {
        visible = true;
        autoScroll = false;
        enabled = true;
        gap = 2;
        scrollable = true;
        
        this.listener = listener;
        this.children = new Vector();
        this.layoutMode = 0;
        
        // A null name becomes "", so findChild and toString never meet a null name.
        if (name == null) {
            this.name = "";
        } else {
            this.name = name;
        }
    }
    
    /**
     * Notifies parent UI nodes of an event.
     * 
     * @param e Event to notify UI nodes about.
     */
    public final void fireEvent(ComponentEvent e) {
        if (listener != null) {
            listener.dispatch(e);
        }
    }
    
    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
    
    /*
     * Lays out the child UI components vertically, either from the top (mode 0)
     * or centered (mode 2).
     */
    public void layoutChildren() {
        Enumeration e;
        int pos = 0;
        
        // Mode 2 first sums the visible heights to find a start offset, then falls into mode 0 to
        // place the children. Other modes move no child but still recompute the content height.
        switch (layoutMode) {
            case 2:
                for (e = children.elements(); e.hasMoreElements(); ) {
                    UiContainer child = (UiContainer)e.nextElement();
                    // In mode 2 widths are set in the first pass, so children whose height depends
                    // on width are measured at the new width before being summed.
                    child.setWidth(availableWidth);
                    
                    if (child.visible) {
                        pos += child.height + gap;
                    }
                }
                
                // Example: availableHeight 100 and two children of height 20 with gap 2 give pos
                // 44, so they start at (100 - 44) >> 1 = 28. Content taller than the area is
                // clamped to start at 0.
                pos = (availableHeight - pos) >> 1;
                
                if (pos < 0) {
                    pos = 0;
                }
                
                // falls through
            case 0:
                for (e = children.elements(); e.hasMoreElements(); ) {
                    UiContainer child = (UiContainer)e.nextElement();
                    // Hidden children still get a y but take up no space.
                    child.setY(pos);
                    
                    if (layoutMode != 2) {
                        child.setWidth(availableWidth);
                    }
                    
                    if (child.visible) {
                        pos += child.height + gap;
                    }
                }
                
                break;
        }
        
        updateContentHeight();
    }
    
    /**
    * Updates the content height of this container, by finding the lowest bottom
    * position among the visible child nodes.
    */
    protected void updateContentHeight() {
        // With no visible child the content height is 0.
        contentHeight = 0;
        
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiContainer child = (UiContainer)e.nextElement();
            
            if (child.visible && child.y + child.height > contentHeight) {
                contentHeight = child.y + child.height;
            }
        }
    }
    
    /*
     * Retrieves the parent node.
     * 
     * @return Parent node.
     */
    public final UiContainer getParent() {
        return parent;
    }
    
    /*
     * Sets the parent node.
     * 
     * @param p Parent node.
     */
    public final void setParent(UiContainer p) {
        parent = p;
    }
    
    /*
     * Retrieves the child node list.
     * 
     * @return Child node list.
     */
    public final Vector getChildren() {
        return children;
    }
    
    /*
     * Sets the child node list.
     * 
     * @param c Child node list.
     */
    public final void setChildren(Vector c) {
        children = c;
    }
    
    /*
     * Adds a child node.
     * 
     * @param childNode Child node.
     */
    public void addChild(UiContainer childNode) {
        // Sets the parent link; a node already held by another container is not removed from it.
        childNode.parent = this;
        children.addElement(childNode);
    }
    
    /*
     * Removes a child node.
     * 
     * @param childNode Child node.
     */
    public void removeChild(UiContainer childNode) {
        if (childNode != null) {
            childNode.parent = null;
            children.removeElement(childNode);
        }
    }
    
    /*
     * Inserts a child at a specific location in the child node list.
     * 
     * @param childNode Child node.
     * @param index Index where the child should be inserted.
     */
    public final void insertChild(UiContainer childNode, int index) {
        if (childNode != null) {
            childNode.parent = this;
            children.insertElementAt(childNode, index);
        }
    }
    
    /*
     * Removes all child nodes.
     */
    public void removeAllChildren() {
        // Unlike removeChild, this leaves the removed children's parent links in place.
        children.removeAllElements();
    }
    
    /*
     * Finds a specific child node.
     * 
     * @param childName Child name.
     */
    public UiContainer findChild(String childName) {
        UiContainer child;
        
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            child = (UiContainer) e.nextElement();
            
            // The first child with a matching name wins.
            if (child.name.equals(childName)) {
                return child;
            }
        }
        
        return null;
    }
    
    /*
     * Scrolls to a specific content coordinate,
     * and centers the area on a GUI element.     
     * @param center Center point in content coordinates.
     */
    public final void scrollTo(int center) {
        // Example: contentHeight 300, availableHeight 100 and center 280 give 230, which is
        // clamped to 200. Content that fits always scrolls to 0.
        if (contentHeight > availableHeight) {
            scrollTarget = center - (availableHeight >> 1);
            
            if (scrollTarget < 0) {
                scrollTarget = 0;
                
            } else if (scrollTarget > contentHeight - availableHeight) {
                scrollTarget = contentHeight - availableHeight;
            }
            
        } else {
            scrollTarget = 0;
        }
    }
    
    /*
     * Sets target y position for automatic scrolling.
     */
    protected void scrollParentToSelf() {
        if (autoScroll && parent != null) {
            // A node taller than the parent's view scrolls its top edge to the top of that view,
            // not its middle to the center.
            if (height > parent.availableHeight) {
                parent.scrollTo(y + (parent.availableHeight >> 1));
                
            } else {
                parent.scrollTo(y + (height >> 1));
            }
        }
    }
    
    /*
     * Checks if the specified node exists in this subtree, including the root node.
     * 
     * @param descendant Node to look for.
     */
    public final boolean containsDescendant(UiContainer descendant) {
        if (this == descendant) {
            return true;
        }
        
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiContainer child = (UiContainer)e.nextElement();
            
            if (child == descendant || child.containsDescendant(descendant)) {
                return true;
            }
        }
        
        return false;
    }
    
    /*
     * Retrieves the next node that should receive UI focus.
     * 
     * @param wrap Whether focus traversal should wrap at the end.
     * @return The next node to receive focus.
     */
    public final UiContainer nextFocusable(boolean wrap) {
        /* If this container is the owner of child components, their first component. */
        if (!children.isEmpty() && visible) {
            // Depth-first order: a visible container hands focus to its first child, even if that
            // child is hidden.
            return (UiContainer) children.firstElement();
        }
        
        /* If this component belongs to some owner. */
        if (parent != null) {
            // A leaf or hidden node continues after itself in its parent.
            return parent.findNextFrom(this, wrap);
        }
        
        /* If this component does not have any children and if it does not belong to any owner, it gets focus. */
        return this;
    }
    
    /*
     * Retrieves the next container that should receive UI focus.
     * 
     * @param curNode Node that we currently look at.
     * @param wrap Whether focus traversal should wrap at the end.
     * @return Next container node to receive focus.
     */
    private UiContainer findNextFrom(UiContainer curNode, boolean wrap) {
        /* If the component that is provided is the last element in its owner. */
        if (curNode == children.lastElement()) {
            
            /* If this container is owned by some other container, continue in the owner. */
            if (parent != null) {
                UiContainer next = parent.findNextFrom(this, wrap);
                
                /* Without wrapping, stay on the current node when the owner returns this container. */
                if (wrap || next != this) {
                    return parent.findNextFrom(this, wrap);
                }
                
            /* At the top of the UI tree - we wrap. */
            } else if (wrap) {
                /* Wrap. */
                return this;
            }
            
        } else {
            /* Otherwise move on to the following sibling, if any. */
            int currentIndex = children.indexOf(curNode);
            
            if (currentIndex >= -1 && currentIndex + 1 < children.size()) {
                return (UiContainer) children.elementAt(currentIndex + 1);
            }
        }
        
        // With no next node, focus stays on the current node.
        return curNode;
    }
    
    /*
     * Retrieves the previous node that should receive UI focus.
     * 
     * @param wrap Whether focus traversal should wrap at the top.
     * @return The previous node to receive focus.
     */
    public final UiContainer previousFocusable(boolean wrap) {
        if (parent != null) {
            UiContainer curNode = this;

            /* If the component is the first child of its parent. */
            if (curNode == parent.children.firstElement()) {
                
                // Moving back from a first child goes to its parent, unless the parent is the
                // root.
                if (parent.parent != null) {
                    return parent;
                }

                if (wrap) {
                    // Wrapping from the root's first child goes to the deepest last node of the
                    // tree.
                    return ((UiContainer)parent.children.lastElement()).lastLeaf();

                } else {
                    return curNode;
                }
            }

            /* Otherwise move to the last leaf of the previous sibling. */
            int curIndex = parent.children.indexOf(curNode);

            if (curIndex > 0) {
                // The previous sibling's deepest last descendant comes before this node.
                return ((UiContainer)parent.children.elementAt(curIndex - 1)).lastLeaf();
            }

        } else if (wrap) {
            /* Wrap. */
            return lastLeaf();

        } else {
            // Without a parent and without wrapping, this behaves like forward traversal.
            return nextFocusable(wrap);
        }

        return this;
    }
    
    /*
     * Retrieves the last leaf node in this subtree.
     * 
     * @return Last leaf node.
     */
    private UiContainer lastLeaf() {
        // A hidden container counts as a leaf, so its children are never entered.
        if (!children.isEmpty() && visible) {
            return ((UiContainer)children.lastElement()).lastLeaf();
        }
        
        return this;
    }
    
    /*
    * Handles a key event.
    * 
    * @param keyCode Key code.
    * @param gameAction Game action of the key.
    * @return False if the key was consumed; true, otherwise.
    */
    protected boolean handleKey(int keyCode, int gameAction) {
        return true;
    }
    
    /*
    * Passes a pointer event to the visible child under the point.
    * 
    * @param x X coordinate relative to this node.
    * @param y Y coordinate relative to this node.
    * @param type Pointer event type.
    */
    public void handlePointer(int x, int y, int type) {
        // Converts into content coordinates; e.g. y 50 with originY 10 and a 30-pixel scroll gives
        // 70.
        x -= originX;
        y -= originY - (scrollPos >> 16);
        
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            UiContainer child = (UiContainer)e.nextElement();
            
            // Only the first visible child in list order that contains the point receives the
            // event. A point over no child is dropped.
            if (child.isVisible() && child.containsPoint(x, y)) {
                child.handlePointer(x - child.x, y - child.y, type);
                return;
            }
        }
    }
    
    /*
     * Converts a screen x coordinate to the local coordinates of this node.
     * 
     * @param pos Screen x coordinate.
     * @return Local x coordinate.
     */
    public final int toLocalX(int pos) {
        if (parent != null) {
            // Recurses to the root, subtracting x and originX at every level on the way down.
            return parent.toLocalX(pos) - x - originX;
        }
        
        return pos - x - originX;
    }
    
    /*
     * Converts a screen y coordinate to the local coordinates of this node.
     * 
     * @param pos Screen y coordinate.
     * @return Local y coordinate.
     */
    public final int toLocalY(int pos) {
        if (parent != null) {
            // Also adds each level's scroll offset, since children move with the scrolled content.
            return parent.toLocalY(pos) - originY + (scrollPos >> 16) - y;
        }
        
        return pos - y - originY + (scrollPos >> 16);
    }
    
    /*
     * Checks if a point is contained in this node.
     * 
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return True if this node contains the point.
     */
    protected final boolean containsPoint(int x, int y) {
        // The right and bottom edges are exclusive, so adjacent siblings never both contain a
        // point.
        if (x >= this.x && x < this.x + width
                && y >= this.y && y < this.y + height) {
            return true;
        }
        
        return false;
    }
    
    /*
     * Paints the container and any visible children.
     * 
     * Moves the scroll position towards the scroll target
     * before painting.
     * 
     * @param g Graphics object to paint to.
     */
    protected void paint(Graphics g) {
        int delta, i;

        // scrollPos is in 16.16 fixed point, so the integer target is shifted to match before
        // comparing.
        delta = scrollPos - (scrollTarget << 16);

        if (delta != 0) {
            i = delta > 0 ? (delta >> 16) : (-delta >> 16);

            // Under 3 pixels away, it snaps to the target. Otherwise it halves the distance each
            // paint: 100 pixels becomes 50, 25, 12, 6, 3, then snaps.
            if (i < 3) {
                scrollPos = scrollTarget << 16;
            } else {
                // An arithmetic shift keeps the sign, so upward scrolling halves the same way.
                scrollPos -= delta >> 1;
            }
        }

        i = (scrollPos >> 16);
        
        /* check is there an element inside the container. */
        if (children.isEmpty()) {
            // Scrolling still advances in an empty container even though nothing is drawn.
            return;
        }

        // Children paint at their own y inside the scrolled content. This translation must be
        // undone by the matching one after the loop.
        g.translate(x + originX, y + originY - i);

        // clipRect only narrows the clip, so the original clip is saved to reset it after each
        // child.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            final UiContainer child = (UiContainer) e.nextElement();
            
            /* Only paint visible children inside the scrolled area. */
            if (child.visible && child.y + child.height > i && 
                    child.y < i + height) {
                
                /* Clip the child to the available area. */
                g.clipRect(0, i, availableWidth, availableHeight);

                child.paint(g);
                // Resetting here keeps each child's clip from being intersected with the previous
                // child's clip.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        g.translate(-x - originX, -y - originY + i);
    }

    public String toString() {
        return name;
    }
    
    /*
     * Sets the layout mode.
     * 
     * @param layoutMode Layout mode.
     */
    public final void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }
    
    /*
     * Checks if the container is visible.
     * 
     * @return True if visible.
     */
    public final boolean isVisible() {
        return visible;
    }
    
    /*
     * Sets visibility flag.
     * 
     * @param v True if the container should be visible.
     */
    public final void setVisible(boolean v) {
        visible = v;
    }
    
    /*
     * Checks if automatic scrolling is enabled.
     * 
     * @return True if automatic scrolling is enabled.
     */
    public final boolean isAutoScroll() {
        return autoScroll;
    }

    /*
     * Enables automatic scrolling.
     * 
     * @param as True to enable automatic scrolling.
     */
    public void setAutoScroll(boolean as) {
        autoScroll = as;
    }
    
    /*
    * Checks if the container is enabled.
    * 
    * @return True if the container is enabled.
    */
    public final boolean isEnabled() {
        return enabled;
    }

    /** set the value for the enabled.  */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /** returns the horizontal content offset.  */
    public final int getOriginX() {
        return originX;
    }
	
    /** returns the vertical content offset.  */
    public final int getOriginY() {
        return originY;
    }
	
    public final int getAvailableWidth() {
        return availableWidth;
    }
    
    /** sets the horizontal content offset.  */
    public final void setOriginX(int originX) {
        this.originX = originX;
    }

    /** 
    * resets the scroll target to zero. 
    * @param ignored value that is not used.
    */
    public final void resetScrollTarget(int ignored) {
        scrollTarget = 0;
    }

    /** 
    * Resets the scroll position value to zero.
    * @param ignored value that is not used.
    */
    
    public final void resetScrollPos(int ignored) {
        scrollPos = 0;
    }
    
    /** 
    * Returns the width of the component
    */
    public final int getWidth() {
        return width;
    }
	
    /** 
    * Returns the height of the component. 
    */
    public final int getHeight() {
        return height;
    }
    
    /** returns the x position of the component */
    public final int getX() {
        return this.x;
    }
    
    /** returns the y position of the component */
    public final int getY() {
        return this.y;
    }
    
    /*
    * Check whether this UI node requires scrolling, i.e. whether its content height exceeds the available height
    * and it accepts scrolling.
    */
    public boolean needsScroll() {
        // A node with scrollable off never reports that it needs scrolling, whatever its content
        // height.
        return scrollable && contentHeight > availableHeight && contentHeight > 0;
    }

}
