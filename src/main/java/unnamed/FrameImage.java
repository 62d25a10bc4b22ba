/*
 * A themed image strip of frameCount equal-width frames placed side by side, with focus and
 * disabled variants that fall back to the normal image when the theme lacks them. setState chooses
 * which variant draw uses. draw shows a single frame by clipping to a window one frame wide and
 * shifting the strip left. The frame comes from the clock while animating, or from setFrame
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeLoader;

public final class FrameImage implements Animation
{
	/* Image definitions */
	private Image normalImage;
	private Image focusImage;
	private Image disabledImage;

	private Image currentImage;

	private int frameWidth;
	private int frameHeight;

	/**
	 * Starts true, so frames follow the clock until setAnimating(false) is called.
	 */
	private boolean animating = true;


	private int frameCount;
	private int currentFrame;

	public FrameImage(String name, int frames)
	{
		/* Theme loader */
		ThemeLoader theme = ThemeLoader.getInstance();

		/* Load */
		normalImage = theme.getImage(name);
		focusImage = theme.getImage(name + "_focus");

		/* Verify focus image is valid image */
		if(focusImage == null)
			focusImage = normalImage;

		disabledImage = theme.getImage(name + "_disabled");

		/* Verify disabled image is valid image */
		if(disabledImage == null)
			disabledImage = normalImage;

		/* Set current */
		currentImage = normalImage;

		/* Save frame count */
		frameCount = frames;

		/* Export */
		if(normalImage != null)
		{
			// Example: a strip 96 pixels wide with 4 frames gives 24-pixel frames; frames must be
			// at least 1 when the image loads.
			frameWidth = normalImage.getWidth() / frameCount;
			frameHeight = normalImage.getHeight();
		}
		else
		{
			frameWidth = 0;
			frameHeight = 0;
		}
	}

	public final void setState(int state)
	{
		/* Switch */
		switch(state)
		{
			// State 1 selects the focus variant and 2 the disabled one; any other value returns to
			// the normal image.
			case 1:
			{
				currentImage = focusImage != null ? focusImage : normalImage;
			} break;

			case 2:
			{
				currentImage = disabledImage != null ? disabledImage : normalImage;
			} break;

			default:
			{
				currentImage = normalImage;
			} break;
		}
	}

	public final int getWidth()
	{
		return frameWidth;
	}

	public final int getHeight()
	{
		return frameHeight;
	}

	/**
	 * The clip is narrowed to one frame width starting at x, and the strip is drawn at x -
	 * frameWidth * currentFrame; e.g. frame 2 of 24-pixel frames draws 48 pixels to the left.
	 * Shifting the clock right by 8 changes the frame every 256 time units. Drawing always uses
	 * anchor 0x14 (top and left), whatever anchor is passed.
	 */
	public final void draw(Graphics graph, int x, int y, int anchor)
	{
		/* Render proper frame */
		if(frameCount > 1)
		{
			/* Grab a hold */
			int clipx = graph.getClipX();
			int clipy = graph.getClipY();
			int clipwidth = graph.getClipWidth();
			int clipheight = graph.getClipHeight();

			/* Set mask */
			graph.clipRect(x, clipy, frameWidth, clipheight);

			/* Grab time */
			if(animating)
				currentFrame = ((Clock.getElapsed() >> 8) & 0xFFFF) % frameCount;

			/* Draw image */
			if(currentImage != null)
				graph.drawImage(currentImage, x - frameWidth * currentFrame, y, 0x14);

			/* Restore clip */
			graph.setClip(clipx, clipy, clipwidth, clipheight);

			/* Done */
			return;
		}

		/* Render frame */
		if(currentImage != null)
			graph.drawImage(currentImage, x, y, 0x14);
	}

	/**
	 * With animating off, draw keeps the frame last set by setFrame or last computed from the
	 * clock.
	 */
	public final void setAnimating(boolean animating)
	{
		this.animating = animating;
	}

	public final void setFrame(int frame)
	{
		currentFrame = frame;
	}

}
