package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ContactStatus;
import com.ralnerex.messenger.EventLogger;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.RecentChatsManager;
import com.ralnerex.messenger.ThemeLoader;

/**
 * This Canvas is used to show a tree of items. It handles navigating tree, collapsing nodes etc.
 */
public final class ContactListCanvas extends StyledPanel {
    
    /** Reference to messenger session that runs settings behind the scene. */
    private final MessengerSession session;
    /** Cached tree root node. */
    private final ContactGroup tree;
    
    /** If true, offline contacts are hidden. */
    private boolean hideofflinecontacts = true;

    /** The sort mode of the tree. */
    private int sortmode = -1;
    /** The displaymode of the tree. */
    private int displaymode = -1;

    /** This theme loader is needed to draw the sprites with the tree. */
    private final ThemeLoader textRenderer;

    /** Horizontal indent per tree depth level. */
    private final int expandCollapseWidth;
    /** Total size of tree nodes. Updated on rebuild. */
    private int size;
    /** The absolute (or total) position of the scrollbar. */
    private int xpos;
    /** The y-offset of the tree, essentially a scroll offset */
    private int yOffset;
    /** Formats the rows of the tree. */
    private final Callback rowFormatter;

    /** Current selectected node. */
    private int selectedNode;

    /** Holds all the relevant nodes. */
    private TreeNode[] relevantNodes;
    
    /** Highlight bar of the selected row. */
    private Image scrollShade;

    /** Type-to-find: the list jumps to the letter typed. */
    private LetterFinder letterFinder;

    /** Used to allow navigation with banner. */
    private Advertisable bannerSelected;
    /* Highlight state */
    private int grabbed;
    private int highlightTime = -1;
    private int textPull;
    /* END - Highligh state */
    
    /** Last Y cursor position for motion scrolling */
    private int lastY = -1;

    /**
     * Create canvas and initialize the renderers.
     *
     * @param title
     *            The title of the canvas.
     * @param listener
     *            The event listener for this component.
     */
    public ContactListCanvas(String title, EventListener listener) {
        super(title, listener);
        session = MessengerSession.getInstance();
        textRenderer = ThemeLoader.getInstance();
        tree = new ChainNode(RecentChatsManager.getInstance().getStore(), session.getRoster());
        tree.addListener(this);
        rowFormatter = new Callback(tree);
        session.getBannerRefresher().addListener(this);
        letterFinder = new LetterFinder(this);

        //set expand/collapse element
        expandCollapseWidth = textRenderer.measureString("`itree.3/0` ", ChatNetwork.unknown, 0) / 2;

        // One row per 25 px plus one for a partly shown row. For example, height 320 gives 13
        // rows.
        relevantNodes = new TreeNode[(height / 25) + 1];
        // The highlight bar leaves out the 5-px scrollbar column.
        scrollShade = ThemeLoader.createGradientImage(width - 5, 25, 0x72D2F7, 0x03A2EF);
    }

    /**
     * Get the current selected node. This is the mark starting location of the paint and rebuild functions
     *
     * @return Current selected node.
     */
    public final TreeNode getSelected() {
        // May be null when the selected row is empty.
        return relevantNodes[selectedNode];
    }

    /**
     * Update the indicator and redraw tree.
     *
     * @param sort
     *            sort mode
     * @param display
     *            show nick/email address
     * @param hide
     *            hide offline contacts
     * @param logChange
     *            If true, a changed option is logged
     */
    public final void applyOptions(int sort, int display, boolean hide, boolean logChange) {
        // check if any option has changed
        boolean changed = false;
        if (hideofflinecontacts != hide) {
            hideofflinecontacts = hide;
            changed = true;
            if (logChange) {
                if (hide) {
                    EventLogger.getInstance().record("hideoff");
                } else {
                    EventLogger.getInstance().record("showoff");
                }
            }
        }

        // The options start at -1, so the first call always counts sort and display as changed and
        // regroups the roster.
        if (sortmode != sort) {
            sortmode = sort;
            changed = true;
            if (logChange) {
                switch (sort) {
                case 0:
                    EventLogger.getInstance().record("sortonoff");
                    break;
                case 1:
                    EventLogger.getInstance().record("sortgroup");
                    break;
                case 2:
                    EventLogger.getInstance().record("sortacc");
                    break;
                default:
                    break;
                }
            }
        }

        if (displaymode != display) {
            displaymode = display;
            changed = true;
            if (logChange) {
                switch (display) {
                case 0:
                    EventLogger.getInstance().record("showbynick");
                    break;
                case 1:
                    EventLogger.getInstance().record("showbyemail");
                    break;
                default:
                    break;
                }
            }
        }

        // if necessary, re-render the tree
        if (changed) {
            session.regroupRoster(sort, display);
            resetToTop();
        }
    }

    /**
     * Update the indicator and redraw tree. Does not log the change.
     *
     * @param sort
     *            sort mode
     * @param display
     *            show nick/email address
     * @param hide
     *            hide offline contacts
     */
    public final void applyOptionsQuietly(int sort, int display, boolean hide) {
        applyOptions(sort, display, hide, false);
    }

    public final boolean isOfflineHidden() {
        return hideofflinecontacts;
    }

    /**
     * Fill the rows forward with the visible items of a member list.
     *
     * @return the next free row
     */
    private int fillRowsForward(int count, Vector nodes, int start) {
        for (int k = start; k < nodes.size(); k++) {
            if (count >= relevantNodes.length) {
                break;
            }
            TreeNode item = (TreeNode) nodes.elementAt(k);
            // Offline members are skipped when hidden, except recent-chat wrappers, which are
            // always listed.
            if (hideofflinecontacts && item.isOffline() && !(item instanceof ContactWrapper)) {
                continue;
            }
            relevantNodes[count++] = item;
        }
        return count;
    }

    /**
     * Fill the rows backward with the visible items of a member list.
     *
     * @return the next free row
     */
    private int fillRowsBackward(int count, Vector nodes, int start) {
        // count is the row to fill next and moves upwards. A return of -1 means every row above
        // was filled.
        for (int k = start; k >= 0; k--) {
            if (count < 0) {
                break;
            }
            TreeNode item = (TreeNode) nodes.elementAt(k);
            if (hideofflinecontacts && item.isOffline() && !(item instanceof ContactWrapper)) {
                continue;
            }
            relevantNodes[count--] = item;
        }
        return count;
    }

    /**
     * Search on all levels, descending into expanded nodes.
     *
     * @param counter
     *            the counter for absolute indexing. no member should have a smaller number.
     * @return counter
     */
    private int collectForward(int counter, Vector nodes, int fromIndex) {
        // indexOf may give -1. Clamping makes the search start at the first element instead.
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        // start searching at specified starting point
        for (int k = fromIndex; counter < relevantNodes.length && k < nodes.size(); k++) {
            ContactGroup item = (ContactGroup) nodes.elementAt(k);

            if (hideofflinecontacts && item.isOffline()) {
                continue;
            }
            
            relevantNodes[counter++] = item;

            // continue digging the tree if this node is not collapsed
            if (item.isExpanded()) {
                if (item.isGrouped()) {
                    // dig deeper for member collection
                    counter = fillRowsForward(counter, item.getMembers(), 0);
                } else {
                    // dig deeper for sub nodes
                    counter = collectForward(counter, item.getChildren(), 0);
                }
            }
        }

        return counter;
    }

    /**
     * Mirrors collectForward from the bottom up. count is the row to fill next and ends at -1 when
     * the rows are full. The contents of an expanded node are written first, so they land in the
     * rows below the node.
     */
    private int collectBackward(int count, Vector nodes, int start) {
        // Clamps a start past the end to the last element, so callers can pass size - 1 of any
        // list.
        if (start >= nodes.size()) {
            start = nodes.size() - 1;
        }
        for (int k = start; count >= 0 && k >= 0; k--) {
            ContactGroup item = (ContactGroup) nodes.elementAt(k);

            if (hideofflinecontacts && item.isOffline()) {
                continue;
            }

            // the contents of an expanded node are placed below it
            if (item.isExpanded()) {
                Vector subNodes;
                if (item.isGrouped()) {
                    subNodes = item.getMembers();
                    count = fillRowsBackward(count, subNodes, subNodes.size() - 1);
                } else {
                    subNodes = item.getChildren();
                    count = collectBackward(count, subNodes, subNodes.size() - 1);
                }
            }

            if (count < 0) {
                break;
            }
            
            relevantNodes[count--] = item;
        }

        return count;
    }

    /**
     * @return true if a banner with a non-zero size is shown as extra row
     */
    private boolean hasSpecialRow() {
        return bannerSelected != null && bannerSelected.getHeight() != 0;
    }

    /**
     * Rebuild the visible rows around the given item.
     */
    private void rebuildRows(TreeNode selectedItem) {
        // Rows are cleared first. The array is resized only when the row count for the current
        // height has changed.
        for (int k = 0; k < relevantNodes.length; k++) {
            relevantNodes[k] = null;
        }
        if (relevantNodes.length != (height / 25) + 1) {
            relevantNodes = new TreeNode[(height / 25) + 1];
        }

        // A recent-chat entry is mapped onto its entry in the chain. If the result is still a
        // wrapper, the recent-chats store is expanded so the entry is visible.
        if (tree instanceof ChainNode && selectedItem instanceof ContactWrapper) {
            selectedItem = ((ChainNode) tree).findEntry((ContactWrapper) selectedItem);
            if (selectedItem instanceof ContactWrapper) {
                ContactState contentlist = RecentChatsManager.getInstance().getStore();
                if (!contentlist.isExpanded()) {
                    contentlist.setExpanded(true);
                }
            }
        }

        size = tree.getSize(hideofflinecontacts);

        TreeNode selected;
        ContactGroup newParent;
        int idx;
        // The given item stays selected only if it is visible under the offline filter. Wrappers
        // are always visible. Otherwise the selection restarts at the first item in row 0.
        if ((selectedItem != null) && (!hideofflinecontacts || !selectedItem.isOffline() || selectedItem instanceof ContactWrapper)) {
            selected = selectedItem;
            idx = selectedNode;
            newParent = selected.getOwner();
        } else {
            // nothing is selected, start at the first item
            selectedNode = 0;
            if (bannerSelected != null) {
                bannerSelected.setAutoScroll(false);
            }
            TreeNode top;
            if ((top = tree.getFirst()) == null) {
                return;
            }

            selected = top;
            idx = selectedNode;
            newParent = tree;
        }

        // An item with no owner is not in the tree any more, so the list falls back to the top.
        if (selectedItem != null && selectedItem == bannerSelected) {
            bannerSelected.setAutoScroll(true);
        } else if (newParent == null) {
            resetToTop();
            return;
        }

        ContactGroup previousParent;
        Vector parentFamily;

        // fill the rows from the selected item downwards, climbing up the tree
        while (idx < relevantNodes.length) {
            parentFamily = null;
            int parentIdx = 0;
            if (selected instanceof ChatItem || selected instanceof TextContent) {
                parentFamily = newParent.getMembers();
                parentIdx = parentFamily.indexOf(selected);
                if (parentIdx == -1) {
                    resetToTop();
                    return;
                }
                
                idx = fillRowsForward(idx, parentFamily, parentIdx);
            } else if (selected instanceof ContactGroup) {
                // Groups owned by the roster are looked up among the children of the tree root,
                // because the root chains the recent chats and the roster.
                parentFamily = newParent == session.getRoster() ?
                    tree.getChildren() :
                    newParent.getChildren();
                parentIdx = parentFamily.indexOf(selected);
                idx = collectForward(idx, parentFamily, parentIdx);
            }

            if (newParent == null || newParent.getOwner() == null) {
                break;
            }

            previousParent = newParent;
            newParent = newParent.getOwner() == session.getRoster() ? tree : newParent.getOwner();

            selected = newParent.getNext(previousParent);
        } // end while

        // The number of filled rows. Wrapping and pointer hits are checked against it.
        visibleLastItem = idx;

        // Move the selection down if the rows are not filled
        if (!hasSpecialRow()) {
            // The list ran out before the last row while more items exist above, so the selection
            // is shifted down by the gap and the rows are rebuilt. For example, with 13 rows and
            // 10 filled, selectedNode grows by 3, so the empty space at the bottom is filled by
            // items above.
            if (idx < relevantNodes.length && size > visibleLastItem) {
                this.selectedNode += relevantNodes.length - visibleLastItem;
                rebuildRows(selectedItem);
                return;
            }
        } else {
            // The last row is kept for the banner, so the gap is counted one row shorter. When
            // only the banner row is left, the banner takes it and counts as a filled row.
            if (idx < relevantNodes.length) {
                if (idx != relevantNodes.length - 1 && size > visibleLastItem) {
                    this.selectedNode += (relevantNodes.length - visibleLastItem - 1);
                    rebuildRows(selectedItem);
                    return;
                } else {
                    relevantNodes[visibleLastItem] = bannerSelected;
                    visibleLastItem++;
                }
            }
        }

        // fill the rows above the selected item
        if (selectedItem != null) {
            selected = selectedItem;
            TreeNode toStart;
            // With the banner selected, the row above it gets the last item of the tree, and
            // filling upwards starts two rows above the banner.
            if (selectedItem == bannerSelected && bannerSelected != null) {
                toStart = tree.getLast(hideofflinecontacts);
                if (selectedNode > 0) {
                    relevantNodes[selectedNode - 1] = toStart;
                }
                idx = selectedNode - 2;
            } else {
                idx = selectedNode - 1;
                toStart = selected;
            }

            do {
                newParent = toStart.getOwner();

                if (idx >= 0 && (!hideofflinecontacts || (!toStart.isOffline() || toStart instanceof ContactWrapper))) {
                    if (toStart instanceof ChatItem || toStart instanceof TextContent) {
                        parentFamily = newParent.getMembers();
                        int parentIdx = parentFamily.indexOf(toStart);
                        if (parentIdx == -1) {
                            resetToTop();
                            return;
                        } else {
                            idx = fillRowsBackward(idx, parentFamily, parentIdx - 1);
                            if (idx >= 0) {
                                // After a group's members are filled backwards, the group itself
                                // goes in the row above them.
                                relevantNodes[idx--] = newParent;
                            }
                        }
                    } else if (toStart instanceof ContactGroup) {
                        parentFamily = newParent == session.getRoster() ?
                            tree.getChildren() :
                            newParent.getChildren();
                        int parentIdx = parentFamily.indexOf(toStart);
                        if (parentIdx != 0) {
                            idx = collectBackward(idx, parentFamily, parentIdx - 1);
                        }
                        // The tree root and the roster never take a row of their own.
                        if (idx >= 0 && newParent != tree && newParent != session.getRoster()) {
                            relevantNodes[idx--] = newParent;
                        }
                    }

                }

                if (idx >= 0 && newParent.getOwner() != null) {
                    toStart = newParent;
                } else {
                    break;
                }
            } while (true);

            // Rows above the selection stayed empty, so the selection moves up by the number of
            // empty rows and the rows are rebuilt. For example, with selectedNode 6 and idx left
            // at 2, rows 0 to 2 are empty and the selection becomes row 3. Recursion stops once
            // the rows above are full, leaving idx at -1.
            if (idx != -1) {
                this.selectedNode -= idx + 1;
                rebuildRows(selectedItem);
                return;
            }
        }

        // The absolute index of the top row is the position the scrollbar uses.
        xpos = tree.countFrom(relevantNodes[0], hideofflinecontacts);
        verifyScroll();
        fireEvent(new ComponentEvent(this, 33, null));
    }

    /** Amount of filled rows. */
    private int visibleLastItem;

    /**
     * @param w
     *            the new width
     */
    public final void setWidth(int w) {
        super.setWidth(w);
        if (bannerSelected != null) {
            bannerSelected.setWidth(w - 5);
        }
        scrollShade = ThemeLoader.createGradientImage(w - 5, 25, 0x72D2F7, 0x03A2EF);
    }

    /**
     * Called when resizing view. The rows are rebuilt for the new height.
     *
     * @param h
     *            the new height
     */
    public final void setHeight(int h) {
        super.setHeight(h);

        // If the selected row would fall below the new height, the same node is centred instead.
        // For example, h 200 gives row (8 + 1) / 2 = 4.
        if (h < (selectedNode + 1) * 25) {
            TreeNode seln = relevantNodes[selectedNode];
            selectedNode = (h / 25 + 1) / 2;
            rebuildRows(seln);
        } else {
            rebuildRows(relevantNodes[selectedNode]);
        }
    }

    /**
     * Finds the first item whose label does not sort before the given char.
     *
     * @param letter
     *            the search character
     */
    public final void jumpToLetter(char letter) {
        letter = Character.toLowerCase(letter);
        ContactGroup start = relevantNodes[selectedNode] != null
                && relevantNodes[selectedNode].getOwner() != null ? relevantNodes[selectedNode].getOwner()
                : tree;

        Vector searchSpace = start.isGrouped() ? start.getMembers() : start.getChildren();

        TreeNode selected = null;
        // Searches only the level of the selected node's owner. It stops at the first visible key
        // whose lowercased first letter is not before the letter. If there is none, the last
        // visible item is selected. Empty keys never stop the search.
        for (int k = 0; k < searchSpace.size(); k++) {
            if (hideofflinecontacts && ((TreeNode) searchSpace.elementAt(k)).isOffline()) {
                continue;
            }
            selected = (TreeNode) searchSpace.elementAt(k);
            String key = "";
            if (selected instanceof ChatItem) {
                key = start.labelOf((ChatItem) selected);
            } else if (selected instanceof ContactGroup) {
                key = selected.toString();
            }

            // find first element that bypasses given character
            if (key.length() != 0 && !(letter > Character.toLowerCase(key.charAt(0)))) {
                break;
            }
        }

        // Set the selected item at center.
        selectedNode = relevantNodes.length / 2;
        rebuildRows(selected);

        // trigger bump on new loaded item
        highlightTime = Clock.getElapsed();
        grabbed = 0;
    }

    /**
     * @param g
     *            the graphics to paint on
     */
    protected final void paint(Graphics g) {
        super.paint(g);

        // Show "All Offline" label
        if (size == 0) {
            String allOffline = textRenderer.getTranslationOrKey("%TXT_ALLOFFLINE%");
            // Wraps the text to 80% of the width, so width 240 wraps at 192 px.
            String[] lines = textRenderer.wrapText(allOffline, (width << 3) / 10, ChatNetwork.unknown, 0);

            int txtY = 10;
            for (String line : lines) {
                txtY += textRenderer.drawText(g, line, width / 2, txtY, true, false, ChatNetwork.unknown);
            }

            return;
        }

        int selectedY = selectedNode * 25;
        // The banner draws its own selection, so the bar is skipped for it.
        if (isAutoScroll() && relevantNodes[selectedNode] != bannerSelected) {
            /* the banner shows its own selection */
            g.drawImage(scrollShade, 0, selectedY + yOffset, Graphics.TOP | Graphics.LEFT);
        }

        int now = Clock.getElapsed();

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        for (int k = 0; k < relevantNodes.length; k++) {
            TreeNode node = relevantNodes[k];

            int grabbedNode = 0;

            // Auto bump behaviour
            if (k == selectedNode && isAutoScroll()) {
                textRenderer.setTextColor(0xFFFFFF);
                // Bumps the selected row only after the row has rested for 1000 ms. grabbed grows
                // by 3 per paint, and each multiple of 25 pauses it for another second. An
                // overshoot snaps back to the multiple, so 24 + 3 = 27 becomes 25. A value of -1
                // stops the bump until the selection moves.
                if (grabbed != -1 && now != -1 && now - highlightTime > 1000) {
                    grabbed += 3;
                    if (grabbed % 25 == 0) {
                        highlightTime = now;
                        textPull = 0;
                    } else if (grabbed % 25 < 3) {
                        highlightTime = now;
                        grabbed -= grabbed % 25;
                        textPull = 0;
                    }
                }
            } else if (node instanceof ContactState) {
                textRenderer.setTextColor(0x009B00);
            } else if (node instanceof TextContent) {
                textRenderer.setTextColor(0x999999);
            } else {
                textRenderer.setTextColor(0x000000);
            }

            if (node instanceof Advertisable) {
                int y = k * 25 + yOffset;
                g.translate(0, y);
                ((Advertisable) node).paint(g);
                g.translate(0, -y);
            } else {
                if (grabbed > 0 && k == selectedNode && node instanceof ChatItem) {
                    grabbedNode = grabbed;
                }

                if (node != null) {
                    ChatItem chatItem = null;
                    Object[] items;

                    int itemLines = 1;
                    if (node instanceof TextContent) {
                        items = ((TextContent) node).getValues();
                    } else {

                        // The width left for the row is the width minus the indent, a 2-px margin
                        // and the scrollbar.
                        items = rowFormatter.formatRow(node, width - node.getDepth() * expandCollapseWidth - 2 - 5, hideofflinecontacts, 0);

                        boolean selected = k == selectedNode && isAutoScroll();
                        if (selected) {
                            // State 1 marks the icon of the selected row, and 0 every other row.
                            if (items[0] instanceof FrameImage) {
                                ((FrameImage) items[0]).setState(1);
                            }
                        } else if (items[0] instanceof FrameImage) {
                            ((FrameImage) items[0]).setState(0);
                        }
                    }

                    boolean alphaVisible = false;
                    int startIndex = 0;
                    int header = 0;
                    // The vertical middle of the 25-px row.
                    int y = k * 25 + yOffset + 12;

                    if (grabbedNode != 0) {
                        chatItem = (ChatItem) node;
                        // Hide info characters from display if
                        // too similar as a characters in the label/key
                        alphaVisible = (chatItem == null || chatItem.getKey().equals(chatItem.getDisplayName()));
                        itemLines = 4;
                        // Starts from four lines, then drops the status line when the status is
                        // empty or equals the presence label. It also drops the presence line for
                        // offline or invisible contacts, and the key line when the key equals the
                        // display name.
                        if (!(chatItem.getStatusText() != null && !chatItem.getStatusText().equals("") && !chatItem.getStatusText().equals(chatItem.getPresence().getLabel()))) {
                            itemLines--;
                        }
                        if (chatItem.getPresence() == ContactStatus.OFFLINE || chatItem.getPresence() == ContactStatus.INVISIBLE) {
                            itemLines--;
                        }
                        if (alphaVisible) {
                            itemLines--;
                        }

                        // Every extra line has been shown and rested, so bumping stops and the row
                        // goes back to one line.
                        if (grabbed >= itemLines * 25 && now - highlightTime > 1000) {
                            // all lines were shown, stop bumping
                            grabbed = -1;
                            grabbedNode = 0;
                            itemLines = 1;
                        }

                        // Clip basically handles that the scrolling doesnt occur
                        // over the bounds of a row.
                        if (itemLines > 1) {
                            startIndex = 1;
                            header = ((FrameImage) items[0]).getWidth();
                            textRenderer.drawItemsInRect(g, items, 0, 1, node.getDepth() * expandCollapseWidth, y,
                                    false, true, Callback.rowStyle(relevantNodes[k]));

                            g.clipRect(node.getDepth() * expandCollapseWidth + header, selectedY + yOffset,
                                    (width - node.getDepth() * expandCollapseWidth - 2 - 5) - header, scrollShade.getHeight());
                        }
                    }

                    int endIndex = -1;
                    if (node instanceof TextContent) {
                        int len = textRenderer.measureItems(items, startIndex, endIndex, 0);
                        if (len > width - node.getDepth() * expandCollapseWidth - 2 - 5 - header) {
                            // pull text to left
                            int pause = 0;
                            // Marquee: the text moves 3 px left per paint and restarts once it has
                            // moved more than 5 px past its length. highlightTime is refreshed, so
                            // a bump cannot start while the text moves.
                            if (len - textPull > -5) {
                                textPull += 3;
                            } else {
                                textPull = 0;
                            }
                            highlightTime = now;
                            // Draws the text twice, the second copy len + 10 px to the right, so
                            // the scrolled text wraps round without a gap.
                            for (int h = 0; h < 2; h++) {
                                pause = h == 0 ? 0 : len + 10;
                                textRenderer.drawItemsInRect(g, items, startIndex, endIndex, pause + node.getDepth() * expandCollapseWidth + header - textPull,
                                        y - (itemLines > 1 ? grabbedNode : 0) % (itemLines * 25),
                                        false, true, 0);
                            }
                        } else {
                            textRenderer.drawItemsInRect(g, items, startIndex, endIndex, node.getDepth() * expandCollapseWidth + header,
                                    y - (itemLines > 1 ? grabbedNode : 0) % (itemLines * 25),
                                    false, true, 0);
                        }
                    } else if (grabbedNode < 25) {
                        textRenderer.drawItemsInRect(g, items, startIndex, endIndex, node.getDepth() * expandCollapseWidth + header,
                                y - (itemLines > 1 ? grabbedNode : 0) % (itemLines * 25),
                                false, true, Callback.rowStyle(relevantNodes[k]));
                    }

                    if (grabbedNode != 0 && itemLines != 1) {
                        Object[][] beta = new Object[itemLines][];
                        int p = 0;
                        // check if the label is the same as the key
                        boolean sameLabel = chatItem.getOwner().labelOf(chatItem).equals(chatItem.getKey());
                        if (!alphaVisible) {
                            if (sameLabel) {
                                beta[p++] = rowFormatter.formatRow(node, 0, hideofflinecontacts, 2);
                            } else {
                                beta[p++] = new String[] {" " + chatItem.getKey()};
                            }
                        }

                        if (chatItem.getStatusText() != null && !chatItem.getStatusText().equals("")) {
                            if (!chatItem.getStatusText().equals(chatItem.getPresence().getLabel())) {
                                beta[p++] = rowFormatter.formatRow(node, 0, hideofflinecontacts, 1);
                            }

                        }
                        if (chatItem.getPresence() != ContactStatus.OFFLINE
                                && chatItem.getPresence() != ContactStatus.INVISIBLE) {
                            beta[p++] = new String[] {" " + chatItem.getPresence().getLabel()};
                        }
                        if (sameLabel) {
                            beta[p] = new String[] {" " + chatItem.getKey()};
                        } else {
                            beta[p] = rowFormatter.formatRow(node, 0, hideofflinecontacts, 2);
                        }

                        for (int C = 0; C < beta.length; C++) {
                            // Item 0 is skipped only for the lines built by formatRow mode 2.
                            int big = C == beta.length - 1 && !sameLabel || (C == 0 && sameLabel && !alphaVisible) ? 1 : 0;
                            int dataW = textRenderer.measureItems(beta[C], big, -1, Callback.rowStyle(relevantNodes[k]));

                            // Jump writing effect
                            if (grabbed / 25 == C + 1 && dataW > width - node.getDepth() * expandCollapseWidth - 2 - 5 - header) {
                                textRenderer.drawItemsInRect(g, beta[C], big, -1, node.getDepth() * expandCollapseWidth + header - textPull,
                                        (C + 1) * 25 + y - grabbedNode, false, true, Callback.rowStyle(relevantNodes[k]));
                                if (textPull + (width - node.getDepth() * expandCollapseWidth - 2 - 5 - header) < dataW) {
                                    textPull += 3;
                                    highlightTime = now;
                                }
                            } else {
                                textRenderer.drawItemsInRect(g, beta[C], big, -1, node.getDepth() * expandCollapseWidth + header,
                                        (C + 1) * 25 + y - grabbedNode,
                                        false, true, Callback.rowStyle(relevantNodes[k]));
                            }
                        } // end for
                    }// end if showSecond
                } // end if NULL
                // Restores the clip saved before the rows were drawn.
                if (grabbedNode != 0) {
                    g.setClip(cx, cy, cw, ch);
                }
            } // end if advertisable
        }

        //scrollbar
        int scrollHeight = ((this.height * 1000) / size) + (hasSpecialRow() ? 1 : 0);
        int scrollpadding;
        int scrollY = (scrollHeight * this.xpos) / 1000;
        if ((scrollpadding = (this.relevantNodes.length * scrollHeight) / 1000) < 3) {
            scrollpadding = 3;
        }

        g.setColor(0xACACAC);
        g.drawLine(width - 5, 0, width - 5, height);
        g.drawLine(width - 1, 0, width - 1, height);
        g.setColor(0xFFFFFF);
        g.fillRect(width - 4, 0, 3, height);
        g.setColor(0x000000);
        g.fillRect(width - 4, scrollY, 3, scrollpadding);

        if (letterFinder != null) {
            letterFinder.paint(g);
        }
    }

    /**
     * Returns false when the key was used, and true to pass it on.
     */
    protected final boolean handleKey(int keyCode, int gameKey) {
        int newState = selectedNode;
        ContactGroup temp;
        if (gameKey == Canvas.UP) {
            newState -= 1;
            moveSelection(newState);
            return false;
        } else if (gameKey == Canvas.DOWN) {
            newState += 1;
            moveSelection(newState);
            return false;
        } else if (gameKey == Canvas.LEFT) {
            // Collapse Tree node
            temp = null;
            // LEFT collapses the selected expanded group. Otherwise it collapses the owner of the
            // selected item, unless that owner is the root, and rebuilds with the selection on
            // that group.
            if (relevantNodes[selectedNode] instanceof ContactGroup
                    && ((ContactGroup) relevantNodes[selectedNode]).isExpanded()) {
                temp = (ContactGroup) relevantNodes[selectedNode];
            } else if (relevantNodes[selectedNode] != null && relevantNodes[selectedNode].getOwner() != tree) {
                temp = relevantNodes[selectedNode].getOwner();
            }

            if (temp != null) {
                temp.setExpanded(false);
                rebuildRows(temp);
                return false;
            }
        } else if (gameKey == Canvas.RIGHT && relevantNodes[selectedNode] instanceof ContactGroup
                && !((ContactGroup) relevantNodes[selectedNode]).isExpanded()) {
            // Expand Tree
            temp = (ContactGroup) relevantNodes[selectedNode];
            // Only a group with children can be expanded. On the last row, moveSelection pulls the
            // selection up a row so the new content scrolls into view.
            if (temp.getFirst() != null) {
                // expand child node
                temp.setExpanded(true);
                // If the last item is set to size, this would
                // prevent empty white space
                if (selectedNode < relevantNodes.length - 1) {
                    rebuildRows(temp);
                } else {
                    moveSelection(selectedNode);
                }
            }
            return false;
        } else if (gameKey == Canvas.FIRE) {
            fireEvent(new ComponentEvent(this, 32, relevantNodes[selectedNode]));
            return false;
        } else if (letterFinder != null && relevantNodes[selectedNode] instanceof ChatItem) {
            return letterFinder.handleKey(keyCode);
        }

        return true;
    }

    /** Distance dragged since the pointer was pressed. */
    private int pull;

    public final void handlePointer(int x, int y, int type) {
        // The right-most 5 px are the scrollbar column. Type 1 is press, 2 is drag and 3 is
        // release.
        if (x < width - 5) {
            if (type == 1) {
                // pressed
                int k = (y - yOffset) / 25;
                if (k == selectedNode) {
                    pull = 0;
                } else if (k < visibleLastItem) {
                    pull = 25;
                    moveSelection(k);
                } else if (bannerSelected != null && relevantNodes[visibleLastItem - 1] == bannerSelected
                        && y - yOffset - (visibleLastItem - 1) * 25 < bannerSelected.getHeight()) {
                    pull = 25;
                    moveSelection(visibleLastItem - 1);
                }

                lastY = y;
                MainCanvas.pointerTarget = this;
            } else if (type == 2) {
                // dragged
                if ((visibleLastItem >= relevantNodes.length) &&
                    (relevantNodes[0] != tree.getFirst() || y <= lastY || yOffset < lastY - y)
                    ) {
                    pull += y - lastY;
                    yOffset += y - lastY;
                    lastY = y;

                    int k;
                    if (bannerSelected != null && relevantNodes[relevantNodes.length - 1] == bannerSelected) {
                        // An offset beyond ±12 px means a row boundary was crossed. For example,
                        // +14 becomes -11, and -30 becomes -5.
                        if (yOffset > 12) {
                            yOffset = yOffset % 25 - 25;
                        } else if (yOffset < -12) {
                            yOffset %= 25;
                        }
                        k = (y - yOffset) / 25;
                    } else {
                        if (yOffset > 12) {
                            // Prevent display of hole at the top
                            yOffset = yOffset % 25 - 25;
                        } else if (yOffset < -12) {
                            // Prevent display of holes at the bottom
                            yOffset %= 25;
                        }
                        k = (y - yOffset) / 25;
                    }

                    // Dragging past either end wraps: above row 0 selects the last item, and below
                    // the last row goes back to the top.
                    if (selectedNode < 0 || k < 0) {
                        selectLast();
                    } else if (selectedNode >= relevantNodes.length || k >= relevantNodes.length) {
                        resetToTop();
                    } else if (selectedNode != k) {
                        final int current = selectedNode;
                        selectedNode = k;
                        // The previously selected node is rebuilt into row k, so the content
                        // follows the finger by a row.
                        rebuildRows(relevantNodes[current]);
                    }

                    MainCanvas.pointerTarget = this;
                } else {
                    yOffset = 0;
                }

            } else if (type == 3 && Math.abs(pull) < 12) {
                // released without dragging
                fireEvent(new ComponentEvent(this, 32, relevantNodes[selectedNode]));
            }
        } else if (size != 0) {
            // pointer on the scrollbar
            int v = (height * 1000) / size;
            int p = y * 1000;
            p /= v;

            TreeNode item = tree.getAt(p, hideofflinecontacts);

            selectedNode = relevantNodes.length / 2;
            rebuildRows(item);

            // trigger bump on new loaded item
            highlightTime = Clock.getElapsed();
            grabbed = 0;
        }
    }

    /**
     * handles expand/collapse button
     */
    public final void toggleSelectedGroup() {
        if (relevantNodes[selectedNode] instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) relevantNodes[selectedNode];
            if (group.isExpanded()) {
                group.setExpanded(false);
                rebuildRows(group);
            } else if (group.getFirst() != null) {
                // expand child node
                group.setExpanded(true);
                // If the last item is set to size, this would
                // prevent the empty white space
                if (selectedNode < relevantNodes.length - 1) {
                    rebuildRows(group);
                } else {
                    moveSelection(selectedNode);
                }
            }
        }
    }

    /**
     * Rebuild the tree from the top, or around the selected item.
     */
    public final void refresh(boolean rootRebuild) {
        if (rootRebuild) {
            resetToTop();
            return;
        } else {
            rebuildRows(relevantNodes[selectedNode]);
        }
    }

    /**
     * Verify if scrollbar state is within bounds.
     */
    private void verifyScroll() {
        // Row 0 needs no offset. A selected last row is aligned with the screen bottom, so height
        // 310 with 13 rows gives -15. A banner in the last row is aligned by its own height.
        if (this.selectedNode == 0) {
            // do not scroll too much to the top
            this.yOffset = 0;
        } else if (this.selectedNode == relevantNodes.length - 1 && bannerSelected == null) {
            // When last item selected, place it on the bottom of the screen
            yOffset = this.height - 25 * relevantNodes.length;
        } else if (bannerSelected != null && relevantNodes[relevantNodes.length - 1] == bannerSelected) {
            yOffset = this.height - bannerSelected.getHeight() - 25 * (relevantNodes.length - 1);
        } else if (this.yOffset < -25) {
            this.yOffset %= 25;
        }
        
        // An offset of a whole row or more at or above the selection is reduced to a part row.
        if (yOffset / 25 >= this.selectedNode) {
            // Clear the accumulated back offset
            this.yOffset %= 25;
        }
    }

    /**
     * Move the selection to the given row. Moving past the first or last row wraps around.
     *
     * @param newState
     *            the new row
     */
    private void moveSelection(int newState) {
        TreeNode prev = null;
        // Moving past the last filled row wraps to the first item. When offline contacts are
        // hidden, offline leading items are skipped, and the search climbs to the next group when
        // a group is offline or used up.
        if (newState > this.visibleLastItem - 1) {
            selectedNode = 0;
            prev = tree.getFirst();

            // Scroll to first item
            while (hideofflinecontacts && prev != null && prev.isOffline() && prev.getOwner() != null) {
                if (prev.getOwner().isOffline()) {
                    // Nothing selected, go to next folder
                    if (prev.getOwner().getOwner() != null) {
                        prev = (ContactGroup) prev.getOwner().getOwner().getNext((TreeNode) prev.getOwner());
                    } else {
                        prev = null;
                    }
                } else {
                    TreeNode next = prev.getOwner().getNext(prev);
                    if (next == null) {
                        // Nothing selected, it was empty, try next group
                        if (prev.getOwner().getOwner() != null) {
                            prev = prev.getOwner().getOwner().getNext((TreeNode) prev.getOwner());
                        } else {
                            prev = null;
                        }
                    } else {
                        // Scroll to this item
                        prev = next;
                    }
                }
            } // end while
        } else if (newState < 0) {
            selectedNode = visibleLastItem - 1;
            prev = tree.getLast(hideofflinecontacts);

            // Scroll to last item
            while (hideofflinecontacts && prev != null && prev.isOffline() && prev.getOwner() != null) {
                if (prev.getOwner().isOffline()) {
                    // Nothing selected, go to previous folder
                    if (prev.getOwner().getOwner() != null) {
                        prev = ((ContactGroup) prev.getOwner().getOwner().getPrevious((TreeNode) prev.getOwner())).getLast(hideofflinecontacts);
                    } else {
                        prev = null;
                    }
                } else {
                    TreeNode next = prev.getOwner().getPrevious(prev);
                    if (next == null) {
                        // Nothing selected, it was empty, go to the group
                        prev = prev.getOwner();
                    } else {
                        // Scroll to this item
                        prev = next;
                        // Stepping back onto an expanded group goes on to its last item, because
                        // that item is shown below the group.
                        if (next instanceof ContactGroup && ((ContactGroup) prev).isExpanded()) {
                            // Scroll to last item of this opened group
                            prev = ((ContactGroup) prev).getLast(hideofflinecontacts);
                        }
                    }
                }
            } // end while
        } else {
            selectedNode = newState;
            if (relevantNodes[selectedNode] != null) {
                prev = relevantNodes[selectedNode];
            }

            // Keep cursor from going over visible border, scroll if necessary
            if (selectedNode == 0 && relevantNodes[selectedNode] != tree.getFirst()) {
                selectedNode = 1;
            }

            if (selectedNode == relevantNodes.length - 1
                    && relevantNodes[selectedNode] != (hasSpecialRow() ? bannerSelected : tree.getLast(hideofflinecontacts))) {
                selectedNode = relevantNodes.length - 2;
            }
        }

        // A changed row index means a wrap or a scroll, so the rows are rebuilt around prev.
        // Otherwise only the offset is checked.
        if (selectedNode != newState) {
            // Scroll to last selected group towards first item or last item in that group
            rebuildRows(prev);
        } else {
            verifyScroll();
            fireEvent(new ComponentEvent(this, 33, null));
            if (bannerSelected != null) {
                if (relevantNodes[selectedNode] == bannerSelected) {
                    bannerSelected.setAutoScroll(true);
                } else {
                    bannerSelected.setAutoScroll(false);
                }
            }
        }

        highlightTime = Clock.getElapsed();
        grabbed = 0;
    }

    public final boolean isAtTop() {
        if (size == 0 || selectedNode != 0) {
            return false;
        }
        return true;
    }

    public final boolean isAtBottom() {
        if (size == 0 || selectedNode != visibleLastItem - 1) {
            return false;
        }
        return true;
    }

    /**
     * Move cursor to the last item.
     */
    public final void selectLast() {
        // Selects the last row, or the last item when there are fewer items than rows. For
        // example, size 5 with 13 rows gives row 4, and row 5 with a banner.
        selectedNode = Math.min(relevantNodes.length, size + (hasSpecialRow() ? 1 : 0)) - 1;
        grabbed = 0;
        if (hasSpecialRow()) {
            rebuildRows(bannerSelected);
        } else {
            rebuildRows(tree.getLast(hideofflinecontacts));
        }
    }

    /**
     * Reset the contextlist.
     */
    public final void resetToTop() {
        selectedNode = 0;
        rebuildRows(null);
    }

    /**
     * Show ads in Chatlist. Plain text if the ad is a text ad, a banner otherwise.
     *
     * @param ad
     *            the ad to show
     */
    public final void setAd(AdModel ad) {
        // Remembers whether the old banner was selected, so the selection moves onto the new one.
        boolean wasSelected = false;
        if (bannerSelected != null && getSelected() == bannerSelected) {
            wasSelected = true;
        }
        // Reassign the banner so on next redraw is shown
        if (ad.getType() == 0) {
            bannerSelected = new TextAdBanner(ad);
        } else {
            bannerSelected = new BannerAdItem(ad);
        }
        bannerSelected.setWidth(width - 5);

        if (wasSelected) {
            rebuildRows(bannerSelected);
        } else {
            rebuildRows(getSelected());
        }
    }

    public final void setSpecialRowShown(boolean show) {
    	// Only hiding is handled here: the banner is dropped and the rows are rebuilt around the
    	// selection.
    	if (!show) {
	        bannerSelected = null;
	        rebuildRows(getSelected());
    	}
    }
}
