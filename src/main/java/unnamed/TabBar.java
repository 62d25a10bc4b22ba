/*
 * Holds a list of tab pages but keeps only the selected one as its child, laid out below a header
 * strip whose height becomes originY. paint draws one header per tab, the selected one taller and
 * with its primary values, the others with their secondary values, and then the selected page;
 * firstHeaderX shifts the strip left so the selected header fits within the width. A press in the
 * strip or Left and Right pick another tab, and notifySelection then moves the display focus into
 * it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

/**
 * The tab control of a screen: a strip of tab headers above the selected tab page.
 * Left and right, or a tap on a header, select another tab.
 */
public final class TabBar extends StyledPanel {

    private final Vector tabs = new Vector();
    private MarkupTextItem selected;

    public TabBar(String name, EventListener listener) {
        super(name, listener);
        setMode(11);
        scrollable = false;
    }

    public final void addTab(MarkupTextItem tab, boolean select) {
        tabs.addElement(tab);
        // The first tab added becomes selected even when select is false.
        if (select || selected == null) {
            selectTab(tab);
        }
    }

    public final void clearTabs() {
        tabs.removeAllElements();
        removeAllChildren();
        selected = null;
    }

    public final MarkupTextItem findTab(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            MarkupTextItem tab = (MarkupTextItem) tabs.elementAt(i);
            if (name.equals(tab.toString())) {
                return tab;
            }
        }
        return null;
    }

    public final void selectTab(MarkupTextItem tab) {
        if (tab == null || !tabs.contains(tab)) {
            return;
        }
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = tab;
        tab.setSelected(true);
        // Only the selected page is kept as a child; the other tabs live only in the tabs vector.
        removeAllChildren();
        addChild(tab);
        layoutChildren();
    }

    public final MarkupTextItem getSelected() {
        return selected;
    }

    public final Vector getTabList() {
        return tabs;
    }

    /** @return the height of the header strip */
    public final int getTabHeight() {
        int h = ThemeLoader.getInstance().getLineHeight(0);
        for (int i = 0; i < tabs.size(); i++) {
            MarkupTextItem tab = (MarkupTextItem) tabs.elementAt(i);
            // The strip is as tall as the tallest header, primary or secondary, and at least one
            // theme line, plus 6 pixels of border.
            h = Math.max(h, Math.max(tab.getPrimaryHeight(), tab.getSecondaryHeight()));
        }
        return h + 6;
    }

    /** Finds an item on the pages of the tabs. */
    public final UiContainer findItem(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            MarkupTextItem tab = (MarkupTextItem) tabs.elementAt(i);
            UiContainer item = tab instanceof TabContainer ? ((TabContainer) tab).findItemByName(name) : tab.findChild(name);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** Gives the focus to the current item of the selected tab. */
    public final void notifySelection() {
        if (selected != null) {
            UiContainer item = selected instanceof TabContainer ? ((TabContainer) selected).refreshSelection() : selected.getParentNode();
            MessengerSession.getInstance().getDisplayManager().setFocus(item != null ? item : selected);
        }
    }

    public final void setHeight(int height) {
        this.height = height;
        // The header strip takes the top originY pixels and the page gets the rest of the height.
        originY = getTabHeight();
        availableHeight = height - originY;
    }

    public final void layoutChildren() {
        // getTabList hands out the live vector, so a tab can be removed behind this bar's back;
        // the last remaining tab is then selected, and since selectTab lays out again this call
        // returns at once.
        if (selected != null && !tabs.contains(selected)) {
            // the selected tab was taken out of the list
            selected = null;
            removeAllChildren();
            if (!tabs.isEmpty()) {
                selectTab((MarkupTextItem) tabs.lastElement());
                return;
            }
        }
        if (selected != null) {
            selected.setY(0);
            selected.setWidth(availableWidth);
            selected.setHeight(availableHeight);
            selected.layoutChildren();
        }
        updateContentHeight();
    }

    private int headerWidth(MarkupTextItem tab) {
        // The selected header is as wide as its primary width; the others use their secondary
        // width plus padding on both sides.
        return tab == selected ? tab.getPrimaryWidth() : tab.getSecondaryWidth() + (tab.getPadding() << 1);
    }

    /** @return the x of the first header, moved left so that the selected one is in view */
    private int firstHeaderX() {
        // Sums header widths, each plus a 1-pixel gap, from a 2-pixel margin up to and including
        // the selected header. E.g. width 100 and headers 40, 50, 30 with the third selected: end
        // = 2 + 41 + 51 + 31 = 125, so the strip starts at 2 + 100 - 125 = -23 and the selected
        // header ends at the right edge.
        int end = 2;
        for (int i = 0; i < tabs.size(); i++) {
            end += headerWidth((MarkupTextItem) tabs.elementAt(i)) + 1;
            if (tabs.elementAt(i) == selected) {
                break;
            }
        }
        return end > width ? 2 + width - end : 2;
    }

    protected final void paint(Graphics g) {
        ThemeLoader theme = ThemeLoader.getInstance();
        int tx = x + firstHeaderX();
        for (int i = 0; i < tabs.size(); i++) {
            MarkupTextItem tab = (MarkupTextItem) tabs.elementAt(i);
            int w = headerWidth(tab);
            if (tab == selected) {
                g.setColor(0xdef0f7);
                g.fillRoundRect(tx, y + 2, w, originY, 8, 8);
                g.setColor(0x999999);
                g.drawRoundRect(tx, y + 2, w - 1, originY, 8, 8);
                theme.setTextColor(0x000000);
                theme.drawItems(g, tab.getValues(), tx + tab.getPadding(), y + 4, false, false, 0);
            } else {
                ThemeLoader.fillGradient(g, tx, y + 4, w, originY - 4, 0xffffff, 0xb8e6f7);
                g.setColor(0x999999);
                g.drawRect(tx, y + 4, w - 1, originY - 5);
                theme.setTextColor(0x666666);
                theme.drawItems(g, tab.getSecondaryValues(), tx + tab.getPadding(), y + 5, false, false, 0);
            }
            tx += w + 1;
        }
        super.paint(g);
    }

    public final void handlePointer(int x, int y, int type) {
        // Points below the strip go to the page; a press within it walks the headers from
        // firstHeaderX and selects the first one whose right edge lies right of x, so a press left
        // of the first header picks the first tab and one right of the last header picks none.
        if (y >= originY) {
            super.handlePointer(x, y, type);
        } else if (type == 1) {
            int tx = firstHeaderX();
            for (int i = 0; i < tabs.size(); i++) {
                MarkupTextItem tab = (MarkupTextItem) tabs.elementAt(i);
                tx += headerWidth(tab) + 1;
                if (x < tx) {
                    selectTab(tab);
                    notifySelection();
                    return;
                }
            }
        }
    }

    protected final boolean handleKey(int keyCode, int gameAction) {
        if ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) && tabs.size() > 1 && selected != null) {
            // Adding size - 1 and taking the remainder steps back with wrap-around: with 3 tabs,
            // Left from index 0 gives (0 + 2) % 3 = 2, and Right from index 2 gives 3 % 3 = 0.
            int i = tabs.indexOf(selected) + (gameAction == Canvas.LEFT ? tabs.size() - 1 : 1);
            selectTab((MarkupTextItem) tabs.elementAt(i % tabs.size()));
            notifySelection();
            return false;
        }
        if (gameAction == Canvas.FIRE) {
            // fire on an item that does not use it: the middle soft key
            return MessengerSession.getInstance().getDisplayManager().getSoftKeys().activateCenter();
        }
        return true;
    }
}
