/*
 * Implements a text label that wraps its prefix and text into rows of rich-text items, or shows a
 * single row truncated to leave room for an ellipsis. layoutLines builds rawLines, which holds
 * every wrapped row, and wrappedLines, which holds the truncated row. It also sets lineHeight and
 * collapsedHeight. setWidth and setText then size the item from whichever the wrapped flag
 * selects, or from fixedHeight in mode 6. applyFocus passes the focus state to the FrameImage
 * items and to the icon. paint draws the chosen rows and an icon on the right. FIRE or a pointer
 * press dispatches a ComponentEvent to the listener.
 */
package unnamed;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;
import javax.microedition.lcdui.Graphics;

public class WrappedTextItem extends StyledPanel {
    private String text;
    private String prefix = "";
    private Animation icon;
    private int textColor = 0;
    private int focusColor = 16777215;
    protected ChatNetwork network;
    /**
     * Rows drawn when wrapped is true: one truncated row when the text wraps to several rows,
     * otherwise the same array as rawLines.
     */
    protected Object[][] wrappedLines;
    /**
     * Every wrapped row, each an item array from RichText.toItems(true).
     */
    protected Object[][] rawLines;
    protected int collapsedHeight;
    /**
     * Sum of the heights of all rows, or the icon height if that is larger and there is only one
     * row.
     */
    protected int lineHeight;
    /**
     * -1 means the height follows the text; otherwise setWidth and setText use this value.
     */
    private int fixedHeight = -1;
    /**
     * When true, the single truncated row is shown instead of all rows.
     */
    private boolean wrapped = false;
    /**
     * While true, setSingleLine has no effect.
     */
    private boolean layoutLocked = false;
    private boolean selected = false;
    protected int indent = 0;
    private final ThemeLoader theme;
    private int state = 0;
    protected int alignment = 0;
    private int contentWidth;
    private Object userData;

    public WrappedTextItem(String name, String text, EventListener listener) {
        this(name, text, listener, ChatNetwork.unknown);
    }

    public WrappedTextItem(String name, String text, EventListener listener, ChatNetwork network) {
        super(name, listener);
        this.text = text;
        this.setMode(3);
        this.originX = 8;
        this.theme = ThemeLoader.getInstance();
        this.network = network;
    }

    public void setWidth(int width) {
        int oldwidth = this.width;
        super.setWidth(width);
        // Rows are rebuilt only when the width changes, but the height is applied again on every
        // call.
        if (oldwidth != width) {
            this.layoutLines();
        }

        if (this.fixedHeight == -1) {
            // 3 pixels of padding are added to the text height.
            this.setHeight((this.wrapped ? this.collapsedHeight : this.lineHeight) + 3);
        } else {
            this.setHeight(this.fixedHeight);
        }

    }

    public final void setMode(int mode) {
        super.setMode(mode);
        // Mode 6 takes a fixed height of font 0 plus 4 pixels and shows the single row.
        if (mode == 6) {
            this.fixedHeight = this.fonts[0].getHeight() + 4;
            this.wrapped = true;
        }

    }

    public final void setText(String text) {
        // Changing the text rebuilds the rows, resizes the item, and reapplies focus to the new
        // items.
        this.text = text;
        this.layoutLines();
        if (this.fixedHeight == -1) {
            this.setHeight((this.wrapped ? this.collapsedHeight : this.lineHeight) + 3);
        } else {
            this.setHeight(this.fixedHeight);
        }

        this.applyFocus();
    }

    public final void setIcon(Animation icon) {
        this.icon = icon;
        this.applyFocus();
        this.layoutLines();
    }

    protected void layoutLines() {
        // The icon takes its width plus a 7-pixel gap from the wrapping width.
        int iconWidth = this.icon != null ? this.icon.getWidth() + 7 : 0;
        String[] strings = this.theme.wrapText(this.prefix + this.text, this.availableWidth - this.indent - iconWidth, this.network, this.alignment);
        this.rawLines = new Object[strings.length][];
        // Heights are summed row by row, using each row's tallest item.
        this.lineHeight = 0;

        int i;
        for(i = 0; i < strings.length; ++i) {
            RichText text = new RichText(strings[i], this.network);
            this.rawLines[i] = text.toItems(true);
            this.lineHeight += this.theme.getMaxHeight(this.rawLines[i], this.alignment);
        }

        if (strings.length > 1) {
            // The ellipsis and the prefix width are reserved; for example, availableWidth 200,
            // indent 0, ellipsis 10 and prefix 30 leave 160 for the text.
            int collapsedWidth = this.availableWidth - this.indent - ThemeLoader.ellipsisWidths[this.alignment] - this.theme.measureString(this.prefix, this.network, this.alignment) - iconWidth;
            this.theme.wrapText(this.text, collapsedWidth, this.network, this.alignment);
            Object[] collapsedText = RichText.truncate(this.alignment, this.theme, collapsedWidth, this.text, this.network);
            this.wrappedLines = new Object[1][];
            // The prefix is kept whole, ahead of the truncated text, in one combined array.
            Object[] prefixItems = (new RichText(this.prefix, this.network)).toItems(false);
            this.wrappedLines[0] = new Object[prefixItems.length + collapsedText.length];
            System.arraycopy(prefixItems, 0, this.wrappedLines[0], 0, prefixItems.length);

            System.arraycopy(collapsedText, 0, this.wrappedLines[0], prefixItems.length, collapsedText.length);
            this.collapsedHeight = this.theme.getMaxHeight(this.wrappedLines[0], this.alignment);

            if (this.icon != null) {
                this.collapsedHeight = Math.max(this.icon.getHeight(), this.collapsedHeight);
            }
            // A truncated row counts as filling the whole available width.
            this.contentWidth = this.availableWidth;
        } else {
            if (this.icon != null) {
                this.lineHeight = Math.max(this.icon.getHeight(), this.lineHeight);
            }
            this.wrappedLines = this.rawLines;
            this.collapsedHeight = this.lineHeight;
            // A single row reports its real width, including indent and icon space.
            this.contentWidth = this.indent + this.theme.getTotalWidth(this.wrappedLines[0], this.alignment) + iconWidth;
        }

    }

    public void applyFocus() {
        super.applyFocus();
        // FrameImage items get state 1 while isAutoScroll() is true and 0 otherwise.
        int focused = this.isAutoScroll() ? 1 : 0;
        int i;
        if (this.wrapped && this.wrappedLines != null) {
            for(i = 0; i < this.wrappedLines[0].length; ++i) {
                if (this.wrappedLines[0][i] instanceof FrameImage) {
                    ((FrameImage)this.wrappedLines[0][i]).setState(focused);
                }
            }
        } else if (this.rawLines != null) {
            for(i = 0; i < this.rawLines.length; ++i) {
                for(int j = 0; j < this.rawLines[i].length; ++j) {
                    if (this.rawLines[i][j] instanceof FrameImage) {
                        ((FrameImage)this.rawLines[i][j]).setState(focused);
                    }
                }
            }
        }

        // Mode 4 leaves the icon alone; in other modes the cast requires the icon to be a
        // FrameImage.
        if (this.icon == null || this.mode == 4) {
            return;
        }
        ((FrameImage)this.icon).setState(focused);
    }

    public void handlePointer(int pointerX, int pointerY, int type) {
        // A press in mode 5 or 6, or a type 3 event, on an enabled, unfocused item only moves
        // focus here. When focused, type 3 acts as FIRE, and a type 1 press in mode 5 or 6
        // dispatches an event with null data.
        if (type != 3 && (type != 1 || this.mode != 5 && this.mode != 6) || this.isAutoScroll() || !this.isEnabled()) {
            if (type == 3 && this.isAutoScroll()) {
                this.handleKey(-1, 8);
            } else if (type == 1 && (this.mode == 5 || this.mode == 6)) {
                this.listener.dispatch(new ComponentEvent(this, 1, null));
            }
        } else {
            MessengerSession.getInstance().getDisplayManager().setFocus(this);
        }

    }

    protected boolean handleKey(int keyCode, int gameAction) {
        // Game action 8 is the MIDP FIRE; the event carries the full text without the prefix.
        if (gameAction == 8 && this.listener != null) {
            this.listener.dispatch(new ComponentEvent(this, 1, this.text));
            return false;
        } else {
            return true;
        }
    }

    protected void paint(Graphics g) {
        super.paint(g);
        // Highlight-disabled items use textColor. Focused items use focusColor, or a fixed colour
        // in mode 6. State 1 uses another fixed colour.
        this.theme.setTextColor(this.isHighlightDisabled() ? this.textColor : (this.isAutoScroll() ? (this.mode == 6 ? 2731495 : this.focusColor) : (this.state == 1 ? 10357519 : this.textColor)));
        int fullheight = this.y + this.originY;
        if (this.fixedHeight != -1) {
            // With a fixed height, drawing starts at the vertical middle of the item.
            fullheight += this.fixedHeight / 2;
        }

        Object[][] selectedLines = this.wrapped ? this.wrappedLines : this.rawLines;
        int i;
        if (selectedLines != null) {
            for(i = 0; i < selectedLines.length; ++i) {
                // Each drawItems call returns the height it used, which moves y down for the next
                // row. Selected rows start at mid-width, or at the middle of the whole box in mode
                // 6; other rows start at the indent.
                fullheight += this.mode == 6 && this.selected ? this.theme.drawItems(g, selectedLines[i], this.x + (this.originX + this.availableWidth) / 2, fullheight, this.selected, this.fixedHeight != -1, this.alignment) : (this.selected ? this.theme.drawItems(g, selectedLines[i], this.x + this.originX + this.indent + (this.availableWidth >> 1), fullheight, this.selected, this.fixedHeight != -1, this.alignment) : this.theme.drawItems(g, selectedLines[i], this.x + this.originX + this.indent, fullheight, this.selected, this.fixedHeight != -1, this.alignment));
            }
        }

        if (this.icon != null) {
            // The icon sits 2 pixels from the right edge and is centred vertically; for example,
            // availableHeight 20 and icon height 12 give a top of 4.
            this.icon.draw(g, this.x + this.originX + this.availableWidth - this.icon.getWidth() - 2, this.y + this.originY + (this.availableHeight - this.icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

    }

    public final String getText() {
        return this.text;
    }

    /**
     * The rows are not rebuilt here; the prefix shows after the next setText, setIcon or width
     * change. setIndent and setAlignment behave the same way.
     */
    public final void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setFocusColor(int focusColor) {
        this.focusColor = focusColor;
    }

    public final void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * The new value is used the next time setWidth or setText sizes the item.
     */
    public final void setSingleLine(boolean wrapped) {
        if (!this.layoutLocked) {
            this.wrapped = wrapped;
        }
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Both locking and unlocking turn wrapped off.
     */
    public final void lockLayout(boolean lock) {
        this.layoutLocked = lock;
        this.wrapped = false;
    }

    public final void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final int getContentWidth() {
        return this.contentWidth;
    }

    public Object getUserData() {
        return this.userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
