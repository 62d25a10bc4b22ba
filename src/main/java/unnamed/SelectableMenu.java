/*
 * A scrolling menu of ActionButton rows with one selected index, optionally prefixed with
 * quick-number icons. Game actions 1 and 6 move the selection with wraparound, skipping disabled
 * rows. Digit keys 1 to 9 select and fire a row directly, and the fire action (8) or a pointer
 * release (type 3) dispatches the current selection. A dispatch sends either the matching entry of
 * the commands array or a generic event carrying the row. The values vector runs parallel to rows
 * added by appendValue, and clear empties both.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SelectableMenu extends ScrollingItem implements InteractiveItem, EventListener
{
	private final boolean numbered;
	private int selectedIndex;
	private ComponentEvent[] commands;

	/**
	 * -1 leaves rows at their own width; any other value makes updateBounds size every row to it
	 * and shrink the menu around the widest content.
	 */
	private int itemWidth = -1;
	private Vector         values;
	/**
	 * Cleared on pointer press or drag so the view does not jump back to the selected row while
	 * the user scrolls.
	 */
	private boolean        scrollToSelection = true;

	/** Constructor */
	public SelectableMenu(String text, String[] strings, ComponentEvent[] commands, EventListener listener, boolean numbered, int style, MainCanvas mainCanvas)
	{
		super(text, listener, mainCanvas);

		// Style 1 uses a white palette with no border animation; any other style uses the blue
		// palette.
		if (style == 1)
		{
			setStyle(0xffffff, 0xffffff, 0xffffff, 0, 0xffffff, 0x666666, -1);
			hideBorder(false);
			animating = false;
		}
		else
		{
			setStyle(0xb8e6f7, 0xb8e6f7, 0xb8e6f7, 0, 0x333333, 0xffffff, 1);
		}

		this.numbered = numbered;
		this.commands = commands;

		values = new Vector(0);

		/* Make group */
		if (strings != null)
		{
			for (int i = 0; i < strings.length; i ++)
				appendItem(strings[i]);
		}
	}

	/**
	 * Rows are created with this menu as their listener, so a clicked row arrives here and its
	 * position is found by walking the children in order.
	 */
	public final void dispatch(ComponentEvent event)
	{
		if (event.getTarget() instanceof WrappedTextItem)
		{
			/* Lookup item */
			int i = 0;

			for (Enumeration index = this.getChildren().elements(); index.hasMoreElements(); )
			{
				if ((WrappedTextItem) index.nextElement() == event.getTarget())
				{
					selectIndex(i);
					return;
				}

				i ++;
			}
		}
	}

	public final void clear()
	{
		removeAllChildren();
		values.removeAllElements();
	}


	public final void appendItem(String txt)
	{
		WrappedTextItem newItem;

		String caption = "";
		int    count   = this.getChildren().size();

		// Only rows 0 to 8 get a number icon, matching digit keys 1 to 9; e.g. the fourth row gets
		// icon 3 and is picked by key '4'.
		if (count <= 8 && numbered)
		{
			caption = "`iquickbutton.10/" + count + "`  ";
		}

		/* Add new item */
		newItem = new ActionButton("" + getChildren().size(), caption + txt, this);

		if (numbered)
			newItem.setOriginX(2);

		newItem.setMode(7);
		newItem.setFocusColor(0xffffff);
		newItem.setTextColor(0x000000);
		addChild(newItem);

		// The first row added becomes selected, so a non-empty menu always starts with a valid
		// selection.
		if (getChildren().size() == 1)
			selectIndex(0);
	}

	/**
	 * Rows added with appendItem alone get no value, so mixing the two methods shifts values out
	 * of line with rows for getSelectedValue.
	 */
	public final void appendValue(String label, Object object)
	{
		appendItem(label);
		values.addElement(object);
	}

	public final boolean selectIndex(int index)
	{
		/* Out of range ? bail */
		if (index < 0 || index >= getChildren().size())
			return false;

		/* Search group */
		int i = 0;

		for (Enumeration index2 = this.getChildren().elements(); index2.hasMoreElements(); )
		{
			WrappedTextItem m = (WrappedTextItem) index2.nextElement();

			if (index == i++)
			{
				/* That's a match! Select new target */
				m.setAutoScroll(true);

				/* Scroll if needed */
				if (scrollToSelection)
				{
					m.applyFocus();
					// Scrolls to the row's vertical centre, e.g. a row at y 40 that is 20 high
					// scrolls to 50.
					scrollTo(m.getY() + (m.getHeight() >> 1));
				}
			}
			else
			{
				m.setAutoScroll(false);
				m.applyFocus();
			}
		}

		selectedIndex = index;
		return true;
	}

	public final void setWidth(int width)
	{
		super.setWidth(width);
	}

	protected final void updateBounds()
	{
		int maxWidth = 0;
		int contentWidth;

		availableHeight = height;

		/* Apply the item width */
		if (itemWidth != -1)
		{
			/* Layout items */
			for (Enumeration index = this.getChildren().elements(); index.hasMoreElements(); )
			{
				WrappedTextItem target = (WrappedTextItem) index.nextElement();
				target.setWidth(itemWidth);

				if ((contentWidth = target.getContentWidth()) > maxWidth)
					maxWidth = contentWidth;
			}

			// Example: widest content 100 and originX 2 give a menu width of 100 + 6 + 2 + 5 =
			// 113.
			width = maxWidth + 6 + originX + 5;
		}

		super.updateBounds();
		// The selection is reapplied after layout because row positions may have moved.
		selectIndex(selectedIndex);
	}

	public final void setSpacing(int spacing)
	{
		bottomMargin = spacing;
	}

	public final void handlePointer(int x, int y, int type)
	{
		/* Dragging disables auto scroll */
		scrollToSelection = true;

		// Press (1) and drag (2) turn off scrolling to the selection; any other pointer type turns
		// it back on.
		if (type == 1 || type == 2)
			scrollToSelection = false;

		if (containsPoint(x, y))
		{
			/* Dispatch to super */
			super.handlePointer(x - this.x, y - this.y, type);

			/* Check action on current item */
			if (type == 3 && isEnabled())
			{
				handleKey(-1, 8);
			}
		}
	}

	private void notifySelected()
	{
		/* No items: nothing to select */
		if (selectedIndex >= getChildren().size())
			return;

		// commands is indexed by row, so it needs at least as many entries as there are rows.
		if (commands == null)
		{
			listener.dispatch(new ComponentEvent(this, 1, getChildren().elementAt(selectedIndex)));
		}
		else
		{
			listener.dispatch(commands[selectedIndex]);
		}
	}

	public final boolean handleKey(int key, int gameAction)
	{
		scrollToSelection = true;

		/* Fire */
		if (gameAction == 8)
		{
			/* Send event */
			notifySelected();

			/* Stop further processing */
			return false;
		}
		else if (gameAction == 1 || gameAction == 6)
		{
			/* Move selection, skipping disabled items, at most once round */
			int left = getChildren().size();
			// left limits the search to one pass over the rows, so if none is enabled it returns
			// without selecting; e.g. with 3 rows and index 2, action 6 wraps to 0.
			do
			{
				if (left-- == 0)
					return false;

				selectedIndex += (gameAction == 1) ? -1 : 1;

				/* Wrap around */
				if (selectedIndex < 0)
					selectedIndex = getChildren().size() - 1;

				if (selectedIndex >= getChildren().size())
					selectedIndex = 0;
			}
			while (!((WrappedTextItem) getChildren().elementAt(selectedIndex)).isEnabled());

			/* Select new index */
			selectIndex(selectedIndex);

			/* Stop processing */
			return false;
		}

		/* Digit? */
		else if (key == '1')
		{
			/* Select item */
			if (selectIndex(0))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '2')
		{
			/* Select item */
			if (selectIndex(1))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '3')
		{
			/* Select item */
			if (selectIndex(2))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '4')
		{
			/* Select item */
			if (selectIndex(3))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '5')
		{
			/* Select item */
			if (selectIndex(4))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '6')
		{
			/* Select item */
			if (selectIndex(5))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '7')
		{
			/* Select item */
			if (selectIndex(6))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '8')
		{
			/* Select item */
			if (selectIndex(7))
				notifySelected();

			/* Stop processing */
			return false;
		}
		else if (key == '9')
		{
			/* Select item */
			if (selectIndex(8))
				notifySelected();

			/* Stop processing */
			return false;
		}

		/* Left / right are consumed */
		else if (gameAction == 2 || gameAction == 5)
		{
			/* Stop processing */
			return false;
		}

		/* Continue processing */
		return true;
	}

	/** @return true if the point is not on the menu */
	public final boolean handlePointer(int x, int y)
	{
		return !containsPoint(x, y);
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final Object getSelectedValue()
	{
		// Rows past the last value added by appendValue yield null.
		if (selectedIndex < values.size())
			return values.elementAt(selectedIndex);

		return null;
	}

	public final Object getValue()
	{
		return null;
	}

	public final void setItemWidth(int i)
	{
		/* Set */
		itemWidth = i;
	}


}
