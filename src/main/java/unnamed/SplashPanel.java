package unnamed;

/*
 * The start and progress screen: a centred text, unless the layout gives the panel
 * children of its own, and a progress bar shown on demand.
 */
public final class SplashPanel extends StyledPanel
{
	private final ProgressBar progressBar;

	public SplashPanel(boolean hasChildren, String text, EventListener listener)
	{
		super(null, listener);
		setLayoutMode(2);

		// With children from the layout no text label is made; the progress bar is still added
		// last.
		if (!hasChildren)
		{
			WrappedTextItem label = new WrappedTextItem("text", text, null);
			label.setEnabled(false);
			label.setSelected(true);
			addChild(label);
		}

		progressBar = new ProgressBar("progress", "", listener);
		// Hidden until setShowProgress(true).
		progressBar.setVisible(false);
		addChild(progressBar);
	}

	public final ProgressBar getProgressBar()
	{
		return progressBar;
	}

	public final void setShowProgress(boolean show)
	{
		progressBar.setVisible(show);
	}
}
