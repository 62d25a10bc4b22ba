package unnamed;

import com.ralnerex.messenger.MessengerSession;

/**
 * Captures on its own thread; only when a snapshot exists does it stop the preview and send event
 * 94 with the message and scaled image, under the session lock.
 */
final class SendMessageTask extends Thread
{
	private final String		message;
	private final VideoCapture	owner;

	SendMessageTask(VideoCapture owner, String message)
	{
		/* Set */
		this.owner = owner;
		this.message = message;
	}

	public final void run()
	{
		/* Capture and render snapshot */
		VideoCapture.captureSnapshot(owner);

		/* Check validity */
		if (VideoCapture.snapshotImageOf(owner) != null)
		{
			/* Stop preview */
			owner.stopPlayer();

			/* Prepare */
			MessengerSession session = MessengerSession.getInstance();

			/* Send message with image attached */
			synchronized (session.getLock())
			{
				/* Emit event */
				session.getEventHandler().dispatch(new ComponentEvent(owner, 94, message, owner.getScaledImage()));
			}

			/* Cleanup */
			VideoCapture.clearCapturing(owner, false);
		}
	}


}
