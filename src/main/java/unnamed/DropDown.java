package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;

/**
 * Text field whose value is picked from a hidden SelectableMenu child. Game action 8 opens the
 * list, and pressing it again closes it and commits the choice.
 */
public final class DropDown extends TextInputField {
    private final SelectableMenu dropList;
    private final FrameImage arrowIcon;
    private Image[][] arrowImages;
    private boolean pressed = false;
    
    /*
     * Constructs a drop down list.
     * 
     * @param name Component name.
     * @param text Drop down text label.
     * @param items Array of drop down items; the first one is displayed. Optional.
     * @param listener Event listener.
     */
    public DropDown(String name, String text, String[] items, EventListener listener) {
        // Create basic component
        super(name, text, (items == null ? "" : items[0]), listener);
        
        ThemeLoader theme;
        
        theme = ThemeLoader.getInstance();
        // Row 0 holds the corner images used while the field has auto-scroll focus, and row 1 the
        // "-i" set otherwise. Columns are upper right, upper left, bottom right, bottom left,
        // which is the order paint relies on.
        arrowImages = new Image[2][4];
        arrowImages[0][0] = theme.getImage("dd-upr");
        arrowImages[0][1] = theme.getImage("dd-upl");
        arrowImages[0][2] = theme.getImage("dd-botr");
        arrowImages[0][3] = theme.getImage("dd-botl");
        arrowImages[1][0] = theme.getImage("dd-upr-i");
        arrowImages[1][1] = theme.getImage("dd-upl-i");
        arrowImages[1][2] = theme.getImage("dd-botr-i");
        arrowImages[1][3] = theme.getImage("dd-botl-i");

        arrowIcon = new FrameImage("dropdown", 1);
        
        // The list starts hidden and only becomes visible while it is open.
        dropList = new SelectableMenu("", items, null, listener, false, 1, null);
        dropList.fixPosition(true);
        dropList.setVisible(false);
        
        dropList.setSpacing(valueField.height + 3 * ThemeLoader.getInstance().getLineHeight(0));

        // Add dropdown list
        addChild(dropList);
    }
    
    /*
     * Sets the width of the drop down.
     * 
     * @param width Width in pixels.
     */
    public final void setWidth(int width) {
        // Must be set first
        valueField.setWidth(width);
        // Reads valueField.width after valueField.setWidth, so the list matches the field's
        // computed width, not the raw argument.
        dropList.setWidth(valueField.width);
        
        super.setWidth(width);
        
        // Height follows the content: contentHeight plus 7 pixels of padding.
        availableHeight = contentHeight;
        height = availableHeight + 4 + 3;
    }
    
    /*
     * Selects an item by its zero-based index.
     * 
     * @param index Index of the item to select.
     */
    public final void selectIndex(int index) {
        dropList.selectIndex(index);
        
        // Menu items are found by a name equal to the decimal index, e.g. index 2 finds child "2".
        // The value is read back from the menu's selected index, not from the argument.
        setValue(((WrappedTextItem) dropList.findChild(dropList.getSelectedIndex() + "")).getText());
    }
    
    /*
     * Fills the list with the networks that are enabled, and selects the first.
     */
    public final void initList() {
        // Clearing first keeps repeated calls from appending the networks twice.
        dropList.clear();
        
        Enumeration networks = ChatNetwork.enumerateEnabled();
        while (networks.hasMoreElements()) {
            dropList.appendItem(((ChatNetwork) networks.nextElement()).getLabel());
        }
        
        // With no enabled networks the list stays empty and the current value is left unchanged.
        if (dropList.getChildren().size() > 0) {
            selectIndex(0);
        }
    }
    
    /*
     * Selects the item whose label matches, ignoring case.
     * 
     * @param text Label of the item to select.
     */
    public final void selectByText(String text) {
        // Every child must be a WrappedTextItem, and cnt must match its index for selectIndex to
        // pick the same item.
        int cnt = 0;
        
        Enumeration children = dropList.getChildren().elements();
        while (children.hasMoreElements()) {
            WrappedTextItem ti = ((WrappedTextItem) children.nextElement());
            
            // Case-insensitive, and the first match wins. No match leaves the selection unchanged.
            // text must not be null.
            if (ti.getText().toLowerCase().equals(text.toLowerCase())) {
                selectIndex(cnt);
                break;
            }
            
            cnt++;
        }
    }

    /*
    * Sets the target y position for scrolling.
    */
    protected final void scrollParentToSelf() {
        super.scrollParentToSelf();
        
        // Close the open list when this component is no longer selected
        if (!isAutoScroll() && dropList.isVisible()) {
            // Action 8 toggles the list, so this closes it and commits the selected value, just as
            // a key press would.
            handleKey(0, 8);
        }

        // Frame 1 is shown only while the field has focus and the list has items.
        arrowIcon.setState(isAutoScroll() && dropList.getChildren().size() > 0
                ? 1 : 0);
    }

    /*
     * Method for handling pointer events.
     * 
     * @param x Location on x axis.
     * @param y Location on y axis.
     * @param type Event type
     */
    public final void handlePointer(int x, int y, int type) {

        // A type 2 event on the open list sets pressed, which stops the following type 3 from
        // closing it. A type 1 event clears the flag.
        if (type == 1) {
            pressed = false;
        }

        // While the list is open it receives the pointer events
        if (!dropList.isVisible()) {
            // While the list is closed, only type 3 events reach the base field.
            if (type == 3) {
                super.handlePointer(x, y, type);
            }
            
        } else {
            if (type == 1 || type == 2) {
                if (type == 2) {
                    pressed = true;
                }
                dropList.handlePointer(x, y, type);

            } else if (type == 3 && !pressed) {
                // A type 3 event without an earlier type 2 closes the list and commits the
                // selection.
                handleKey(-1, 8);
            }
        }
    }
    
    /*
     * Method that handles key events.
     * 
     * @param keyCode Key code.
     * @param gameAction Game action of the key.
     * @return Whether the input was left unhandled.
     */
    protected final boolean handleKey(int keyCode, int gameAction) {
        // A non-editable drop down handles no keys and reports each one as unhandled by returning
        // true.
        if (isEditable()) {
            if (gameAction == 8) {
                // Skip Empty lists
                if (dropList.getChildren().size() > 0) {
                    // An empty list never opens. Action 8 then falls through to the open-list
                    // check below.
                    dropList.setVisible(!dropList.isVisible());
                    
                    if (!dropList.isVisible()) {
                        // Closing restores layout mode 0, then commits the selected value before
                        // notifying listeners.
                        setLayoutMode(0);
                        
                        String selectedValue = ((WrappedTextItem) dropList.findChild(dropList.getSelectedIndex() + "")).getText();
                        
                        setValue(selectedValue);
                        
                        notifyTextChanged();

                    } else {
                        setLayoutMode(1);
                        // Opening places the list over the value field, at the same width.
                        dropList.setX(valueField.x);
                        dropList.setY(valueField.y);
                        dropList.setWidth(valueField.width);
                    }
                    
                    if (getParent() != null) {
                        // Re-lays out the parent so siblings reflect the open or closed list, then
                        // centers this component in the parent's view.
                        getParent().layoutChildren();
                        getParent().scrollTo(y + (height >> 1));
                    }
                    
                    // false tells the caller the toggle consumed the key.
                    return false;
                }
            }
            
            if (dropList.isVisible()) {
                // While the list is open, every other key goes to it and its result is returned.
                return dropList.handleKey(keyCode, gameAction);
            }
        }
        
        return true;
    }
    
    /*
     * Notifies the listeners about any text changes.
     */
    public final void notifyTextChanged() {
        if (listener != null) {
            // Event type 11 carries the current value as its data.
            listener.dispatch(new ComponentEvent(this, 11, getValue()));
        }
    }
    
    /*
     * Method for painting.
     * 
     * @param g Canvas to paint to.
     */
    protected final void paint(Graphics g) {
        super.paint(g);
        
        if (!dropList.isVisible()) {
            // The arrow button's left edge is 23 pixels in from the field's right edge and 3
            // pixels below its top.
            final int x1 = x + originX + valueField.x + valueField.width - 18 - 5;
            final int y1 = y + originY + valueField.y + 3;
            
            // Arrow button
            int h = valueField.height - 6;
            ThemeLoader.fillGradient(g, x1, y1 + 1, 17, h - 1, 0xfefefe, 0xcdcdcd);
            
            g.setColor(0x666666);
            
            // Left
            g.drawLine(x1, y1, x1, y1 + h);

            // Centers the icon on x1 + 9; e.g. an 8-pixel-wide icon starts at x1 + 5.
            arrowIcon.draw(g, x1 + 9 - (arrowIcon.getWidth() >> 1), y1 + (h >> 1) - (arrowIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            int sx = x + originX + valueField.x + 4;
            // Chooses the image row: 0 while auto-scroll is on, 1 otherwise.
            int i = isAutoScroll() ? 0 : 1;
            
            g.drawImage(arrowImages[i][1], sx, y1 - 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowImages[i][3], sx, y1 + valueField.height - 5 - arrowImages[i][3].getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowImages[i][0], sx + valueField.width - arrowImages[i][0].getWidth() - 8, y1 - 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowImages[i][2], sx + valueField.width - arrowImages[i][2].getWidth() - 8, y1 + valueField.height - 5 - arrowImages[i][2].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /*
     * Retrieves the embedded drop list.
     * 
     * @return Drop list.
     */
    public final SelectableMenu getDropList() {
        return dropList;
    }
    
    public final boolean needsScroll() {
        return dropList.needsScroll();
    }

}
