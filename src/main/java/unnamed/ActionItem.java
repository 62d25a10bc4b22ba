package unnamed;

public final class ActionItem extends WrappedTextItem {

    public ActionItem(String name, String text, EventHandler eventHandler) {
        super(name, text, null);
        setMode(4);
        setFocusColor(0);
        iconSize = 8;
        textGap = 3;
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        setHeight(height + 4);
    }

}
