/*
 * Shows an ad's text as a wrapped, indented text item. The select action, or a pointer event of
 * type 3, opens the ad's link through BannerRefresher.openLink. The tree methods return fixed
 * values: no owner, depth 0 and never offline.
 */
package unnamed;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Graphics;

public final class TextAdBanner extends WrappedTextItem implements Advertisable
{
	private AdModel adData;

	private TextAdBanner(AdModel data, EventListener listener)
	{
		super("TextAd", data.getText(), listener);

		setMode(10);
		adData = data;
		setTextColor(0);
		setFocusColor(0);
		setEnabled(true);
		setIndent(4);

		setText(adData.getText());
	}

	public TextAdBanner(AdModel data)
	{
		this(data, MessengerSession.getInstance().getEventHandler());
	}

	public final void setWidth(int width)
	{
		super.setWidth(width);

		// add a third of a small line's height as padding
		setHeight(height + ThemeLoader.getInstance().getLineHeight(0) / 3);
	}

	public final void paint(Graphics paramGraphics)
	{
		// delegate to the text item's paint code
		super.paint(paramGraphics);
	}

	public final void handlePointer(int pointerX, int pointerY, int type)
	{
		if (type != 3)
			return;

		// Routes a type 3 pointer event through the select-key path.
		handleKey(-1, 8);
	}

	public final boolean handleKey(int keyCode, int gameAction)
	{
		if (gameAction == 8)
		{
			openAd();
			// Returns false after opening the ad and true for any other action.
			return false;
		}

		return true;
	}

	public final void openAd()
	{
		MessengerSession.getInstance();
		BannerRefresher.openLink(adData);
	}

	public final void setCallback(Callback paramCallback)
	{

	}

	public final ContactGroup getOwner()
	{
		return null;
	}

	public final int getDepth()
	{
		return 0;
	}

	public final boolean isOffline()
	{
		return false;
	}
}
