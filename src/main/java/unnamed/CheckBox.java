package unnamed;

import javax.microedition.lcdui.Graphics;

/* A label with a box in front that is ticked and cleared by fire or a tap */
public final class CheckBox extends WrappedTextItem
{
	private boolean checked;

	public CheckBox(String name, String text, EventListener listener)
	{
		super(name, text, listener);
		setEnabled(true);
		setIndent(fonts[0].getHeight());
	}

	/** Adds a line of explanation below the text. */
	public final void setInfo(String info)
	{
		setText(getText() + "\n`c666666`" + info);
	}

	public final boolean isChecked()
	{
		return checked;
	}

	public final void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	protected final boolean handleKey(int keyCode, int gameAction)
	{
		if (gameAction == 8)
			checked = !checked;

		return super.handleKey(keyCode, gameAction);
	}

	protected final void paint(Graphics g)
	{
		super.paint(g);

		int size = fonts[0].getHeight() - 6;
		int bx = x + originX;
		int by = y + originY + 3;

		g.setColor(0xffffff);
		g.fillRect(bx, by, size, size);
		g.setColor(isAutoScroll() ? 0x03a2ef : 0x666666);
		g.drawRect(bx, by, size, size);

		if (checked)
		{
			g.setColor(0x000000);
			g.drawLine(bx + 2, by + (size >> 1), bx + (size >> 1), by + size - 2);
			g.drawLine(bx + (size >> 1), by + size - 2, bx + size - 2, by + 2);
		}
	}
}
