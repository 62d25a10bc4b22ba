/*
 * A roster tree leaf holding rich text that is parsed once, at construction, into items. Its depth
 * is one below its owning group, so setOwner has to be called before getDepth.
 */
package unnamed;

import com.ralnerex.messenger.RichText;

public final class TextContent implements TreeNode
{
	/* Parent related fields */
	private ContactGroup owner;

	/* Parsed content */
	private final Object[] values;

	public TextContent(String input)
	{
		RichText rt = new RichText(input);
		values = rt.toItems(true);
	}

	public final Object[] getValues()
	{
		return values;
	}

	public final void setCallback(Callback callback) {

	}

	public final ContactGroup getOwner()
	{
		return owner;
	}

	public final void setOwner(ContactGroup grp)
	{
		/* Set */
		owner = grp;
	}

	public final int getDepth()
	{
		return owner.getDepth() + 1;
	}

   public final boolean isOffline()
   {
      return false;
   }

}
