package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.Contact;

/** Chatting with a contact, run in the real app against the gateway stand-in; the other user is a Peer. */
class ChatTest {

    private static int users;
    private AppHarness app;
    private String me, other, otherHash;
    private Peer peer;
    private Contact msn;

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        me = "carl" + (++users);
        other = "dora" + users;
        peer = login(other, me);
        Peer mine = login(me, other);
        mine.close();
        app.toSignIn();
        app.signIn(me, "secret1");
        assertTrue(app.waitFor(() -> (msn = app.session.findAccount(me + "@example.com", ChatNetwork.matchNetwork("MSN"))) != null
            && app.session.getCommandQueue().findChild(other + "@example.com", msn) != null && app.canvas.getContactsTree() != null));
    }

    @AfterEach
    void tearDown() throws Exception {
        peer.close();
        app.stop();
    }

    @Test
    void explore() throws Exception {
        app.key(AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN);
        System.out.println("SEL " + app.canvas.getContactsTree().getSelected() + " focus " + app.canvas.getFocusedView());
        app.key(AppHarness.FIRE);
        System.out.println("TAB " + app.canvas.getContactsContainer().getSelected() + " focus " + app.canvas.getFocusedView());
        app.key(AppHarness.LEFT, AppHarness.DOWN, AppHarness.DOWN, AppHarness.FIRE);
        System.out.println("EMO screen " + app.canvas.getCurrentScreenIndex() + " focus " + app.canvas.getFocusedView() + " " + app.canvas.getFocusedView().getClass());
        app.key(AppHarness.DOWN);
        System.out.println("EMO2 focus " + app.canvas.getFocusedView() + " " + app.canvas.getFocusedView().getClass());
    }

    /** A master account with an MSN login, signed in on a socket of the stand-in, with the buddy in its roster. */
    private Peer login(String user, String buddy) throws Exception {
        Peer p = new Peer();
        assertTrue(p.ask("e_action", "ea_create", "e_user", user, "e_password", "secret1", "e_email", user + "@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        p.ask("e_action", "ea_add_login", "e_user", user + "@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        String hash = p.hash(user + "%40example.com");
        if (otherHash == null) {
            otherHash = hash;
        }
        assertTrue(p.ask("e_action", "add_contact", "e_user", buddy + "@example.com", "e_group", "0", "e_hash", hash, "e_network", "MSN").startsWith("#e_result=OK"));
        return p;
    }
}
