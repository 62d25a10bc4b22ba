/*
 * Checks on its own thread whether an emoticon file would fit in local storage. It shares the
 * EmoticonManager's downloading flag with EmoticonDownloader: it waits until the flag is clear,
 * claims it, and releases it with notifyAll in finally. The result reaches the listener as one
 * event: 35 when the length is unknown or the request fails, 33 when free space is too small, and
 * 34 otherwise.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.EventListener;
import unnamed.ComponentEvent;
import unnamed.EmbeddedFiles;

final class EmoticonSizeChecker extends Thread
{
    private final EmoticonManager manager;
    private final String fileName;
    private final EventListener callback;

    EmoticonSizeChecker(final EmoticonManager eManager, final String fileName, final EventListener callback)
    {
        manager = eManager;
        this.fileName = fileName;
        this.callback = callback;
    }

    public final void run()
    {
        synchronized (manager)
        {
            while (EmoticonManager.isDownloading(manager))
            {
                try
                {
                    manager.wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
            EmoticonManager.setDownloading(manager, true);
        }
        HttpConnection httpConnection = null;
        try
        {
            // Only opens the connection and reads the length header; the body is never read.
            // HttpConnection.getLength returns -1 when the server sends no length, which the check
            // below reports as 35.
            final int length = (int)(httpConnection = (HttpConnection)Connector
                    .open(EmoticonManager.emoticonUrl + fileName)).getLength();
            final int freeSize = EmbeddedFiles.getFreeSize();
            if (length < 1)
            {
                callback.dispatch(new ComponentEvent(null, 35, null));
            }
            else if (freeSize < length)
            {
                callback.dispatch(new ComponentEvent(null, 33, null));
            }
            else
            {
                // The payload carries both numbers. For example, a 2000-byte file with 8000 bytes
                // free gives {2000, 8000}; with 1500 bytes free the branch above sends 33 instead.
                callback.dispatch(new ComponentEvent(null, 34, new int[]
                {
                    length, freeSize
                }));
            }
        }
        catch (IOException ex)
        {
            callback.dispatch(new ComponentEvent(null, 35, null));
        }
        catch (SecurityException ex)
        {
            callback.dispatch(new ComponentEvent(null, 35, null));
        }
        finally
        {
            if (httpConnection != null)
            {
                try
                {
                    httpConnection.close();
                }
                catch (Exception ex)
                {
                }
            }
            synchronized (manager)
            {
                EmoticonManager.setDownloading(manager, false);
                manager.notifyAll();
            }
        }
    }
}
