package unnamed;

public interface TreeNode
{
	void handleEvent(Callback cb);

	ContactGroup getOwner();
	int getDepth();

   boolean isExpandable();
}
