/*
 * Shows one ad image from an AdModel, centered within the panel when the panel is larger. A blue
 * gradient is painted behind the image while isAutoScroll holds and highlighting is not disabled.
 * Game action 8, or a pointer event of type 3, opens the ad through BannerRefresher. The other
 * Advertisable methods return fixed values or do nothing.
 */
package unnamed;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BannerAdItem extends StyledPanel implements Advertisable {

    private AdModel banner;

    public BannerAdItem(AdModel adModel) {
        this(adModel, MessengerSession.getInstance().getEventHandler());
    }

    private BannerAdItem(AdModel banner, EventListener eventHandler) {
        super("BannerAd", eventHandler);
        this.banner = banner;
        setEnabled(true);
        Image image = banner.getImage();
        setHeight(image.getHeight());
    }

    public final void paint(Graphics g) {
        if (isAutoScroll() && !isHighlightDisabled()) {
            ThemeLoader.fillGradient(g, x-4, y, width+4, height, 0x72D2F7, 0x03A2EF);
        }
        Image image = banner.getImage();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. For example, width 120 with an image 100 wide
        // draws at x + 10; a narrower panel draws at x.
        g.drawImage(image,
                width > image.getWidth() ? x + (width-image.getWidth()) / 2 : x,
                height > image.getHeight() ? y + (height-image.getHeight()) / 2 : y,
                20);
    }

    protected final void paintContent(Graphics g) {
        paint(g);
    }

    /**
     * Pointer type 3 is routed through handleKey as game action 8, so taps and keys share the same
     * opening path.
     */
    public final void handlePointer(int pointerX, int pointerY, int type) {
        if (type == 3) {
            handleKey(-1, 8);
        }
    }

    /**
     * Returns false once the ad is opened and true for any other action.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == 8) {
            openAd();
            return false;
        }
        return true;
    }

    /**
     * Keeps 4 pixels of padding over the image height, which the constructor alone does not add.
     */
    public final void setWidth(int w) {
        super.setWidth(w);
        setHeight(banner.getImage().getHeight() + 4);
    }

    public final void openAd() {
        MessengerSession.getInstance();
        BannerRefresher.openLink(banner);
    }

    public final void setCallback(Callback callback) {
    }

    public final ContactGroup getOwner() {
        return null;
    }

    public final int getDepth() {
        return 0;
    }

    public final boolean isOffline() {
        return false;
    }
}
