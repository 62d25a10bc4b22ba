package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TabContainer extends MarkupTextItem {

    private final Vector tabs = new Vector();

    private int selectedIndex = -1;

    public TabContainer(String name, String textValue, String tabWidthSignature, EventListener handler) {
        super(name, textValue, tabWidthSignature, handler);
        scrollable = false;
        setLayoutMode(11);
    }

    public final void addTab(UiContainer tab) {
        tab.setEnabled(false);

        if (tab instanceof Widget)
            ((Widget) tab).setLayoutMode(11);

        tabs.addElement(tab);

        if (tabs.size() == 1)
            selectTab(0);
    }

    public final boolean replaceTab(UiContainer newTab) {
        for (int i = 0; i < tabs.size(); i++) {
            UiContainer tab = (UiContainer) tabs.elementAt(i);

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
        if (tabs.size() > tabIndex) {
            super.removeAllChildren();
            UiContainer tab = (UiContainer) tabs.elementAt(tabIndex);
            super.addChild(tab);

            if (tab.getHeight2() != height)
                tab.setHeight(height);

            if (tab.getWidth2() != width)
                tab.setWidth(width);

            tab.layoutChildren();
            selectedIndex = tabIndex;
            refreshSelection();
            layoutChildren();
        }
    }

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

    public final Widget findTabByName(String tabName) {
        for (int i = 0; i < tabs.size(); i++) {
            Widget element = (Widget) tabs.elementAt(i);

            if (element.name.equals(tabName))
                return element;
        }

        return null;
    }

    public final void removeTab(UiContainer tab) {
        UiContainer selectedTab = getSelectedTab();

        tabs.removeElement(tab);

        if (selectedIndex != -1) {
            if (selectedTab == tab) {
                if (tabs.size() > 0) {
                    selectTab(0);
                } else {
                    super.removeAllChildren();
                    selectedIndex = -1;
                }
            }
        }
    }

    public final void removeAllChildren() {
        tabs.removeAllElements();
        super.removeAllChildren();
        selectedIndex = -1;
    }

    public final UiContainer findItemByName(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            UiContainer tab = (UiContainer) tabs.elementAt(i);
            Enumeration en = tab.getChildren().elements();

            while (en.hasMoreElements()) {
                UiContainer widget = (UiContainer) en.nextElement();

                if (widget.name.equals(name))
                    return widget;
            }
        }

        return null;
    }

    public final void setHeight(int areaAvailable) {
        getSelectedTab().setHeight(areaAvailable);
        getSelectedTab().layoutChildren();
        super.setHeight(areaAvailable);
    }

    public final void setWidth(int availableWidth) {
        getSelectedTab().setWidth(availableWidth);
        getSelectedTab().layoutChildren();
        super.setWidth(availableWidth);
    }

    public final boolean isFirstTabSelected() {
        if (selectedIndex == 0)
            return true;

        return false;
    }

    public final UiContainer refreshSelection() {
        if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
            Vector children = getSelectedTab().getChildren();

            if (activeTab != null)
                activeTab.setAutoScroll(false);

            activeTab = null;

            if (getSelectedTab().isEnabled()) {
                activeTab = getSelectedTab();
            }

            if (children.isEmpty() == false && children.contains(activeTab) == false) {
                boolean found = false;

                for (int i = 0; i < children.size(); i++) {
                    UiContainer container = (UiContainer) children.elementAt(i);

                    if (found == false && container.isEnabled()) {
                        found = true;
                        activeTab = container;
                    } else {
                        container.setAutoScroll(false);
                    }
                }

                getSelectedTab().scrollParentToSelf();
            }

            if (activeTab != null)
                activeTab.setAutoScroll(true);
        }

        return activeTab;
    }

    private UiContainer getSelectedTab() {
        return (UiContainer) tabs.elementAt(selectedIndex);
    }
}
