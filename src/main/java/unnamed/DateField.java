/*
 * A NumberField of three digit groups, two, two and four wide, read by index as day, month and
 * year.
 */
package unnamed;

/* A date as day, month and year */
public final class DateField extends NumberField
{
	public DateField(String id, String title, EventListener listener, String initialContent)
	{
		super(id, title, listener, new int[] { 2, 2, 4 }, initialContent);
	}

	public final int getDay()
	{
		return getGroup(0);
	}

	public final int getMonth()
	{
		return getGroup(1);
	}

	public final int getYear()
	{
		return getGroup(2);
	}
}
