/*
 * Contract for roster tree entries: owning group, depth, callback and offline flag.
 */
package unnamed;

public interface TreeNode
{
	void setCallback(Callback cb);

	ContactGroup getOwner();
	int getDepth();

   boolean isOffline();
}
