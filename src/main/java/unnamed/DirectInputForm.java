/*
 * Conversation view that, when the device profile enables direct input, shows a MultiTapTextField
 * below the message area. Layout, sizing, painting and key handling all call ensureDirectInput,
 * which creates the field on first use and reports whether the profile supports it. The message
 * area gives up the field's height plus a 2-pixel gap, and the field sits just below it. Typed
 * text drives setInputVisible, which sends typing notifications for the Conversation held as user
 * data.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.DeviceSettings;
import com.ralnerex.messenger.MessengerSession;

public final class DirectInputForm extends MarkupTextItem {
    private final DeviceSettings profile;

    private MultiTapTextField directInput;

    private boolean inputVisible;

    private final SoftKeyBar softKeys;

    public DirectInputForm(String name) {
        super(name, "", "", null);
        gap = 0;
        scrollable = true;

        profile = MessengerSession.getInstance().getProfile();
        softKeys = MessengerSession.getInstance().getDisplayManager().getSoftKeys();
    }

    public final void layoutChildren() {
        super.layoutChildren();

        // Placed 2 pixels below the message area, matching the gap subtracted in setHeight.
        if (ensureDirectInput())
            directInput.setY(height + 2);
    }

    public final void setWidth(int width) {
        super.setWidth(width);

        if (ensureDirectInput())
            directInput.setWidth(width);
    }

    public final void setHeight(int height) {
        // Example: 200 available with a 30-pixel field leaves 168 for the messages.
        if (ensureDirectInput())
            super.setHeight(height - directInput.getHeight() - 2);
        else
            super.setHeight(height);

    }

    protected final void paint(Graphics gfx) {
        super.paint(gfx);

        if (ensureDirectInput())
            directInput.paint(gfx);
    }

    protected final boolean handleKey(int keyCode, int gameAction) {
        if (ensureDirectInput()) {
            // Arrow keys return true without reaching the text field.
            if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT
                    || gameAction == Canvas.UP || gameAction == Canvas.DOWN)
                return true;

            // FIRE while soft key 1 targets command 23 dispatches the current text as a
            // ComponentEvent and returns false.
            if (gameAction == Canvas.FIRE && 23 == softKeys.getTargetIndex(1)) {
                MessengerSession.getInstance().getEventHandler().dispatch(
                        new ComponentEvent(this, 23, directInput.getText()));

                return false;
            }

            boolean result = directInput.handleKey(keyCode, gameAction);

            // A false result with non-empty text turns the typing state on; this method never
            // turns it off.
            if (!result && !directInput.getText().equals(""))
                setInputVisible(true);

            return result;
        }

        // Without direct input every key returns true.
        return true;
    }

    /**
     * Creates the direct input field on first use when the profile supports direct input.
     */
    private boolean ensureDirectInput() {
        // Once created, the field is kept even if the profile later reports no support.
        boolean directInputSupported = profile.isDirectInput();

        if (directInputSupported) {
            if (directInput == null) {
                directInput = new MultiTapTextField("directInputTxt",
                        MessengerSession.getInstance().getEventHandler());
                directInput.setEnabled(true);
            }
        }

        return directInputSupported;
    }

    /**
     * @return the directInput
     */
    public final MultiTapTextField getDirectInput() {
        return directInput;
    }

    /**
     * @return the inputVisible
     */
    public final boolean isInputVisible() {
        return inputVisible;
    }

    public final boolean isInputEmpty() {
        // Whitespace-only text counts as empty, as does a field not yet created.
        if (directInput == null || directInput.getText().trim().equals(""))
            return true;

        return false;
    }

    /**
     * @param inputVisible
     *            the inputVisible to set
     */
    public final void setInputVisible(boolean inputVisible) {
        // Repeating the current value sends nothing, so notifications go out only on a change.
        if (inputVisible == this.inputVisible)
            return;

        this.inputVisible = inputVisible;

        // User data must be a Conversation. Rooms use the room typing call; other chats need a
        // buddy, or only the flag changes.
        Conversation conv = (Conversation) getUserData();

        if (conv.isRoom()) {
            MessengerSession.getInstance().getConnection().sendTypingRoom(conv, inputVisible);
        } else if (conv.getBuddy() != null) {
            MessengerSession.getInstance().getConnection().sendTyping(conv.getBuddy(), inputVisible);
        }
    }

    public final boolean containsMessages() {
        // Returns true at the first MessageItem child.
        Enumeration en = getChildren().elements();

        while (en.hasMoreElements()) {
            Object obj = en.nextElement();

            if (obj instanceof MessageItem)
                return true;
        }

        return false;
    }
}
