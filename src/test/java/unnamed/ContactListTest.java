package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ContactStatus;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.RecentChatsManager;
import unnamed.AppHarness.Peer;

/** The contact list and managing contacts: the real app, keys as the phone sends them, the gateway stand-in. */
class ContactListTest {

    /**
     * Counts setUp runs so each test signs up fresh names, such as anna2 and bert2.
     */
    private static int run;
    private AppHarness app;
    private String me;
    private Contact msn;
    /**
     * Each Peer's hashed MSN login, filled in by user and read by hash, sent as e_hash with that
     * Peer's MSN actions.
     */
    private final java.util.Map<Peer, String> hashes = new java.util.HashMap<>();

    @BeforeAll
    static void noAds() {
        // Set before any test starts the app; the add-contact test signs in as payer, an account
        // that gets no banner.
        System.setProperty("gateway.paid", "payer");
    }

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        me = "anna" + (++run);
    }

    @AfterEach
    void tearDown() {
        app.stop();
    }

    @Test
    void theRosterIsGroupedAndFollowsPresence() throws Exception {
        Peer bert = user("bert" + run), carl = user("carl" + run);
        account("bert" + run, "carl" + run, "zoe" + run);
        // bert signed up and is online, while zoe never did, so they start in different groups,
        // each group's user data being its ContactStatus.
        ChatItem b = item("bert" + run), z = item("zoe" + run);
        assertSame(ContactStatus.ONLINE, b.getOwner().getUserData());
        assertSame(ContactStatus.OFFLINE, z.getOwner().getUserData());
        ContactGroup online = b.getOwner(), offline = z.getOwner();

        // chats put them among the recent chats (one row while closed), which leaves them in their group
        say(bert, "hi");
        say(carl, "hi");
        // Both incoming chats land in the recent chats store, yet bert stays a member of his
        // presence group.
        assertTrue(app.waitFor(() -> RecentChatsManager.getInstance().getStore().getChildCount() == 2));
        assertSame(online, b.getOwner());
        select(b);
        // FLN moves bert to the offline group, and the selection follows him there.
        bert.ask("e_action", "status", "e_status", "FLN", "e_message", "", "e_network", "MSN", "e_hash", hash(bert));
        assertTrue(app.waitFor(() -> b.getOwner() == offline));
        assertFalse(online.getMembers().contains(b));
        assertSame(b, app.canvas.getContactsTree().getSelected());
        // Away with a message puts bert back in the online group, with the status text shown.
        bert.ask("e_action", "status", "e_status", "AWY", "e_message", "at lunch", "e_network", "MSN", "e_hash", hash(bert));
        assertTrue(app.waitFor(() -> b.getOwner() == online && "at lunch".equals(b.getStatusText())));

        // the select key opens and closes a group
        select(offline);
        app.key(AppHarness.FIRE);
        assertTrue(offline.isExpanded());
        app.key(AppHarness.FIRE);
        assertFalse(offline.isExpanded());

        // hide offline contacts, from the general settings
        offline.setExpanded(true);
        app.key(AppHarness.RIGHT, -4, -4);
        app.focus("hideoffline");
        app.key(AppHarness.FIRE, AppHarness.RIGHT);
        assertTrue(app.waitForScreen(0) && app.canvas.getContactsTree().isOfflineHidden());
        // Eight DOWN presses walk the short list, and none may land on zoe, who is offline and
        // hidden.
        for (int i = 0; i < 8; i++) {
            app.key(AppHarness.DOWN);
            assertNotSame(z, app.canvas.getContactsTree().getSelected());
        }
    }

    @Test
    void typingALetterJumpsToAContactAboveTheBanner() throws Exception {
        user("albert" + run);
        user("zelda" + run);
        account("ada" + run, "bob" + run, "cyd" + run, "dan" + run, "albert" + run, "zelda" + run);
        // Waits for banner 0 so the list is drawn with its banner, which takes room from the rows.
        assertTrue(app.waitFor(() -> app.session.getBannerRefresher().getBanner(0) != null));
        select(item("ada" + run).getOwner());
        app.key(AppHarness.FIRE);                                        // the offline ones too: the list scrolls
        select(item("albert" + run));
        // From albert, 9 selects zelda, a row further down that the list must scroll to.
        app.key('9');
        ContactListCanvas tree = app.canvas.getContactsTree();
        assertSame(item("zelda" + run), tree.getSelected());
        // the selected row is drawn in white on its bar: it is in view
        Image image = Image.createImage(tree.getWidth(), tree.getHeight());
        // Paints while holding the session lock, so code that takes the same lock cannot change
        // the tree mid-paint.
        synchronized (app.session.getLock()) {
            tree.paint(image.getGraphics());
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int white = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha, and the five rightmost columns are not counted; more than ten
            // white pixels show that the selected row's white text is in view.
            if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF && i % image.getWidth() < image.getWidth() - 5) {
                white++;
            }
        }
        assertTrue(white > 10);
    }

    @Test
    void aContactIsAddedOrTheServersErrorShown() throws Exception {
        user("bert" + run);
        me = "payer";                                                    // no banner: nothing else brings the soft keys up to date
        account();
        app.key(AppHarness.LEFT, '1');                                   // Options / Add contact
        assertTrue(app.canvas.isContactsScreenShowing("add_buddy"));
        app.focus("username");
        app.type("bert" + run + "@example.com");
        app.key(AppHarness.LEFT);                                        // Add
        // Once added, bert, online since user, shows with ONLINE presence.
        assertTrue(app.waitFor(() -> item("bert" + run) != null));
        assertSame(ContactStatus.ONLINE, item("bert" + run).getPresence());

        app.key(AppHarness.LEFT, '1');
        app.focus("username");
        app.type(me + "@example.com");
        app.key(AppHarness.LEFT);
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen()));
        assertTrue(logged("e_result=KO;e_error=INVALID_BUDDY;"));
        assertNull(item(me));
    }

    @Test
    void aContactRequestIsAcceptedOrDeclined() throws Exception {
        Peer bert = user("bert" + run), carl = user("carl" + run);
        account();
        // bert asks to add me, and the request shows in the app's overlay menu, where FIRE picks
        // Yes.
        bert.ask("e_action", "add_contact", "e_user", me + "@example.com", "e_group", "0", "e_network", "MSN", "e_hash", hash(bert));
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen()));
        app.key(AppHarness.FIRE);                                        // Yes
        assertTrue(app.waitFor(() -> item("bert" + run) != null));

        carl.ask("e_action", "add_contact", "e_user", me + "@example.com", "e_group", "0", "e_network", "MSN", "e_hash", hash(carl));
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen()));
        app.key(AppHarness.DOWN, AppHarness.FIRE);                       // No: not added, and blocked
        assertTrue(carl.await("5:").contains("user=" + me + "%40example.com;status=FLN;"));
        assertNull(item("carl" + run));
    }

    @Test
    void aContactIsBlockedUnblockedAndDeletedFromItsOptions() throws Exception {
        Peer bert = user("bert" + run);
        account("bert" + run);
        ChatItem b = item("bert" + run);
        select(b);
        app.key(AppHarness.LEFT, '4');                                   // Options / Block
        assertTrue(b.isSelected());
        assertTrue(app.waitFor(() -> logged("block_contact e_network=MSN e_user=bert" + run)));
        // Sent while blocked, this message must not reach the chat: after unblocking, the chat
        // holds only the later one.
        say(bert, "not shown");
        app.key(AppHarness.LEFT, '4');                                   // Unblock
        assertFalse(b.isSelected());
        assertTrue(app.waitFor(() -> logged("unblock_contact e_network=MSN e_user=bert" + run)));
        say(bert, "shown");
        assertTrue(app.waitFor(() -> app.canvas.findChat(msn, b.getKey()) != null
            && ((Conversation) app.canvas.findChat(msn, b.getKey()).getUserData()).getItems().size() == 1));
        assertEquals("shown", ((MessageItem) ((Conversation) app.canvas.findChat(msn, b.getKey()).getUserData()).getItems().elementAt(0)).getText());

        app.key(AppHarness.LEFT, '5');                                   // Delete
        // The row goes at once, but the delete request reaches the log later, hence the wait.
        assertNull(item("bert" + run));
        assertTrue(app.waitFor(() -> logged("delete_contact e_network=MSN e_user=bert" + run)));
    }

    @Test
    void theProfileShowsTheContactAndItsPicture() throws Exception {
        Peer bert = user("bert" + run);
        // An 8 by 8 PNG, sent base64 as bert's picture, so his profile has a picture to load.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        bert.ask("e_action", "set_picture", "e_data", Base64.getEncoder().encodeToString(png.toByteArray()), "e_network", "MASTER");
        bert.ask("e_action", "status", "e_status", "AWY", "e_message", "at lunch", "e_network", "MSN", "e_hash", hash(bert));
        account("bert" + run, "zoe" + run);
        select(item("bert" + run));
        app.key(AppHarness.LEFT, '1');                                   // Options / View profile
        assertTrue(app.canvas.isContactsScreenShowing("profile"));
        String text = ((WrappedTextItem) app.canvas.findContactsItem("profile").findChild("text")).getText();
        // The profile lines are the contact's address twice, my MSN account's label, the status
        // name and the status message.
        assertEquals("bert" + run + "@example.com\nbert" + run + "@example.com\n" + msn.getLabel() + "\nAway\nat lunch", text);
        PictureLabel picture = (PictureLabel) app.canvas.findContactsItem("profile").findChild("picture");
        // The picture label becomes selected once bert's picture has loaded.
        assertTrue(app.waitFor(() -> picture.isSelected()));

        app.key(AppHarness.RIGHT);                                       // Back
        select(item("zoe" + run).getOwner());
        app.key(AppHarness.FIRE);
        select(item("zoe" + run));
        app.key(AppHarness.LEFT, '1');                                   // no picture: not bert's
        assertTrue(app.canvas.isContactsScreenShowing("profile"));
        assertFalse(picture.isSelected());
        assertTrue(app.waitFor(() -> logged("request_picture e_network=MSN e_user=zoe" + run)));
    }

    /** A messenger account with an MSN login, signed in on a socket of the stand-in. */
    private Peer user(String name) throws Exception {
        Peer p = new Peer();
        assertTrue(p.ask("e_action", "ea_create", "e_user", name, "e_password", "secret1", "e_email", name + "@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        p.ask("e_action", "ea_add_login", "e_user", name + "@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        // The hash is of the URL-encoded login, the form used for e_hash.
        hashes.put(p, p.hash(name + "%40example.com"));
        return p;
    }

    private String hash(Peer p) {
        return hashes.get(p);
    }

    /** My account with these buddies, then signed in in the app. */
    private void account(String... buddies) throws Exception {
        Peer p = user(me);
        for (String buddy : buddies) {
            // Each buddy goes into group 0 of my MSN login, sent with my own hash.
            p.ask("e_action", "add_contact", "e_user", buddy + "@example.com", "e_group", "0", "e_network", "MSN", "e_hash", hash(p));
        }
        p.close();
        app.toSignIn();
        app.signIn(me, "secret1");
        // Besides setting msn, the wait needs the roster to hold exactly as many contacts as
        // buddies were added.
        assertTrue(app.waitFor(() -> (msn = app.session.findAccount(me + "@example.com", ChatNetwork.matchNetwork("MSN"))) != null
            && msn.getStatus() == 2 && app.session.getRoster().getAllChildren().size() == buddies.length && app.canvas.getCurrentScreenIndex() == 0));
    }

    private ChatItem item(String user) {
        // Looks up a contact by address under my MSN account; the result is null if there is none.
        return app.session.getRoster().findChild(user + "@example.com", msn);
    }

    private void select(TreeNode node) {
        // At most twenty DOWN presses; the assert fails if the node was not reached.
        for (int i = 0; i < 20 && app.canvas.getContactsTree().getSelected() != node; i++) {
            app.key(AppHarness.DOWN);
        }
        assertSame(node, app.canvas.getContactsTree().getSelected());
    }

    private static boolean logged(String text) {
        try {
            // The IOException becomes an AssertionError so logged fits inside waitFor conditions.
            return AppHarness.gatewayLog().contains(text);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void say(Peer from, String text) throws Exception {
        // Sent as an MSN message from that Peer to my login, with the Peer's own hash.
        from.ask("e_action", "send_message", "e_user", me + "@example.com", "e_message", text, "e_network", "MSN", "e_hash", hash(from));
    }
}
