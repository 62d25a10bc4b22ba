package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.ui.CommandUI;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerSession;

/**
 * The real app inside a test: a MidpTestSupport device whose JAD points at the gateway stand-in (stubs/java/gateway,
 * its own process, started once per JVM on free ports), an AppMIDlet and its Clock shown as AppMIDlet.startApp does (the emulator
 * paints it: Clock's paint phases learn the screen size and run InitThread -> Clock.init), driven as the phone
 * would: keys through the display, text typed into the TextBox a field opens.
 */
public final class AppHarness {

    /**
     * Key codes as the emulated device sends them: the left and right soft keys, fire, up and
     * down.
     */
    public static final int LEFT = -6, RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2;
    public static int socketPort, httpPort;
    private static Process gateway;
    private static java.io.File log;
    /**
     * Only one app runs per JVM. A new first start stops the one before.
     */
    private static AppHarness running;
    /** When set, run on each new phone before the app starts (e.g. to put another device in DeviceFactory). */
    public static Runnable onNewPhone;

    public Clock clock;
    public MessengerSession session;
    public MainCanvas canvas;
    /** Whether the last start showed the key test (keytest_warning), which launch answered as a user does. */
    public boolean keyTest;

    private AppHarness() {
    }

    /** A first start (empty record store) against the stand-in. */
    public static AppHarness start() throws Exception {
        return start("s-connector:" + startGateway());
    }

    /** A first start (empty record store) with the stand-in down. */
    public static AppHarness startOffline() throws Exception {
        stopGateway();
        // Picks the ports without starting the gateway, so the JAD names a port where nothing
        // listens.
        ports();
        return firstStart("s-connector:" + socketPort);
    }

    /** A first start (empty record store) with the JAD's AppServer set to appServer. */
    public static AppHarness start(String appServer) throws Exception {
        startGateway();
        return firstStart(appServer);
    }

    private static AppHarness firstStart(String appServer) throws Exception {
        if (running != null) {
            running.stop();
        }
        // A fresh context, so the new MIDlet does not end up in the one an earlier MIDlet ended
        // in.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());   // not the one an earlier MIDlet ended in
        MidpTestSupport.init("AppServer", appServer, "ResourceURL", "http://127.0.0.1:" + httpPort, "MIDlet-Version", "1.0.0");
        // Runs after the device is set up but before AppMIDlet is created, so a replacement is in
        // place before the app first uses it.
        if (onNewPhone != null) {
            onNewPhone.run();
        }
        new AppMIDlet();
        AppHarness app = new AppHarness();
        app.launch();
        return app;
    }

    /** The MIDlet started again on the same phone (record store kept), after the session ended. */
    public void restart() throws Exception {
        stop();
        launch();
    }

    /** The phone leaves the app: connection dropped, clock thread ended, session gone. */
    public void stop() {
        if (MessengerSession.isCreated() && session.getConnection() != null) {
            // The connection is stopped first so the clock thread is not kept waiting on it.
            session.getConnection().stop(true);
        }
        // Ends the clock thread. The wait below gives no error if it does not end within 15 s.
        clock.hideNotify();
        // the clock thread ends (and ends the MIDlet if it was quitting) before the next start
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(Clock.class.getName()) && frame.getMethodName().equals("run"))));
        // Destroyed only after the clock thread ended, so nothing uses the session while it goes.
        MessengerSession.destroy();
        running = null;
    }

    private void launch() throws Exception {
        running = this;
        clock = new Clock();                       // AppMIDlet.startApp
        display().setCurrent(clock);               // showNotify: the clock thread (time, timeouts)
        assertTrue(waitFor(() -> MessengerSession.isCreated()), "Clock.init");
        session = MessengerSession.getInstance();
        canvas = session.getDisplayManager();
        // Elapsed time is in milliseconds. 2000 ms is more than the 1.5 s splash, so keys reach
        // MainCanvas.
        int started = Clock.getElapsed();          // the splash stays 1.5 s, then keys reach MainCanvas
        assertTrue(waitFor(() -> Clock.getElapsed() > started + 2000), "splash");
        keyTest = canvas.getCurrentScreenIndex() == 23;
        if (keyTest) {                             // keytest_warning (no soft keys stored yet): OK, the left, the right soft key
            key(FIRE, LEFT, RIGHT);
            // Waits until the connection check (screen 6) is over, as after a splash without the
            // key test.
            assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() != 6), "connection check");   // as after a splash without it
        }
    }

    /** Keys as the phone sends them (the display's event thread), each waited for. */
    public void key(int... codes) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
        for (int code : codes) {
            access.keyPressed(code);
            access.keyReleased(code);
            // Each key is handled before the next one is sent, so later keys see the screen it
            // left.
            sync();
        }
    }

    /** Waits until the display's event thread has handled what came before (keys, paints, commands). */
    public void sync() {
        boolean[] done = new boolean[1];
        // CallSerially runs after every event already queued, so done means those were handled.
        display().callSerially(() -> done[0] = true);
        assertTrue(waitFor(() -> done[0]), "display event thread stuck");
    }

    /** Opens the focused field's editor (select key), types text into it and presses its OK. */
    public void type(String text) {
        key(FIRE);
        assertTrue(waitFor(() -> display().getCurrent() instanceof TextBox), "no text box");
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        DisplayAccess access = MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getCommandType() == Command.OK) {
                access.commandAction(command, box);
            }
        }
        // The text box is gone only once the app has taken the text and the clock is shown again.
        assertTrue(waitFor(() -> display().getCurrent() == clock), "text box stays");
    }

    private static Display display() {
        return Display.getDisplay(AppMIDlet.getInstance());
    }

    /** Moves the focus with the down (then up) key to the control with this layout id. */
    public void focus(String id) {
        // Down first. When the focus stops moving, the bottom is reached and the search goes up.
        // After 40 presses it gives up without an error; the caller's assertions fail instead.
        for (int i = 0, key = DOWN; i < 40 && canvas.getFocusedView() != find(id); i++) {
            UiContainer was = canvas.getFocusedView();
            key(key);
            key = canvas.getFocusedView() == was ? UP : key;
        }
    }

    /** From the first start's language list to the sign-up form: OK, then Next on "why an ID". */
    public void toSignUp() {
        assertTrue(waitForScreen(7), "no language list");
        key(LEFT);
        assertTrue(waitForScreen(22), "no why an ID");
        key(RIGHT);
        assertTrue(waitForScreen(10), "no sign-up");
    }

    /** From the first start's language list to the sign-in form: the sign-up form, then Options / "Skip if member". */
    public void toSignIn() {
        toSignUp();
        key(LEFT, FIRE);
        assertTrue(waitForScreen(11), "no sign-in");
    }

    /** Types the name and password into the sign-in form and presses Sign in; signed in, the tip that comes is read. */
    public void signIn(String user, String password) {
        focus("username");
        type(user);
        focus("password");
        type(password);
        int tips = tips();
        key(RIGHT);
        // Waits for the app to leave screen 13. Only a sign-in that ends on the contacts (0) is
        // followed by a tip; other outcomes are left to the caller.
        if (waitFor(() -> canvas.getCurrentScreenIndex() != 13) && canvas.getCurrentScreenIndex() == 0) {
            readTip(tips);
        }
    }

    /** How many tips the app has asked the stand-in for. */
    public static int tips() {
        try {
            // The limit -1 keeps a trailing empty part, so the count is always the number of parts
            // minus one.
            return gatewayLog().split("<- request_dyk ", -1).length - 1;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the tip asked for after the tips-th (request_dyk, each sign-in) to show over the screen, then OK. */
    public void readTip(int tips) {
        assertTrue(waitFor(() -> tips() > tips && canvas.getOverlayMenu().isOpen()), "no tip");
        key(FIRE);
    }

    /** Waits until the screen with this index shows. */
    public boolean waitForScreen(int index) {
        return waitFor(() -> canvas.getCurrentScreenIndex() == index);
    }

    /** The control with this layout id on the screen showing. */
    public UiContainer find(String id) {
        UiContainer root = canvas.getScreen(canvas.getCurrentScreenIndex()).getRoot();
        // A tabbed screen is searched through its tabs, every other screen through its children.
        return root instanceof TabBar ? ((TabBar) root).findItem(id) : root.findChild(id);
    }

    public boolean waitFor(BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 s. The condition is checked under the session's lock, so
        // it never sees app state halfway through a change. Before a session exists, the harness
        // itself is locked. An interrupt ends the wait with false.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            synchronized (session != null ? session.getLock() : this) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static void assertTrue(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    /** The gateway stand-in with the real resource files, a process of its own (so a test can stop it); its socket port. */
    public static synchronized int startGateway() throws Exception {
        // Called before many tests. It does nothing while the gateway is up, and synchronized
        // stops two processes being started at once.
        if (gateway != null) {
            return socketPort;
        }
        ports();
        // A separate JVM with the same class path, so stopGateway can kill it. Its output is
        // appended to the log that gatewayLog reads.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dgateway.paid=" + System.getProperty("gateway.paid", ""), "gateway.Gateway", String.valueOf(socketPort), String.valueOf(httpPort), "stubs/www", "src/main/resources")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Up to 10 s until both ports accept a connection. After that the last connection error is
        // thrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try {
                new Peer().close();
                new Socket("127.0.0.1", httpPort).close();
                return socketPort;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The stand-in goes down (all its sessions and accounts with it); startGateway() brings it up on the same ports. */
    public static synchronized void stopGateway() throws Exception {
        if (gateway == null) {
            return;
        }
        gateway.destroy();
        // Waits until the process is gone so the ports are free for a server socket or a new
        // start.
        gateway.waitFor();
        gateway = null;
    }

    /** What the stand-in logged so far (every request and event, PROTOCOL.md). */
    public static String gatewayLog() throws java.io.IOException {
        // ISO-8859-1 turns every byte into one char, so reading never fails on any byte.
        return new String(java.nio.file.Files.readAllBytes(log.toPath()), "ISO-8859-1");
    }

    /** The ports of the stand-in, chosen once per JVM. */
    private static void ports() throws java.io.IOException {
        // Ports and log are chosen once per JVM, so a restarted gateway and the JAD keep the same
        // ports.
        if (socketPort != 0) {
            return;
        }
        log = java.io.File.createTempFile("gateway", ".log");
        log.deleteOnExit();
        // Port 0 lets the system pick free ports. They are released at once so the gateway process
        // can bind them.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            socketPort = a.getLocalPort();
            httpPort = b.getLocalPort();
        }
        // The hook stops the gateway process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (gateway != null) {
                gateway.destroy();
            }
        }));
    }

    /** A second client speaking the gateway's socket protocol by hand. */
    public static final class Peer {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;
        private final StringBuilder events = new StringBuilder();

        public Peer() throws java.io.IOException {
            socket = new Socket("127.0.0.1", socketPort);
            // A read waits at most 10 s and then throws instead of hanging the test.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            out = socket.getOutputStream();
        }

        /** Sends one request and returns its answer line; the event lines read before it are kept. */
        public String ask(String... kv) throws java.io.IOException {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                // Values are URL-encoded, keys are not. Every pair ends with ';' and a request is
                // one line.
                line.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append(';');
            }
            out.write((line + "\n").getBytes("ISO-8859-1"));
            out.flush();
            for (String l; (l = in.readLine()) != null; ) {
                // Answers start with '#'. Every other line is an event and is kept for hash and
                // await.
                if (l.startsWith("#")) {
                    return l;
                }
                events.append(l).append('\n');
            }
            throw new java.io.IOException("closed");
        }

        /** The hash of the network login once event 1 says it is online. */
        public String hash(String login) throws java.io.IOException {
            // Events already read are searched first, then lines are read until the login shows
            // online.
            for (String seen = events.toString(); ; ) {
                for (String e : seen.split("\n")) {
                    if (e.startsWith("1:") && e.indexOf(":MSN:" + login + ":") > 0 && e.indexOf("state=online;") > 0) {
                        String hash = e.substring(e.indexOf("hash=") + 5);
                        return hash.substring(0, hash.indexOf(';'));
                    }
                }
                if ((seen = in.readLine()) == null) {
                    throw new java.io.IOException("closed");
                }
                events.append(seen).append('\n');
            }
        }

        /**
         * Offset in events of the first line await has not yet looked at.
         */
        private int awaited;

        /** The next event line that starts with start, read as it comes (lines this passed over stay passed). */
        public String await(String start) throws java.io.IOException {
            for (String l; ; events.append(l).append('\n')) {
                // Lines that do not match are passed over for good. A later await never returns
                // them.
                for (int end; (end = events.indexOf("\n", awaited)) >= 0; ) {
                    String line = events.substring(awaited, end);
                    awaited = end + 1;
                    if (line.startsWith(start)) {
                        return line;
                    }
                }
                if ((l = in.readLine()) == null) {
                    throw new java.io.IOException("closed");
                }
            }
        }

        public void close() throws java.io.IOException {
            socket.close();
        }
    }
}
