/*
 * Implements a bordered panel that sits above the soft-key bar. Its height follows its children's
 * content, up to the screen space that remains. Each setter for x, y, width and height calls
 * updateBounds, which lays out the children, clamps the visible height, moves the panel down onto
 * the soft-key bar unless fixPosition(true) was called, and restarts the slide-in. When content
 * overflows, it scrolls by pointer drag or by up and down game keys through scrollTarget, which
 * paint turns into a scrollbar thumb. paint also draws an optional arrow below the box and halves
 * the slide-in offset on each frame.
 */
package unnamed;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;
import javax.microedition.lcdui.Graphics;

public class ScrollingItem extends UiContainer {
    /**
     * Space left under the box for the arrow: 5 when arrowIndex is above 0, otherwise 1.
     */
    private int bottomInset = 5;
    private int thumbLength;
    private int thumbOffset;
    private ThemeLoader theme;
    /**
     * Pointer y from which the next drag step is measured.
     */
    private int dragStart;
    private int fillColor = 16777215;
    private int topColor = 16777215;
    private int bottomColor = 16777215;
    private int fillHeight = 0;
    private int arrowIndex = -1;
    private int borderColor = 0;
    private int outlineColor = 16777215;
    protected int bottomMargin = 0;
    private boolean compact = false;
    private boolean fixedPosition = false;
    /**
     * Downward offset of the slide-in; paint halves it on each frame until it reaches 0.
     */
    protected int bounceOffset;
    protected boolean animating;
    private boolean showBorder = true;
    private final MainCanvas mainCanvas;

    public ScrollingItem(String label, EventListener listener, MainCanvas mainCanvas) {
        super(label, listener);
        this.setEnabled(false);
        this.mainCanvas = mainCanvas;
        this.originX = 3;
        this.originY = 3;
        this.theme = ThemeLoader.getInstance();
        // The slide-in runs only when the fps setting is above 10; parseInt throws if that setting
        // is not a number.
        this.animating = Integer.parseInt(this.theme.getSetting("fps")) > 10;
    }

    public final void setStyle(int fillColor, int topColor, int bottomColor, int fillHeight, int borderColor, int outlineColor, int arrowIndex) {
        this.fillColor = fillColor;
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.fillHeight = fillHeight;
        this.borderColor = borderColor;
        this.outlineColor = outlineColor;
        this.arrowIndex = arrowIndex;

        if (arrowIndex > 0) {
            this.bottomInset = 5;
        } else {
            this.bottomInset = 1;
        }
    }

    protected void updateBounds() {
        // Width inside the box: the whole width minus originX and 3 pixels on the right.
        this.availableWidth = this.width - 3 - this.originX;
        int softKeyHeight = 0;
        int titleHeight = 0;
        // The soft-key and input bar heights are subtracted only when a session exists.
        if (MessengerSession.isCreated()) {
            softKeyHeight = MessengerSession.getInstance().getDisplayManager().getSoftKeys().getBarHeight();
            titleHeight = MessengerSession.getInstance().getDisplayManager().getInputBar().getHeight();
        }

        // For example, screen 320, bars 30 and 20, bottomInset 5 and margin 0 give 320-30-20-6-5 =
        // 259.
        int maxHeight = Clock.getScreenHeight() - softKeyHeight - titleHeight - 6 - this.bottomInset - this.bottomMargin;

        // Children are laid out first so that contentHeight is current before it is clamped.
        this.layoutChildren();
        this.availableHeight = this.contentHeight;
        if (this.availableHeight > maxHeight) {
            this.availableHeight = maxHeight;
        }

        // The 6 pixels cover top and bottom padding; with 400 content and a limit of 259, height
        // is 259+6+5 = 270.
        this.height = this.availableHeight + 6 + this.bottomInset;
        // The bottom of the panel is placed on the main canvas soft-key bar.
        if (!this.fixedPosition && this.mainCanvas != null) {
            this.y = Clock.getScreenHeight() - this.mainCanvas.getSoftKeys().getBarHeight() - this.height;
        }

        // Each re-layout restarts the slide-in from a full panel height below.
        if (this.animating) {
            this.bounceOffset = this.height;
        }

    }

    public final void setX(int x) {
        super.setX(x);
        this.updateBounds();
    }

    /**
     * Unless fixPosition(true) was called, updateBounds replaces the y set here.
     */
    public final void setY(int y) {
        super.setY(y);
        this.updateBounds();
    }

    public void setWidth(int width) {
        super.setWidth(width);
        this.updateBounds();
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        this.updateBounds();
    }

    public void handlePointer(int pointerX, int pointerY, int type) {
        boolean forward = true;

        // Drag scrolling applies only when content is taller than the visible area; otherwise
        // every pointer event goes to the base class.
        if (this.scrollable && this.contentHeight > this.availableHeight && this.contentHeight > 0) {
            if (type == 1) {
                MainCanvas.pointerTarget = this.getParent();
                this.dragStart = pointerY;
            } else if (type == 2) {
                // Dragging moves the content opposite to the finger: from dragStart 100 to pointer
                // 80, scrollTarget grows by 20. The result is clamped to 0 through contentHeight
                // minus availableHeight.
                this.scrollTarget -= pointerY - this.dragStart;
                if (this.scrollTarget < 0) {
                    this.scrollTarget = 0;
                } else if (this.scrollTarget > this.contentHeight - this.availableHeight) {
                    this.scrollTarget = this.contentHeight - this.availableHeight;
                } else {
                    // dragStart moves only when scrollTarget stayed in range, so after hitting an
                    // edge the next delta is still measured from the last in-range point.
                    this.dragStart = pointerY;
                }

                // Drag moves are not forwarded, so children do not react to them.
                MainCanvas.pointerTarget = this.getParent();
                forward = false;
            }
        }

        if (forward) {
            super.handlePointer(pointerX, pointerY, type);
        }
    }

    public void paint(Graphics g) {
        boolean scrolling;

        // The offset is halved by subtracting half of it; for example, 270 goes to 135, 68, 34,
        // 17, 9, 5, 3, 2, 1 and then 0.
        if (this.animating) {
            if (this.bounceOffset != 0) {
                this.bounceOffset -= this.bounceOffset / 2;
                if (Math.abs(this.bounceOffset) < 2) {
                    this.bounceOffset = 0;
                }
            } else {
                // animating is cleared only on a frame that begins at offset 0. The flag therefore
                // does not change between the translate here and the undoing translate at the end
                // of paint.
                this.animating = false;
            }

            g.translate(0, this.bounceOffset);
        }

        // A fillHeight band at the top blends fillColor into topColor. The rest is solid
        // bottomColor when topColor equals bottomColor, otherwise a gradient from fillColor to
        // bottomColor.
        if (this.fillColor != this.topColor && this.fillHeight >= 1) {
            ThemeLoader.fillGradient(g, this.x + this.originX, this.y + this.originY, this.availableWidth, this.fillHeight, this.fillColor, this.topColor);
            if (this.topColor == this.bottomColor) {
                g.setColor(this.bottomColor);
                g.fillRect(this.x + this.originX, this.y + this.originY + this.fillHeight, this.availableWidth, this.availableHeight - this.fillHeight);
            } else {
                ThemeLoader.fillGradient(g, this.x + this.originX, this.y + this.originY + this.fillHeight, this.availableWidth, this.availableHeight - this.fillHeight, this.fillColor, this.bottomColor);
            }
        } else if (this.fillColor == this.bottomColor) {
            g.setColor(this.fillColor);
            g.fillRect(this.x + this.originX, this.y + this.originY, this.availableWidth, this.availableHeight);
        } else {
            ThemeLoader.fillGradient(g, this.x + this.originX, this.y + this.originY, this.availableWidth, this.availableHeight, this.fillColor, this.bottomColor);
        }

        super.paint(g);
        // Three nested rounded rectangles with corner arcs 10, 12 and 14 draw the border; it stops
        // bottomInset pixels above the bottom edge.
        if (this.showBorder) {
            g.setColor(this.outlineColor);
            g.drawRoundRect(this.x + 2, this.y + 2, this.width - 5, this.height - this.bottomInset - 5, 10, 10);
            g.setColor(this.outlineColor);
            g.drawRoundRect(this.x + 1, this.y + 1, this.width - 3, this.height - this.bottomInset - 3, 12, 12);
            g.setColor(this.borderColor);
            g.drawRoundRect(this.x, this.y, this.width - 1, this.height - this.bottomInset - 1, 14, 14);
        } else {
            g.setColor(this.outlineColor);
            g.drawRect(this.x + 2, this.y + 2, this.width - 5, this.height - this.bottomInset - 5);
        }

        int startx;
        int starty;
        if (this.arrowIndex != -1) {
            // (2*arrowIndex - 1)/6 of the width puts arrows 1, 2 and 3 at one sixth, one half and
            // five sixths; for example, width 240 and arrowIndex 2 give x + 120.
            startx = this.x + ((this.arrowIndex << 1) - 1) * this.width / 6;
            starty = this.y + this.height - 6;
            g.setColor(this.bottomColor);
            // Covers the bottom border in bottomColor where the arrow joins it, so the V opens
            // into the box.
            g.fillRect(startx + 2, starty - 2, 8, 4);
            g.setColor(this.borderColor);
            g.drawLine(startx, starty, startx + 5, starty + 5);
            g.drawLine(startx + 6, starty + 5, startx + 11, starty);
            g.setColor(this.outlineColor);
            g.drawLine(startx, starty - 1, startx + 5, starty + 4);
            g.drawLine(startx + 6, starty + 4, startx + 11, starty - 1);
            g.drawLine(startx, starty - 2, startx + 5, starty + 3);
            g.drawLine(startx + 6, starty + 3, startx + 11, starty - 2);
            g.drawLine(startx + 1, starty - 2, startx + 5, starty + 2);
            g.drawLine(startx + 6, starty + 2, startx + 10, starty - 2);
        }

        // This condition keeps maxScroll above 0 for the division below.
        scrolling = this.scrollable && this.contentHeight > this.availableHeight && this.contentHeight > 0;
        if (scrolling) {
            g.setColor(10066329);
            startx = this.x + this.width - 3;
            starty = this.y + this.originY;
            g.drawLine(startx, starty, startx, starty + this.availableHeight);
            g.setColor(14737632);
            g.drawLine(startx - 1, starty, startx - 1, starty + this.availableHeight - 1);
            // The thumb length is the visible share of the track, with a minimum of one sixteenth
            // of the screen; for example, 200*200/800 = 50.
            this.thumbLength = this.availableHeight * this.availableHeight / this.contentHeight;
            if (this.thumbLength < Clock.getScreenHeight() >> 4) {
                this.thumbLength = Clock.getScreenHeight() >> 4;
            }

            int maxScroll = this.contentHeight - this.availableHeight;
            // For example, availableHeight 200, thumb 50, scrollTarget 300 and maxScroll 600 give
            // offset 150*300/600 = 75.
            this.thumbOffset = (this.availableHeight - this.thumbLength) * this.scrollTarget / maxScroll;
            g.setColor(16777215);
            g.fillRect(startx - 3, starty + 1, 3, this.availableHeight - 1);
            g.setColor(0);

            for(int i = 1; i < 4; ++i) {
                g.drawLine(startx - i, starty + this.thumbOffset, startx - i, starty + this.thumbOffset + this.thumbLength);
            }

            g.setColor(11184810);
            g.drawLine(startx - 4, starty, startx - 4, starty + this.availableHeight - 1);
        }

        // Undoes the translate from the top of paint so that later drawing is not shifted.
        if (this.animating) {
            g.translate(0, -this.bounceOffset);
        }

    }

    public final void hideBorder(boolean hide) {
        this.showBorder = false;
    }

    protected boolean handleKey(int keyCode, int gameAction) {
        // Game actions 1 and 6 are the MIDP UP and DOWN; each step is half the view, but no more
        // than half the overflow.
        if ((gameAction == 1 || gameAction == 6) && this.contentHeight > this.availableHeight) {
            int delta = Math.min(this.availableHeight / 2, (this.contentHeight - this.availableHeight) / 2);
            if (gameAction == 1 && this.scrollTarget > 0) {
                // For example, availableHeight 200 and contentHeight 300 give delta 50, so DOWN
                // from 0 passes 100 + 0 + 50 = 150 to scrollTo.
                this.scrollTo(this.availableHeight / 2 + this.scrollTarget - delta);
            } else if (gameAction == 6 && this.scrollTarget + this.availableHeight < this.contentHeight) {
                this.scrollTo(this.availableHeight / 2 + this.scrollTarget + delta);
            }

            // UP and DOWN are consumed even at an edge, whenever the content overflows.
            return false;
        } else {
            return true;
        }
    }

    /**
     * When fixed, updateBounds keeps the y given by the caller.
     */
    public final void fixPosition(boolean fixed) {
        this.fixedPosition = fixed;
    }
}
