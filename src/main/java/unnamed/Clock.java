/*
 * Full-screen canvas that owns the app's frame loop: a thread started from showNotify repaints
 * every frameDelay milliseconds and runs housekeeping until the canvas is hidden or the session
 * exits. Painting and input follow state: 0 while starting, 1 once init has loaded resources and
 * built the session, and 2 when painting and all pointer and key events go to the session's
 * display manager. During startup each paint advances phase to record the screen size, show a
 * splash and launch initialisation. The loop also keeps elapsed time and blanks the screen after a
 * spell without input.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Clock extends Canvas implements Runnable {
    /**
     * Value of elapsed at the last banner refresh; housekeeping compares against it.
     */
    private int lastCheck = 0;
    /**
     * Screen size shared through the static getters; -1 until the phase 1 startup paint or
     * sizeChanged sets it.
     */
    private static int width = -1;
    private static int height = -1;
    private long stateStart;
    /**
     * 0 starting, 1 initialised with the splash still showing, 2 running.
     */
    private int state;
    /**
     * Count of paints made while state is 0 or 1; selects the startup step in paint.
     */
    private int phase;
    /**
     * Milliseconds between frames; 200 until init replaces it with 1000 divided by the fps
     * setting.
     */
    private int frameDelay;
    /**
     * Milliseconds since startTime, updated once per loop pass; static, so getElapsed reads it
     * without an instance.
     */
    private static int elapsed;
    private long startTime;
    /**
     * These flags are written by input and lifecycle callbacks and read by the loop thread, hence
     * volatile; activity marks input since the last pass, idle blanks the screen and swallows
     * input.
     */
    private volatile boolean paused = false;
    private volatile boolean activity = true;
    private volatile boolean idle = false;
    /**
     * The loop runs only while its own thread is the one stored here, so clearing this field ends
     * it after the current pass.
     */
    private Thread thread = null;
    private SignOutNotice splash;
    private MainCanvas mainCanvas;
    private MessengerSession session;

    public Clock() {
        setFullScreenMode(true);
        startTime = System.currentTimeMillis();
        frameDelay = 200;
    }

    protected final void pointerPressed(int x, int y) {
        // Any input counts as activity, but while idle the event only wakes the screen; the next
        // loop pass clears idle.
        activity = true;
        if (idle) {
            return;
        }
        if (state == 2 && mainCanvas != null) {
            // 1, 2 and 3 tell the display manager press, drag and release.
            mainCanvas.handlePointer(x, y, 1);
            return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        activity = true;
        if (idle) {
            return;
        }
        if (state == 2 && mainCanvas != null) {
            mainCanvas.handlePointer(x, y, 2);
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        activity = true;
        if (idle) {
            return;
        }
        if (state == 2 && mainCanvas != null) {
            mainCanvas.handlePointer(x, y, 3);
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Repeats are handled as fresh presses, so a held key keeps acting.
        keyPressed(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        activity = true;
        if (idle) {
            return;
        }
        if (state == 2 && mainCanvas != null && !session.isExiting()) {
            // Integer.MAX_VALUE stands for no game action; only negative key codes are looked up,
            // and an IllegalArgumentException from getGameAction leaves that value.
            int gameAction = Integer.MAX_VALUE;
            if (keyCode < 0) {
                try {
                    gameAction = getGameAction(keyCode);
                }
                catch (IllegalArgumentException ex) {}
            }
            mainCanvas.handleKey(keyCode, gameAction);
            return;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (state == 2 && mainCanvas != null && !session.isExiting()) {
            if (keyCode < 0) {
                try {
                    getGameAction(keyCode);
                }
                catch (IllegalArgumentException ex) {}
            }
            return;
        }
    }

    protected final synchronized void hideNotify() {
        // Dropping the reference makes run exit at its next check; showNotify starts a fresh
        // thread.
        thread = null;
    }

    protected final synchronized void showNotify() {
        activity = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        if (mainCanvas != null) {
            mainCanvas.onShow();
        }
    }

    public final void pause() {
        // Pausing stops repainting and housekeeping after one last frame; the loop keeps running
        // and timing.
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    private synchronized Thread getThread() {
        return thread;
    }

    private synchronized void clearThread() {
        thread = null;
    }

    public final void run() {
        // n is the base time of the current frame slot, n2 the time activity was last seen, and b
        // records that the single paused or idle frame is already drawn.
        long n = System.currentTimeMillis();
        boolean b = false;
        long n2 = n;
        // While starting, session may still be null, so state 0 short-circuits the exit check.
        while ((state == 0 || !session.isExiting()) && Thread.currentThread() == getThread()) {
            // While paused or idle, draw only one more frame
            if (paused || idle) {
                if (!b) {
                    b = true;
                    repaint();
                    housekeeping();
                }
            }
            else {
                b = false;
                repaint();
                housekeeping();
            }
            long currentTimeMillis = System.currentTimeMillis();
            elapsed = (int)(currentTimeMillis - startTime);
            // Sleeps until the next slot, at least 10 ms: with frameDelay 200, n 1000 and now 1150
            // it sleeps 50 ms and moves n to 1200; at now 1205 the frame overran, so it sleeps 10
            // ms and restarts the schedule from 1205.
            long n3 = n + frameDelay - currentTimeMillis;
            if (n3 > 0L) {
                if (n3 < 10L) {
                    n3 = 10L;
                }
                try {
                    Thread.sleep(n3);
                }
                catch (InterruptedException ex) {}
                n += frameDelay;
            }
            else {
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex2) {}
                n = currentTimeMillis;
            }
            // Seeing activity resets the inactivity timer and wakes the screen.
            if (activity) {
                n2 = currentTimeMillis;
                activity = false;
                idle = false;
            }
            else {
                // Go idle after 30 seconds without input
                if (currentTimeMillis - n2 <= 30000L) {
                    continue;
                }
                idle = true;
            }
        }
        // Ending because the session is exiting asks the MIDlet to quit; ending because the thread
        // was replaced or cleared does not.
        if (session != null && session.isExiting()) {
            AppMIDlet.getInstance().requestExit();
        }
    }

    private void housekeeping() {
        // Runs only once the session exists and the splash is gone.
        if (this.state == 2) {
            // The banner refresh fires once more than 15000 ms of elapsed time have passed since
            // the last one; the connection timeout check runs every frame.
            if (elapsed - lastCheck > 15000) {
                lastCheck = elapsed;
                session.getBannerRefresher().tickRefresh();
            }
            ConnectionGuard.getInstance().checkTimeout();
        }
    }

    protected final void paint(final Graphics graphics) {
        // Startup paints: phase 0 draws nothing, phase 1 records the screen size, phase 2 creates
        // the splash, notes its start time and paints it, and phase 3 starts initialisation in its
        // own thread.
        if (state == 0 || state == 1) {
            switch (phase) {
                case 0: {
                    break;
                }
                case 1: {
                    Clock.width = this.getWidth();
                    Clock.height = this.getHeight();
                    break;
                }
                case 2: {
                    (splash = new SignOutNotice()).setText("Starting ChatApp...");
                    stateStart = elapsed;
                    splash.paint(graphics);
                    break;
                }
                case 3: {
                    state = 0;
                    // No break here: phase 3 falls through so the splash is painted on this frame
                    // too.
                    new InitThread(this).start();
                }
                default: {
                    splash.paint(graphics);
                    // Switches to running only after init has set state 1 and the splash has shown
                    // for at least 1500 ms.
                    if (state == 1 && elapsed - stateStart >= 1500L) {
                        state = 2;
                        splash = null;
                    }
                    break;
                }
            }
            // phase keeps counting, so every later startup paint lands in default.
            ++phase;
            return;
        }
        // Idle mode paints the whole screen black instead of the display manager's view.
        if (idle) {
            graphics.setClip(0, 0, Clock.width, Clock.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Clock.width, Clock.height);
            return;
        }
        mainCanvas.paint(graphics);
    }

    public final void showOutOfMemory() {
        // The session and display manager are released and the loop stopped before garbage
        // collection, so memory is freed before the alert is built.
        session = null;
        MessengerSession.destroy();
        clearThread();
        mainCanvas = null;
        System.gc();
        final ThemeLoader instance = ThemeLoader.getInstance();
        // The message includes the device and build settings, so settings are loaded first if
        // device is absent.
        if (instance.getSetting("device") == null) {
            instance.loadSettings();
        }
        final String message = "Your phone does not have enough memory to continue. Please report this to ChatApp at this address: feedback@chatapp.example, so we can fix this issue. Please make sure to include the following information: \nPhone type: " + instance.getSetting("device") + ", build: " + instance.getSetting("build") + "\n" + "For now, you can download the previous version.";
        final Alert alert = new Alert("Out of Memory", message, null, AlertType.ERROR);
        // The alert stays until a command is chosen; OomCommandListener handles Exit and Download.
        alert.setTimeout(Alert.FOREVER);
        final Command command = new Command("Exit", Command.EXIT, 1);
        alert.addCommand(command);
        final Command command2 = new Command("Download", Command.OK, 1);
        alert.addCommand(command2);
        alert.setCommandListener(new OomCommandListener(this, command, command2));
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);
    }

    public static int getElapsed() {
        return elapsed;
    }

    public static int getScreenWidth() {
        return Clock.width;
    }

    public static int getScreenHeight() {
        return Clock.height;
    }

    /** The size of the screen against a 176 pixel wide one, where 128 stands for 1. */
    public static int getScale() {
        // For a 240 pixel wide screen: 240 * 128 = 30720, divided by 176 gives 174.
        return (Clock.width << 7) / 176;
    }

    /**
     * Keeps the static size current and lets the display manager lay itself out again.
     */
    protected final void sizeChanged(final int n, final int n2) {
        width = n;
        height = n2;
        if (mainCanvas != null) {
            mainCanvas.resize();
        }
    }

    static void init(final Clock clock) {
        try {
            ServerUrls.getInstance().setMidlet(AppMIDlet.getInstance());
            final ThemeLoader instance = ThemeLoader.getInstance();
            final String locale = ThemeLoader.getLocale();
            // Loads the file named after the first two letters of the locale, lowercased, e.g.
            // de.txt, and falls back to en.txt when that load returns false.
            if (!instance.loadTranslations(locale.substring(0, 2).toLowerCase() + ".txt", false)) {
                instance.loadTranslations("en.txt", false);
            }
            instance.loadTranslations("language.txt", true);
            instance.loadResources();
            // An fps setting of 5 gives a delay of 200 ms.
            clock.frameDelay = 1000 / Integer.parseInt(instance.getSetting("fps"));
            clock.session = MessengerSession.create(clock);
            // The display manager becomes mainCanvas, which gets painting and input from state 2
            // on.
            clock.mainCanvas = clock.session.getDisplayManager();
        }
        catch (OutOfMemoryError outOfMemoryError) {
            clock.showOutOfMemory();
            return;
        }
        // State 1 is set only after everything has loaded, which lets paint end the splash.
        clock.state = 1;
    }
}
