/*
 * Holds the downloading flag shared by the download and size-check threads it starts, and the base
 * URL they fetch from. The threads read and set the flag through the static accessors while
 * synchronized on this object, which is also the monitor they wait on.
 */
package com.ralnerex.messenger;

import unnamed.ServerUrls;
import unnamed.EventListener;

public final class EmoticonManager
{
    public static final String emoticonUrl;
    private volatile boolean downloading;

    static
    {
        // Built once at class load from the server's resource URL followed by "/emos/"; workers
        // append the file name.
        emoticonUrl = ServerUrls.getInstance().getResourceUrl() + "/emos/";
    }

    public EmoticonManager()
    {
        downloading = false;
    }

    private synchronized boolean shouldAbort()
    {
        // Always returns false, so isAborted never stops a download.
        return false;
    }

    public final void checkSize(final EventListener eventHandler, final String fileName)
    {
        new EmoticonSizeChecker(this, fileName, eventHandler).start();
    }

    public final void download(final EventListener eventHandler, final String fileName)
    {
        new EmoticonDownloader(this, fileName, eventHandler).start();
    }

    static boolean isDownloading(final EmoticonManager emoticonManager)
    {
        return emoticonManager.downloading;
    }

    static boolean setDownloading(final EmoticonManager emoticonManager, final boolean downloading)
    {
        return emoticonManager.downloading = downloading;
    }

    static boolean isAborted(final EmoticonManager emoticonManager)
    {
        return emoticonManager.shouldAbort();
    }
}
