/*
 * A transient prompt row with an icon at left and a non-editable wrapped text field beside it,
 * inside a scrolling item. Once the inherited animation has stopped, the first paint sets a
 * deadline and a later paint past it asks the navigator to close the prompt; while disabled, a
 * pointer press closes it at once.
 */
package unnamed;

import com.ralnerex.messenger.MessengerSession;
import javax.microedition.lcdui.Graphics;

public final class PromptItem extends ScrollingItem implements InteractiveItem {
    private final WrappedTextItem textField;
    private final Animation icon;
    private final Navigator navigator;
    private final Object payload;
    private boolean disabled = false;
    private int timeoutMillis = 2000;
    private long deadline;

    public PromptItem(String id, String text, String iconName, EventListener eventHandler, Object value, Navigator navigator) {
        super(id, eventHandler, MessengerSession.getInstance().getDisplayManager());
        setStyle(16777215, 16777215, 16777215, 0, 3355443, 12117751, 0);
        this.payload = value;
        this.navigator = navigator;
        this.icon = new FrameImage(iconName, 1);
        this.textField = new WrappedTextItem("", text, eventHandler);
        this.textField.setAlignment(2);
        this.textField.setEnabled(false);
        addChild(this.textField);
        setX(2);
        setWidth(Clock.getScreenWidth() - 4);
    }

    @Override
    protected final void updateContentHeight() {
        super.updateContentHeight();
        // Content is the text height plus 3, but at least the icon height plus 10; with a 20-pixel
        // icon and 12 pixels of text, 15 is raised to 30.
        this.contentHeight = this.contentHeight + 3 < this.icon.getHeight() + 10 ? this.icon.getHeight() + 10 : this.contentHeight + 3;
    }

    @Override
    public final void layoutChildren() {
        this.textField.setWidth((this.availableWidth - this.icon.getWidth()) - 4);
        this.textField.setX(this.icon.getWidth() + 4);
        int textHeight = this.textField.getHeight();
        if (textHeight < this.icon.getHeight()) {
            // Shorter text is centred against the icon below the 5-pixel top inset: a 20-pixel
            // icon and 10-pixel text give y = 5 + 5 = 10.
            this.textField.setY(5 + ((this.icon.getHeight() - textHeight) / 2));
        } else {
            this.textField.setY(3);
        }
        updateContentHeight();
    }

    @Override
    public final boolean handlePointer(int i, int i2) {
        if (this.disabled) {
            this.navigator.closePrompt(this);
            return false;
        }
        return true;
    }

    @Override
    public final void handlePointer(int pointerX, int pointerY, int type) {
        super.handlePointer(pointerX, pointerY, type);
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.animating) {
            // The bounce offset moves only the icon and is undone right after, leaving later
            // drawing unshifted.
            graphics.translate(0, this.bounceOffset);
        }
        this.icon.draw(graphics, this.x + this.originX + 5, this.y + this.originY + 5, 20);
        if (this.animating) {
            graphics.translate(0, -this.bounceOffset);
        }
        if (!this.animating && this.deadline == 0) {
            // The deadline is fixed once, so setTimeout only takes effect before the first paint
            // after the animation ends.
            this.deadline = Clock.getElapsed() + ((long) this.timeoutMillis);
        } else if (!this.animating && this.deadline < Clock.getElapsed()) {
            this.navigator.closePrompt(this);
        }
    }

    @Override
    public final Object getValue() {
        return this.payload;
    }

    public final void setTimeout(int millis) {
        this.timeoutMillis = millis;
    }

    public final void disable(boolean flag) {
        this.disabled = flag;
    }
}
