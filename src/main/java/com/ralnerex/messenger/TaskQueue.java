/*
 * Loads emoticon images on a background thread that exists only while there is work. enqueue
 * appends to the pending list and starts a worker if none is running. The worker loads items in
 * arrival order and moves them to the finished list. When it is idle, it expires finished images
 * while free memory is low, then exits.
 */
package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Emoticon;

final class TaskQueue implements Runnable
{
    private Thread worker;
    private Vector pending;
    private Vector finished;
    private static TaskQueue instance;

    static
    {
        instance = null;
    }

    private TaskQueue()
    {
        worker = null;
        pending = new Vector();
        finished = new Vector();
    }

    public static synchronized TaskQueue getInstance()
    {
        if (instance == null)
        {
            instance = new TaskQueue();
        }

        return instance;
    }

    public final void run()
    {
        while (true)
        {
            if (pending.isEmpty())
            {
                System.gc();
                // Expire finished images while memory is low
                for (int i = 0; i < finished.size() && Runtime.getRuntime().freeMemory() < 5120L; ++i)
                {
                    final Emoticon image = (Emoticon) finished.elementAt(i);
                    if (image.expire())
                    {
                        finished.removeElement(image);
                        // Steps back because removeElement shifts the next element into this
                        // index.
                        --i;
                        System.gc();
                    }
                }
                try
                {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex)
                {
                }
                // The recheck and the clearing of worker happen under the same lock as enqueue. A
                // task added before this point is picked up by this loop, and one added afterwards
                // starts a new thread.
                synchronized (this)
                {
                    if (!pending.isEmpty())
                    {
                        continue;
                    }
                    worker = null;
                }
                return;
            }

            final Emoticon nextImage = (Emoticon) pending.firstElement();
            nextImage.load();
            pending.removeElement(nextImage);
            finished.addElement(nextImage);
        }
    }

    /**
     * Because worker is only cleared under this lock by an exiting thread, a second worker starts
     * only after the first has given up.
     */
    protected final synchronized void enqueue(final Emoticon frameImage)
    {
        pending.addElement(frameImage);
        if (worker == null)
        {
            worker = new Thread(this);
            worker.start();
        }
    }
}
