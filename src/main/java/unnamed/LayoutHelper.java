package unnamed;

/* Gives every screen its size and layout once they are built */
final class LayoutHelper
{
	static void init(MainCanvas canvas)
	{
		int height = Clock.getScreenHeight() - canvas.getInputBar().getHeight() - canvas.getSoftKeys().getBarHeight();
		PageConfig[] screens = canvas.getScreens();

		for (int i = 0; i < screens.length; i++)
		{
			UiContainer root = screens[i].getRoot();

			if (root != null)
			{
				root.setWidth(Clock.getScreenWidth());
				root.setHeight(height);
				root.layoutChildren();
			}
		}
	}
}
