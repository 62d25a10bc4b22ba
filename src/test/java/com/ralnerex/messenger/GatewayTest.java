package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.ChatItem;
import unnamed.Clock;
import unnamed.Contact;
import unnamed.MainCanvas;
import unnamed.MarkupTextItem;
import unnamed.MessageItem;
import unnamed.MidpTestSupport;
import unnamed.PageConfig;
import unnamed.ServerConnection;
import unnamed.ServerUrls;
import unnamed.TabBar;

/** The real ServerConnection and SessionEventHandler against the gateway stand-in (stubs/java/gateway) on free ports. */
class GatewayTest {

    private static int socketPort;
    private static int httpPort;
    private static String bobHash;

    private MessengerSession session;
    private MainCanvas canvas;

    @BeforeEach
    void setUp() throws Exception {
        startGateway();
        MidpTestSupport.init("MIDlet-Version", "1.0", "AppServer", "s-connector:" + socketPort, "ResourceURL", "http://127.0.0.1:" + httpPort);
        new AppMIDlet();
        ServerUrls.getInstance().setMidlet(AppMIDlet.getInstance());
        ThemeLoader theme = ThemeLoader.getInstance();
        assertTrue(theme.loadTranslations("en.txt", false));
        theme.loadResources();
        storeSettingsOfThisBuild();
        Clock clock = new Clock();
        Method sizeChanged = Clock.class.getDeclaredMethod("sizeChanged", new Class[] { int.class, int.class });
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(clock, new Object[] { new Integer(176), new Integer(208) });
        session = MessengerSession.create(clock);
        canvas = session.getDisplayManager();
        // the first hop goes to <AppServer>.chatapp.example, a name only a hosts file resolves: point it here
        firstHop("socket://127.0.0.1:" + socketPort, "http://127.0.0.1:" + httpPort + "/dispatch");
    }

    @AfterEach
    void tearDown() {
        if (session.getConnection() != null) {
            session.getConnection().stop(true);
        }
        MessengerSession.destroy();
    }

    @Test
    void signInBringsTheRosterAndAMessage() throws Exception {
        signIn("alice", "secret1");
        Contact msn = waitFor(() -> account("alice@example.com") != null && account("alice@example.com").getStatus() == 2)
            ? account("alice@example.com") : null;
        assertEquals(0, canvas.getCurrentScreenIndex());
        assertTrue(waitFor(() -> session.getCommandQueue().findChild("bob@example.com", msn) != null));
        ChatItem bob = session.getCommandQueue().findChild("bob@example.com", msn);
        assertSame(ContactStatus.ONLINE, bob.getPresence());
        assertFalse(msn.getNickname().equals(""));

        Peer peer = new Peer();
        assertTrue(peer.ask("e_action", "ea_login", "e_user", "bobby", "e_password", "secret2", "e_status", "NLN", "e_network", "MASTER").startsWith("#e_result=OK"));
        bobHash = peer.hash("bob%40example.com");
        assertTrue(peer.ask("e_action", "send_message", "e_user", "alice@example.com", "e_message", "Hi Alice: 100% ok", "e_network", "MSN", "e_hash", bobHash).startsWith("#e_result=OK"));
        assertTrue(waitFor(() -> canvas.findChat(msn, "bob@example.com") != null
            && !((Conversation) canvas.findChat(msn, "bob@example.com").getUserData()).getItems().isEmpty()));
        MarkupTextItem tab = canvas.findChat(msn, "bob@example.com");
        MessageItem line = (MessageItem) ((Conversation) tab.getUserData()).getItems().lastElement();
        assertEquals("Hi Alice: 100% ok", line.getText());
        assertSame(bob, line.getUserData());
        peer.close();
    }

    @Test
    void aWrongPasswordOrAnUnknownUserEndsOnLoginFailed() throws Exception {
        signIn("alice", "wrong12");
        assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() == 14));
        assertNull(session.getConnection());
        assertTrue(canvas.getOverlayMenu().isOpen());
        canvas.getOverlayMenu().closeAll();

        signIn("nobody", "secret1");
        assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() == 14));
        assertNull(session.getConnection());
        assertTrue(canvas.getOverlayMenu().isOpen());
        assertTrue(session.getAccounts().isEmpty());
    }

    @Test
    void aServerThatIsGoneIsTriedOverHttpThenReported() throws Exception {
        int gone;
        try (ServerSocket free = new ServerSocket(0)) {
            gone = free.getLocalPort();
        }
        firstHop("socket://127.0.0.1:" + gone, "http://127.0.0.1:" + gone + "/dispatch");
        signIn("alice", "secret1");
        // socket refused: the handler moves to HTTP (mode 1), which is refused too: ct_failed
        assertTrue(waitFor(() -> session.getConnection() == null || session.getConnection().getMode() == 1));
        assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() == 20));
        assertNull(session.getConnection());
    }

    /** Settings saved by this build, so that the start asks neither for the soft keys nor for a language. */
    private static void storeSettingsOfThisBuild() throws Exception {
        PageConfig screen = new PageConfig();
        Field root = PageConfig.class.getDeclaredField("root");
        root.setAccessible(true);
        root.set(screen, new TabBar("settings", null));
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        MessengerSession none = (MessengerSession) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(MessengerSession.class);
        DeviceSettings settings = new DeviceSettings(none, new PageConfig[] { null, null, screen });
        settings.setBuild(Integer.parseInt(ThemeLoader.getInstance().getSetting("build")));
        settings.setDirty(true);
        settings.save();
    }

    private void signIn(String user, String password) {
        synchronized (session.getLock()) {
            Account account = new Account(user, password);
            session.setLoginInfo(account);
            session.ensureConnection();
            session.getConnection().loginRequest(account);
            canvas.switchScreen(13, true);
        }
    }

    private Contact account(String user) {
        return session.findAccount(user, ChatNetwork.matchNetwork("MSN"));
    }

    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (session.getLock()) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void firstHop(String socketUrl, String httpUrl) throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        ServerConnection.decodeUrl("");
        Field socket = ServerConnection.class.getDeclaredField("socketUrl");
        Field http = ServerConnection.class.getDeclaredField("httpUrl");
        unsafe.putObject(unsafe.staticFieldBase(socket), unsafe.staticFieldOffset(socket), socketUrl);
        unsafe.putObject(unsafe.staticFieldBase(http), unsafe.staticFieldOffset(http), httpUrl);
    }

    /** The stand-in, once per run, with alice (MSN alice@example.com, bob in her roster) and bob (MSN bob@example.com). */
    private static synchronized void startGateway() throws Exception {
        if (socketPort != 0) {
            return;
        }
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            socketPort = a.getLocalPort();
            httpPort = b.getLocalPort();
        }
        final String[] args = { String.valueOf(socketPort), String.valueOf(httpPort), Files.createTempDirectory("www").toString() };
        Thread server = new Thread(() -> {
            try {
                gateway.Gateway.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        Peer bob = null;
        for (long end = System.currentTimeMillis() + 5000; bob == null; Thread.sleep(50)) {
            try {
                bob = new Peer();
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        assertTrue(bob.ask("e_action", "ea_create", "e_user", "bobby", "e_password", "secret2", "e_email", "bob@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        bob.ask("e_action", "ea_add_login", "e_user", "bob@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        bob.hash("bob%40example.com");
        Peer alice = new Peer();
        assertTrue(alice.ask("e_action", "ea_create", "e_user", "alice", "e_password", "secret1", "e_email", "alice@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        alice.ask("e_action", "ea_add_login", "e_user", "alice@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        String aliceHash = alice.hash("alice%40example.com");
        assertTrue(alice.ask("e_action", "add_contact", "e_user", "bob@example.com", "e_group", "0", "e_hash", aliceHash, "e_network", "MSN").startsWith("#e_result=OK"));
        alice.close();
        // bob stays signed in (the session of this socket), so alice sees him online
    }

    /** A second client speaking the socket protocol by hand. */
    static final class Peer {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;
        private final StringBuilder events = new StringBuilder();

        Peer() throws java.io.IOException {
            socket = new Socket("127.0.0.1", socketPort);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            out = socket.getOutputStream();
        }

        /** Sends one request and returns its answer line; the event lines read before it are kept. */
        String ask(String... kv) throws java.io.IOException {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2) {
                line.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append(';');
            }
            out.write((line + "\n").getBytes("ISO-8859-1"));
            out.flush();
            for (String l; (l = in.readLine()) != null; ) {
                if (l.startsWith("#")) {
                    return l;
                }
                events.append(l).append('\n');
            }
            throw new java.io.IOException("closed");
        }

        /** The hash of the network login once event 1 says it is online. */
        String hash(String login) throws java.io.IOException {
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

        void close() throws java.io.IOException {
            socket.close();
        }
    }
}
