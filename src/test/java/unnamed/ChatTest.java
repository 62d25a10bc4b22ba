package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.ThemeLoader;

/** Chatting with a contact: the real app, keys as the phone sends them, the other user a Peer of the gateway stand-in. */
class ChatTest {

    /**
     * Each vibrate duration the app asks for, as the boxed Integer argument. It is static because
     * the proxy from the static block writes to it, so tests clear it before they check it.
     */
    private static final Vector vibrations = new Vector();
    /**
     * Counts setUp runs so each test signs up fresh names such as carl3 and dora3, and the
     * ea_create in user never meets a name an earlier test took.
     */
    private static int run;
    private AppHarness app;
    private String me, her;
    private Peer dora;
    /**
     * The hash of dora's URL-encoded MSN login, which each MSN action she sends (say, buzz,
     * typing) carries as e_hash.
     */
    private String doraHash;
    /**
     * My MSN account in the app, assigned only inside signIn's wait condition, so it is null until
     * signIn has run.
     */
    private Contact msn;

    static {
        // a phone that vibrates: each vibrate(ms) is noted
        AppHarness.onNewPhone = () -> {
            // Every call except vibrate is passed on to the device taken here, so the phone
            // otherwise behaves as before.
            Device phone = DeviceFactory.getDevice();
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                (proxy, method, args) -> {
                    // vibrate(int) gets its argument boxed, so vibrations holds Integers and
                    // contains(500) matches a 500 ms vibration.
                    if (method.getName().equals("vibrate")) {
                        vibrations.addElement(args[0]);
                        return Boolean.TRUE;
                    }
                    return method.invoke(phone, args);
                }));
        };
    }

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        me = "carl" + (++run);
        her = "dora" + run + "@example.com";
        dora = user("dora" + run);
        doraHash = dora.hash("dora" + run + "%40example.com");
        // my account with dora as contact, signed out again: its MSN login is offline until the app signs in
        Peer p = user(me);
        p.ask("e_action", "add_contact", "e_user", her, "e_group", "0", "e_network", "MSN", "e_hash", p.hash(me + "%40example.com"));
        p.ask("e_action", "logout", "e_network", "MASTER");
        p.close();
    }

    /** A messenger account with an MSN login name@example.com, signed in on a socket of the stand-in. */
    private static Peer user(String name) throws Exception {
        Peer p = new Peer();
        // ea_create must answer with a line starting #e_result=OK; the MSN login is then added
        // with e_initial NLN and e_signin true, so the user is on MSN before the test starts.
        assertTrue(p.ask("e_action", "ea_create", "e_user", name, "e_password", "secret1", "e_email", name + "@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        p.ask("e_action", "ea_add_login", "e_user", name + "@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        return p;
    }

    @AfterEach
    void tearDown() throws Exception {
        dora.close();
        app.stop();
    }

    @Test
    void aChatOpensFromTheContactAndItsMessagesGoBothWays() throws Exception {
        signIn();
        Conversation chat = openChat();
        app.key(FIRE);                                                   // Chat: the chat editor
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof ChatPanel));
        command("Send");                                                 // nothing written: nothing sent
        app.key(FIRE);                                                   // Chat
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof ChatPanel));
        String text = "Hello Dora :) this message is long enough to take more than one line on the phone";
        ((TextField) ((ChatPanel) display().getCurrent()).get(1)).setString(text);
        command("Send");
        // await("6:") waits for dora's next event line starting with 6:, and field pulls the
        // URL-decoded message value out of it.
        assertEquals(text, field(dora.await("6:"), "message"));
        MessageItem mine = (MessageItem) chat.getItems().lastElement();
        assertEquals(4, mine.getKind());
        assertEquals(me + "@example.com", mine.sender);                  // shown by the own login, never its password
        assertTrue(mine.rawLines.length > 2);                            // a line for the header, then the text wrapped
        assertTrue(Arrays.stream(mine.rawLines).flatMap(Arrays::stream).anyMatch(o -> o instanceof Animation));   // :) drawn as the emoticon

        say("Hi :(");
        // Her message becomes the second item, after mine.
        assertTrue(app.waitFor(() -> chat.getItems().size() == 2));
        MessageItem hers = (MessageItem) chat.getItems().lastElement();
        assertEquals(5, hers.getKind());
        assertEquals(her, hers.senderName);                                   // shown by her name
        assertEquals("Hi :(", hers.getText());
    }

    @Test
    void inTheChatTabTheTextIsTypedAndTypingShowsOnBothSides() throws Exception {
        signIn();
        app.key(RIGHT, -4, -4);                                          // Settings, General
        app.focus("directinput");
        app.key(FIRE, RIGHT);                                            // Type in the chat window, Save
        assertTrue(app.waitForScreen(0));
        Conversation chat = openChat();
        DirectInputForm tab = chat.getTab();
        app.key(FIRE);                                                   // Send with nothing typed
        app.key('6', '6', '6', '#', '5', '5');                           // "o k" with multi-tap, # the space
        assertEquals("o k", tab.getDirectInput().getText());
        assertTrue(dora.await("7:").endsWith("mode=on;"));
        app.key(FIRE);                                                   // Send
        assertTrue(dora.await("6:").indexOf("message=o+k;") > 0);
        assertEquals("", tab.getDirectInput().getText());
        assertTrue(dora.await("7:").endsWith("mode=off;"));

        // The theme hands out this Image instance, and the tab title draws it while she types, so
        // == compares identity.
        Image icon = ThemeLoader.getInstance().getImage("typing");
        dora.ask("e_action", "typing", "e_user", me + "@example.com", "e_mode", "on", "e_network", "MSN", "e_hash", doraHash);
        assertTrue(app.waitFor(() -> drawn(tab.getValues()[0]) == icon));
        dora.ask("e_action", "typing", "e_user", me + "@example.com", "e_mode", "off", "e_network", "MSN", "e_hash", doraHash);
        assertTrue(app.waitFor(() -> drawn(tab.getValues()[0]) != icon));
    }

    @Test
    void aNudgeBuzzesTheOtherSideAsTheSettingsAllow() throws Exception {
        signIn();
        openChat();
        app.key(LEFT, '2');                                              // Options / Send nudge
        // The nudge reaches dora as an 8: event naming my URL-encoded login.
        assertTrue(dora.await("8:").endsWith("user=" + me + "%40example.com;"));

        vibrations.removeAllElements();
        buzz();
        // With vibration still on, the buzz makes the proxy record 500.
        assertTrue(app.waitFor(() -> vibrations.contains(500)));
        app.key(-3, RIGHT, -4, -4);                                      // the list, Settings, General: no vibration
        app.focus("vibra");
        app.key(FIRE, RIGHT);
        assertTrue(app.waitForScreen(0));
        vibrations.removeAllElements();
        buzz();
        // The message after the buzz serves as a marker: waiting for it to become the chat's one
        // item gives the app time to handle the buzz before the empty check.
        say("after the nudge");
        // The tab exists from openChat above, and its Conversation is kept as the tab's user data.
        Conversation chat = (Conversation) app.canvas.findChat(msn, her).getUserData();
        assertTrue(app.waitFor(() -> chat.getItems().size() == 1));
        assertTrue(vibrations.isEmpty(), vibrations.toString());
    }

    @Test
    void emoticonsAndQuickTextsGoIntoTheChatAndAnEditedQuickTextIsKept() throws Exception {
        signIn();
        Conversation chat = openChat();
        app.key(LEFT, '3');                                              // Options / Insert emoticon
        assertTrue(app.canvas.isContactsScreenShowing("emoselect"));
        say("one");                                                      // while the page is open, the editor never opened
        say("two");
        assertTrue(app.waitFor(() -> chat.getItems().size() == 2));
        app.key(FIRE);                                                   // the network's pack first: Download, Yes
        assertTrue(app.waitForScreen(18));
        app.key(FIRE);
        // The download counts as done once the emoselect page shows again with its emoselect item
        // disabled.
        assertTrue(app.waitFor(() -> app.canvas.isContactsScreenShowing("emoselect") && !app.canvas.findContactsItem("emoselect").isEnabled()));
        app.key(FIRE);                                                   // Send the first emoticon
        assertTrue(field(dora.await("6:"), "message").startsWith(":"));
        // Sending from the emoticon page returns to the chat tab, which stays selected in the
        // contacts container.
        assertSame(chat.getTab(), app.canvas.getContactsContainer().getSelected());
        app.key(-3);                                                     // the contacts tab shows the list again
        assertTrue(app.canvas.isContactsScreenShowing("contactstree_main"));
        app.key(-4);
        app.key(FIRE);                                                   // Chat: the editor, where the emoticon goes
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof ChatPanel));
        command("Insert emoticon");
        app.key(FIRE);                                                   // Insert
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof ChatPanel));
        command("Send");                                                 // back on the chat, with the line sent
        assertTrue(field(dora.await("6:"), "message").startsWith(":"));
        assertSame(chat.getTab(), app.canvas.getContactsContainer().getSelected());

        app.key(LEFT, '4');                                              // Options / Insert quick text
        assertTrue(app.canvas.isContactsScreenShowing("quicktexts"));
        app.key(LEFT);                                                   // Edit the first
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof TextBox));
        ((TextBox) display().getCurrent()).setString("Back in five");
        command("Save");
        // Save leaves the text box, and the wait lets app.clock become current before the next key
        // press goes to it.
        assertTrue(app.waitFor(() -> display().getCurrent() == app.clock));
        app.key(FIRE);                                                   // Insert: sent
        assertEquals("Back in five", field(dora.await("6:"), "message"));

        app.restart();                                                   // kept on the phone
        assertTrue(app.waitForScreen(10));
        app.key(LEFT, FIRE);                                             // Options / Skip if member
        app.signIn(me, "secret1");
        assertTrue(app.waitForScreen(0));
        app.key(RIGHT, -4, -4);                                          // Settings, General, Edit quick texts
        app.focus("edit_quicktexts");
        app.key(FIRE);
        // The edited text is read back as the first child of the quicktexts page after the
        // restart.
        assertEquals("Back in five", ((WrappedTextItem) app.canvas.findContactsItem("quicktexts").getChildren().firstElement()).getText());
    }

    @Test
    void aMessageToSomeoneOfflineArrivesWhenTheySignIn() throws Exception {
        say("while you were out");                                       // I am offline
        signIn();
        assertTrue(app.waitFor(() -> app.canvas.findChat(msn, her) != null));
        Conversation chat = (Conversation) app.canvas.findChat(msn, her).getUserData();
        // Two items arrive: a header carrying the translated offline notice, then the stored
        // message.
        assertTrue(app.waitFor(() -> chat.getItems().size() == 2));
        MessageItem header = (MessageItem) chat.getItems().firstElement(), message = (MessageItem) chat.getItems().lastElement();
        assertEquals(ThemeLoader.getInstance().getTranslationOrKey("%TXT_REC_OFFL%"), header.getText());
        assertEquals(6, header.getKind());
        assertEquals(2, message.getKind());                              // with its date and time
        assertEquals("while you were out", message.getText());

        // openChat finds the tab that the incoming message created, not a new one.
        assertSame(chat, openChat());
        dora.ask("e_action", "logout", "e_network", "MASTER");          // she is offline
        app.key(FIRE);                                                   // Chat
        assertTrue(app.waitFor(() -> display().getCurrent() instanceof ChatPanel));
        ((TextField) ((ChatPanel) display().getCurrent()).get(1)).setString("see you");
        command("Send");
        assertTrue(app.waitFor(() -> chat.getItems().size() == 3));
        // dora has no socket now, so the send is checked by polling the gateway log.
        assertTrue(app.waitFor(() -> log().contains("e_message=see you")));   // stored for her
        Peer back = new Peer();                                          // she signs in again
        // Signing in as dora on a new socket makes the stored message arrive as a 6: event with a
        // time field.
        back.ask("e_action", "ea_login", "e_user", "dora" + run, "e_password", "secret1", "e_network", "MASTER");
        String line = back.await("6:");
        back.close();
        assertTrue(line.indexOf("message=see+you;") > 0 && line.indexOf("time=") > 0, line);
    }

    private void signIn() {
        app.toSignIn();
        app.signIn(me, "secret1");
        // The first clause assigns msn as a side effect, so the later clauses and openChat see it;
        // the wait also needs her in the roster and screen 0.
        assertTrue(app.waitFor(() -> (msn = app.session.findAccount(me + "@example.com", ChatNetwork.matchNetwork("MSN"))) != null
            && msn.getStatus() == 2 && app.session.getRoster().findChild(her, msn) != null && app.canvas.getCurrentScreenIndex() == 0));
    }

    /** The select key on her row of the list: her chat tab. */
    private Conversation openChat() {
        ChatItem item = app.session.getRoster().findChild(her, msn);
        // Presses DOWN at most ten times until her row is selected; if she is further down, FIRE
        // opens another row and the assertSame below fails.
        for (int i = 0; i < 10 && app.canvas.getContactsTree().getSelected() != item; i++) {
            app.key(DOWN);
        }
        app.key(FIRE);
        // The chat tab found for msn and her must be the one now selected, and its user data is
        // the Conversation.
        MarkupTextItem tab = app.canvas.findChat(msn, her);
        assertSame(tab, app.canvas.getContactsContainer().getSelected());
        return (Conversation) tab.getUserData();
    }

    private void say(String text) throws Exception {
        // Comes from dora's socket, so it reaches the app as an incoming MSN message from her.
        dora.ask("e_action", "send_message", "e_user", me + "@example.com", "e_message", text, "e_network", "MSN", "e_hash", doraHash);
    }

    private void buzz() throws Exception {
        dora.ask("e_action", "buzz", "e_user", me + "@example.com", "e_network", "MSN", "e_hash", doraHash);
    }

    /** Presses the command with this label of the phone's own screen showing (chat editor, text box). */
    private void command(String label) {
        // MicroEmulator's bridge gives the MIDlet's DisplayAccess, which lists the current
        // screen's command UIs and can invoke a command as its soft key would.
        DisplayAccess access = MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            // Every command carrying this label is fired, in list order.
            if (command.getLabel().equals(label)) {
                access.commandAction(command, access.getCurrent());
            }
        }
        // sync, then the wait: the call fails unless the screen has left both the chat editor and
        // any text box.
        app.sync();
        assertTrue(app.waitFor(() -> !(display().getCurrent() instanceof TextBox || display().getCurrent() instanceof ChatPanel)));
    }

    private static String log() {
        // Wraps the IOException as an AssertionError so log() can be called inside waitFor
        // conditions without a checked exception.
        try {
            return gatewayLog();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Display display() {
        return Display.getDisplay(AppMIDlet.getInstance());
    }

    /** The value of a pair of an event line. */
    private static String field(String event, String key) throws Exception {
        // Looks for ;key= and, failing that, :key= right after the event number; adding one turns
        // indexOf's -1 into 0. For 6:message=o+k; there is no ;message=, and :message= sits at 1,
        // so start is 2 + 8 = 10. The value runs to the next ;, and URLDecoder turns o+k into "o
        // k".
        int start = event.indexOf(";" + key + "=") + 1;
        start = (start > 0 ? start : event.indexOf(":" + key + "=") + 1) + key.length() + 1;
        return java.net.URLDecoder.decode(event.substring(start, event.indexOf(';', start)), "UTF-8");
    }

    /** The image an icon of a tab's title draws. */
    private static Image drawn(Object icon) {
        // A one-element array lets the anonymous Graphics store the image from inside drawImage;
        // it stays null if the icon draws no image.
        Image[] drawn = new Image[1];
        ((Animation) icon).draw(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {
                drawn[0] = image;
            }
        }, 0, 0, 0);
        return drawn[0];
    }
}
