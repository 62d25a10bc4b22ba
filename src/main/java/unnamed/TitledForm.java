package unnamed;

public class TitledForm extends Widget
{
	private final TextItem titleLabel;

	public TitledForm(String id, EventListener listener, String title)
	{
		super(id, listener);

		titleLabel = new TextItem(id + "_title", title, listener);
		titleLabel.setAlignment(1);
		titleLabel.setFocusable(false);
		titleLabel.setParent(this);
		getChildren().insertElementAt(titleLabel, 0);
	}

	/**
	 * @return title label
	 */
	public final TextItem getTitleLabel()
	{
		return titleLabel;
	}
}
