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

    public PromptItem(String str, String str2, String str3, EventListener eventHandler, Object obj, Navigator navigator) {
        super(str, eventHandler, MessengerSession.getInstance().getDisplayManager());
        setStyle(16777215, 16777215, 16777215, 0, 3355443, 12117751, 0);
        this.payload = obj;
        this.navigator = navigator;
        this.icon = new FrameImage(str3, 1);
        this.textField = new WrappedTextItem("", str2, eventHandler);
        this.textField.setAlignment(2);
        this.textField.setEnabled(false);
        addChild(this.textField);
        setX(2);
        setWidth(Clock.getScreenWidth() - 4);
    }

    @Override
    protected final void updateContentHeight() {
        super.updateContentHeight();
        this.contentHeight = this.contentHeight + 3 < this.icon.getHeight() + 10 ? this.icon.getHeight() + 10 : this.contentHeight + 3;
    }

    @Override
    public final void layoutChildren() {
        this.textField.setWidth((this.availableWidth - this.icon.getWidth()) - 4);
        this.textField.setX(this.icon.getWidth() + 4);
        int textHeight = this.textField.getHeight();
        if (textHeight < this.icon.getHeight()) {
            this.textField.setY(5 + ((this.icon.getHeight() - textHeight) / 2));
        } else {
            this.textField.setY(3);
        }
        updateContentHeight();
    }

    @Override
    public final boolean handlePointer(int i, int i2) {
        if (this.disabled) {
            this.navigator.handlePrompt(this);
            return false;
        }
        return true;
    }

    @Override
    public final void handlePointer(int i, int i2, int i3) {
        super.handlePointer(i, i2, i3);
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.animating) {
            graphics.translate(0, this.bounceOffset);
        }
        this.icon.draw(graphics, this.x + this.originX + 5, this.y + this.originY + 5, 20);
        if (this.animating) {
            graphics.translate(0, -this.bounceOffset);
        }
        if (!this.animating && this.deadline == 0) {
            this.deadline = Clock.getElapsed() + ((long) this.timeoutMillis);
        } else if (!this.animating && this.deadline < Clock.getElapsed()) {
            this.navigator.handlePrompt(this);
        }
    }

    @Override
    public final Object getValue() {
        return this.payload;
    }

    public final void setTimeout(int i) {
        this.timeoutMillis = i;
    }

    public final void disable(boolean z) {
        this.disabled = z;
    }
}
