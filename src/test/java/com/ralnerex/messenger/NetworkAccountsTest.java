package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.Contact;
import unnamed.DropDown;
import unnamed.StyledPanel;
import unnamed.TextInputField;
import unnamed.UiContainer;
import unnamed.WrappedTextItem;

/** Job 9: the network accounts of the messenger account and the own presence, by keys against the stand-in. */
class NetworkAccountsTest {

    private static final int RIGHT_KEY = -4;           // the joystick's right: the next settings tab
    private static int run;

    private AppHarness app;
    private Peer buddy;
    private String me, other;

    @AfterEach
    void tearDown() throws Exception {
        // This is null if the test failed before signedIn made the buddy.
        if (buddy != null) {
            buddy.close();
        }
        app.stop();
    }

    @Test
    void anAccountIsAddedWhenItsNameFitsTheNetworkAndBringsItsRoster() throws Exception {
        // With no network login, the account list starts with the messenger account alone.
        signedIn(null, false, true);
        // a login the stand-in knows, with a buddy on its list, linked to no messenger account
        Peer former = account("nzlog" + run, "MSN", true);
        String hash = former.hash("nzlog" + run + "%40example.com");
        former.ask("e_action", "add_contact", "e_user", other + "@example.com", "e_group", "0", "e_hash", hash, "e_network", "MSN");
        former.ask("e_action", "ea_remove_login", "e_user", "nzlog" + run + "@example.com", "e_service", "MSN", "e_network", "MASTER");
        former.close();
        app.key(RIGHT);                                // Settings
        app.focus("add_acc");
        app.key(FIRE);
        assertTrue(app.canvas.isSettingsScreenShowing("addaccount_ea"));
        StyledPanel page = app.canvas.findSettingsItem("addaccount_ea");
        // MSN (the first network) wants an e-mail address: refused on the form, nothing sent
        app.focus("username");
        app.type("nzlog" + run);
        app.focus("password");
        app.type("pw");
        app.focus("signin");
        app.key(FIRE, LEFT);                           // sign in automatically, Sign in
        // State 1 marks a field the form refused.
        assertEquals(1, ((TextInputField) page.findChild("username")).getState());
        assertTrue(app.canvas.isSettingsScreenShowing("addaccount_ea"));
        app.focus("username");
        app.type("nzlog" + run + "@example.com");
        // Sign in again, this time with an e-mail address.
        app.key(LEFT);
        assertTrue(app.canvas.isSettingsScreenShowing("settings_accounts_main"));
        Contact added = waitForAccount("nzlog" + run + "@example.com", 2);
        // The buddy added earlier comes back with the login.
        assertTrue(app.waitFor(() -> app.session.getRoster().findChild(other + "@example.com", added) != null));
        // listed once: the messenger account, the new one, "add account"
        assertEquals(3, app.canvas.findSettingsItem("settings_accounts_main").getChildren().size());
        // The line starts with the network's icon markup, which turns grey when the login is
        // signed out.
        assertEquals("`imsn` nzlog" + run + "@example.com", ((WrappedTextItem) app.find("session")).getText());
        // deleted at once, it stays deleted when the stand-in reports it offline
        app.focus("session");
        app.key(LEFT, DOWN, FIRE);                     // Options / Delete
        assertTrue(app.waitFor(() -> logged("=> " + me + " 1:", ":MSN:nzlog" + run + "%40example.com:state=offline;")));
        // The offline report may arrive after its log line. The pause and sync let it be handled
        // before the items are counted.
        Thread.sleep(300);
        app.sync();
        // Two items are left: the messenger account and "add account".
        assertEquals(2, app.canvas.findSettingsItem("settings_accounts_main").getChildren().size());
        assertTrue(app.session.getAccounts().isEmpty());
    }

    @Test
    void anAccountIsSignedOutConnectedEditedAndDeletedFromItsMenu() throws Exception {
        Contact msn = signedIn("MSN", true, true);
        app.key(RIGHT);
        app.focus("session");
        WrappedTextItem item = (WrappedTextItem) app.find("session");
        // The hash is read before signing out, because the logout line is matched by it.
        String hash = msn.getHash();
        app.key(LEFT, FIRE);                           // Options / Sign out
        assertTrue(app.waitFor(() -> logged("<- logout e_network=MSN", "e_hash=" + hash)));
        // After sign-out: status 0, grey text and icon, and its buddies gone from the roster.
        assertEquals(0, msn.getStatus());
        assertEquals(0x808080, item.getTextColor());
        assertEquals("`imsn_grey` " + me + "@example.com", item.getText());
        assertNull(app.session.getRoster().findChild(other + "@example.com", msn));
        app.key(LEFT, FIRE);                           // Options / Connect: connecting until the stand-in answers
        assertEquals("`imsn` " + me + "@example.com", item.getText());
        waitForAccount(me + "@example.com", 2);
        assertTrue(app.waitFor(() -> app.session.getRoster().findChild(other + "@example.com", msn) != null));
        app.key(LEFT, FIRE, FIRE);                     // sign out again, then edit it
        assertTrue(app.canvas.isSettingsScreenShowing("edit_network"));
        StyledPanel page = app.canvas.findSettingsItem("edit_network");
        // its password came from the server, not from this phone: it is asked for
        app.key(LEFT);
        assertEquals(1, ((TextInputField) page.findChild("password")).getState());
        // Controls are found by page, since "username" and "password" also appear on other pages.
        focus("edit_network", "username");
        app.type(me + "b@example.com");
        focus("edit_network", "password");
        app.type("pw");
        app.key(LEFT);                                 // OK
        assertTrue(app.canvas.isSettingsScreenShowing("settings_accounts_main"));
        assertTrue(app.waitFor(() -> logged("<- ea_update_login", "e_newuser=" + me + "b@example.com")
            && logged("19:", "service=MSN;user=" + me + "b%40example.com;signin=true;")));
        Thread.sleep(300);
        app.sync();
        // the renamed login is offline, not left "connecting": Options offers to connect it
        assertEquals(0, msn.getStatus());
        app.focus("session");
        app.key(LEFT, FIRE);
        // The renamed login signs in under its new name.
        waitForAccount(me + "b@example.com", 2);
        app.key(LEFT, DOWN, FIRE);                     // Options / Delete
        assertTrue(app.waitFor(() -> logged("<- ea_remove_login", "e_user=" + me + "b@example.com")));
        assertTrue(app.session.getAccounts().isEmpty());
    }

    @Test
    void withEveryAccountOffTheStatusIsSavedAndTheContactsGiveWayToTheAlert() throws Exception {
        signedIn("MSN", false, false);                 // its login does not sign in by itself
        app.key(RIGHT, RIGHT_KEY);                     // Settings, My account
        // The custom field holds the messenger account's name, and the nick is read-only here.
        assertEquals(me, ((TextInputField) app.find("custom")).getValue());
        assertFalse(((TextInputField) app.find("nick")).isEditable());
        focus("settings_ea_main", "status");
        app.key(FIRE, DOWN, FIRE, RIGHT);              // Away, Save: the contacts would show
        // The status goes to MASTER with the messenger account's hash.
        assertTrue(app.waitFor(() -> logged("<- status e_network=MASTER", "e_status=AWY", "e_hash=" + app.session.getLoginInfo().getHash())));
        // With no login on, Save lands on screen 2 with the accounts page and an alert, not on the
        // contacts.
        assertEquals(2, app.canvas.getCurrentScreenIndex());
        assertTrue(app.canvas.isSettingsScreenShowing("settings_accounts_main"));
        assertTrue(app.canvas.getOverlayMenu().isOpen());
    }

    @Test
    void aNetworkTheServerNoLongerSupportsIsShownAsSuchAndNotOfferedToAdd() throws Exception {
        Contact old = signedIn("MYSPACE", false, true);
        // A network name the app no longer knows maps to ChatNetwork.unknown.
        assertSame(ChatNetwork.unknown, old.getProvider());
        app.key(RIGHT);
        app.focus("session");
        app.key(FIRE);
        // Opening the login shows the not-supported page rather than an edit page.
        assertTrue(app.canvas.isSettingsScreenShowing("nw_not_sup"));
        app.key(RIGHT);                                // OK
        app.focus("add_acc");
        app.key(FIRE);
        DropDown networks = (DropDown) app.canvas.findSettingsItem("addaccount_ea").findChild("provider");
        // Six networks are offered, and none of them is the unsupported one.
        assertEquals(6, networks.getDropList().getChildren().size());
        for (int i = 0; i < 6; i++) {
            assertTrue(((WrappedTextItem) networks.getDropList().getChildren().elementAt(i)).getText().indexOf("myspace") < 0);
        }
    }

    @Test
    void theOwnPresenceGoesToTheNetworksAndTheBuddySeesIt() throws Exception {
        signedIn("MSN", true, true);
        app.key(RIGHT);
        app.focus("session");
        app.key(FIRE);                                 // an online account: its presence
        assertTrue(app.canvas.isSettingsScreenShowing("edit_presence"));
        app.key(FIRE, DOWN, DOWN, DOWN, FIRE);         // Busy
        app.focus("message");
        app.type("in a meeting");
        app.key(LEFT);                                 // OK
        // Each message reaches the buddy form-encoded, with spaces as "+".
        seen("status=BSY;message=in+a+meeting;");
        // the messenger account's status and message: for it and each network, shown in the title
        app.key(RIGHT_KEY);
        focus("settings_ea_main", "status");
        app.key(FIRE, DOWN, FIRE);                     // Away
        app.focus("nick");
        app.type("gone fishing");
        app.key(RIGHT);                                // Save
        assertTrue(app.waitFor(() -> logged("<- status e_network=MASTER", "e_message=gone fishing", "e_status=AWY")));
        seen("status=AWY;message=gone+fishing;");
        // With a login online, Save goes to screen 0, unlike the offline case.
        assertEquals(0, app.canvas.getCurrentScreenIndex());
        Account account = app.session.getLoginInfo();
        assertSame(ContactStatus.AWAY, account.getStatus());
        assertEquals("gone fishing", account.getPmTextOrDefault(true));
        // My account opens with the message in force, and a Save of the status alone keeps it
        app.key(RIGHT, RIGHT_KEY);                     // Settings, My account
        assertEquals("gone fishing", ((TextInputField) app.find("nick")).getValue());
        focus("settings_ea_main", "status");
        // UP moves from Away back to Online.
        app.key(FIRE, UP, FIRE, RIGHT);                // Online, Save
        // The message is still sent when only the status is saved.
        seen("status=NLN;message=gone+fishing;");
        app.key(RIGHT);                                // Settings: the login's presence page has it too
        app.focus("session");
        app.key(FIRE);
        assertEquals("gone fishing", ((TextInputField) app.find("message")).getValue());
    }

    /** Signs in a new messenger account with a login of that network (none: null), with a buddy on it if asked. */
    private Contact signedIn(String network, boolean withBuddy, boolean signin) throws Exception {
        app = AppHarness.start();
        me = "nacct" + (++run);
        other = "nbuddy" + run;
        // The buddy always has an MSN login, whatever network this account uses.
        buddy = account(other, "MSN", true);
        Peer mine = account(me, network, signin);
        if (withBuddy) {
            String hash = mine.hash(me + "%40example.com");
            // The buddy asks and mine accepts, so each ends up on the other's list.
            buddy.ask("e_action", "add_contact", "e_user", me + "@example.com", "e_group", "0", "e_hash", buddy.hash(other + "%40example.com"), "e_network", "MSN");
            mine.ask("e_action", "accept_contact", "e_user", other + "@example.com", "e_add", "true", "e_hash", hash, "e_network", "MSN");
        }
        // Closed before the app signs in as the same user.
        mine.close();
        app.toSignIn();
        app.signIn(me, "secret1");
        assertTrue(app.waitForScreen(0));
        // Expect status 2 if the login signs in by itself and 0 if not; the result is null when no
        // network was asked for.
        return network == null ? null : waitForAccount(me + "@example.com", signin ? 2 : 0);
    }

    /** A messenger account made on the stand-in, with a login of that network signed in (none: null). */
    private static Peer account(String user, String network, boolean signin) throws Exception {
        Peer p = new Peer();
        assertTrue(p.ask("e_action", "ea_create", "e_user", user, "e_password", "secret1", "e_email", user + "@example.com", "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        if (network != null) {
            // The result is not checked, so a failed login shows up later as a timed-out wait.
            p.ask("e_action", "ea_add_login", "e_user", user + "@example.com", "e_password", "pw", "e_service", network, "e_initial", "NLN", "e_signin", String.valueOf(signin), "e_network", "MASTER");
        }
        return p;
    }

    /** Moves the focus down to a control of a settings page (ids repeat between the pages). */
    private void focus(String page, String id) {
        UiContainer control = app.canvas.findSettingsItem(page).findChild(id);
        // At most 20 presses. If the control is never reached, the following keys go to whatever
        // has focus.
        for (int i = 0; i < 20 && app.canvas.getFocusedView() != control; i++) {
            app.key(DOWN);
        }
    }

    /** Waits for the buddy to be told of a presence change with these pairs. */
    private void seen(String pairs) throws Exception {
        // Only "5:" events are read, and those without these pairs are skipped.
        for (String event = buddy.await("5:"); event.indexOf(pairs) < 0; event = buddy.await("5:")) {
        }
    }

    /** Whether the stand-in logged a line with all these parts. */
    private static boolean logged(String... parts) {
        String log;
        try {
            log = gatewayLog();
        } catch (java.io.IOException e) {
            // The exception is made unchecked so this can be called from a wait's condition.
            throw new IllegalStateException(e);
        }
        // All parts must appear on one line, in any order.
        for (String line : log.split("\n")) {
            int found = 0;
            for (String part : parts) {
                found += line.indexOf(part) >= 0 ? 1 : 0;
            }
            if (found == parts.length) {
                return true;
            }
        }
        return false;
    }

    private Contact waitForAccount(String login, int status) {
        // An array is used because the lambda cannot assign a local. Once set it stays set, even
        // if the status changes later.
        Contact[] found = new Contact[1];
        assertTrue(app.waitFor(() -> {
            // Every account is scanned, and the last match wins.
            for (int i = 0; i < app.session.getAccounts().size(); i++) {
                Contact c = (Contact) app.session.getAccounts().elementAt(i);
                if (c.getUserName().equals(login) && c.getStatus() == status) {
                    found[0] = c;
                }
            }
            return found[0] != null;
        }), login);
        return found[0];
    }
}
