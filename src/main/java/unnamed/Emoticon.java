/*
 * Holds one emoticon image, possibly an animated strip cut from a larger picture, plus its text
 * code on each chat network. draw() stamps the last-use time and, while no image is loaded, asks
 * EmoticonTable for it; load() builds the image, and expire() drops one unused for five minutes so
 * a later draw requests it again.
 */
package unnamed;

import com.ralnerex.messenger.EmoticonTable;
import com.ralnerex.messenger.ChatNetwork;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Emoticon implements Animation {
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;
    private Image image;
    private String[] values;
    private int frameIndex;
    private int frameCount;
    private boolean animating;
    private final String path;
    private long lastUsed;

    // Accepts either a plain path or "path/offsetX:offsetY:width:height:frameCount".
    public Emoticon(String str) {
        this.animating = true;
        this.lastUsed = 0L;
        this.values = new String[ChatNetwork.getOrdinalCount()];
        int lastIndexOf;
        // Characters 47 and 58 are '/' and ':'; any slash means the text after the last one holds
        // five numeric fields, so "a/4:8:20:20:3" gives path "a", offsets 4 and 8, a 20 by 20
        // frame and 3 frames. Each search starts one past a field's first character, so every
        // field needs at least one digit.
        if ((lastIndexOf = str.lastIndexOf(47)) != -1) {
            this.path = str.substring(0, lastIndexOf);
            int indexOf = str.indexOf(58, lastIndexOf + 1);
            this.offsetX = Integer.parseInt(str.substring(lastIndexOf + 1, indexOf));
            int i = indexOf + 1;
            int indexOf2 = str.indexOf(58, i + 1);
            this.offsetY = Integer.parseInt(str.substring(i, indexOf2));
            int i2 = indexOf2 + 1;
            int indexOf3 = str.indexOf(58, i2 + 1);
            this.width = Integer.parseInt(str.substring(i2, indexOf3));
            int i3 = indexOf3 + 1;
            int indexOf4 = str.indexOf(58, i3 + 1);
            this.height = Integer.parseInt(str.substring(i3, indexOf4));
            this.frameCount = Integer.parseInt(str.substring(indexOf4 + 1));
            return;
        }
        // A plain path is taken as a single 20 by 20 frame at the image origin.
        this.frameCount = 1;
        this.width = 20;
        this.height = 20;
        this.path = str;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    @Override
    public final void draw(Graphics graphics, int x, int y, int anchor) {
        this.lastUsed = System.currentTimeMillis();
        if (this.image == null) {
            EmoticonTable.requestFrame(this);
        } else if (this.frameCount > 1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Only the horizontal extent is narrowed to one frame width; the vertical clip is kept
            // as it was.
            graphics.clipRect(x, clipY, this.width, clipHeight);
            if (this.animating) {
                // The frame advances every 256 elapsed-clock units: with 3 frames and 1000
                // elapsed, 1000 >> 8 is 3 and 3 % 3 selects frame 0.
                this.frameIndex = ((Clock.getElapsed() >> 8) & 0xffff) % this.frameCount;
            }
            if (this.image != null) {
                // Shifting the strip left by whole frame widths brings the chosen frame under the
                // clip; anchor 20 is TOP | LEFT.
                graphics.drawImage(this.image, x - (this.width * this.frameIndex), y, 20);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (this.image != null) {
            graphics.drawImage(this.image, x, y, 20);
        }
    }

    public final void load() {
        if (this.image == null) {
            Image loadImage;
            // A source no larger than one frame is used as loaded; a null result leaves the image
            // null, so draw() keeps requesting it.
            if ((loadImage = EmoticonTable.loadImage(this.path)) != null && (loadImage.getWidth() > this.width || loadImage.getHeight() > this.height)) {
                // all frames side by side, as draw() shows them
                int stripWidth = this.width * this.frameCount;
                this.image = Image.createImage(stripWidth, this.height);
                Graphics graphics = this.image.getGraphics();
                // -18 marks the background pixels that become transparent below
                graphics.setColor(-18);
                graphics.fillRect(0, 0, stripWidth, this.height);
                // The negative offsets place the source region of the frames at the new image's
                // origin.
                graphics.drawImage(loadImage, -this.offsetX, -this.offsetY, 20);
                int[] iArr = new int[stripWidth * this.height];
                this.image.getRGB(iArr, 0, stripWidth, 0, 0, stripWidth, this.height);
                for (int i = 0; i < iArr.length; i++) {
                    if (iArr[i] == -18) {
                        // Zero is fully transparent once the pixels are rebuilt with alpha below.
                        iArr[i] = 0;
                    }
                }
                this.image = Image.createRGBImage(iArr, stripWidth, this.height, true);
                return;
            }
            this.image = loadImage;
        }
    }

    public final boolean expire() {
        if (System.currentTimeMillis() - this.lastUsed <= 300000) {
            return false;
        }
        this.image = null;
        return true;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    public final String getCode(ChatNetwork chatNetwork) {
        return this.values[chatNetwork.getOrdinal()];
    }

    public final boolean setCode(ChatNetwork chatNetwork, String str) {
        // The first code registered for a network wins; later ones are refused with false.
        if (this.values[chatNetwork.getOrdinal()] != null) {
            return false;
        }
        this.values[chatNetwork.getOrdinal()] = str;
        return true;
    }
}
