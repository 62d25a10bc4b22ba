/*
 * Drives the running app by key presses against the test server, with two Peer sockets signed in
 * as the other conference members. setUp creates three master accounts, each with a network login
 * and the other two users as contacts, closes the third peer's socket and signs the app in as that
 * user, then waits until the roster shows both contacts. Two tests check that a conference started
 * from a contact or from an open chat sends room invitations, counts participants as they accept
 * and leave, relays room messages both ways and announces the app user's leave when the chat is
 * closed; the third checks focus movement on the add-account page.
 */
package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.ChatItem;
import unnamed.CheckBox;
import unnamed.Contact;
import unnamed.MarkupTextItem;
import unnamed.MessageItem;
import unnamed.UiContainer;

/** MSN conferences in the real app against the gateway stand-in: the app's user "alice" and two Peers. */
class ConferenceTest {

    private AppHarness app;
    private Peer bob, carol;
    private Contact msn;
    /**
     * Counts the tests run in this JVM so that each test signs up its own user names.
     */
    private static int run;
    private String b, c;                                // bobby's and carol's MSN ids, new in each test

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        String a = "alice" + ++run;
        b = "bobby" + run + "@example.com";
        c = "carol" + run + "@example.com";
        bob = login("bobby" + run, a, c);
        carol = login("carol" + run, a, b);
        // The app user's account is created over a peer socket too, which is closed at once so
        // that the app signs in for that user itself.
        login(a, b, c).close();
        app.toSignIn();
        app.signIn(a, "secret1");
        // msn is assigned inside the wait condition, so buddy() returns null until the account is
        // found; the wait also needs both contacts in the roster and the contacts tree built.
        assertTrue(app.waitFor(() -> (msn = app.session.findAccount(a + "@example.com", ChatNetwork.matchNetwork("MSN"))) != null
            && buddy(b) != null && buddy(c) != null && app.canvas.getContactsTree() != null));
    }

    @AfterEach
    void tearDown() throws Exception {
        bob.close();
        carol.close();
        app.stop();
    }

    @Test
    void aConferenceStartedFromAContactCarriesTheRoomUntilItIsLeft() throws Exception {
        // Moves down at most nine times, until bobby's entry is selected in the contacts tree.
        for (int i = 0; i < 9 && app.canvas.getContactsTree().getSelected() != buddy(b); i++) {
            app.key(DOWN);
        }
        app.key(LEFT, DOWN, FIRE);                      // Options / Start conference
        Vector boxes = app.canvas.findContactsItem("invite_buddy").getChildren();
        // The invite list offers contacts other than the one the conference is started from.
        assertEquals(1, boxes.size());                  // the other online contact, not bobby
        assertEquals(c, boxes.elementAt(0).toString());
        app.key(FIRE, LEFT);                            // tick carol, Invite
        assertTrue(((CheckBox)boxes.elementAt(0)).isChecked());
        // Both peers, bobby included, must get the invitation line, found by its room field with
        // the id encoded.
        String room = "room=" + enc(b) + ";";      // MSN names the room after the contact
        assertTrue(bob.await("10:").indexOf(room) > 0);
        assertTrue(carol.await("10:").indexOf(room) > 0);
        MarkupTextItem tab = app.canvas.findChat(msn, b);
        Conversation conference = (Conversation)tab.getUserData();
        assertEquals(b, conference.getRoom());

        // Each peer accepts with a hash over its own encoded id, the same form login() uses; once
        // both have accepted, the conference lists two participants.
        bob.ask("e_action", "accept_invitation", "e_room", b, "e_hash", bob.hash(enc(b)), "e_network", "MSN");
        carol.ask("e_action", "accept_invitation", "e_room", b, "e_hash", carol.hash(enc(c)), "e_network", "MSN");
        assertTrue(app.waitFor(() -> conference.getParticipants().size() == 2));
        app.key(LEFT, DOWN, DOWN, DOWN, DOWN, FIRE);    // Options / View participants
        assertEquals(2, conference.getInfoItems().size());
        // The participants view puts the conversation's info items on the tab itself, checked by
        // identity.
        assertSame(conference.getInfoItems(), tab.getItems());
        app.key(RIGHT, FIRE);                           // Back, Chat: the chat editor
        send("Hello room");
        // The app's message reaches both peers as a room message from the app user's network name,
        // with the space form-encoded as +.
        assertTrue(bob.await("13:").indexOf("user=" + enc(msn.getUserName()) + ";message=Hello+room") > 0);
        assertTrue(carol.await("13:").indexOf("user=" + enc(msn.getUserName()) + ";message=Hello+room") > 0);

        bob.ask("e_action", "send_message_room", "e_room", b, "e_message", "Hi all", "e_hash", bob.hash(enc(b)), "e_network", "MSN");
        assertTrue(carol.await("13:").indexOf("user=" + enc(b) + ";message=Hi+all") > 0);
        assertTrue(app.waitFor(() -> "Hi all".equals(((MessageItem)conference.getItems().lastElement()).getText())));
        // An incoming room message carries bobby's roster entry as user data, so the sender is
        // matched to the contact.
        assertSame(buddy(b), ((MessageItem)conference.getItems().lastElement()).getUserData());

        bob.ask("e_action", "leave_room", "e_room", b, "e_hash", bob.hash(enc(b)), "e_network", "MSN");
        assertTrue(carol.await("12:").indexOf("user=" + enc(b)) > 0);
        // After bobby leaves, carol gets his leave line and the conference drops to one
        // participant.
        assertTrue(app.waitFor(() -> conference.getParticipants().size() == 1));
        app.key(LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);   // Options / Close chat
        assertTrue(carol.await("12:").indexOf("user=" + enc(msn.getUserName())) > 0);
        // Closing the chat announces the app user's leave to the remaining member and removes the
        // chat tab.
        assertNull(app.canvas.findChat(msn, b));
    }

    @Test
    void aChatThatTakesInAnotherContactIsTheConference() throws Exception {
        for (int i = 0; i < 9 && app.canvas.getContactsTree().getSelected() != buddy(b); i++) {
            app.key(DOWN);
        }
        app.key(FIRE, RIGHT);                           // the chat with bobby, Start conference
        app.key(FIRE, LEFT);                            // tick carol, Invite
        assertTrue(carol.await("10:").indexOf("room=" + enc(b) + ";") > 0);   // bobby is in the chat already
        Conversation chat = (Conversation)app.canvas.findChat(msn, b).getUserData();
        // The one-to-one chat keeps a null room even after carol is invited into the room named
        // after bobby.
        assertNull(chat.getRoom());
        carol.ask("e_action", "accept_invitation", "e_room", b, "e_hash", carol.hash(enc(c)), "e_network", "MSN");
        assertTrue(app.waitFor(() -> chat.getParticipants().size() == 2));
        app.key(FIRE);                                  // Chat: the chat editor
        send("Hello both");
        assertTrue(bob.await("13:").indexOf("message=Hello+both") > 0);
        assertTrue(carol.await("13:").indexOf("message=Hello+both") > 0);
        bob.ask("e_action", "send_message_room", "e_room", b, "e_message", "Hi all", "e_hash", bob.hash(enc(b)), "e_network", "MSN");
        assertTrue(carol.await("13:").indexOf("user=" + enc(b) + ";message=Hi+all") > 0);
        assertTrue(app.waitFor(() -> "Hi all".equals(((MessageItem)chat.getItems().lastElement()).getText())));
        app.key(LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);   // Options / Close chat
        // Closing the chat sends the app user's leave to both peers.
        assertTrue(bob.await("12:").indexOf("user=" + enc(msn.getUserName())) > 0);
        assertTrue(carol.await("12:").indexOf("user=" + enc(msn.getUserName())) > 0);
    }

    @Test
    void theNetworkListOfAnAccountToAddPassesTheFocusOn() {
        app.key(RIGHT, DOWN, DOWN, FIRE);               // Settings: alice, her MSN account, Add account
        assertTrue(app.canvas.isSettingsScreenShowing("addaccount_ea"));
        UiContainer page = app.canvas.findSettingsItem("addaccount_ea");
        // On opening, the focus lands on the provider list; Down skips its closed drop-down and
        // goes to the username field, and Up returns to the list.
        assertSame(page.findChild("provider"), app.canvas.getFocusedView());
        app.key(DOWN);                                  // not into the closed list below it
        assertSame(page.findChild("username"), app.canvas.getFocusedView());
        app.key(UP);
        assertSame(page.findChild("provider"), app.canvas.getFocusedView());
    }

    /** Types text into the chat editor and presses its Send. */
    private void send(String text) {
        ((TextField)app.canvas.getChatPanel().get(1)).setString(text);
        // The chat editor is a native TextField screen, so Send is triggered by firing its OK-type
        // command through the emulator's display access rather than by a key press.
        DisplayAccess editor = MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
        for (Object ui : editor.getCurrentUI().getCommandsUI()) {
            if (((CommandUI)ui).getCommand().getCommandType() == Command.OK) {
                editor.commandAction(((CommandUI)ui).getCommand(), app.canvas.getChatPanel());
            }
        }
    }

    private ChatItem buddy(String user) {
        // Returns null until setUp has found the account, so the wait condition can call it early.
        return msn == null ? null : app.session.getRoster().findChild(user, msn);
    }

    private static String enc(String id) {
        // Encodes @ as %40, the one character in these ids that the tests encode.
        return id.replace("@", "%40");
    }

    /** A master account with an MSN login and these buddies, signed in on a socket of the stand-in. */
    private static Peer login(String user, String buddy1, String buddy2) throws Exception {
        Peer p = new Peer();
        // Only the account creation is asserted; the login and contact requests go out without
        // their replies being checked, and the contacts are added under the hash of the user's own
        // encoded network id.
        assertTrue(p.ask("e_action", "ea_create", "e_user", user, "e_password", "secret1", "e_email", user + "@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        p.ask("e_action", "ea_add_login", "e_user", user + "@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        String hash = p.hash(user + "%40example.com");
        p.ask("e_action", "add_contact", "e_user", buddy1, "e_group", "0", "e_hash", hash, "e_network", "MSN");
        p.ask("e_action", "add_contact", "e_user", buddy2, "e_group", "0", "e_hash", hash, "e_network", "MSN");
        return p;
    }
}
