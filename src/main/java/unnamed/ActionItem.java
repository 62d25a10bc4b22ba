/*
 * A text item with mode 4, focus color 0, origin offset 8 by 3, and 4 extra pixels of height after
 * every width change.
 */
package unnamed;

public final class ActionItem extends WrappedTextItem {

    public ActionItem(String name, String text, EventListener eventHandler) {
        super(name, text, null);
        setMode(4);
        setFocusColor(0);
        originX = 8;
        originY = 3;
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        setHeight(height + 4);
    }

}
