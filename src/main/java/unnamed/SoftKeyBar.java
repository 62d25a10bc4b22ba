/*
 * Draws and drives the bottom soft key bar with three label slots: 0 left, 1 center and 2 right.
 * Each slot holds a caption, prepared rich text items and an x position, plus either an event code
 * to dispatch or menu events shown as a popup. Left and right key codes come from theme settings,
 * or from the profile when setting "category" is 3. With none saved, the bar stays inactive until
 * screens 24 and 25 capture the keys. Keys and taps map to slots, and activateLabel opens a
 * SelectableMenu or dispatches through the session's event handler.
 */
package unnamed;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar implements MenuHost {

    private final MainCanvas screen;
    private final MessengerSession app;
    private final ThemeLoader resources;

    private int rightKey;
    private int leftKey;
    /**
     * While false, handleKey works in capture mode instead of matching key codes.
     */
    private boolean active = false;
    private int[] labelX;
    private int labelY;
    /**
     * Prepared rich text per slot; null hides the slot in paint.
     */
    private Object[][] labelTexts;
    /**
     * Caption per slot after truncation; used to skip rebuilding unchanged labels and as
     * dispatched data.
     */
    private String[] labelCaptions;
    /**
     * Nonzero draws the highlight gradient behind a slot.
     */
    private int[] labelFlags;
    /**
     * Event code per slot; negative means no event.
     */
    private int[] labelTargets;
    /**
     * Events whose data strings become the popup menu entries.
     */
    private ComponentEvent[][] labelCommands;
    private int barHeight;
    private Image barImage;

    public SoftKeyBar(MainCanvas screen, MessengerSession app) {
        this.app = app;
        this.screen = screen;
        resources = ThemeLoader.getInstance();
        labelX = new int[3];
        // One line height plus 2 above the bottom; for example, screen height 320 and line height
        // 16 give 302.
        labelY = Clock.getScreenHeight() - resources.getLineHeight(0) - 2;
        labelCaptions = new String[3];
        labelFlags = new int[3];
        labelTexts = new Object[3][];
        labelTargets = new int[3];
        labelCommands = new ComponentEvent[3][];
        barHeight = resources.getLineHeight(0) + 4;

        buildBarImage();
    }

    /**
     * A non-numeric "category" counts as not 3, but a non-numeric leftkey or rightkey setting
     * throws NumberFormatException from this method.
     */
    public final void updateKeys() {
        boolean defaultSoftKeysSet;
        try {
            defaultSoftKeysSet = Integer.parseInt(resources.getSetting("category")) == 3;
        } catch (NumberFormatException e) {
            defaultSoftKeysSet = false;
        }

        if (defaultSoftKeysSet) {
            // Soft key codes come from the profile; without them the keys have to be learned first.
            if (this.app.getProfile().getSavedLeftKey() != 0) {
                this.leftKey = this.app.getProfile().getSavedLeftKey();
                this.rightKey = this.app.getProfile().getSavedRightKey();
                this.active = true;
            } else {
                this.active = false;
            }
        } else {
            this.leftKey = Integer.parseInt(resources.getSetting("leftkey"));
            this.rightKey = Integer.parseInt(resources.getSetting("rightkey"));
            this.active = true;
        }
    }

    /**
     * Fills the bar with 0x333333, then draws the half-height gradient at the bottom and the
     * quarter-height one just above it. For example, barHeight 20 puts barTop at y 10, barBottom
     * at y 5, and leaves rows 0 to 4 flat.
     */
    private void buildBarImage() {
        Image barTop = ThemeLoader.createGradientImage(
                Clock.getScreenWidth(), barHeight/2, 0x1E1E1E, 0x000000);
        Image barBottom = ThemeLoader.createGradientImage(
                Clock.getScreenWidth(), barHeight/4, 0x333333, 0x1E1E1E);
        barImage = Image.createImage(Clock.getScreenWidth(), barHeight);
        Graphics g = barImage.getGraphics();
        g.setColor(0x333333);
        g.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
        g.drawImage(barTop, 0, barHeight - barTop.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(barBottom, 0, barHeight - barBottom.getHeight() - barTop.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public final void clearLabels() {
        setLabel(0, null, -1, null);
        setLabel(1, null, -1, null);
        setLabel(2, null, -1, null);
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * A null label or an empty menu array hides the slot but keeps its old target and commands;
     * activateLabel checks the caption first, so these are not used.
     */
    public final void setLabel(int idx, String label, int event, ComponentEvent[] menuEntries) {
        if (label == null || menuEntries != null && menuEntries.length == 0) {
            labelCaptions[idx] = null;
            labelTexts[idx] = null;
            labelFlags[idx] = 0;
        } else {
            // Labels wider than a third of the screen keep only their first wrapped line plus ".";
            // on a 240 wide screen the limit is 80.
            int maxWidth = Clock.getScreenWidth() / 3;
            if (resources.measureString(label, ChatNetwork.unknown, 0) > maxWidth) {
                String[] pieces = resources.wrapText(label, maxWidth - resources.measureString(".", ChatNetwork.unknown, 0), ChatNetwork.unknown, 0);
                label = new StringBuffer().append(pieces[0]).append(".").toString();
            }
            // Rebuilds only when the caption changes; the target and commands below are updated
            // either way.
            if (!label.equals(labelCaptions[idx])) {
                labelCaptions[idx] = label;
                label = idx == 0 ?
                        new StringBuffer().append("`c").append(Integer.toHexString(0xFFFFFF)).append("`").append(label).toString() :
                        idx == 1 ?
                                new StringBuffer().append("`c").append(Integer.toHexString(0x999999)).append("`").append(label).toString() :
                                new StringBuffer().append("`c").append(Integer.toHexString(0xFFFFFF)).append("`").append(label).toString();

                // Left is at 2, center at (W - w) >> 1, since >> binds looser than -, and right at
                // W - w - 2. For example, W 240 and w 60 give 90 and 178.
                labelX[idx] = idx == 0 ?
                        2 :
                        idx == 1 ?
                                Clock.getScreenWidth() - resources.measureString(label, ChatNetwork.unknown, 0) >> 1 :
                                Clock.getScreenWidth() - resources.measureString(label, ChatNetwork.unknown, 0) - 2;

                labelTexts[idx] = new RichText(label).toItems(false);
            }

            labelTargets[idx] = event;
            labelCommands[idx] = menuEntries;
        }
    }

    /**
     * Recomputes the bar image and label positions from the stored captions; barHeight itself is
     * left as it is.
     */
    public final void relayout() {
        buildBarImage();

        labelY = Clock.getScreenHeight() - resources.getLineHeight(0) - 2;
        labelX[0] = 2;

        String centerText = new StringBuffer().append("`c").append(Integer.toHexString(0xA9CBEC)).append("`").append(labelCaptions[1]).toString();
        labelX[1] = Clock.getScreenWidth() - resources.measureString(centerText, ChatNetwork.unknown, 0) >> 1;

        String rightText = new StringBuffer().append("`c").append(Integer.toHexString(0xFFFFFF)).append("`").append(labelCaptions[2]).toString();
        labelX[2] = Clock.getScreenWidth() - resources.measureString(rightText, ChatNetwork.unknown, 0) - 2;
    }

    public final void handlePointer(int x, int y, int type) {
        handleTap(x, y, type);
    }

    /**
     * Only type 1 below labelY counts, and the screen is split into thirds; with width 240, x
     * under 80 is left, over 160 is right, and the rest is center. Returns true when the tap was
     * handled, and then makes this bar the pointer target.
     */
    public final boolean handleTap(int x, int y, int type) {
        boolean didPopupMenu = false;

        if (type == 1) {
            if (y >= labelY) {
                if (x < Clock.getScreenWidth() / 3) {
                    if (!active) {
                        didPopupMenu = !handleKey(leftKey);
                    } else {
                        activateLabel(0);
                        didPopupMenu = true;
                    }
                } else if (x > (Clock.getScreenWidth() << 1) / 3) {
                    if (!active) {
                        didPopupMenu = !handleKey(rightKey);
                    } else {
                        activateLabel(2);
                        didPopupMenu = true;
                    }
                } else  {
                    didPopupMenu = !activateLabel(1);
                }
                if (didPopupMenu) {
                    MainCanvas.pointerTarget = this;
                }
            }
        }

        return didPopupMenu;
    }

    /**
     * Returns false when the key was consumed. While inactive, screen 24 captures the left key and
     * screen 25 captures the right key, saves the profile and activates the bar, each firing its
     * slot; other screens leave the key unhandled.
     */
    public final boolean handleKey(int key) {
        if (!active) {
            // Screens 24 and 25 record the left and right soft key codes.
            if (screen.getCurrentScreenIndex() == 24) {
                // updateKeys treats a saved left key of 0 as not learned, so 0 is stored as -999.
                if (key == 0) {
                    key = -999;
                }
                leftKey = key;
                app.getProfile().setSavedLeftKey(key);
                activateLabel(0);
            } else if (screen.getCurrentScreenIndex() == 25) {
                if (key == 0) {
                    key = -999;
                }
                rightKey = key;
                app.getProfile().setSavedRightKey(key);
                app.getProfile().save();
                active = true;
                activateLabel(2);
            } else {
                return true;
            }
            return false;
        }

        if (key == leftKey) {
            activateLabel(0);
            return false;
        } else if (key == rightKey) {
            activateLabel(2);
            return false;
        }
        return true;
    }

    /**
     * The center slot has no key code, so callers trigger it explicitly.
     */
    public final boolean activateCenter() {
        return activateLabel(1);
    }

    /**
     * Returns false when it acted. A menu takes priority over an event code, and each menu event's
     * data must be a String, because it is cast to be the entry text.
     */
    private boolean activateLabel(int labelIdx) {
        if (labelCaptions[labelIdx] != null) {
            if (labelCommands[labelIdx] != null) {
                // Popup menu
                final String[] menuEntries = new String[labelCommands[labelIdx].length];
                for (int i = 0; i < menuEntries.length; i++) {
                    menuEntries[i] = (String) labelCommands[labelIdx][i].getData();
                }
                final SelectableMenu popup = new SelectableMenu("", menuEntries, labelCommands[labelIdx], app.getEventHandler(), true, 0, screen);
                // 80 percent of the screen width, so a 240 wide screen gives 192.
                popup.setItemWidth(Clock.getScreenWidth() * 80 / 100);
                popup.setX(1);
                screen.toggleMenu(popup);
                return false;
            } else if (labelTargets[labelIdx] >= 0) {
                // Send a command
                app.getEventHandler().dispatch(new ComponentEvent(screen, labelTargets[labelIdx], labelCaptions[labelIdx]));
                return false;
            }
        }
        return true;
    }

    /**
     * Updates bar size and label row; label x positions are recomputed only by relayout.
     */
    public final void resize() {
        barHeight = resources.getLineHeight(0) + 4;
        labelY = Clock.getScreenHeight() - resources.getLineHeight(0) - 2;
        buildBarImage();
    }

    public final int getBarHeight() {
        return barHeight;
    }

    /**
     * Draws the bar image at the bottom, two separator lines on its top edge, then each visible
     * slot; a highlighted slot gets a gradient a third of the screen plus 4 pixels wide.
     */
    public final void paint(Graphics g) {
        g.drawImage(barImage, 0, Clock.getScreenHeight() - barHeight, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x000000);
        g.drawLine(0, Clock.getScreenHeight() - barHeight, Clock.getScreenWidth(), Clock.getScreenHeight() - barHeight);
        g.setColor(0x636363);
        g.drawLine(0, Clock.getScreenHeight() - barHeight + 1, Clock.getScreenWidth(), Clock.getScreenHeight() - barHeight + 1);

        for (int i = 0; i < 3; i++) {
            if (labelTexts[i] != null) {
                if (labelFlags[i] != 0) {
                    ThemeLoader.fillGradient(
                            g, labelX[i] - 2, Clock.getScreenHeight() - barHeight + 2,
                            (Clock.getScreenWidth() / 3) + 4, barHeight - 2, 0x606060, 0x4D4D4D);
                }

                resources.drawItems(
                        g, labelTexts[i], labelX[i], labelY, false, false, 0);
            }
        }
    }

    /**
     * Both arguments are ignored; only the left slot is marked so paint highlights it.
     */
    public final void resetSelection(int i, int j) {
        labelFlags[0] = -1;
    }

    /**
     * Ignores its argument and returns the center slot's event code.
     */
    public final int getTargetIndex(int i) {
        return labelTargets[1];
    }

    /**
     * The bar works in screen coordinates, so the origin is zero and the conversions below return
     * their input.
     */
    public final int getOriginX() {
        return 0;
    }

    public final int getOriginY() {
        return 0;
    }

    public final int toLocalY(int screenY) {
        return screenY;
    }

    public final int toLocalX(int screenX) {
        return screenX;
    }
}
