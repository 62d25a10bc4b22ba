package unnamed;

/** A general interface to compare any two items
 *
 */
public interface ItemComparator
{
	/**
	 * Compares two items of whatever type the caller passes; each implementation defines the
	 * order.
	 */
	int compare(Object i1, Object i2);
}
