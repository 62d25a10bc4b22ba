package unnamed;

final class InitThread extends Thread
{
	private final GameCanvas owner;

	InitThread(GameCanvas owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		GameCanvas.initialize(owner);
	}
}
