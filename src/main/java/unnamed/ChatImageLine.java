/*
 * A chat message line that shows an image below its text. The image is either a local Image held
 * in an ImageItem, or a remote URL that starts as a download button and is replaced by a
 * PictureLabel when loadImage runs. relayoutLines stacks the one child that exists below the text
 * lines and adds its height plus 2-pixel margins to collapsedHeight; paint draws that same child
 * in translated coordinates. A static list of loaded lines is shared by all instances: before a
 * new image loads, the oldest ones are freed while free memory stays under 30 percent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;

public final class ChatImageLine extends MessageItem
{
	/* Text */
	private String		imageUrl;

	/* Rendered bitmap data */
	private PictureLabel	imageView;
	private ImageItem		imageLabel;

	/* Download manager */
	private WrappedTextItem	downloadButton;

	/**
	 * Shared by every instance and kept in load order; loadImage frees entries from the front, so
	 * the oldest loaded image goes first when memory is low.
	 */
	private static Vector loadedImages = new Vector();


	public ChatImageLine(EventListener listener, ChatNetwork network, int type, Object receiver, long timestamp, String imgStr)
	{
		// Types 3 and 4 get the sent-image caption and any other type gets the received one; the
		// trimmed URL is appended in parentheses.
		super(
			(type != 3 && type != 4 ?
			ThemeLoader.getInstance().getTranslationOrKey("%TXT_YOU_REC_IMG%") :
			ThemeLoader.getInstance().getTranslationOrKey("%TXT_YOU_SNT_IMG%")) + " \n(" + imgStr.trim() + ") ",
			listener, network, type, receiver, timestamp);

		/* Set text */
		imageUrl = imgStr.trim();

		downloadButton = new WrappedTextItem("pcl_dl_button", ui.getTranslationOrKey("%TXT_DOWNLOAD%"), listener);
		downloadButton.setMode(5);
		relayoutLines();
	}

	public ChatImageLine(EventListener listener, ChatNetwork network, int type, Object receiver, long timestamp, Image img)
	{
		super(
			type != 3 && type != 4 ?
			ThemeLoader.getInstance().getTranslationOrKey("%TXT_YOU_REC_IMG%") :
			ThemeLoader.getInstance().getTranslationOrKey("%TXT_YOU_SNT_IMG%"),
			listener, network, type, receiver, timestamp);

		/* Create label */
		imageLabel = new ImageItem("chatlineimage", img, listener);
		imageLabel.setMode(11);
		imageLabel.setEnabled(false);
		imageLabel.setUserData(this);

		relayoutLines();
	}

	/**
	 * Only the first non-null of imageView, imageLabel and downloadButton is placed, so the
	 * download button is neither laid out nor painted once an image view exists.
	 */
	protected final void relayoutLines()
	{
		super.relayoutLines();

		/* Set layout */
		if (imageView != null)
		{
			imageView.setWidth(availableWidth);
			imageView.setX(originX);
			// Example: originY 0, collapsedHeight 40 and an image 100 high place the image at y
			// 42, and collapsedHeight becomes 40 + 2 + 100 + 2 = 144.
			imageView.setY(originY + 2 + collapsedHeight);
			collapsedHeight += 2 + imageView.getHeight() + 2;
		}
		else if (imageLabel != null)
		{
			imageLabel.setWidth(availableWidth);
			imageLabel.setX(originX);
			imageLabel.setY(originY + 2 + collapsedHeight);
			collapsedHeight += 2 + imageLabel.getHeight() + 2;
		}
		else if (downloadButton != null)
		{
			downloadButton.setWidth(availableWidth);
			downloadButton.setX(originX);
			downloadButton.setY(originY + 2 + collapsedHeight);
			collapsedHeight += 2 + downloadButton.getHeight() + 2;
		}

		/* Update real height */
		if (isVisible())
			height = collapsedHeight;
	}

	protected final void paint(Graphics g)
	{
		super.paint(g);

		/* Skip updates */
		if (!isVisible())
			return;

		/* Render */
		g.translate(x, y);

		if (imageView != null)
			imageView.paint(g);
		else if (imageLabel != null)
			imageLabel.paint(g);
		else if (downloadButton != null)
			downloadButton.paint(g);

		// Undoing the translation keeps later painting by the caller in its own coordinates.
		g.translate(-x, -y);
	}

	public final void loadImage()
	{
		/* Add child */
		if (imageView == null && imageUrl != null)
		{
			ChatImageLine img = this;

			// before loading this image check how much memory we have left
			Runtime rt = Runtime.getRuntime();
			// Collecting first makes freeMemory reflect memory that can actually be reclaimed
			// before the 30 percent test.
			rt.gc();

			// if free memory percentage goes below 30% remove a loaed image
			// and garbage collect it!
			while (rt.freeMemory() * 100 / rt.totalMemory() < 30 && loadedImages.size() != 0)
			{
				// remove first image
				ChatImageLine li = (ChatImageLine) loadedImages.firstElement();
				if (li.imageView != null)
				{
					/* Free image data */
					li.imageView.setFilePath(null);

					/* Reset load marker */
					loadedImages.removeElement(li);

					// With its view gone, that line falls back to its download button; the parent
					// relayout moves the lines after it.
					li.imageView = null;
					li.relayoutLines();
					li.getParent().layoutChildren();
				}
				// hint for GC
				rt.gc();
			}

			// push this image
			loadedImages.addElement(img);

			/* Create label */
			img.imageView = new PictureLabel("chatlineimage", "", null, availableWidth / 2);
			img.imageView.reset();
			img.imageView.setVisible(false);
			img.imageView.load();
			img.imageView.setEnabled(false);
			img.imageView.setUserData(img);

			// Relayout happens before fetching so the line already reserves the view's space;
			// fetchImage gets the sender, or senderName when sender is null.
			img.relayoutLines();
			img.getParent().layoutChildren();

			img.imageView.fetchImage(imageUrl, sender != null ? sender : senderName);
		}
	}

	/**
	 * A download button on its own does not count as an image.
	 */
	public final boolean hasImage()
	{
		/* Check for image view */
		if (imageView != null || imageLabel != null)
			return true;

		return false;
	}

	/**
	 * Matches text that starts with "#file " once surrounding whitespace is trimmed, e.g. "  #file
	 * a.png".
	 */
	public static boolean isFileMarker(String stringline)
	{
		/* Trim */
		stringline = stringline.trim();

		/* Prefix? */
		if (stringline.startsWith("#file "))
			return true;

		return false;
	}

	/**
	 * The line's own layout is redone after its children, then the parent relays out so the lines
	 * after it shift to the new height.
	 */
	public final void layoutChildren()
	{
		/* Refresh */
		super.layoutChildren();

		relayoutLines();
		getParent().layoutChildren();
	}


}
