/*
 * A list row showing a primary and a secondary line of markup text, each parsed by RichText into
 * display items whose total width and tallest height ThemeLoader measures. setText stores the raw
 * texts and re-measures them; setSelectedTag only re-measures a variant of the primary text, so
 * passing null restores the stored original. The first child added becomes the parent node unless
 * one is already set.
 */
package unnamed;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;
import java.util.Vector;

public class MarkupTextItem extends StyledPanel {
    private String selectedTag = null;
    private String primaryText;
    private Object[] values;
    private String secondaryText;
    private Object[] secondaryValues;
    private int primaryWidth;
    private int padding;
    private int lineCount;
    private int secondaryWidth;
    private int primaryHeight;
    private int secondaryHeight;
    protected UiContainer parentNode;
    private Object userData;
    private final Vector items;
    private boolean selected = false;

    public MarkupTextItem(String str, String str2, String str3, EventListener eventHandler) {
        super(str, eventHandler);
        setMode(1);
        scrollable = true;
        setText(str2, str3);
        this.items = new Vector();
    }

    public final void setText(String str, String str2) {
        this.primaryText = str;
        this.secondaryText = str2;
        layoutText(str, str2);
    }

    private void layoutText(String str, String str2) {
        ThemeLoader themeLoader = ThemeLoader.getInstance();
        this.values = new RichText(str).toItems(false);
        // The primary width carries a 10-pixel margin and the secondary width below a 2-pixel one;
        // padding and line count are fixed at 5 and 1.
        this.primaryWidth = themeLoader.getTotalWidth(this.values, 0) + 10;
        this.padding = 5;
        this.primaryHeight = themeLoader.getMaxHeight(this.values, 0);
        this.secondaryValues = new RichText(str2).toItems(false);
        this.secondaryWidth = themeLoader.getTotalWidth(this.secondaryValues, 0) + 2;
        this.lineCount = 1;
        this.secondaryHeight = themeLoader.getMaxHeight(this.secondaryValues, 0);
    }

    public final void setSelectedTag(String str) {
        // Layout is redone only when the tag actually changes, including a change to or from null.
        if ((str != null && !str.equals(this.selectedTag)) || (str == null && this.selectedTag != null)) {
            this.selectedTag = str;
            if (str != null) {
                // Replace the leading `...` markup block with an `i<tag>` block
                String str2 = this.primaryText;
                // This finds the second backtick, which closes the leading block: "`x`Hello" with
                // tag "a" becomes "`ia`Hello". With no backtick both searches give -1, so the
                // whole text is kept and the new block is put in front of it.
                int indexOf = str2.indexOf("`", str2.indexOf("`") + 1);
                layoutText(new StringBuffer().append("`i").append(str).append("`").append(this.primaryText.substring(indexOf + 1)).toString(), this.secondaryText);
                return;
            }
            layoutText(this.primaryText, this.secondaryText);
        }
    }

    @Override
    public void addChild(UiContainer uiContainer) {
        super.addChild(uiContainer);
        // Only the first child is adopted, so later children never replace an existing parent
        // node.
        if (this.parentNode == null) {
            this.parentNode = uiContainer;
        }
    }

    public final Object[] getValues() {
        return this.values;
    }

    public final Object[] getSecondaryValues() {
        return this.secondaryValues;
    }

    public final int getPrimaryWidth() {
        return this.primaryWidth;
    }

    public final int getSecondaryWidth() {
        return this.secondaryWidth;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getLineCount() {
        return this.lineCount;
    }

    public final int getPrimaryHeight() {
        return this.primaryHeight;
    }

    public final int getSecondaryHeight() {
        return this.secondaryHeight;
    }

    public UiContainer getParentNode() {
        return this.parentNode;
    }

    public final void setParentNode(UiContainer uiContainer) {
        this.parentNode = uiContainer;
    }

    public final Object getUserData() {
        return this.userData;
    }

    public final void setUserData(Object obj) {
        this.userData = obj;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Only stores the flag; nothing is laid out again here.
     */
    public final void setSelected(boolean z) {
        this.selected = z;
    }

    public final Vector getItems() {
        return getChildren();
    }
}
