package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import java.net.URLDecoder;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import unnamed.AdModel;
import unnamed.Advertisable;
import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.BannerAdItem;
import unnamed.BannerRefresher;
import unnamed.Clock;
import unnamed.MidpTestSupport;
import unnamed.TextAdBanner;
import unnamed.WrappedTextItem;

/** Job 14: banner ads, the tip and the survey, About, out of memory: the real app, keys, the gateway stand-in. */
class SmallJobsTest {

    static {
        System.setProperty("gateway.paid", "payer");    // the stand-in marks this one account paid, every other unpaid
    }

    private static int run;
    private AppHarness app;

    @AfterEach
    void tearDown() {
        app.stop();
    }

    @Test
    void anUnpaidAccountGetsTextAndImageBannersAtTheServersPaceAndVisitOpensTheirLink() throws Exception {
        String user = signIn("adam" + (++run));
        BannerRefresher ads = app.session.getBannerRefresher();
        ads.tickRefresh();                               // the clock's tick after sign-in
        assertTrue(app.waitFor(() -> ads.getBanner(0) != null));
        app.sync();
        // Moves down at most 8 rows until an ad row holds the focus.
        for (int i = 0; i < 8 && !(app.canvas.getContactsTree().getSelected() instanceof Advertisable); i++) {
            app.key(DOWN);
        }
        // Counts get_banner requests from this user's latest login on, as the baseline for the
        // check after the loop.
        int asked = count(since("ea_login e_user=" + user), "<- get_banner "), refreshed = 0;
        ads.tickRefresh();                               // the server's 60 s have not passed: no new banner
        // Each pass refreshes once, so refreshed counts the extra get_banner requests, stopping at
        // 4 or at the first image banner.
        for (; refreshed < 4 && !(app.canvas.getContactsTree().getSelected() instanceof BannerAdItem); refreshed++) {
            Advertisable shown = (Advertisable) app.canvas.getContactsTree().getSelected();
            assertTrue(shown instanceof TextAdBanner);
            assertEquals(event(user, "text"), ((WrappedTextItem) shown).getText());
            app.key(FIRE);                               // Visit
            assertEquals(event(user, "link"), last(MidpTestSupport.platformRequests));
            AdModel was = ads.getBanner(0);
            int now = Clock.getElapsed();
            // The clock must move past now + 1 before the tick, so the interval of 1 set next has
            // already run out.
            assertTrue(app.waitFor(() -> Clock.getElapsed() > now + 1));
            ads.setRefreshInterval(1);                   // as an answer with e_timeout=1 would, then the clock's tick
            ads.tickRefresh();
            // Compared by identity: a refresh puts in a new AdModel object.
            assertTrue(app.waitFor(() -> ads.getBanner(0) != was));
            app.sync();
        }
        // One request per pass: with 2 before the loop and 3 passes, the log must show 5.
        assertEquals(asked + refreshed, count(since("ea_login e_user=" + user), "<- get_banner "));
        // the image banner: its picture came through the proxy, Visit opens its link
        assertTrue(app.canvas.getContactsTree().getSelected() instanceof BannerAdItem);
        // Greater than 0, because since returns text that starts with the proxy mark itself.
        assertTrue(since("<- proxy ").indexOf(" e_url=" + event(user, "url")) > 0);
        app.key(FIRE);
        assertEquals(event(user, "link"), last(MidpTestSupport.platformRequests));
    }

    @Test
    void aPaidAccountIsNeverShownAnAd() throws Exception {
        signIn("payer");
        assertTrue(gatewayLog().indexOf("e_paid=true;") > 0);
        app.session.getBannerRefresher().tickRefresh();
        app.session.getConnection().requestNetworkSupport();     // a request queued after any banner request
        // Requests go out in order, so once the second network_support since login is logged, any
        // banner request queued before it would already show.
        assertTrue(app.waitFor(() -> count(since("ea_login e_user=payer"), "<- network_support ") == 2));
        assertEquals(-1, since("ea_login e_user=payer").indexOf("<- get_banner "));
        assertNull(app.session.getBannerRefresher().getBanner(0));
        // Six rows down, and no row is an ad.
        for (int i = 0; i < 6; i++) {
            app.key(DOWN);
            assertFalse(app.canvas.getContactsTree().getSelected() instanceof Advertisable);
        }
    }

    @Test
    void theSurveyOfferIsKeptAndATipShowsAsAnAlert() throws Exception {
        signIn("tina" + (++run));
        // the offer (url, name) is kept in the session; nothing in the code shows it
        assertTrue(app.waitFor(() -> ("http://127.0.0.1:" + httpPort + "/survey.html").equals(app.session.getSurveyUrl())));
        assertEquals("ChatApp survey", app.session.getSurveyName());
        // the tip is asked for at each sign-in and shows as an alert: AppHarness.signIn waited for it and pressed OK
        assertTrue(since("ea_login e_user=" + app.session.getLoginInfo().getUserName()).indexOf("<- request_dyk ") > 0);
        // Closed because AppHarness.signIn pressed OK on the tip.
        assertFalse(app.canvas.getOverlayMenu().isOpen());
    }

    @Test
    void aboutShowsVersionAndBuildAndThreeHashesTheConnection() throws Exception {
        app = AppHarness.start();
        app.toSignUp();
        app.key(LEFT, DOWN, FIRE);                       // sign-up: Options / About
        // Screen 3 is About; Back returns to the sign-up form, screen 10.
        assertEquals(3, app.canvas.getCurrentScreenIndex());
        assertTrue(((WrappedTextItem) app.find("text")).getText().endsWith("\n\nversion 1.0.0 build 1"));
        app.key(RIGHT);                                  // Back
        assertEquals(10, app.canvas.getCurrentScreenIndex());

        app.key(LEFT, FIRE);                             // Skip if member
        createAccount("olivia");
        // The form is already showing here, so the harness's own signIn is used rather than the
        // helper.
        app.signIn("olivia", "secret1");
        assertTrue(app.waitForScreen(0));
        app.key(RIGHT, -4, -4);                          // Settings, General
        app.focus("about");
        app.key(FIRE);
        assertTrue(app.canvas.isSettingsScreenShowing("aboutpanel"));
        WrappedTextItem text = (WrappedTextItem) app.canvas.findSettingsItem("aboutpanel").findChild("text");
        String about = text.getText();
        assertTrue(about.endsWith("\n\nversion 1.0.0 build 1"));
        // Three '#' presses add the connection lines to the About text; three more take them away.
        app.key('#', '#', '#');
        assertEquals(about + "\n\nConnection: SOCKET\nServer: 127.0.0.1:" + socketPort, text.getText());
        app.key('#', '#', '#');
        assertEquals(about, text.getText());
        app.key(RIGHT);                                  // Back
        assertTrue(app.canvas.isSettingsScreenShowing("settings_general_main"));
    }

    @Test
    void outOfMemoryOffersExitAndTheDownloadOfAnotherVersion() throws Exception {
        app = AppHarness.start();
        assertTrue(app.waitForScreen(7));
        app.stop();                                      // as in Clock.init: no session yet, the clock's thread waits
        Thread.sleep(300);
        app.clock.showOutOfMemory();                     // what Clock.init does on an OutOfMemoryError
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        assertTrue(app.waitFor(() -> display.getCurrent() instanceof Alert));
        Alert alert = (Alert) display.getCurrent();
        assertEquals("Out of Memory", alert.getTitle());
        assertTrue(alert.getString().indexOf("Phone type: generic, build: 1") > 0);
        // stop destroyed the session and none was made again, so the alert came without one.
        assertFalse(MessengerSession.isCreated());
        DisplayAccess access = MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
        // Looks up the alert's Download command among the display's current commands and fires it,
        // as AppHarness.type does for OK.
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals("Download")) {
                access.commandAction(command, alert);
            }
        }
        assertEquals("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=generic", last(MidpTestSupport.platformRequests));
    }

    /**
     * A first start with the account made over a Peer beforehand, ending on the contacts (screen
     * 0) after AppHarness.signIn has closed the tip.
     */
    private String signIn(String user) throws Exception {
        app = AppHarness.start();
        createAccount(user);
        app.toSignIn();
        app.signIn(user, "secret1");
        assertTrue(app.waitForScreen(0));
        return user;
    }

    private static void createAccount(String user) throws Exception {
        Peer p = new Peer();
        // The create answer must start with "#e_result=OK", so a failed create stops the test
        // here.
        assertTrue(p.ask("e_action", "ea_create", "e_user", user, "e_password", "secret1", "e_email", user + "@example.com",
                "e_terms", "true", "e_network", "MASTER").startsWith("#e_result=OK"));
        p.close();
    }

    /** A pair of the last banner (event 17) the stand-in pushed to user. */
    private static String event(String user, String key) throws Exception {
        String log = gatewayLog();
        // Starts at the last banner event pushed to this user, so earlier banners are skipped.
        String line = log.substring(log.lastIndexOf("=> " + user + " 17:"));
        // Moves past "key=": for key "text", 5 characters after the match.
        line = line.substring(line.indexOf(key + "=") + key.length() + 1);
        // The value runs to the next ';' and is URL-decoded, so "Hi%20there" becomes "Hi there".
        return URLDecoder.decode(line.substring(0, line.indexOf(';')), "UTF-8");
    }

    private static String last(java.util.List<String> list) {
        // Null when the list is empty.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The stand-in's log from the last line with mark on. */
    private static String since(String mark) {
        try {
            String log = gatewayLog();
            // If the mark is missing, lastIndexOf gives -1, and Math.max turns that into the whole
            // log.
            return log.substring(Math.max(0, log.lastIndexOf(mark)));
        } catch (java.io.IOException e) {
            // Wrapped so that since can be called inside waitFor's BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static int count(String text, String part) {
        int n = 0;
        // Each search resumes one character after the last match, so overlapping matches count:
        // "aa" in "aaa" gives 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
