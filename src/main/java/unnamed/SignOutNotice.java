package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* A full-screen message, e.g. while starting or signing out; needs no theme resources */
public final class SignOutNotice
{
	private String text = "";

	public final void setText(String text)
	{
		this.text = text;
	}

	public final void paint(Graphics g)
	{
		int w = Clock.getScreenWidth();
		int h = Clock.getScreenHeight();
		Font font = Font.getDefaultFont();

		g.setClip(0, 0, w, h);
		g.setColor(0xdef0f7);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		g.setFont(font);
		g.drawString(text, w >> 1, (h - font.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
	}
}
