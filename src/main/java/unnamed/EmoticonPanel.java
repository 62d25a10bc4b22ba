package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.EmoticonTable;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.MessengerSession;

/*
 * The emoticons to choose from, one cell each in rows. While it is enabled (the network's
 * pack is not installed) the panel itself takes the focus, and fire asks for the emoticon pack.
 */
public final class EmoticonPanel extends StyledPanel implements EventListener
{
	private final Vector emoticons = new Vector();
	private Object value;

	public EmoticonPanel(String id, EventListener listener)
	{
		super(id, listener);
	}

	/** @return where a chosen emoticon is sent, null when it goes into the chat editor */
	public final Object getValue()
	{
		return value;
	}

	public final void setValue(Object value)
	{
		this.value = value;
	}

	/** @return the code of the focused emoticon on the network, else on any network; "" if none is focused */
	public final String getSelectedCode(ChatNetwork network)
	{
		Vector cells = getChildren();

		for (int i = 0; i < cells.size(); i++)
		{
			if (((UiContainer) cells.elementAt(i)).isAutoScroll())
			{
				Emoticon emoticon = (Emoticon) emoticons.elementAt(i);
				String code = emoticon.getCode(network);

				for (Enumeration e = ChatNetwork.enumerateEnabled(); code == null && e.hasMoreElements(); )
					code = emoticon.getCode((ChatNetwork) e.nextElement());

				return code;
			}
		}

		return "";
	}

	/** Adds a cell for each emoticon loaded since, and puts the cells in rows. */
	public final void layoutChildren()
	{
		for (Enumeration e = EmoticonTable.getEmoticons(); e.hasMoreElements(); )
		{
			Object emoticon = e.nextElement();

			if (!emoticons.contains(emoticon))
			{
				emoticons.addElement(emoticon);
				addChild(new ImageItem("", (Animation) emoticon, this));
			}
		}

		int cx = 0;
		int cy = 0;
		Vector cells = getChildren();

		for (int i = 0; i < cells.size(); i++)
		{
			UiContainer cell = (UiContainer) cells.elementAt(i);
			// while the pack is offered the panel itself takes the focus, not a cell
			cell.setEnabled(!isEnabled());

			if (cx > 0 && cx + cell.getWidth() > availableWidth)
			{
				cx = 0;
				cy += cell.getHeight() + 2;
			}

			cell.setX(cx);
			cell.setY(cy);
			cx += cell.getWidth() + 2;
		}

		updateContentHeight();
	}

	/** A cell was tapped: the first tap focuses it, the next one chooses it. */
	public final void dispatch(ComponentEvent event)
	{
		if (event.getTarget().isAutoScroll())
			listener.dispatch(new ComponentEvent(this, 1, null));
		else
			MessengerSession.getInstance().getDisplayManager().setFocus(event.getTarget());
	}

	protected final boolean handleKey(int keyCode, int gameAction)
	{
		if (gameAction == 8)
		{
			listener.dispatch(new ComponentEvent(this, 1, null));
			return false;
		}

		return true;
	}
}
