package unnamed;

import javax.microedition.lcdui.Graphics;

/* ProgressBar
** Progresses until it completes then emits event to listener
** Does not go down again
*/
public final class TimedProgressBar extends StyledPanel
{
	private int startTime;
	private int endTime;
	private boolean finished;

	public TimedProgressBar(String name, int time, EventListener listener)
	{
		super(name, listener);

		/* Disable this item */
		setEnabled(false);
		setMode(2);
		setLayoutMode(1);

		/* Disable scroll */
		scrollable = false;

		/* Set */
		x = 6;

		/* Calculate start and end time-phase */
		startTime = Clock.getElapsed();
		// time must be positive: endTime - startTime is the divisor in paint.
		endTime = startTime + time;
		finished = false;
	}

	public final void setWidth(int width)
	{
		// 6 pixels are kept on both sides, matching x = 6.
		super.setWidth(width - 12);
	}

	public final void paint(Graphics dc)
	{
		/* Render normally */
		super.paint(dc);

		/* Render progress */
		int time = Clock.getElapsed();

		// The listener hears of the end once, at the first paint at or after endTime; a bar never
		// painted sends nothing.
		if(time >= endTime)
		{
			/* Notify if first */
			if(!finished)
			{
				listener.dispatch(new ComponentEvent(this, 1, null));

				/* Done */
				finished = true;
			}

			/* Render full width */
			time = endTime;
		}

		/* Calculate phase */
		int filledWidth = (time - startTime) * (availableWidth - 2) / (endTime - startTime);

		/* Render */
		dc.setColor(0x03A2EF);
		// Filled in proportion to elapsed time: half way with availableWidth 102 gives 50 pixels.
		dc.fillRect(x + originX + 1, y + originY, filledWidth, availableHeight);
	}


}
