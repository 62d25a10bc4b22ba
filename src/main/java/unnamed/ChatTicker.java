/*
 * Draws a one-line ticker that shows either plain rich text (setText) or an account's user name
 * followed by smaller status text and a status icon (setSource), with traffic indicators at the
 * right. Content that fits between leftPadding and maxWidth stays in place. Longer content records
 * a start time, and paint derives scrollX from the clock on each frame until the content has
 * passed, then parks it at leftPadding. setText detaches the listened account, and refresh re-runs
 * the current setter after a width change.
 */
package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatTicker
{
	private final ThemeLoader theme;
	private final MainCanvas mainScreen;
	private final Image incomingIcon, outgoingIcon;
	private final Image trafficIcon;

	private int height;

	// horizontal text position; scrollTime holds the time scrolling started, -1 once it stopped
	private int scrollX;
	/**
	 * Clock times until which the incoming and outgoing arrows are drawn; markIncoming and
	 * markOutgoing set them 1000 ticks ahead.
	 */
	private int incomingUntil, outgoingUntil;
	private int textWidth, subWidth, leftPadding, scrollTime, iconWidth;
	private int maxWidth;
	private int centerY;
	private boolean enabled;

	private Object[] lines, subLines;
	private String text, subText, iconName;
	private boolean highlighted;
	private FrameImage statusIcon;

	private Account source = null;

	public ChatTicker(MainCanvas mainScreen)
	{
		highlighted = false;
		enabled = true;

		this.mainScreen = mainScreen;
		this.theme = ThemeLoader.getInstance();

		incomingIcon = theme.getImage("incoming");
		outgoingIcon = theme.getImage("outgoing");
		trafficIcon = theme.getImage("traffic");

		layout();
	}

	public final void layout()
	{
		// line height, at least 14, plus padding
		height = Math.max(14, theme.getLineHeight(1)) + 6;
		// Example: a line height of 16 gives height 22 and centerY 11.
		centerY = height / 2;
	}

	/**
	* Update ticker's contents
	* @param text ticker's contents
	*/
	public final void setText(String text)
	{
		// Switching to plain text detaches the account listener and clears everything setSource
		// added, so paint draws no sub-text or icon.
		if (source != null)
		{
			source.removeListener(this);
			source = null;
			subLines = null;
			subWidth = 0;
			iconWidth = 0;
			subText = iconName = "";
			statusIcon = null;
		}

		// Equal text or a disconnected screen leaves the current content and scroll state
		// untouched.
		if (text == null || text.equals(this.text) || mainScreen.isDisconnected())
			return;

		this.text = text;
		lines = new RichText(text).toItems(false);

		leftPadding = 32;

		computeWidth();

		// scroll text if it doesn't fit in
		textWidth = theme.getTotalWidth(lines, 1);

		// Example: screen width 240 gives maxWidth 204, and with leftPadding 32 the area is 172
		// wide, so 100-pixel text is centred at scrollX 32 + 36 = 68.
		if (textWidth < maxWidth - leftPadding)
			scrollX = leftPadding + ((maxWidth - leftPadding - textWidth) >> 1);
		else
			scrollTime = Clock.getElapsed();
	}

	/**
	* @param account the account to listen to
	*/
	public final void setSource(Account account)
	{
		// A null account falls back to empty plain text, which also detaches any current source.
		if (account == null)
		{
			this.setText("");
			return;
		}

		source = account;
		source.setListener(this);

		if (source == null)
			return;

		String name = source.getUserName();
		String subText = source.getPmTextOrDefault(true);
		String iconName = source.getStatus().getIconName();

		// Skips the work when nothing visible changed or the screen is disconnected; the listener
		// stays registered either way.
		if (name == null ||
			name.equals(text) && subText.equals(this.subText) && iconName.equals(this.iconName) ||
			mainScreen.isDisconnected())
			return;

		this.subText = subText;
		text = name;

		if (!iconName.equals(this.iconName))
		{
			this.iconName = iconName;
			this.statusIcon = new FrameImage(iconName, 1);
		}

		lines = new RichText(text).toItems(false);
		subLines = new RichText(subText).toItems(false);

		leftPadding = 42;
		computeWidth();

		if (statusIcon != null)
			iconWidth = statusIcon.getWidth() + 3;
		else
			iconWidth = 0;

		// The 3 extra pixels separate the name from the sub-text, which paint draws at scrollX +
		// textWidth.
		textWidth = theme.getTotalWidth(lines, 1) + 3;
		subWidth = theme.getTotalWidth(subLines, 0) + 0;

		// Content that fits is left-aligned at leftPadding, not centred as in setText.
		if (textWidth + subWidth < maxWidth - leftPadding)
			scrollX = leftPadding;
		else
			scrollTime = Clock.getElapsed();
	}

	public final boolean handleKey(int keyCode)
	{
		switch(keyCode)
		{
			// unhighlight ticker
			case 8:
				// Only an attached account reacts to the select action: it opens the settings
				// page, drops the highlight and returns the contacts tree to its top. Every key is
				// reported as handled.
				if (source != null)
				{
					mainScreen.loadSettingsEaFields();
					mainScreen.openSettingsPage("settings_ea", "settings_ea_main");

					highlighted = false;
					
					mainScreen.getContactsTree().setAutoScroll(true);
					mainScreen.getContactsTree().resetToTop();
					mainScreen.updateSoftKeys();
				}
		}

		return true;
	}

	public final boolean paint(Graphics g)
	{
		if (highlighted)
			ThemeLoader.fillGradient(g, 0, 0, Clock.getScreenWidth(), height, 0x72d2f7, 0x03a2ef);

		// The indicators sit right of the text area at maxWidth + 2, centred for a 15-pixel block,
		// with outgoing drawn below incoming.
		g.drawImage(trafficIcon, (maxWidth + 2), (height - 15) / 2, Graphics.TOP | Graphics.LEFT);

		if (outgoingUntil > Clock.getElapsed())
			g.drawImage(
				outgoingIcon,
				(maxWidth + 2) + trafficIcon.getWidth(),
				(height - 15) / 2 + incomingIcon.getHeight(),
				Graphics.TOP | Graphics.LEFT);

		if (incomingUntil > Clock.getElapsed())
			g.drawImage(incomingIcon, (maxWidth + 2) + trafficIcon.getWidth(), (height - 15) / 2, Graphics.TOP | Graphics.LEFT);

		if (lines != null)
		{
			if (textWidth + subWidth >= maxWidth - leftPadding && scrollTime != -1)
			{
				// Starts at half the screen width and moves one pixel left every 25 clock ticks;
				// on a 240-wide screen, 2500 ticks after the start scrollX is 120 - 100 = 20.
				scrollX = (scrollTime - Clock.getElapsed()) / 25 + Clock.getScreenWidth() / 2;

				// Once all the content has passed the left edge, scrolling stops until a setter
				// starts it again.
				if (scrollX + textWidth + subWidth < leftPadding)
				{
					scrollX = leftPadding;
					// stop scrolling
					scrollTime = -1;
				}
			}

			// clip to the text area
			g.setClip(leftPadding, 0, maxWidth - leftPadding, height);

			// paint normal text
			theme.setTextColor(0);
			theme.drawItems(g, lines, scrollX, centerY, false, true, 1);

			// paint small text as well
			if (subLines != null)
			{
				theme.setTextColor(highlighted ? 16777215 : 6710886);
				theme.drawItems(g, subLines, scrollX + textWidth, centerY, false, true, 0);
			}

			// paint floating status icon, if set
			if (statusIcon != null)
			{
				// The icon fills the iconWidth pixels just left of the text area, outside the text
				// clip.
				g.setClip(leftPadding - iconWidth, 0, iconWidth, height);
				statusIcon.draw(g, leftPadding - iconWidth, (height - statusIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}

			return true;
		}

		return false;
	}

	public final int getHeight()
	{
		return enabled ? height : 0;
	}

	public final void refresh()
	{
		computeWidth();

		// the setters skip equal content: forget it, so that it is laid out again for the new width
		String current = text;
		text = null;

		if (source != null)
			this.setSource(source);
		else
			this.setText(current);
	}

	private void computeWidth()
	{
		maxWidth = Clock.getScreenWidth() - 36;
	}

	public final void markIncoming()
	{
		incomingUntil = Clock.getElapsed() + 1000;
	}

	public final void markOutgoing()
	{
		outgoingUntil = Clock.getElapsed() + 1000;
	}

	public final boolean isHighlighted()
	{
		return highlighted;
	}

	/**
	* @param highlighted the highlighted to set
	*/
	public final void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}

	/**
	* @param enabled the enabled to set
	*/
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	* @return the enabled
	*/
	public final boolean isEnabled()
	{
		return enabled;
	}
}
