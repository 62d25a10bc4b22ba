package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

/*
 * A text with a picture below it, at most size pixels wide and high. The picture is read
 * from a file or fetched from the server, and can be let go when memory runs short.
 */
public final class PictureLabel extends StyledPanel implements EventListener
{
	private final int size;
	private WrappedTextItem label;
	private String filePath;
	private Image image;
	private Object userData;

	public PictureLabel(String id, String text, EventListener listener, int size)
	{
		super(id, listener);
		this.size = size;

		if (text.length() > 0)
		{
			label = new WrappedTextItem("", text, null);
			label.setEnabled(false);
			addChild(label);
		}
	}

	/** @param path the file of the picture; null lets the picture go */
	public final void setFilePath(String path)
	{
		filePath = path;
		// A new path drops the old picture; load reads the new one.
		image = null;
	}

	public final void reset()
	{
		image = null;
	}

	/** Reads the picture from its file, if it has one. */
	public final void load()
	{
		// Does nothing while a picture is held, so it can be called on every show.
		if (image == null && filePath != null)
			setPicture(EmbeddedFiles.readFile(filePath));
	}

	/** Fetches the picture at url, sent by sender, from the server. */
	public final void fetchImage(String url, String sender)
	{
		MessengerSession session = MessengerSession.getInstance();

		// Without a connection nothing is fetched and no listener is added.
		if (session.getConnection() != null)
		{
			session.getSessionEventHandler().addFileListener(url, this);
			session.getConnection().retrieveFile(url, sender, size, "png");
		}
	}

	/** The fetched file: type 1 with its bytes, 2 when it failed. */
	public final void dispatch(ComponentEvent event)
	{
		// Other types, such as a failed fetch, change nothing.
		if (event.getType() == 1)
		{
			setPicture((byte[]) event.getData());
			// Hidden when decoding failed; null data keeps the picture held before.
			setVisible(image != null);

			// A container given as user data is laid out again instead of the parent.
			UiContainer owner = userData instanceof UiContainer ? (UiContainer) userData : getParent();

			if (owner != null)
				owner.layoutChildren();
		}
	}

	private void setPicture(byte[] data)
	{
		if (data == null)
			return;

		try
		{
			image = Image.createImage(data, 0, data.length);
		}
		catch (IllegalArgumentException e)
		{
			image = null;
			return;
		}

		int w = image.getWidth();
		int h = image.getHeight();

		// Scaled to fit with its aspect kept: 200x100 with size 64 gives 64x32, integer division
		// rounding down.
		if (w > size || h > size)
		{
			if (w > h)
				image = ThemeLoader.scaleImage(image, size, h * size / w);
			else
				image = ThemeLoader.scaleImage(image, w * size / h, size);
		}
	}

	public final boolean isSelected()
	{
		return image != null;
	}

	public final void setUserData(Object userData)
	{
		this.userData = userData;
	}

	public final void setWidth(int width)
	{
		super.setWidth(width);
		layoutChildren();
		// Picture below the text with 4 pixels of spacing.
		availableHeight = contentHeight + (image != null ? image.getHeight() + 4 : 0);
		height = availableHeight + (originY << 1);
	}

	/** Fire on the picture (the CHANGE soft key) asks the listener for a new one. */
	protected final boolean handleKey(int keyCode, int gameAction)
	{
		// gameAction 8 is Canvas.FIRE.
		if (gameAction == 8 && listener != null)
		{
			listener.dispatch(new ComponentEvent(this, 1, null));
			return false;
		}

		return true;
	}

	protected final void paint(Graphics g)
	{
		super.paint(g);

		// Centred across the width, 2 pixels below the text.
		if (image != null)
			g.drawImage(image, x + originX + ((availableWidth - image.getWidth()) >> 1), y + originY + contentHeight + 2, Graphics.TOP | Graphics.LEFT);
	}
}
