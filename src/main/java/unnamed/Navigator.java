package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ThemeLoader;

/**
 * The overlays above the current screen: soft key menus, alerts and prompts.
 * The top one gets the keys and the pointer.
 */
public final class Navigator {

    private final MainCanvas canvas;
    /**
     * Stack of overlays: the last element is the top one, gets the input and is painted last.
     */
    private final Vector overlays = new Vector();
    private boolean dragged;

    public Navigator(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean isOpen() {
        return !overlays.isEmpty();
    }

    /** Closes every overlay, e.g. when the screen is switched. */
    public final void closeAll() {
        // Unlike close, this leaves the soft keys as they are.
        overlays.removeAllElements();
    }

    final void close(InteractiveItem overlay) {
        overlays.removeElement(overlay);
        canvas.updateSoftKeys();
    }

    private InteractiveItem top() {
        // Throws NoSuchElementException when nothing is open, so callers check isOpen first.
        return (InteractiveItem) overlays.lastElement();
    }

    /** Opens a menu; a menu already open is closed instead, so its soft key toggles it. */
    public final void toggleMenu(SelectableMenu menu) {
        // Only the top is looked at: a menu under an alert is not toggled, a second menu opens
        // above it.
        if (isOpen() && top() instanceof SelectableMenu) {
            close(top());
            return;
        }
        overlays.addElement(menu);
        canvas.updateSoftKeys();
    }

    public final void showAlert(AlertPanel alert) {
        overlays.addElement(alert);
        canvas.updateSoftKeys();
    }

    /** A prompt timed out or was tapped away. */
    public final void closePrompt(PromptItem prompt) {
        close(prompt);
    }

    /** Sets the soft keys of an alert; menus and prompts keep those of the screen. */
    public final boolean handleSoftKeys(SoftKeyBar softKeys) {
        if (top() instanceof AlertPanel) {
            softKeys.setLabel(1, ThemeLoader.getInstance().getTranslationOrKey("%TXT_OK%"), -1, null);
            return true;
        }
        return false;
    }

    /**
     * @return false if the key was consumed
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (!isOpen()) {
            return true;
        }
        InteractiveItem top = top();
        if (top instanceof SelectableMenu) {
            // a choice closes the menu before its command runs, a key it does not use just closes it
            if (gameAction == Canvas.FIRE || keyCode >= '1' && keyCode <= '9') {
                close(top);
            }
            // The menu is still asked after the close above; if it returns true, the second close
            // finds nothing to remove and only refreshes the soft keys.
            if (((SelectableMenu) top).handleKey(keyCode, gameAction)) {
                close(top);
            }
            return false;
        }
        if (top instanceof AlertPanel) {
            ((AlertPanel) top).handleKey(keyCode, gameAction);
            return false;
        }
        // Any other overlay, a prompt: fire closes it, every other key goes on to the screen.
        if (gameAction == Canvas.FIRE) {
            close(top);
            return false;
        }
        return true;
    }

    /**
     * @param x screen x
     * @param y screen y
     * @param type 1 = press, 2 = drag, 3 = release
     * @return true if the event was consumed
     */
    public final boolean handlePointer(int x, int y, int type) {
        if (!isOpen()) {
            return false;
        }
        InteractiveItem top = top();
        // Press starts a gesture, any drag marks it, so a release after a drag picks no menu
        // entry.
        if (type == 1) {
            dragged = false;
        } else if (type == 2) {
            dragged = true;
        }
        if (top.handlePointer(x, y)) {
            // not on the overlay
            if (top instanceof PromptItem) {
                // A tap beside a prompt is left to the screen below.
                return false;
            }
            // Only a press outside counts: it closes a menu; on the soft key bar it acts as FIRE
            // for the overlay.
            if (type == 1) {
                if (top instanceof SelectableMenu) {
                    close(top);
                } else if (y >= Clock.getScreenHeight() - canvas.getSoftKeys().getBarHeight()) {
                    handleKey(-1, Canvas.FIRE);
                }
            }
            return true;
        }
        top.handlePointer(x, y, type);
        // The overlay's pointer code may have closed the menu or opened another overlay; FIRE goes
        // only to this menu if it is still on top.
        if (type == 3 && !dragged && top instanceof SelectableMenu && isOpen() && top() == top) {
            handleKey(-1, Canvas.FIRE);
        }
        return true;
    }

    public final void paint(Graphics g) {
        // Bottom first, so later overlays cover earlier ones.
        for (int i = 0; i < overlays.size(); i++) {
            ((InteractiveItem) overlays.elementAt(i)).paint(g);
        }
    }
}
