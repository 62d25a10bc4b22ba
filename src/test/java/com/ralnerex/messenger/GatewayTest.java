/*
 * Drives sign-in end to end against a gateway on local ports. setUp starts the app, creates the
 * accounts once per class run and moves to the sign-in screen. Each test then signs in through the
 * harness and polls the session and canvas until the expected state appears. A good sign-in must
 * bring the network account to status 2, show its roster entry online and deliver a message from a
 * second client into a chat. A failed one must leave no connection and an open alert on screen 14.
 */
package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.ChatItem;
import unnamed.Contact;
import unnamed.MainCanvas;
import unnamed.MarkupTextItem;
import unnamed.MessageItem;

/** The real ServerConnection and SessionEventHandler against the gateway stand-in (stubs/java/gateway) on free ports. */
class GatewayTest {

    /**
     * Static, so it keeps its value between test methods; once set, seedAccounts returns at once
     * instead of creating the accounts on the gateway again.
     */
    private static String bobHash;

    private AppHarness app;
    private MessengerSession session;
    private MainCanvas canvas;

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        seedAccounts();
        session = app.session;
        canvas = app.canvas;
        app.toSignIn();
    }

    @AfterEach
    void tearDown() {
        app.stop();
    }

    @Test
    void signInBringsTheRosterAndAMessage() throws Exception {
        app.signIn("alice", "secret1");
        // waitFor polls until the account exists with status 2; on timeout msn is null and
        // msn.getHash() below throws.
        Contact msn = waitFor(() -> account("alice@example.com") != null && account("alice@example.com").getStatus() == 2)
            ? account("alice@example.com") : null;
        assertEquals(0, canvas.getCurrentScreenIndex());
        assertTrue(waitFor(() -> session.getRoster().findChild("bob@example.com", msn) != null));
        ChatItem bob = session.getRoster().findChild("bob@example.com", msn);
        assertSame(ContactStatus.ONLINE, bob.getPresence());
        assertFalse(msn.getHash().equals(""));

        Peer peer = new Peer();
        // A second client signs in as the other user on the MASTER network so it can send as that
        // user; "%40" in the hash argument is the URL-encoded "@".
        assertTrue(peer.ask("e_action", "ea_login", "e_user", "bobby", "e_password", "secret2", "e_status", "NLN", "e_network", "MASTER").startsWith("#e_result=OK"));
        bobHash = peer.hash("bob%40example.com");
        // The text holds a colon and a percent sign, and the later assertion checks that it
        // arrives exactly as sent.
        assertTrue(peer.ask("e_action", "send_message", "e_user", "alice@example.com", "e_message", "Hi Alice: 100% ok", "e_network", "MSN", "e_hash", bobHash).startsWith("#e_result=OK"));
        // Both conditions must hold so that lastElement below has an item to return.
        assertTrue(waitFor(() -> canvas.findChat(msn, "bob@example.com") != null
            && !((Conversation) canvas.findChat(msn, "bob@example.com").getUserData()).getItems().isEmpty()));
        MarkupTextItem tab = canvas.findChat(msn, "bob@example.com");
        MessageItem line = (MessageItem) ((Conversation) tab.getUserData()).getItems().lastElement();
        assertEquals("Hi Alice: 100% ok", line.getText());
        // The message must point to the very roster item found above, not to another object for
        // the same address.
        assertSame(bob, line.getUserData());
        peer.close();
    }

    @Test
    void aWrongPasswordOrAnUnknownUserEndsOnLoginFailed() throws Exception {
        app.signIn("alice", "wrong12");
        assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() == 14));
        assertNull(session.getConnection());
        assertTrue(canvas.getOverlayMenu().isOpen());

        app.restart();                                   // settings kept, no account remembered: sign-up
        session = app.session;
        canvas = app.canvas;
        assertTrue(app.waitForScreen(10));
        // Leaves sign-up screen 10 for the sign-in form before trying a user that does not exist.
        app.key(AppHarness.LEFT, AppHarness.FIRE);
        app.signIn("nobody", "secret1");
        assertTrue(waitFor(() -> canvas.getCurrentScreenIndex() == 14));
        assertNull(session.getConnection());
        assertTrue(canvas.getOverlayMenu().isOpen());
        // An unknown user must also leave no network accounts in the session.
        assertTrue(session.getAccounts().isEmpty());
    }

    private Contact account(String user) {
        // Returns null until the session holds this user on the network matched from the code
        // string, which lets the polling above wait on it.
        return session.findAccount(user, ChatNetwork.matchNetwork("MSN"));
    }

    private boolean waitFor(BooleanSupplier condition) {
        // Returns the harness's result, false if the condition never held, so callers wrap it in
        // assertTrue.
        return app.waitFor(condition);
    }

    /** alice (MSN alice@example.com, bob in her roster) and bob (MSN bob@example.com), who stays signed in. */
    private static void seedAccounts() throws Exception {
        if (bobHash != null) {
            return;
        }
        Peer bob = new Peer();
        assertTrue(bob.ask("e_action", "ea_create", "e_user", "bobby", "e_password", "secret2", "e_email", "bob@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        // Adds a network login that signs in by itself with initial status NLN; its reply is not
        // checked.
        bob.ask("e_action", "ea_add_login", "e_user", "bob@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        bobHash = bob.hash("bob%40example.com");
        Peer alice = new Peer();
        assertTrue(alice.ask("e_action", "ea_create", "e_user", "alice", "e_password", "secret1", "e_email", "alice@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        alice.ask("e_action", "ea_add_login", "e_user", "alice@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        String aliceHash = alice.hash("alice%40example.com");
        // Puts the second user's address in group 0 of the first user's list, using the first
        // user's own hash.
        assertTrue(alice.ask("e_action", "add_contact", "e_user", "bob@example.com", "e_group", "0", "e_hash", aliceHash, "e_network", "MSN").startsWith("#e_result=OK"));
        alice.close();
    }
}
