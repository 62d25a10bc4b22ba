/*
 * Holds a list of tab panels and shows only the selected one as its single real child. The first
 * tab added becomes selected. selectTab swaps the child in, sizes it to this container, lays it
 * out, and calls refreshSelection. That picks the focused node (parentNode) from the tab or its
 * first enabled child and gives only that node auto-scroll. selectedIndex is -1 with no selection.
 * When other tabs are removed it is recomputed so it still points at the same tab.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TabContainer extends MarkupTextItem {

    private final Vector tabs = new Vector();

    private int selectedIndex = -1;

    public TabContainer(String name, String textValue, String tabWidthSignature, EventListener handler) {
        super(name, textValue, tabWidthSignature, handler);
        scrollable = false;
        // Tabs added later are given this same mode 11.
        setMode(11);
    }

    public final void addChild(UiContainer tab) {
        // Tabs start disabled, so refreshSelection focuses the tab itself only if it is enabled
        // later.
        tab.setEnabled(false);

        if (tab instanceof StyledPanel)
            ((StyledPanel) tab).setMode(11);

        tabs.addElement(tab);

        // Only the first tab is selected automatically; later ones leave the selection alone.
        if (tabs.size() == 1)
            selectTab(0);
    }

    public final boolean replaceTab(UiContainer newTab) {
        for (int i = 0; i < tabs.size(); i++) {
            UiContainer tab = (UiContainer) tabs.elementAt(i);

            // Matches by name and replaces only the first match; if that tab was shown, it is
            // reselected so the new panel becomes the visible child.
            if (newTab.name.equals(tab.name)) {
                tabs.removeElementAt(i);
                tabs.insertElementAt(newTab, i);

                if (selectedIndex == i)
                    selectTab(i);

                return true;
            }
        }

        return false;
    }

    private void selectTab(int tabIndex) {
        // An index past the end is ignored and the current selection stays.
        if (tabs.size() > tabIndex) {
            super.removeAllChildren();
            UiContainer tab = (UiContainer) tabs.elementAt(tabIndex);
            super.addChild(tab);

            // The tab gets the container's size before its own layout, then the container lays
            // itself out.
            if (tab.getHeight() != height)
                tab.setHeight(height);

            if (tab.getWidth() != width)
                tab.setWidth(width);

            tab.layoutChildren();
            selectedIndex = tabIndex;
            refreshSelection();
            layoutChildren();
        }
    }

    /**
     * An unknown name leaves the selection unchanged.
     */
    public final void selectTabByName(String tabName) {
        for (int i = 0; i < tabs.size(); i++) {
            UiContainer tab = (UiContainer) tabs.elementAt(i);

            if (tab.name.equals(tabName)) {
                selectTab(i);
                return;
            }
        }
    }

    public final String getSelectedName() {
        String result = null;

        if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
            UiContainer tab = getSelectedTab();
            result = tab.name;
        }

        return result;
    }

    public final StyledPanel findTabByName(String tabName) {
        for (int i = 0; i < tabs.size(); i++) {
            // Every tab must be a StyledPanel here, or the cast throws.
            StyledPanel element = (StyledPanel) tabs.elementAt(i);

            if (element.name.equals(tabName))
                return element;
        }

        return null;
    }

    public final void removeChild(UiContainer tab) {
        // Captured before removal because removing shifts later indices.
        UiContainer selectedTab = selectedIndex != -1 ? getSelectedTab() : null;

        tabs.removeElement(tab);

        if (selectedIndex != -1) {
            // Removing the shown tab selects the first remaining one, or clears the view when none
            // remain. Otherwise the index is found again: with A, B, C and C selected (2),
            // removing A gives 1.
            if (selectedTab == tab) {
                if (tabs.size() > 0) {
                    selectTab(0);
                } else {
                    super.removeAllChildren();
                    selectedIndex = -1;
                }
            } else {
                selectedIndex = tabs.indexOf(selectedTab);
            }
        }
    }

    public final void removeAllChildren() {
        tabs.removeAllElements();
        super.removeAllChildren();
        selectedIndex = -1;
    }

    /**
     * Searches two levels, tab by tab: first the tab's own name, then its direct children, which
     * must be UiContainers.
     */
    public final UiContainer findItemByName(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            UiContainer tab = (UiContainer) tabs.elementAt(i);
            if (tab.name.equals(name))
                return tab;
            Enumeration en = tab.getChildren().elements();

            while (en.hasMoreElements()) {
                UiContainer widget = (UiContainer) en.nextElement();

                if (widget.name.equals(name))
                    return widget;
            }
        }

        return null;
    }

    /**
     * The selected tab is resized and laid out before the container stores its own height.
     */
    public final void setHeight(int areaAvailable) {
        if (selectedIndex != -1) {
            getSelectedTab().setHeight(areaAvailable);
            getSelectedTab().layoutChildren();
        }
        super.setHeight(areaAvailable);
    }

    public final void setWidth(int availableWidth) {
        if (selectedIndex != -1) {
            getSelectedTab().setWidth(availableWidth);
            getSelectedTab().layoutChildren();
        }
        super.setWidth(availableWidth);
    }

    public final boolean isFirstTabSelected() {
        if (selectedIndex == 0)
            return true;

        return false;
    }

    /**
     * Returns the node that now has focus, or null. The previous node loses auto-scroll first, so
     * afterwards at most the new node has it.
     */
    public final UiContainer refreshSelection() {
        if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
            Vector children = getSelectedTab().getChildren();

            if (parentNode != null)
                parentNode.setAutoScroll(false);

            parentNode = null;

            if (getSelectedTab().isEnabled()) {
                parentNode = getSelectedTab();
            }

            // An enabled tab is not among its own children, so it is replaced by its first enabled
            // child when one exists. If no child is enabled, the tab keeps focus. Every child not
            // chosen has auto-scroll turned off.
            if (children.isEmpty() == false && children.contains(parentNode) == false) {
                boolean found = false;

                for (int i = 0; i < children.size(); i++) {
                    UiContainer container = (UiContainer) children.elementAt(i);

                    if (found == false && container.isEnabled()) {
                        found = true;
                        parentNode = container;
                    } else {
                        container.setAutoScroll(false);
                    }
                }

                getSelectedTab().scrollParentToSelf();
            }

            if (parentNode != null)
                parentNode.setAutoScroll(true);
        }

        return parentNode;
    }

    private UiContainer getSelectedTab() {
        // selectedIndex must be within range.
        return (UiContainer) tabs.elementAt(selectedIndex);
    }
}
