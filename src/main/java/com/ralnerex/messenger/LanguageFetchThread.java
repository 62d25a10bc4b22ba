/*
 * Background thread that loads the language list through the session's downloader while filling
 * the splash progress bar. It then asks the screen manager to show the list, passing whether any
 * file names were found. cancel only suppresses these final steps; it does not stop the download.
 */
package com.ralnerex.messenger;

import java.io.IOException;

import unnamed.SplashPanel;

final class LanguageFetchThread extends Thread {
    private boolean cancelled;
    private final SplashPanel progressSink;
    private final MessengerSession owner;

    public LanguageFetchThread(MessengerSession owner, SplashPanel progressSink) {
        this.owner = owner;
        this.cancelled = false;
        this.progressSink = progressSink;
    }

    public final synchronized void cancel() {
        this.cancelled = true;
    }

    public final void run() {
        this.progressSink.getProgressBar().setProgress(0);
        LanguageDownloader downloader = this.owner.getLanguageDownloader();

        // Stays false after an IOException or SecurityException, so a failed load reaches
        // showLanguageList as false.
        boolean loaded = false;
        try {
            downloader.loadMatrix(this.progressSink.getProgressBar());
            loaded = !downloader.getFileNames().isEmpty();
        } catch (IOException e) {
        } catch (SecurityException e) {
        }

        boolean wasCancelled;
        synchronized (this) {
            wasCancelled = this.cancelled;
        }

        if (!wasCancelled && loaded) {
            this.progressSink.getProgressBar().setProgress(100);

            try {
                // Holds the full bar for half a second before the screen changes.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }

        if (!wasCancelled) {
            MessengerSession.screenManagerOf(this.owner).showLanguageList(loaded);
        }
    }
}
