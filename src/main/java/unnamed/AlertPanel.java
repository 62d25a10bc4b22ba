package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

/**
 * An alert over the screen. Type 0 shows a message; type 1 asks a question, and the
 * answer goes to the listener as an event of type 1 (yes) or 2 (no) with the payload.
 * The text is a key of the translations (ALLDISABLED for %TXT_ALLDISABLED%) or the text itself.
 */
public final class AlertPanel extends ScrollingItem implements InteractiveItem {
    private final int type;
    private final Object payload;
    private final WrappedTextItem yes;
    private final WrappedTextItem no;
    private boolean yesFocused = true;

    public AlertPanel(String name, String text, int type, EventListener listener, Object payload) {
        super(name, listener, MessengerSession.getInstance().getDisplayManager());
        setStyle(16777215, 16777215, 16777215, 0, 3355443, 12117751, 0);
        ThemeLoader theme = ThemeLoader.getInstance();
        this.type = type;
        this.payload = payload;
        WrappedTextItem textField = new WrappedTextItem("", theme.getTranslation("%TXT_" + text + "%", text), null);
        textField.setEnabled(false);
        addChild(textField);
        if (type == 1) {
            yes = button("yes", theme.getTranslationOrKey("%TXT_YES%"));
            no = button("no", theme.getTranslationOrKey("%TXT_NO%"));
            yes.setAutoScroll(true);
        } else {
            yes = null;
            no = null;
        }
        setWidth(Clock.getScreenWidth() - 4);
        setX(2);
    }

    private WrappedTextItem button(String name, String text) {
        WrappedTextItem button = new WrappedTextItem(name, text, null);
        button.setMode(5);
        button.setSelected(true);
        addChild(button);
        return button;
    }

    private void answer(boolean accept) {
        MessengerSession.getInstance().getDisplayManager().getOverlayMenu().close(this);
        if (type == 1) {
            listener.dispatch(new ComponentEvent(this, accept ? 1 : 2, payload));
        }
    }

    protected final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            answer(yesFocused);
        } else if (type == 1 && gameAction != Integer.MAX_VALUE) {
            yesFocused = !yesFocused;
            yes.setAutoScroll(yesFocused);
            no.setAutoScroll(!yesFocused);
        }
        return false;
    }

    public final boolean handlePointer(int x, int y) {
        return !containsPoint(x, y);
    }

    /** A tap on a button answers; a message closes on any tap. */
    public final void handlePointer(int x, int y, int type) {
        if (type == 3) {
            x -= this.x + originX;
            y -= this.y + originY - (scrollPos >> 16);
            if (this.type == 0 || yes.containsPoint(x, y)) {
                answer(true);
            } else if (no.containsPoint(x, y)) {
                answer(false);
            }
        }
    }

    public final Object getValue() {
        return payload;
    }
}
