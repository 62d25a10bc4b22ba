/*
 * Keeps a fixed number of digit slots, split into groups, that are typed in at a moving cursor,
 * and draws each group as a box under a title label. Typing a digit marks the field submitted and,
 * while validation is on, takes it off the signup validator's pending list; the label also shows
 * the state and any error.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A number typed straight into boxes, one box for each group of digits. The initial
 * content shows in grey where nothing is typed yet.
 */
public class NumberField extends StyledPanel implements FormField
{
	private final WrappedTextItem label;
	private final String title;
	private final String initialContent;
	private final int[] groups;
	private final char[] digits;
	private int cursor;
	private boolean validate;
	private boolean submitted;

	public NumberField(String id, String title, EventListener listener, int[] groups, String initialContent)
	{
		super(id, listener);
		this.title = title;
		this.groups = groups;
		this.initialContent = initialContent;

		int count = 0;

		for (int i = 0; i < groups.length; i++)
			count += groups[i];

		// The slot count is the sum of the group sizes, e.g. groups {3, 4} give seven slots, each
		// starting as a space.
		digits = new char[count];

		for (int i = 0; i < count; i++)
			digits[i] = ' ';

		label = new WrappedTextItem("", title, null);
		label.setEnabled(false);
		label.setTextColor(6710886);
		label.setAlignment(1);
		label.setIndent(4);
		addChild(label);
	}

	/** @return the digits, a space where none was typed */
	public final String getValue()
	{
		return new String(digits);
	}

	/** @return the number in the given group of digits, 0 if it is not filled in */
	protected final int getGroup(int group)
	{
		int start = 0;

		for (int i = 0; i < group; i++)
			start += groups[i];

		try
		{
			// The group starts after all earlier groups, so with {3, 4} group 1 reads slots 3 to
			// 6; spaces at its ends are trimmed, and an all-blank group or one with a gap fails to
			// parse and gives 0.
			return Integer.parseInt(new String(digits, start, groups[group]).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setWidth(int width)
	{
		super.setWidth(width);
		layoutChildren();
		availableHeight = label.getY() + label.getHeight() + fonts[0].getHeight() + 8;
		height = availableHeight + 4;
	}

	protected boolean handleKey(int keyCode, int gameAction)
	{
		if (keyCode >= '0' && keyCode <= '9')
		{
			digits[cursor] = (char) keyCode;

			// The cursor stays on the last slot, so further digits overwrite it.
			if (cursor < digits.length - 1)
				cursor++;

			submitted = true;

			if (validate)
				SignupValidator.removePending(this);

			return false;
		}

		// Key -8 clears the slot under the cursor and steps back, while Left only steps back; at
		// slot 0 a clear is consumed but Left is passed on.
		if (keyCode == -8 || gameAction == 2)
		{
			if (keyCode == -8)
				digits[cursor] = ' ';

			if (cursor == 0)
				return keyCode != -8;

			cursor--;
			return false;
		}

		// Right moves on except at the last slot, where the key is passed on.
		if (gameAction == 5 && cursor < digits.length - 1)
		{
			cursor++;
			return false;
		}

		return true;
	}

	protected void paint(Graphics g)
	{
		super.paint(g);

		int charWidth = fonts[0].charWidth('0') + 2;
		int bx = x + originX + 4;
		int by = y + originY + label.getY() + label.getHeight() + 2;
		int h = fonts[0].getHeight() + 4;
		int pos = 0;

		g.setFont(fonts[0]);

		for (int i = 0; i < groups.length; i++)
		{
			int w = groups[i] * charWidth + 4;

			g.setColor(0xffffff);
			g.fillRect(bx, by, w, h);
			g.setColor(isAutoScroll() ? 0x03a2ef : 0x999999);
			g.drawRect(bx, by, w, h);

			for (int j = 0; j < groups[i]; j++, pos++)
			{
				int cx = bx + 3 + j * charWidth;
				char c = digits[pos];

				// A blank slot is drawn in grey with the initial content's character at the same
				// position, if the initial content reaches that far.
				if (c == ' ' && pos < initialContent.length())
				{
					c = initialContent.charAt(pos);
					g.setColor(0x999999);
				}
				else
					g.setColor(0x000000);

				g.drawChar(c, cx, by + 2, Graphics.TOP | Graphics.LEFT);

				if (pos == cursor && isAutoScroll())
					g.drawLine(cx, by + h - 2, cx + charWidth - 3, by + h - 2);
			}

			bx += w + 6;
		}
	}

	public final int getState()
	{
		return label.getState();
	}

	public final void setStatus(int status)
	{
		label.setState(status);

		// Any status but 1 also resets the label text to the bare title.
		if (status != 1)
			setError(null);
	}

	public final void setError(String error)
	{
		label.setText(error == null || error.length() == 0 ? title : title + " - " + error);

		if (getParent() != null)
			getParent().layoutChildren();
	}

	public final boolean isActive()
	{
		return validate;
	}

	public final void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	public final boolean isSubmitted()
	{
		return submitted;
	}
}
