/*
 * Runs Clock.init with the given Clock on its own thread once started.
 */
package unnamed;

final class InitThread extends Thread
{
	private final Clock owner;

	InitThread(Clock owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		Clock.init(owner);
	}
}
