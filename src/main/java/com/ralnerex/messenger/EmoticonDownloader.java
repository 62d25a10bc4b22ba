/*
 * Downloads one emoticon file on its own thread and reports the outcome to the caller's listener.
 * The thread first waits on the shared EmoticonManager's monitor until the downloading flag is
 * clear, then claims it, and the finally block clears it and wakes the waiters, so requests
 * through one manager run one at a time. The body is read byte by byte into memory, stored with
 * EmbeddedFiles, registered with the profile and the emoticon table, and then event 31 is
 * dispatched. The failure paths dispatch event 32.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.EventListener;
import unnamed.ComponentEvent;
import unnamed.EmbeddedFiles;

final class EmoticonDownloader extends Thread
{
    private final EmoticonManager manager;
    private final String fileName;
    private final EventListener callback;

    EmoticonDownloader(final EmoticonManager eManager, final String fileName, final EventListener callback)
    {
        manager = eManager;
        this.fileName = fileName;
        this.callback = callback;
    }

    public final void run()
    {
        synchronized (manager)
        {
            // A loop rather than a single wait, because notifyAll wakes every waiting worker and
            // only one may claim the flag; the others find it set again and go back to waiting.
            // Interrupts are ignored and the wait resumes.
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
        InputStream inputStream = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            int count = 0;
            (httpConnection = (HttpConnection) Connector.open(EmoticonManager.emoticonUrl + fileName)).setRequestMethod("GET");
            inputStream = httpConnection.openInputStream();
            int nextByte;
            while ((nextByte = inputStream.read()) != -1)
            {
                byteArrayOutputStream.write(nextByte);
                // Abort is polled only when count was a multiple of 50 before the increment, that
                // is after the 1st, 51st, 101st byte and so on.
                if (count++ % 50 != 0)
                {
                    continue;
                }
                if (EmoticonManager.isAborted(manager))
                {
                    // Returning here still runs the finally block, so the flag is released, but no
                    // event is dispatched.
                    return;
                }
            }
        }
        catch (IOException ex)
        {
            callback.dispatch(new ComponentEvent(null, 32, null));
            return;
        }
        catch (SecurityException ex)
        {
            callback.dispatch(new ComponentEvent(null, 32, null));
            return;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception ex)
                {
                }
            }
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
            // Done in finally so the flag is cleared on success, failure and abort alike; if it
            // stayed set, every later worker on this manager would wait forever.
            synchronized (manager)
            {
                EmoticonManager.setDownloading(manager, false);
                manager.notifyAll();
            }
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        if (!EmoticonManager.isAborted(manager))
        {
            // A body of 500 bytes or fewer is reported with event 32 and is not written to
            // storage.
            if (byteArray.length > 500)
            {
                if (EmbeddedFiles.writeFile(fileName, byteArray))
                {
                    MessengerSession.getInstance().getProfile().addEmoticon(fileName);
                    EmoticonTable.setEmoticonAvailable(fileName, true);
                    callback.dispatch(new ComponentEvent(null, 31, null));
                }
                else
                {
                    callback.dispatch(new ComponentEvent(null, 32, null));
                }
            }
            else
            {
                callback.dispatch(new ComponentEvent(null, 32, null));
            }
            try
            {
                byteArrayOutputStream.close();
            }
            catch (IOException ex)
            {
            }
        }
    }
}
