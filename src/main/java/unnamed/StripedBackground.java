/*
 * A non-focusable panel painted as a screen-wide striped line: a grey 0x999999 base with white
 * vertical lines on even columns. The stripe image is built in the constructor and rebuilt in
 * paintContent when the screen width changes. It is drawn at the panel's position after the
 * superclass content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StripedBackground extends StyledPanel {

    private Image stripeImage;

    public StripedBackground(String name, EventListener eventHandler) {
        super(name, eventHandler);
        setMode(1);
        setEnabled(false);
        // Set before the image is created, since the image takes its height from this field.
        height = 1;

        stripeImage = Image.createImage(Clock.getScreenWidth(), height);
        Graphics g = stripeImage.getGraphics();
        int stripeWidth = stripeImage.getWidth();
        int stripeHeight = stripeImage.getHeight();
        g.setColor(0x999999);
        g.fillRect(0, 0, stripeWidth, stripeHeight);
        g.setColor(0xFFFFFF);
        // Steps of 2 whiten columns 0, 2, 4 and so on, leaving odd columns grey; a width of 4
        // gives white at 0 and 2.
        for (int i = 0; i < stripeWidth; i += 2) {
            g.drawLine(i, 0, i, stripeHeight);
        }
    }

    protected final void paintContent(Graphics g) {
        super.paintContent(g);
        // Rebuilt only on a width change, using the current height.
        if (stripeImage.getWidth() != Clock.getScreenWidth()) {
            stripeImage = Image.createImage(Clock.getScreenWidth(), height);
            Graphics imageGraphics = stripeImage.getGraphics();
            int stripeWidth = stripeImage.getWidth();
            int stripeHeight = stripeImage.getHeight();
            imageGraphics.setColor(0x999999);
            imageGraphics.fillRect(0, 0, stripeWidth, stripeHeight);
            imageGraphics.setColor(0xFFFFFF);
            for (int i = 0; i < stripeWidth; i += 2) {
                imageGraphics.drawLine(i, 0, i, stripeHeight);
            }
        }

        g.drawImage(stripeImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
