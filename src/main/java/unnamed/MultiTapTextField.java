/*
 * Implements a one-line text input for keypad phones. Repeated presses of one digit key step
 * through that digit's row of keyTable, other printable key codes are typed as they are, and a
 * translated placeholder shows until the first edit. The shift, clear and space key codes are
 * chosen once from the "device" theme setting and held in static fields that every instance
 * shares. handleKey changes the StringBuffer only through appendChar and backspace. paint draws
 * the text and caret, and it also ends a pending multi-tap once its one-second window has passed.
 */
package unnamed;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField extends StyledPanel {
    /**
     * Key codes for shift, clear and space, shared by all instances and set by the first
     * constructor; a key a device branch leaves unset keeps 0.
     */
    private static int shiftKey;
    private static int clearKey;
    private static int spaceKey;
    private static boolean keyMapInitialized = false;
    /**
     * Row n holds the characters that digit key n steps through, ending with the digit itself; for
     * example, row 7 gives p, q, r, s, 7.
     */
    private static final char[][] keyTable = new char[][]{{' ', '0'}, {'1', '.', ',', '!', '?'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    private StringBuffer text;
    private boolean upperCase = false;
    private boolean locked = false;
    /**
     * Deadline after which paint ends the pending multi-tap.
     */
    private long tapExpiry;
    /**
     * Digit of the pending multi-tap, or -1 when the next digit press starts a new character.
     */
    private int lastKey = -1;
    /**
     * Position within keyTable[lastKey] of the last character typed.
     */
    private int charIndex;
    private int baseHeight;

    public MultiTapTextField(String label, EventListener listener) {
        super(label, listener);
        setMode(4);
        this.originX = 8;
        this.originY = 3;
        this.text = new StringBuffer();
        // The placeholder text is held in the buffer; getText reports it as empty and the first
        // typed character replaces it.
        this.setText(ThemeLoader.getInstance().getTranslationOrKey("%TXT_DTI_DEFAULT_TEXT%"));
        if (!keyMapInitialized) {
            // fix key mappings for various devices
            ThemeLoader themes = ThemeLoader.getInstance();
            // The device setting is matched by prefix or by model substring.
            String device = themes.getSetting("device");
            boolean blackberry = device.startsWith("blackberry");
            boolean se = device.startsWith("se_");
            boolean nokia = device.startsWith("nokia");
            boolean samsung = device.startsWith("samsung");
            boolean sym = device.indexOf("e61") != -1 || device.indexOf("e62") != -1 || device.indexOf("e90") != -1 || device.indexOf("e70") != -1 || device.indexOf("e71") != -1 || device.indexOf("e72") != -1 || device.indexOf("e80") != -1 || device.indexOf("e81") != -1;

            if (se || samsung) {
                shiftKey = 42;
                spaceKey = 35;
            } else if (sym || blackberry) {
                // these devices only get a clear key, no shift or space key
                clearKey = 8;
            } else if (nokia) {
                shiftKey = 35;
                clearKey = 42;
            } else {
                shiftKey = 42;
                spaceKey = 35;
            }
            keyMapInitialized = true;
        }
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        this.baseHeight = ThemeLoader.getInstance().getLineHeight(0);
        // Height is one line of font 0 plus 8 pixels of padding.
        this.setHeight(this.baseHeight + 8);
    }

    public final void setText(String text) {
        // Emptying the text also ends any pending multi-tap, so the next digit press appends a new
        // character instead of changing the last one.
        if ("".equals(text)) {
            this.lastKey = -1;
        }

        this.text.delete(0, this.text.length());
        this.text.append(text);
    }

    public final String getText() {
        return this.isDefaultText() ? "" : this.text.toString();
    }

    private boolean isDefaultText() {
        return this.text.toString().equals(ThemeLoader.getInstance().getTranslationOrKey("%TXT_DTI_DEFAULT_TEXT%"));
    }

    /**
     * Returns false after acting on the key and true when it leaves the key alone; a locked field
     * acts on no key.
     */
    protected final boolean handleKey(int keyCode, int gameAction) {
        if (this.locked) {
            return true;
        }
        // Shift only flips upperCase for later characters; text already typed keeps its case.
        if (keyCode == shiftKey) {
            this.upperCase = !this.upperCase;
            return false;
        }
        // The clear key or code -8 skips this block and goes to backspace below.
        if (keyCode != clearKey && keyCode != -8) {
            int newValue = -1;
            // Key codes 48 to 57 are the character codes of '0' to '9'.
            switch (keyCode) {
                case 48:
                    newValue = 0;
                    break;
                case 49:
                    newValue = 1;
                    break;
                case 50:
                    newValue = 2;
                    break;
                case 51:
                    newValue = 3;
                    break;
                case 52:
                    newValue = 4;
                    break;
                case 53:
                    newValue = 5;
                    break;
                case 54:
                    newValue = 6;
                    break;
                case 55:
                    newValue = 7;
                    break;
                case 56:
                    newValue = 8;
                    break;
                case 57:
                    newValue = 9;
            }

            if (newValue != -1) {
                // A new digit appends its row's first character. The same digit pressed again
                // before expiry replaces the last character with the next one in the row: for key
                // 2, presses give a, b, c, 2, and a fifth press wraps back to a.
                if (newValue != this.lastKey) {
                    this.appendChar(keyTable[newValue][0]);
                    this.lastKey = newValue;
                    this.charIndex = 0;
                } else {
                    int previousIndex = this.charIndex;
                    this.charIndex = (this.charIndex + 1) % keyTable[newValue].length;
                    if (previousIndex != this.charIndex) {
                        this.backspace();
                    }
                    this.appendChar(keyTable[newValue][this.charIndex]);
                }

                // Each digit press restarts the one-second window for stepping.
                this.tapExpiry = System.currentTimeMillis() + 1000L;
                return false;
            }

            // Other printable codes from 32 to 125, except 96 and the space key, are typed as they
            // are and end any pending multi-tap; digit codes have already returned above.
            if (keyCode >= 32 && keyCode <= 125 && keyCode != 96 && keyCode != spaceKey) {
                this.appendChar((char) keyCode);
                this.lastKey = -1;
                return false;
            }

            // The space key types a space whatever code the device mapping gave it.
            if (keyCode == spaceKey) {
                this.appendChar(' ');
                this.lastKey = -1;
                return false;
            }
            // Unrecognised keys are left for other handlers.
            return true;
        }

        this.backspace();
        this.lastKey = -1;
        return false;
    }

    public final void backspace() {
        // The placeholder is not trimmed, and an empty buffer is left as it is.
        if (!this.isDefaultText() && this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    private void appendChar(char ch) {
        // Typing onto the placeholder clears it first, so the placeholder and typed text do not
        // mix.
        if (this.isDefaultText()) {
            this.text.delete(0, this.text.length());
        }

        if (this.upperCase) {
            ch = Character.toUpperCase(ch);
        }
        this.text.append(ch);
    }

    public final void appendText(String textToAppend) {
        if (this.isDefaultText()) {
            this.text.delete(0, this.text.length());
        }
        this.text.append(textToAppend);
    }

    protected final void paint(Graphics g) {
        long timeNow = System.currentTimeMillis();
        // Expiry is checked only here, so a pending multi-tap lasts until the first repaint after
        // its deadline.
        if (this.lastKey != -1 && this.tapExpiry - timeNow < 0L) {
            this.lastKey = -1;
        }

        int startx = this.x + this.originX;
        int starty = this.y + this.originY;
        // The active colours are used only when isAutoScroll() is true and the field is unlocked.
        int gradStart = this.isAutoScroll() && !this.locked ? 7525111 : 7196919;
        int gradEnd = this.isAutoScroll() && !this.locked ? 238319 : 11986939;
        ThemeLoader.fillGradient(g, this.x, this.y, this.width, this.height, gradStart, gradEnd);
        super.paint(g);
        ThemeLoader theme = ThemeLoader.getInstance();
        String text = this.text.toString();
        int textWidth = theme.measureString(text, ChatNetwork.unknown, 0);
        int ww = this.availableWidth + 2;
        // The clip is saved so that it can be restored after drawing clipped to the text box.
        int oldx = g.getClipX();
        int oldy = g.getClipY();
        int oldwidth = g.getClipWidth();
        int oldheight = g.getClipHeight();
        g.clipRect(startx, starty, ww, this.height);
        // Text wider than the box shifts left so that its end and 3 more pixels stay visible; for
        // example, textWidth 120 in ww 100 gives offset 23.
        int offset = textWidth + 3 > ww ? textWidth + 3 - ww : 0;
        theme.setTextColor(this.isAutoScroll() && !this.isDefaultText() && !this.locked ? 0 : 10066329);
        theme.drawText(g, text, startx - offset, starty + 1, false, false, ChatNetwork.unknown);
        // The caret after the text is drawn only during the first 500 ms of each second, so it
        // blinks.
        if (this.isAutoScroll() && !this.locked && timeNow % 1000L < 500L) {
            g.setColor(0);
            g.drawLine(startx - offset + textWidth + 1, this.y + 4, startx - offset + textWidth + 1, this.y + this.height - 4 - 1);
        }

        // Restores the clip so that later painting is not limited to this box.
        g.setClip(oldx, oldy, oldwidth, oldheight);
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
