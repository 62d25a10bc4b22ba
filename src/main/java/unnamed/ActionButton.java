/*
 * Turns a pointer click (action 1) into handleKey's fire action 8, so a tap acts like a key press.
 */
package unnamed;

public final class ActionButton extends WrappedTextItem
{
	public ActionButton(String name, String caption, EventListener listener)
	{
		super(name, caption, listener);
	}


   public final void handlePointer(int relX, int relY, int action)
	{
		/* Clicked? */
		if(action == 1)
		{
			handleKey(-1, 8);
		}
	}


}
