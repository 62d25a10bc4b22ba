/*
 * A fixed text item whose up and down keys scroll its parent by one theme line, with this item's
 * top and bottom edges as the limits. Scroll positions are 16.16 fixed point, and other keys
 * return true untouched.
 */
package unnamed;

import com.ralnerex.messenger.ThemeLoader;

public final class TextScroll extends WrappedTextItem
{
  public TextScroll(String value, String text, EventListener listener)
  {
    super(value, text, listener);
    scrollable = false;
    setMode(1);
    setHighlightDisabled(true);
    indent = 4;
  }
  
  protected final boolean handleKey(int keyCode, int gameAction)
  {
    if((gameAction == 1) || (gameAction == 6))
    {
      // When the whole item fits in the view, the parent scrolls back to 0 instead.
      if(height <= getParent().availableHeight) {
        getParent().scrollTo(0);
        return false;
      }
      if(gameAction == 1) {
        getParent().scrollPos -= ThemeLoader.getInstance().getLineHeight(0) << 16;
        if(getParent().scrollPos < this.y << 16) {
          getParent().scrollPos = (this.y << 16);
        }
        getParent().scrollTarget = (getParent().scrollPos >> 16);
        return false;
      } else if(gameAction == 6) {
        getParent().scrollPos += ThemeLoader.getInstance().getLineHeight(0) << 16;
        // The lowest position is y + height - availableHeight in pixels, so y 40, height 300 and a
        // view of 200 stop at 140.
        if(getParent().scrollPos > this.y + height - getParent().availableHeight << 16) {
          getParent().scrollPos = (this.y + height - getParent().availableHeight << 16);
        }
        getParent().scrollTarget = (getParent().scrollPos >> 16);
        return false;
      }
    } 
    return true;
  }
}
