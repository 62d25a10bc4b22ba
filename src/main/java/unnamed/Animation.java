package unnamed;

import javax.microedition.lcdui.Graphics;

/** An image that can be drawn inline, e.g. an icon or an animated emoticon. */
public interface Animation
{
	int getWidth();

	int getHeight();

	void draw(Graphics g, int x, int y, int anchor);
}
