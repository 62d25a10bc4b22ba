/*
 * A step control with a title label above a bar of ten columns that grow taller from left to
 * right, with arrow images at both ends. The step moves between 0 and 10 through game actions 2
 * and 5, taps near either arrow, or horizontal drags of at least one column pitch. Sizes scale
 * from Clock.getScale, with 128 as the unit. paint draws columns up to the selected step in black
 * and the rest in grey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ThemeLoader;

public final class StepSlider extends StyledPanel
{
	/* Components */
	private WrappedTextItem	titleLabel;
	private int selectedStep;
	private int stepWidth;
	private int barHeight;
	private int stepGap;

	/* Arrow images */
	private Image leftArrow;
	private Image rightArrow;

	/* Status fields */
	private int dragX;

	public StepSlider(String caption, String desc, EventListener listener)
	{
		super(caption, listener);

		/* Update mode */
		setMode(0);
		setEnabled(true);

		/* Set default properties */
		originX = 4;
		originY = 2;

		// Rounds up: scale 128 gives a step width of 3, and scale 200 gives (600 + 127) / 128 = 5.
		stepWidth = (3 * Clock.getScale() + 127) / 128;
		barHeight = (12 * Clock.getScale() + 127) / 128;
		stepGap   = (1 * Clock.getScale() + 127) / 128;

		/* Create header label */
		titleLabel = new WrappedTextItem("", desc, null);
		titleLabel.setEnabled(false);
		titleLabel.originX = 0;
		titleLabel.setAlignment(1);
		titleLabel.setTextColor(0x666666);

		/* Attach */
		addChild(titleLabel);

		/* Load arrow images */
		leftArrow = ThemeLoader.getInstance().getImage("arrow_left");
		rightArrow = ThemeLoader.getInstance().getImage("arrow_right");
	}

	public final void setWidth(int w)
	{
		super.setWidth(w);

		/* Layout children */
		layoutChildren();

		// Height depends on the title's laid-out position, so layoutChildren has to run first.
		availableHeight = titleLabel.y + titleLabel.height + barHeight;
		height = availableHeight + 4;
	}

	public final void handlePointer(int X, int Y,int type)
	{

		/* Trigger change on press */
		if(type == 1)
		{
			// A press within 30 pixels plus the arrow width of either edge steps the value; a
			// press elsewhere records dragX for dragging, and with a listener every press also
			// dispatches a type-1 event.
			if(X < this.x + 30 + leftArrow.getWidth())
			{
				/* Handle as key event */
				handleKey(-1, 2);
			}
			else if(X > this.x + width - 30 - rightArrow.getWidth())
			{
				/* Handle as key event */
				handleKey(-1, 5);
			}
			else if(listener != null)
			{
				/* Store drag position */
				dragX = X;
			}

			/* Post selection event */
			if(listener != null)
				listener.dispatch(new ComponentEvent(this, 1, null));
		}
		else
		{
			/* Drag handler */
			if(type == 2)
			{
				/* Validate X */
				if(X < dragX - (stepWidth + stepGap))
				{
					// Each drag event moves at most one step and re-anchors dragX; e.g. with pitch
					// 4 and dragX 100, X 105 steps up and the next step needs X above 109.
					if(selectedStep > 0)
						selectedStep--;
					dragX = X;
				}
				else
				{
					if(X > dragX + (stepWidth + stepGap))
					{
						if(selectedStep < 10)
							selectedStep++;
						dragX = X;
					}
				}
			}
		}
	}


   /**
    * Returns false when the key was used to change the step, and true to pass any other action on.
    */
   protected final boolean handleKey(int keyCode, int gameAction)
	{

		if(gameAction == 2)
		{
			if(selectedStep > 0)
				selectedStep--;
			return false;
		}
		else
		{
			if(gameAction == 5)
			{
				if(selectedStep < 10)
					selectedStep++;
				return false;
			}
		}

		/* Pass */
		return true;
	}

	protected final void paint(Graphics dc)
	{
		/* Render base */
		super.paint(dc);

		/* Render slider */
		int lx = x + originX + (availableWidth >> 1) - (10 * (stepWidth + stepGap) >> 1);
			// Columns grow upward from ly, near the bottom of the content area, and are centred on
			// half the available width.
			int ly = y + originY + availableHeight - 2;

		/* Render background */
		if(isVisible())
		{
			ThemeLoader.fillGradient(dc, x, y + titleLabel.y + titleLabel.height + 2, width, barHeight, 0x72d2f7, 0x03a2ef);
		}

		/* Render outline */
		int strengthFlt = ((barHeight - 1) << 8) / 10;
		// Heights carry 8 fractional bits: with barHeight 12 each column adds (11 << 8) / 10 =
		// 281, so column 9 is 2529 >> 8 = 9 pixels tall and column 0 is empty.
		int flevel      = 0;

		dc.setColor(0x000000);

		for(int i= 0; i < 10; i++)
		{
			/* Render box */
			dc.fillRect(lx, ly - (flevel >> 8), stepWidth, flevel >> 8);

			/* Bars after the selected step are grey */
			if(i == selectedStep)
			{
				// The colour changes after the selected column is drawn, so that column stays
				// black and every later one is grey.
				dc.setColor(0xbbbbbb);
			}

			/* Next bar height */
			flevel += strengthFlt;

			/* Next bar position */
			lx += stepWidth + stepGap;
		}

		/* Render arrows */
		if(isVisible())
		{
			// Arrows are vertically centred on the gradient bar.
			int ba = y + titleLabel.y + titleLabel.height + 2 + ((barHeight - leftArrow.getHeight()) / 2);

			dc.drawImage(leftArrow, x + 3, ba, Graphics.LEFT | Graphics.TOP);
			dc.drawImage(rightArrow, x + width - 3 - rightArrow.getWidth(), ba, Graphics.LEFT | Graphics.TOP);
		}
	}

	/* Setter and Getter */
	public final int getStep()
	{
		/* Retrieve */
		return selectedStep;
	}

	/**
	 * Stores the step as given, without the 0 to 10 limit that keys and drags keep.
	 */
	public final void setStep(int step)
	{
		/* Set */
		selectedStep = step;
	}


}
