package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;

/**
 * Type-to-find for the contact list: the digit keys pick a letter as on a phone
 * keypad (press again for the next letter), the list jumps to it and the letter
 * is shown for a second.
 */
public final class LetterFinder
{
	private static final String[] letters = { "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

	private final ContactListCanvas list;
	private int lastKey = -1;
	private int index;
	private int shownUntil;
	private char letter;

	public LetterFinder(ContactListCanvas list)
	{
		this.list = list;
	}

	/**
	 * @param keyCode the key pressed
	 * @return false if the key was used
	 */
	public final boolean handleKey(int keyCode)
	{
		int now = Clock.getElapsed();

		if (keyCode >= '2' && keyCode <= '9')
		{
			String keys = letters[keyCode - '0'];

			index = keyCode == lastKey && now < shownUntil ? (index + 1) % keys.length() : 0;
			lastKey = keyCode;
			letter = keys.charAt(index);
		}
		else if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z')
		{
			lastKey = -1;
			letter = Character.toLowerCase((char) keyCode);
		}
		else
			return true;

		shownUntil = now + 1000;
		list.jumpToLetter(letter);
		return false;
	}

	public final void paint(Graphics g)
	{
		if (Clock.getElapsed() >= shownUntil)
			return;

		ThemeLoader theme = ThemeLoader.getInstance();
		String text = String.valueOf(Character.toUpperCase(letter));
		int size = theme.getLineHeight(1) + 8;
		int x = (list.getWidth() - size) >> 1;
		int y = (list.getHeight() - size) >> 1;

		g.setColor(0x333333);
		g.fillRoundRect(x, y, size, size, 8, 8);
		theme.setTextColor(0xffffff);
		theme.drawText(g, text, x + (size >> 1), y + 4, true, false, ChatNetwork.unknown);
	}
}
