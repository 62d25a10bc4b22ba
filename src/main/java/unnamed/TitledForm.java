/*
 * Panel whose first child is a centred, non-focusable title label; the label is inserted at index
 * 0 of the child list, with its parent set by hand.
 */
package unnamed;

public class TitledForm extends StyledPanel
{
	private final WrappedTextItem titleLabel;

	public TitledForm(String id, EventListener listener, String title)
	{
		super(id, listener);

		titleLabel = new WrappedTextItem(id + "_title", title, listener);
		titleLabel.setAlignment(1);
		titleLabel.setEnabled(false);
		titleLabel.setParent(this);
		getChildren().insertElementAt(titleLabel, 0);
	}

	/**
	 * @return title label
	 */
	public final WrappedTextItem getTitleLabel()
	{
		return titleLabel;
	}
}
