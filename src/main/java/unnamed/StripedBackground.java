package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StripedBackground extends Form2 {

    private Image stripeImage;

    public StripedBackground(String name, EventListener eventHandler) {
        super(name, eventHandler);
        setMode(1);
        setEnabled(false);
        height = 1;

        stripeImage = Image.createImage(Clock.getScreenWidth(), height);
        Graphics g = stripeImage.getGraphics();
        int loopEnd = stripeImage.getWidth();
        int itemCount = stripeImage.getHeight();
        g.setColor(0x999999);
        g.fillRect(0, 0, loopEnd, itemCount);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < loopEnd; i += 2) {
            g.drawLine(i, 0, i, itemCount);
        }
    }

    protected final void paintContent(Graphics g) {
        super.paintContent(g);
        if (stripeImage.getWidth() != Clock.getScreenWidth()) {
            stripeImage = Image.createImage(Clock.getScreenWidth(), height);
            Graphics imageGraphics = stripeImage.getGraphics();
            int loopEnd = stripeImage.getWidth();
            int itemCount = stripeImage.getHeight();
            imageGraphics.setColor(0x999999);
            imageGraphics.fillRect(0, 0, loopEnd, itemCount);
            imageGraphics.setColor(0xFFFFFF);
            for (int i = 0; i < loopEnd; i += 2) {
                imageGraphics.drawLine(i, 0, i, itemCount);
            }
        }

        g.drawImage(stripeImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
