package unnamed;

import javax.microedition.lcdui.Graphics;

/** Interface for all components which displays ads
 *
 */
public interface Advertisable extends TreeNode
{
	public void paint(Graphics paramGraphics);

	/**
	* Set component's width
	* @param width its width
	*/
	public void setWidth(int width);

	/**
	* @return the height of the component
	*/
	public int getHeight();

	/**
	 * Opens the ad's target. TextAdBanner calls this when it receives the select action.
	 */
	public void openAd();

	public void setAutoScroll(boolean selected);
}
