/*
 * Exercises the settings screens by simulated key presses on a started app against a local
 * gateway. Each test makes its own accounts through Peer clients, signs in and navigates by keys.
 * It then checks the app's state and what the gateway logged or answered, often after a restart to
 * prove values were stored. Two tests stop the gateway to control a language download, and one
 * swaps the emulator's record store so a size limit can change between steps. tearDown undoes
 * these so the next test starts with full room, no store hook and the gateway started again.
 */
package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.CheckBox;
import unnamed.DropDown;
import unnamed.EmbeddedFiles;
import unnamed.EmoticonPanel;
import unnamed.StyledPanel;
import unnamed.TextInputField;

/** Job 13: the general settings, the master account's profile, the language and the emoticon packs, by keys against the stand-in. */
class SettingsTest {

    private static final int RIGHT_KEY = -4;           // the joystick's right: the next tab
    /**
     * Incremented per emoticon test so the user names created on the gateway do not clash between
     * tests.
     */
    private static int run;
    /** The bytes the phone's record store can still take (Integer.MAX_VALUE: plenty). */
    private static volatile int room = Integer.MAX_VALUE;

    private AppHarness app;
    private Peer buddy;

    @AfterEach
    void tearDown() throws Exception {
        // Resets the limit and clears the store hook before the next start; startGateway brings
        // the gateway back for tests that stopped it.
        room = Integer.MAX_VALUE;
        AppHarness.onNewPhone = null;
        AppHarness.startGateway();
        if (buddy != null) {
            buddy.close();
        }
        app.stop();
    }

    @Test
    void generalSettingsApplyOnSaveAndComeBackAfterARestart() throws Exception {
        signedIn("sally");
        app.key(RIGHT, RIGHT_KEY, RIGHT_KEY);          // Settings, the General tab
        app.focus("hideoffline");
        app.key(FIRE);
        app.focus("grouping");
        app.key(FIRE, DOWN, FIRE);                     // by group
        app.focus("sorting");
        app.key(FIRE, DOWN, FIRE);                     // by address
        // Save returns to screen 0, and the contacts tree hides offline contacts at once, before
        // any restart.
        app.key(RIGHT);                                // Save
        assertEquals(0, app.canvas.getCurrentScreenIndex());
        assertTrue(app.canvas.getContactsTree().isOfflineHidden());
        // restart builds a new session and canvas, so the checks below pass only if the choices
        // were stored and read back.
        app.restart();
        DeviceSettings settings = app.session.getProfile();
        assertTrue(settings.isHideOffline());
        // Index 1 for both grouping and sorting: one DOWN from the first entry of each drop-down.
        assertEquals(1, settings.getGroupMode());
        assertEquals(1, settings.getSortMode());
        assertTrue(((CheckBox) app.canvas.findSettingsItem("settings_general_main").findChild("hideoffline")).isChecked());
        assertEquals(1, ((DropDown) app.canvas.findSettingsItem("settings_general_main").findChild("sorting")).getDropList().getSelectedIndex());
    }

    @Test
    void theProfileRefusesDifferingPasswordsAndChangesTheAccountOnTheServer() throws Exception {
        signedIn("paula");
        app.key(RIGHT, FIRE);                          // Settings, the messenger account
        assertTrue(app.canvas.isSettingsScreenShowing("edit_ralnerex"));
        StyledPanel page = app.canvas.findSettingsItem("edit_ralnerex");
        // the e-mail address the server holds is asked for at sign-in
        assertTrue(app.waitFor(() -> "paula@example.com".equals(((TextInputField) page.findChild("email")).getValue())));
        assertSame(page.findChild("password"), app.canvas.getFocusedView());
        app.type("newpass1");
        app.key(DOWN);
        app.type("newpass2");
        // With differing passwords the page stays, password2 gets state 1, and the gateway log
        // shows no profile update yet.
        app.key(LEFT);                                 // OK
        assertTrue(app.canvas.isSettingsScreenShowing("edit_ralnerex"));
        assertEquals(1, ((TextInputField) page.findChild("password2")).getState());
        assertTrue(gatewayLog().indexOf("ea_update_profile") < 0);
        app.type("newpass1");                          // password2 has the focus
        app.key(DOWN, DOWN, FIRE, LEFT);               // the newsletter, OK
        assertTrue(app.canvas.isSettingsScreenShowing("settings_accounts_main"));
        assertEquals(3, app.canvas.findSettingsItem("settings_accounts_main").getChildren().size());   // paula, her MSN login, Add account
        // log() returns "" on a read error, so both indexOf calls give -1, -1 > -1 is false, and
        // polling goes on until a real read shows the flag after the update request.
        assertTrue(app.waitFor(() -> log().indexOf("e_newsletter=true") > log().indexOf("<- ea_update_profile ")));
        Peer other = new Peer();
        // The old password now gets KO and the new one OK, so the change reached the server.
        assertTrue(other.ask("e_action", "ea_login", "e_user", "paula", "e_password", "secret1", "e_network", "MASTER").startsWith("#e_result=KO"));
        assertTrue(other.ask("e_action", "ea_login", "e_user", "paula", "e_password", "newpass1", "e_network", "MASTER").startsWith("#e_result=OK"));
        other.close();
    }

    @Test
    void aLanguageFromTheListIsInstalledAndShownAlsoAfterARestart() throws Exception {
        app = AppHarness.start();
        // With empty storage the app waits on screen 7 first.
        assertTrue(app.waitForScreen(7));
        app.key(FIRE, DOWN, FIRE, LEFT);               // Change: Deutsch, OK
        assertTrue(app.waitForScreen(22));
        // The sign-up screen's title is already in the new language before any restart.
        assertEquals("Konto erstellen", app.canvas.getScreen(10).getTitle());
        app.restart();
        // After restart the app opens straight on screen 10, not 7, with the chosen language kept
        // in the profile.
        assertEquals(10, app.canvas.getCurrentScreenIndex());
        assertEquals("de_DE", app.session.getProfile().getLanguage());
        // The download is stored as language.txt and read as UTF-8; one translated key is enough
        // to check.
        assertTrue(new String(EmbeddedFiles.readFile("language.txt"), "UTF-8").indexOf("%TXT_EA_SIGNUP%=Konto erstellen") >= 0);
    }

    @Test
    void aCancelledLanguageDownloadInstallsNothingAndAFailedOneIsReported() throws Exception {
        app = AppHarness.start();
        assertTrue(app.waitForScreen(7));
        // With the gateway stopped, the test binds its HTTP port itself so it decides when the
        // download answers; a backlog of 1 fits the single request.
        AppHarness.stopGateway();
        try (ServerSocket server = new ServerSocket(httpPort, 1, InetAddress.getByName("127.0.0.1"))) {
            app.key(LEFT);                             // OK: English
            assertEquals(8, app.canvas.getCurrentScreenIndex());
            // accept blocks until the app opens the download connection, so Cancel below is
            // pressed while the request is still pending.
            try (Socket download = server.accept()) {
                app.key(RIGHT);                        // Cancel while the server has not answered
                assertEquals(7, app.canvas.getCurrentScreenIndex());
                byte[] file = Files.readAllBytes(Paths.get("stubs/www/languages/1.2/de_DE.txt"));
                OutputStream out = download.getOutputStream();
                // A complete HTTP/1.1 reply with Content-Length and Connection: close, sent after
                // the cancel, so the app receives a valid file that it must discard.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(file);
            }
            // Gives any late handling a second to act before checking that nothing was stored.
            Thread.sleep(1000);
            assertNull(EmbeddedFiles.readFile("language.txt"));
            assertNull(app.session.getProfile().getLanguage());
        }
        // The socket is closed and the gateway stays down until tearDown, so this download is
        // refused and must end in an alert on screen 7 with no file.
        app.key(LEFT);                                 // OK again: nothing answers now
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen()));
        assertEquals(7, app.canvas.getCurrentScreenIndex());
        assertNull(EmbeddedFiles.readFile("language.txt"));
    }

    @Test
    void theNetworksEmoticonPackIsDownloadedAfterTheSizeCheckAndShowsInChats() throws Exception {
        EmoticonPanel panel = openEmoticons();
        assertTrue(panel.isEnabled());                 // Download: the MSN pack is not installed
        app.key(FIRE);
        assertTrue(app.waitForScreen(18));             // emodl_sure, with the sizes
        app.key(FIRE);                                 // Yes
        // Waits for the panel to become disabled once the pack is installed and for the emoticon
        // page to show again.
        assertTrue(app.waitFor(() -> !panel.isEnabled() && app.canvas.isContactsScreenShowing("emoselect")));
        // The pack name is appended to the profile's list, so lastElement is the newest entry.
        assertEquals("msnxtrapack.eep", app.session.getProfile().getPackageFiles().lastElement());
        // Moves down at most 30 times until (L) is selected; if it is never reached, the send
        // below fails its assertion.
        for (int i = 0; i < 30 && !"(L)".equals(panel.getSelectedCode(ChatNetwork.matchNetwork("MSN"))); i++) {
            app.key(DOWN);
        }
        app.key(FIRE);                                 // Send the pack's heart
        // Waits on the buddy's client for a line starting "6:" and checks that it carries the code
        // as plain text.
        assertTrue(buddy.await("6:").indexOf("message=(L);") > 0);
        // findCode from offset 0 finds the code in the network's table, so the pack is loaded into
        // memory as well as saved.
        assertEquals("(L)", ChatNetwork.matchNetwork("MSN").getEmoticonTable().findCode("(L)", 0));
        // After restart both the profile entry and the stored file must still be there.
        app.restart();
        assertEquals("msnxtrapack.eep", app.session.getProfile().getPackageFiles().lastElement());
        assertNotNull(EmbeddedFiles.readFile("msnxtrapack.eep"));
    }

    @Test
    void anEmoticonPackWithoutRoomOnThePhoneIsReportedAndNotInstalled() throws Exception {
        // Runs when the harness makes a new phone: it installs an in-memory record store whose
        // free space is read from room on each call, so the test can change the limit between
        // steps.
        AppHarness.onNewPhone = () -> ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return room;
            }
        });
        EmoticonPanel panel = openEmoticons();
        int pack = (int) Files.size(Paths.get("stubs/www/emos/msnxtrapack.eep"));
        // One byte short of the pack, so the size check refuses before any download.
        room = pack - 1;                               // the size check finds no room
        app.key(FIRE);
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen()));
        // The alert shows over the emoticon page, and the panel stays enabled because nothing was
        // installed.
        assertTrue(app.canvas.isContactsScreenShowing("emoselect") && panel.isEnabled());
        app.key(FIRE);                                 // the alert goes
        room = pack + 1;                               // room for the pack, not for its record: the download fails
        app.key(FIRE);
        assertTrue(app.waitForScreen(18));
        app.key(FIRE);                                 // Yes
        assertTrue(app.waitFor(() -> app.canvas.getOverlayMenu().isOpen() && app.canvas.isContactsScreenShowing("emoselect")));
        // After the failed save the panel stays enabled and the profile lists no pack.
        assertTrue(panel.isEnabled());
        assertTrue(app.session.getProfile().getPackageFiles().isEmpty());
    }

    /** A new master account with this name and an MSN login, signed in on the contacts. */
    private void signedIn(String user) throws Exception {
        // A fresh app, then a master account whose list holds an address with no account; the Peer
        // is closed at once since only the account is needed.
        app = AppHarness.start();
        login(user, "nobody").close();
        app.toSignIn();
        app.signIn(user, "secret1");
        assertTrue(app.waitForScreen(0));
    }

    /** The app's user with an MSN login, a chat with an online MSN buddy (a Peer), and its emoticons shown. */
    private EmoticonPanel openEmoticons() throws Exception {
        app = AppHarness.start();
        String me = "emil" + ++run, other = "berta" + run;
        // Each user lists the other; the buddy's Peer stays open so it is online and can receive
        // the message sent later.
        buddy = login(other, me);
        login(me, other).close();
        app.toSignIn();
        app.signIn(me, "secret1");
        // Waits until the contacts tree exists and the buddy appears under the user's network
        // account.
        assertTrue(app.waitFor(() -> app.canvas.getContactsTree() != null
            && app.session.getRoster().findChild(other + "@example.com", app.session.findAccount(me + "@example.com", ChatNetwork.matchNetwork("MSN"))) != null));
        // Steps down, at most 9 times, until the selection is a ChatItem.
        for (int i = 0; i < 9 && !(app.canvas.getContactsTree().getSelected() instanceof unnamed.ChatItem); i++) {
            app.key(DOWN);
        }
        app.key(FIRE);                                 // the chat
        // Dispatches event type 29 straight to the handler rather than reaching the menu entry by
        // keys.
        app.session.getEventHandler().dispatch(new unnamed.ComponentEvent(app.canvas, 29, null));   // Options / Insert emoticon
        assertTrue(app.canvas.isContactsScreenShowing("emoselect"));
        return (EmoticonPanel) app.canvas.findContactsItem("emoselect");
    }

    /**
     * Creates a master account, adds a network login that signs in, and lists contact's address;
     * replies are not asserted, so a KO here does not fail the test.
     */
    private static Peer login(String user, String contact) throws Exception {
        Peer p = new Peer();
        p.ask("e_action", "ea_create", "e_user", user, "e_password", "secret1", "e_email", user + "@example.com", "e_terms", "true", "e_network", "MASTER");
        p.ask("e_action", "ea_add_login", "e_user", user + "@example.com", "e_password", "pw", "e_service", "MSN", "e_initial", "NLN", "e_signin", "true", "e_network", "MASTER");
        p.ask("e_action", "add_contact", "e_user", contact + "@example.com", "e_group", "0", "e_hash", p.hash(user + "%40example.com"), "e_network", "MSN");
        return p;
    }

    /**
     * Swallows the IOException and returns "" so the call can sit inside waitFor lambdas, which
     * cannot throw checked exceptions.
     */
    private static String log() {
        try {
            return gatewayLog();
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
