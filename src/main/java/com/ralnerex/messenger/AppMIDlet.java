/*
 * Runs the application's lifecycle: the constructor puts the MIDlet in a static field for other
 * classes, startApp builds the Clock canvas on the first start and resumes it on later ones before
 * showing it, pauseApp pauses it, and requestExit ends the MIDlet.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Clock;

public final class AppMIDlet extends MIDlet {

    private static AppMIDlet instance;
    private Clock clock;

    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    protected final void startApp() {
        if (clock == null) {
            clock = new Clock();
        } else {
            clock.resume();
        }
        Display.getDisplay(this).setCurrent(clock);
    }

    protected final void pauseApp() {
        if (clock != null) {
            clock.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void requestExit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
