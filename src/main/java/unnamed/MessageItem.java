/*
 * Renders one chat message as wrapped rich text, and a numeric kind set through setKind chooses
 * its colours, borders, sender header and time label. Layout keeps two forms. wrappedLines is a
 * single collapsed row that may begin with the sender's name, and rawLines is a header line
 * followed by the full wrapped body. relayoutLines rebuilds both, and layoutLines calls it only
 * when the width changes. While the item auto-scrolls, the right-aligned time label is painted,
 * and up and down keys move the parent one line at a time within this item's bounds.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;

public class MessageItem extends WrappedTextItem
{
  private boolean showTopBorder = false;
  private boolean showBottomBorder = false;
  
  private boolean showTime = false;
  private Object[] timeText;
  private int timeX;
  private int timeY;
  
  private int lastWidth = 0;

  private Object data;
  /**
   * Shared by all instances, and taken from the first translation that is neither null nor the
   * text "null".
   */
  private static String meLabel;
  protected ThemeLoader ui;
  private int kind = 0;
  protected String senderName;
  protected String sender;
  /**
   * -1 means unset, and the constructor then replaces it with the current time in milliseconds.
   */
  private long timestamp = -1;

  
  public MessageItem(String text, EventListener listener, ChatNetwork network, int messageKind, Object userData, long time)
  {
    super("", text, listener, network);
    data = userData;
    timestamp = time;
    setMode(8);
    ui = ThemeLoader.getInstance();
    setHighlightDisabled(true);
    if (timestamp == -1) {
      timestamp = Calendar.getInstance().getTime().getTime();
    }
    String str2;
    if((meLabel == null) && (str2 = ui.getTranslation("%TXT_ME%", null)) != null && !"null".equals(str2)) {
      MessageItem.meLabel = str2;
    }
    setKind(messageKind);
  }

  public final void setUserData(Object obj) { data = obj; }
  
  public final Object getUserData() { return data; }

  protected final void layoutLines()
  {
    // lastWidth also sets the width of backgrounds and borders in paint.
    if(width != lastWidth) {
      lastWidth = width;
      relayoutLines();
    }
  }

  protected void relayoutLines() {
    int w1 = 0;
    Object[] author = null;
    
    Object[] res = new Object[0];
    String line = " " + getText();
    if((senderName != null) && (!senderName.equals(""))) {
      // These kinds put the sender's name in a column a quarter of the available width wide. The
      // body follows after a colon in the text colour.
      if((kind == 5) || (kind == 4) || (kind == 1) || (kind == 2)) {
        int w2 = availableWidth / 4;
        author = RichText.wrap(alignment, ui, w2, ("`c0`" + senderName), network);
        w1 = ui.getTotalWidth(author, alignment);
        line = ":`c" + Integer.toHexString(getTextColor()) + "`" + line;
      }
      String s = "`c0`" + senderName;
      // The key is added in grey only when it differs from the shown name.
      if((sender != null) && (!senderName.equals(sender))) {
        s += " `c666666`" + sender;
      }
      // The header line leaves room on its right for the time label.
      res = RichText.wrap(alignment, ui, (availableWidth - 2) - ui.getTotalWidth(timeText, 0), s, network);
    }
    Object[] body = RichText.wrap(alignment, ui, (availableWidth - indent) - w1, line, network);
    wrappedLines = new Object[1][];
    if(author != null) {
      wrappedLines[0] = new Object[body.length + (author != null ? author.length : 0)];
      System.arraycopy(author, 0, wrappedLines[0], 0, author.length); //first line is always the author
      System.arraycopy(body, 0, wrappedLines[0], author.length, body.length);
    } else {
      wrappedLines[0] = body;
    }
    // The collapsed form is one row, so its height is that row's tallest item.
    collapsedHeight = ui.getMaxHeight(wrappedLines[0], alignment);
    // With a time label, the expanded form is the header followed by the body lines, each starting
    // with a space. Its height starts at the taller of header and time label and adds each body
    // line.
    if(showTime) {
      String[] strs = ui.wrapText("`c" + Integer.toHexString(getTextColor()) + "`" + getText(), availableWidth - ui.measureString(" ", ChatNetwork.unknown, alignment), network, 0);
      rawLines = new Object[strs.length + 1][];
      rawLines[0] = res;
      lineHeight = Math.max(ui.getMaxHeight(res, alignment), ui.getMaxHeight(timeText, alignment));
      for(int n = 0; n < strs.length; n++) {
        rawLines[n + 1] = new RichText(" " + strs[n], network).toItems(true);
        lineHeight += ui.getMaxHeight(rawLines[n + 1], 0);
      }
    } else {
      String[] strs = ui.wrapText(getText(), availableWidth - indent, network, alignment);
      rawLines = new Object[strs.length][];
      lineHeight = 0;
      for(int n = 0; n < strs.length; n++) {
        rawLines[n] = new RichText(strs[n], network).toItems(true);
        lineHeight += ui.getMaxHeight(rawLines[n], alignment);
      }
    }
    // Kinds 6 and 7 use the expanded lines and height for the collapsed form too.
    if((kind == 7) || (kind == 6)) {
      wrappedLines = rawLines;
      collapsedHeight = lineHeight;
    }
  }

  private void addTimeLabel()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(timestamp));
    String stringHour,stringMinute;
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // Hour and minute are zero padded, so 9:05 becomes (09:05).
    if(hour < 10) {
      stringHour = "0" + hour;
    } else {
      stringHour = "" + hour;
    }
    int minute = calendar.get(Calendar.MINUTE);
    if(minute < 10) {
      stringMinute = "0" + minute;
    } else {
      stringMinute = "" + minute;
    }
    timeText = (new RichText("(" + stringHour + ":" + stringMinute + ")", network)).toItems(false);
    // showTime is set before the relayout so the header reserves the label's width.
    showTime = true;
    relayoutLines();
  }
  
  public final void setWidth(int newWidth)
  {
    // Single-line mode is on whenever auto-scroll is off.
    setSingleLine(!isAutoScroll());
    int timeTextWidth = 0;
    if(showTime) {
      timeTextWidth = ui.getTotalWidth(timeText, 0);
    }
    super.setWidth(newWidth);
    x = 0;
    if(showTime) {
      // The label is right-aligned with a 2-pixel margin: indent 8, available width 200 and label
      // width 40 give 166.
      timeX = (x + indent + availableWidth - timeTextWidth) - 2;
      timeY = y + originY;
      x = 0;
    }
  }

  public final void setHeight(int h)
  {
    super.setHeight(h + 2);
  }
  
  public final void setHighlightDisabled(boolean disabled)
  {
    super.setHighlightDisabled(disabled);
    // The indent is 8 pixels with highlight disabled and 3 with it, and relayoutLines and setWidth
    // both read it.
    indent = (isHighlightDisabled() ? 8 : 3);
  }
  
  public final void applyFocus()
  {
    if(getParent() != null)
    {
      // The parent lays out its children before focus moves. An auto-scrolling item inside a
      // MarkupTextItem registers itself with that parent.
      getParent().layoutChildren();
      if((getParent() instanceof MarkupTextItem) && (isAutoScroll())) {
        ((MarkupTextItem)getParent()).setParentNode(this);
      }
    }
    super.applyFocus();
  }
  
  public final void handlePointer(int x, int y, int action)
  {
    if(action == 3) {
      if(isAutoScroll()) {
        // A tap on an auto-scrolling item is handled as game action 8, FIRE in MIDP. Otherwise it
        // dispatches event 11.
        handleKey(-1, 8);
      } else {
        listener.dispatch(new ComponentEvent(this, 11, null));
      }
    }
  }
  
  protected final void updateContentHeight()
  {
    super.updateContentHeight();
    contentHeight += 2;
  }
  
  protected final boolean handleKey(int keyCode, int gameAction)
  {
    // scroll positions are kept as 16.16 fixed point
    if((height > getParent().availableHeight))
    {
      // If the view is already above the item's top, the key returns true and nothing moves.
      // Otherwise the view moves up one line, or snaps to 5 pixels above the top when a full line
      // would pass it. For example, top 100, position 103 and line height 12 give 95.
      if(gameAction == 1) {
        int scrollDistance = this.y << 16;
        if(getParent().scrollPos < scrollDistance) {
          return true;
        }
        if(getParent().scrollPos - (ui.getLineHeight(0) << 16) < scrollDistance) {
          getParent().scrollPos = scrollDistance - (5 << 16);
        } else {
          getParent().scrollPos -= ui.getLineHeight(0) << 16;
        }
        getParent().scrollTarget = (getParent().scrollPos >> 16);
        return false;
      } else if(gameAction == 6) {
        // Down mirrors up against the lowest position, y + height - availableHeight, and snaps to
        // 5 pixels beyond it.
        int scrollDistance = this.y + height - getParent().availableHeight << 16;
        if(getParent().scrollPos > scrollDistance) {
          return true;
        }
        if(getParent().scrollPos + (ui.getLineHeight(0) << 16) > scrollDistance) {
          getParent().scrollPos = scrollDistance + (5 << 16);
        } else {
          getParent().scrollPos += ui.getLineHeight(0) << 16;
        }
        getParent().scrollTarget = (getParent().scrollPos >> 16);
        return false;
      }
    }
    return super.handleKey(keyCode, gameAction);
  }

  protected void paint(Graphics graphics)
  {
    // Kind 6 gets a pale yellow background and kinds 1, 2 and 7 a light grey one, each filled
    // across lastWidth.
    if(kind == 6) {
      graphics.setColor(0xFFFAC2);
      graphics.fillRect(x, y, lastWidth, height);
     } else if(kind == 1 || kind == 2 || kind == 7) {
      graphics.setColor(0xF0F0F0);
      graphics.fillRect(x, y, lastWidth, height);
    }
    if(showTopBorder) {
      graphics.setColor(0x999999);
      graphics.drawLine(x, y, x + lastWidth - 1, y);
    }
    if(showBottomBorder) {
      graphics.setColor(0x999999);
      graphics.drawLine(x, y + height - 1, x + lastWidth - 1, y + height - 1);
    }
    super.paint(graphics);
    if(showTime) {
      // The time label is drawn in grey only while the item auto-scrolls.
      if (isAutoScroll()) {
        ui.setTextColor(0x666666);
        ui.drawItems(graphics, timeText, timeX, timeY, false, false, 0);
      }
    }
  }

  private void applyColors(int color) {
    setFocusColor(color);
    setTextColor(color);
  }
  
  public final void setKind(int newKind)
  {
    kind = newKind;
    // Borders are cleared first so a new kind never keeps the previous kind's borders.
    showTopBorder = false;
    showBottomBorder = false;
    switch(newKind) {
      case 6:
        applyColors(0x666666);
        setHighlightDisabled(false);
        showTopBorder = true;
        showBottomBorder = true;
        break;
      case 7:
        applyColors(0x808080);
        setHighlightDisabled(true);
        showTopBorder = true;
        showBottomBorder = true;
        break;
      case 5:
      case 0:
        applyColors(0x008090);
        // The data may be a plain name or a ChatItem, and a ChatItem also supplies the key shown
        // after the name.
        if((data instanceof String))
        {
          senderName = ((String)data);
        } else if((data instanceof ChatItem)) {
          ChatItem receivedItem = (ChatItem)data;
          senderName = receivedItem.getDisplayName();
          sender = receivedItem.getKey();
        }
        addTimeLabel();
        break;
      case 4:
      case 3:
        applyColors(0xf06000);
        // For these kinds the data must be a Contact, or the cast throws ClassCastException. The
        // header shows the shared me label and the contact's user name.
        Contact toContact = (Contact)data;
        senderName = meLabel;
        sender = toContact.getUserName();
        addTimeLabel();
        break;
      case 2:
        // Kind 2 is kind 1 plus a bottom border.
        showBottomBorder = true;
        // falls through
      case 1:
        applyColors(0x666666);
        if((data instanceof String))
        {
          senderName = ((String)data);
        } else if((data instanceof ChatItem)) {
          ChatItem receivedItem = (ChatItem)data;
          senderName = receivedItem.getDisplayName();
          sender = receivedItem.getKey();
        }
        String lastMessageDate = "(";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        // The label reads (D/M/YYYY HH:MM), and only hour and minute are zero padded.
        lastMessageDate += calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
        String stringHour,stringMinute;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour < 10) {
          stringHour = "0" + hour;
        } else {
          stringHour = "" + hour;
        }
        lastMessageDate += " " + stringHour;
        int minute = calendar.get(Calendar.MINUTE);
        if(minute < 10) {
          stringMinute = "0" + minute;
        } else {
          stringMinute = "" + minute;
        }
        lastMessageDate += ":" + stringMinute + ")";
        timeText =(new RichText(lastMessageDate, network)).toItems(false);
        showTime = true;
        relayoutLines();
        break;
      default:
        break;
    }
    // Every kind ends with a relayout, so the lines match the new colours and sender.
    relayoutLines();
  }

  public final int getKind()
  {
    return kind;
  }
}
