package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.ServerUrls;
import unnamed.EventHandler;

public final class EmoticonManager
{
    public static final String emoticonUrl;
    private volatile boolean downloading;

    static
    {
        emoticonUrl = ServerUrls.getInstance().getBaseUrl() + "/emos/";
    }

    public EmoticonManager()
    {
        downloading = false;
        new Vector();
        new Vector();
    }

    private synchronized boolean shouldAbort()
    {
        return false;
    }

    public final void checkSize(final EventHandler eventHandler, final String s)
    {
        new EmoticonSizeChecker(this, s, eventHandler).start();
    }

    public final void download(final EventHandler eventHandler, final String s)
    {
        new EmoticonDownloader(this, s, eventHandler).start();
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
