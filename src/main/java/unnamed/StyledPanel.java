package unnamed;

import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The concrete panel of the layout and the base of the styled widgets: a container
 * with a visual style (mode), a focus highlight and the theme fonts.
 */
public class StyledPanel extends UiContainer {

    /*
     * Visual style: 0 = plain, 1 = page, 2 = frame, 3 = label, 4 = input box,
     * 5 = button, 6 = blue button, 7 = menu item, 8 = chat line, 9 = gradient,
     * 10 = text ad, 11 = none.
     */
    protected int mode;

    /** Plain, bold and small font of the theme. */
    protected final Font[] fonts;

    private boolean noHighlight;
    private boolean opaque;
    private boolean innerPanel;
    private boolean invalid;

    public StyledPanel(String name, EventListener listener) {
        super(name, listener);

        ThemeLoader theme = ThemeLoader.getInstance();
        // Fonts are read once here; this panel keeps them after any later theme change.
        fonts = new Font[] { theme.getFont(0), theme.getFont(1), theme.getFont(2) };
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public final int getStyle() {
        return mode;
    }

    /** Updates the look after a change of the focus flag. */
    public void applyFocus() {
    }

    public void setAutoScroll(boolean as) {
        // The flag is set before applyFocus, so overrides see the new focus state.
        super.setAutoScroll(as);
        applyFocus();
    }

    /** @param disabled true to draw this item without the focus colours */
    public void setHighlightDisabled(boolean disabled) {
        noHighlight = disabled;
    }

    public final boolean isHighlightDisabled() {
        return noHighlight;
    }

    /** @param opaque true to fill the background (layout attribute transparent="false") */
    public final void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    /** @param invalid true to frame this item in the error colour */
    public final void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /** @param inner true to draw this panel as a framed box inside its parent */
    public final void setInnerPanel(boolean inner) {
        innerPanel = inner;

        if (inner) {
            // Only turning it on sets the 4 pixel margin; off leaves the origin as it is. Call
            // before setWidth and setHeight, which subtract it.
            originX = 4;
            originY = 4;
        }
    }

    public void setWidth(int width) {
        super.setWidth(width);
        // Both margins go: width 100 with originX 4 leaves 92.
        availableWidth = width - (originX << 1);
    }

    public void setHeight(int height) {
        super.setHeight(height);
        availableHeight = height - (originY << 1);
    }

    /*
     * Paints the background of the current style.
     */
    protected void paintContent(Graphics g) {
        // The focus colours need both the focus and no disabled highlight.
        boolean focused = isAutoScroll() && !noHighlight;

        // The white fill comes first, so every style draws on top of it.
        if (opaque || innerPanel) {
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
        }

        switch (mode) {
            case 1:
            case 11:
                break;

            case 2:
                // a frame shows the focus even where the focus colours are hidden (emoticon cells)
                g.setColor(isAutoScroll() ? 0x03a2ef : 0xd6d3dc);
                g.drawRect(x, y, width - 1, height - 1);
                break;

            case 4:
                g.setColor(0xffffff);
                g.fillRect(x + 4, y + 2, width - 8, height - 4);
                g.setColor(focused ? 0x03a2ef : 0x999999);
                // drawRect covers width + 1 pixels, so width - 9 frames exactly the width - 8
                // filled above.
                g.drawRect(x + 4, y + 2, width - 9, height - 5);
                break;

            case 5:
                if (focused) {
                    ThemeLoader.fillGradient(g, x + 4, y + 1, width - 8, height - 2, 0x72d2f7, 0x03a2ef);
                } else {
                    ThemeLoader.fillGradient(g, x + 4, y + 1, width - 8, height - 2, 0xfefefe, 0xcdcdcd);
                }
                g.setColor(0x666666);
                g.drawRoundRect(x + 4, y + 1, width - 9, height - 3, 6, 6);
                break;

            // The reverse of style 5: blue when not focused, light when focused.
            case 6:
                if (focused) {
                    ThemeLoader.fillGradient(g, x + 4, y + 1, width - 8, height - 2, 0xffffff, 0xdef0f7);
                } else {
                    ThemeLoader.fillGradient(g, x + 4, y + 1, width - 8, height - 2, 0x72d2f7, 0x03a2ef);
                }
                g.setColor(0x03a2ef);
                g.drawRoundRect(x + 4, y + 1, width - 9, height - 3, 6, 6);
                break;

            case 9:
                ThemeLoader.fillGradient(g, x, y, width, height, 0xdef0f7, 0xb8e6f7);
                break;

            // Styles 0, 3, 7, 8 and 10: a gradient only while focused.
            default:
                if (focused) {
                    ThemeLoader.fillGradient(g, x, y, width, height, 0x72d2f7, 0x03a2ef);
                }
                break;
        }

        if (innerPanel) {
            g.setColor(0xb8e6f7);
            g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 8, 8);
        }

        // Drawn last, so the error frame covers the style and the inner frame.
        if (invalid) {
            g.setColor(0x9e0a0f);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    protected void paint(Graphics g) {
        // Background first, then the children above it.
        paintContent(g);
        super.paint(g);
    }
}
