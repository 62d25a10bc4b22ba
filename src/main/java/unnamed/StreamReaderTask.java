package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/* Async stream reading of server lines and binary blocks */
public final class StreamReaderTask implements Runnable
{
	private final ServerConnection listener;
	private final InputStream input;
	private final HttpConnection connection;

	/**
	 * cancel only sets this flag; the loop checks it once per byte, and closeStream then neither
	 * closes the input nor reports a disconnect.
	 */
	private          volatile boolean cancelled   = false;
	private          long             lastActivity = -1L;                 // timeout

	private volatile boolean binaryMode = false;

	private byte[]    binaryBuffer;
	private int       bufferPos;
	private Hashtable params;

	private boolean tracked = false;

	/**
	 * A non-null connection turns on tracking: ConnectionGuard checks this thread per byte and
	 * re-registers it on each activity refresh.
	 */
	public StreamReaderTask(InputStream input, ServerConnection _listener, HttpConnection connection)
	{
		this.input = input;
		listener = _listener;
		lastActivity = System.currentTimeMillis();

		if (connection != null)
		{
			tracked = true;
			this.connection = connection;
		}
		else
		{
			this.connection = null;
		}


	}

	public final synchronized void cancel(boolean force)
	{
		/* Non blocking cancel */
		cancelled = true;
	}

	/**
	 * Does nothing once cancelled. Close errors are ignored; notifyDisconnect tells the listener
	 * the connection is lost.
	 */
	private synchronized void closeStream(boolean notifyDisconnect)
	{
		/* Cancelled ? bail */
		if (cancelled) return;

		/* Close the darn thing */
		try
		{
			input.close();
		}
		catch (IOException e)
		{

		}

		// notify to let know the connection is lost
		if (notifyDisconnect)
			listener.markDisconnected();
	}

	/**
	 * The next length bytes fill a buffer handed to onBinaryData with params, then line parsing
	 * resumes.
	 */
	public final void startBinary(int length, Hashtable params)
	{
		/* Create buffer */
		binaryMode = true;
		bufferPos = 0;
		binaryBuffer = new byte[length];
		this.params = params;
	}

	public final void start(boolean inNewThread)
	{
		/* Run on a new thread */
		if (inNewThread)
		{
			new Thread(this).start();
			return;
		}

		/* Run on the calling thread */
		run();
	}

	public final synchronized long getLastActivity()
	{
		/* Return last activity callout */
		return lastActivity;
	}


	/**
	 * Reads 2048-byte chunks and handles one byte at a time; lines end at '\n' and empty ones are
	 * skipped. Stops on EOF, cancel, read error or a failed guard check.
	 */
	public final void run()
	{
		/* Create read buffer */
		byte[] buffer = new byte[2048];
		int    length = 0;
		int    offset = 0;

		/* Reset buffer */
		StringBuffer buf = new StringBuffer();

		/* Create state */
		int     b      = 0;

		/* Reset last activity callout */
		lastActivity = System.currentTimeMillis();

		ConnectionGuard guard = ConnectionGuard.getInstance();

		/* Reading loop */
		while (b != -1 && !cancelled)
		{
			try
			{
				if (offset >= length)
				{
					/* Read more data */
					length = input.read(buffer, 0, buffer.length);
					/* Reset offset */
					offset = 0;

					/* Bail on EOF */
					if (length == -1)
						break;
				}

				/* Grab next byte */
				b = buffer[offset++] & 0xff;


				// A failed guard check closes quietly, without the disconnect notice.
				if (tracked)
				{
					try
					{
						guard.verify(Thread.currentThread());
					}
					catch (ProtocolException e)
					{
						closeStream(false);
						return;
					}
				}
			}
			catch (IOException ioess)
			{

				// After a read error a failed guard check still closes quietly; otherwise the
				// listener is told of the disconnect.
				if (tracked)
				{
					try
					{
						guard.verify(Thread.currentThread());
					}
					catch (ProtocolException e)
					{

						closeStream(false);
						return;
					}
				}

				closeStream(true);
				return;
			}


			if (b == -1)
				continue;

			/* Read binary */
			if (binaryMode)
			{
				/* Store */
				binaryBuffer[bufferPos++] = (byte) b;

				/* Check bounds */
				if (bufferPos == binaryBuffer.length)
				{
					/* Disable binary transfer */
					listener.onBinaryData(binaryBuffer, params);

					binaryMode = false;
					binaryBuffer = null;
				}

				/* Periodically refresh activity */
				if ((bufferPos % 100) == 0)
				{
					/* Synchronize */
					synchronized (this)
					{
						/* Reset timeout */
						lastActivity = System.currentTimeMillis();
					}

					// Every 100th binary byte refreshes the timeout and registers this thread with
					// the guard again.
					if (tracked)
					{
						guard.register(Thread.currentThread(), connection);
					}
				}

				/* Done */
				continue;
			}

			// Each byte is appended as one char, so multi-byte text arrives as separate chars.
			if (b == '\n')
			{
				/* Skip empty lines */
				if (buf.length() > 0)
				{
					/* Query */
					if ((buf.charAt(0)) == '#')
					{
						/* Get raw data */
						String raw = buf.toString();

						/* Parse statement */
						Hashtable table = new Hashtable();

						/* Scan segments */
						int spos = 0;
						int slen = raw.length();

						int idxA;
						int idxB;
						int idxC;
						int idxD;

						String key;
						String value;

						// Parses "#k1=v1;k2=v2": a key starts one char after the '#' or ';' before
						// it and its value runs to the next ';'. A pair with no trailing ';' is
						// dropped, so "#a=1;b=2" keeps only a; repeated keys overwrite.
						while (spos < slen)
						{
							/* Move past header-char */
							idxA = spos + 1;

							/* Seek split segment */
							while (spos < slen && (raw.charAt(spos)) != '=')
								spos++;

							/* B-point */
							idxB = spos;

							/* Move past */
							idxC = spos + 1;

							/* Seek split C segment */
							while (spos < slen && (raw.charAt(spos)) != ';')
								spos++;

							/* D-point */
							idxD = spos;

							/* Check offsets */
							if (idxA >= slen || idxB >= slen || idxC >= slen || idxD >= slen)
								break;

							/* Store index position data */
							key   = raw.substring(idxA, idxB);
							value = raw.substring(idxC, idxD);

							// Values are URL-decoded and backticks become apostrophes.
							table.put(key, ServerConnection.decodeUrl(value).replace('`', '\''));
						}

						/* Notify listener */
						if (!cancelled)
							listener.handleResponse(table);
					}
					else
					{
						/* Notify listener of stray line */
						if (!cancelled)
							listener.handleServerLine(buf.toString());

						/* Sleep on notify */
						try
						{
							/* Sleep */
							Thread.sleep(20);
						}
						catch (InterruptedException e)
						{
							/* Ignore */
						}
					}

					/* Clear buffer */
					buf.delete(0, buf.length());

					/* Synchronize */
					synchronized (this)
					{
						/* Reset timeout */
						lastActivity = System.currentTimeMillis();
					}

					if (tracked)
					{
						guard.register(Thread.currentThread(), connection);
					}
				}

				/* Done */
				continue;
			}

			/* Append */
			buf.append((char) b);
		}

		/* Close stream */
		closeStream(true);
	}


}
