/*
 * Shows a single picture inside a styled panel, centred in the panel's available area. The picture
 * comes from a theme image loaded by name, a supplied Image, or a fallback Animation. The panel is
 * sized from the picture plus 10 pixels of padding, and a tap dispatches event 1 to the listener.
 * Thumbnail mode fixes the panel at 31 by 31 and clips the picture to a box inset by 5 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeLoader;

public final class ImageItem extends StyledPanel
{
  private Image image;
  private String imagePath;
  private boolean thumbnail;
  
  private Animation fallbackIcon;
  
  private int imageWidth;
  private int imageHeight;

  private Object userData;
  
  public ImageItem(String text, Animation animationA, EventListener listener)
  {
    super(text, listener);
    setHighlightDisabled(true);
    setMode(2);
    setLayoutMode(1);
    scrollable = false;
    fallbackIcon = animationA;
    updateSize();
  }

  public ImageItem(String text, String imageNameA, EventListener listener)
  {
    super(text, listener);
    setHighlightDisabled(true);
    setMode(2);
    setLayoutMode(1);
    scrollable = false;
    image = ThemeLoader.getInstance().getImage(imageNameA);
    imagePath = imageNameA;
    if(image == null) {
      System.out.println("Unable to load: " + imageNameA);
    }
    updateSize();
  }

  public ImageItem(String text, Image imageA, EventListener listener)
  {
    super(text, listener);
    setHighlightDisabled(true);
    setMode(2);
    setLayoutMode(1);
    scrollable = false;
    image = imageA;
    updateSize();
  }

  private void updateSize()
  {
    // The image wins over the fallback icon, and with neither the previous size is kept. Outside
    // thumbnail mode, a 16 by 16 image gives a 26 by 26 panel.
    if(image != null) {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
    } else if(fallbackIcon != null) {
      imageWidth = fallbackIcon.getWidth();
      imageHeight = fallbackIcon.getHeight();
    }
    if (!thumbnail) {
      originX = 2;
      originY = 2;
      setWidth(imageWidth + 10);
      setHeight(imageHeight + 10);
    }
  }
  
  public final void setThumbnailMode(int w, int h)
  {
    // The flag is set before updateSize so the fixed 31 by 31 size survives and only the picture
    // size is refreshed.
    thumbnail = true;
    setWidth(31);
    setHeight(31);
    updateSize();
  }
  
  public final void handlePointer(int x, int y, int action)
  {
    if((action == 3) && (listener != null)) {
      listener.dispatch(new ComponentEvent(this, 1, null));
    }
  }
  
  protected final void paint(Graphics graphics)
  {
    // A theme image that failed to load by name is retried on every paint until it loads.
    if((image == null) && (imagePath != null)) {
      image = ThemeLoader.getInstance().getImage(imagePath);
      updateSize();
    }
    super.paint(graphics);
    // The clip is saved here and restored at the end so the inset thumbnail clip does not carry
    // into later painting.
    int baseClipX = graphics.getClipX();
    int baseClipY = graphics.getClipY();
    int baseClipWidth = graphics.getClipWidth();
    int baseClipHeight = graphics.getClipHeight();
    if(thumbnail) {
      graphics.clipRect(x + 5, y + 5, width - 10, height - 10);
    }
    if(image != null) {
      // The offset is half the spare space: available width 40 and image width 16 give 12. Anchor
      // 20 is TOP|LEFT.
      graphics.drawImage(
          image,
          x + originX + ((availableWidth - imageWidth) >> 1),
          y + originY + ((availableHeight - imageHeight) >> 1), 20);
    } else if(fallbackIcon != null) {
      fallbackIcon.draw(graphics,
          x + originX + ((availableWidth - imageWidth) >> 1),
          y + originY + ((availableHeight - imageHeight) >> 1), 20);
    }
    if(thumbnail) {
      graphics.setClip(baseClipX, baseClipY, baseClipWidth, baseClipHeight);
    }
  }
  
  public final void setUserData(Object userData)
  {
    this.userData = userData;
  }

  public final void clearImage(Image imageA)
  {
    // When a theme path is set, the next paint loads the image again.
    image = null;
  }
}
