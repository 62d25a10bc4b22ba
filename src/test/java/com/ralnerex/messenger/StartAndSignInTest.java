package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.AppHarness.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import unnamed.AppHarness;
import unnamed.AppHarness.Peer;
import unnamed.TextInputField;
import unnamed.WrappedTextItem;

/** Job 8: the first start, sign-up, sign-in, forgotten password, sign-out and quit, by keys against the stand-in. */
class StartAndSignInTest {

    private AppHarness app;

    @AfterEach
    void tearDown() {
        // App is still null if start failed.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    void aFirstStartTestsTheConnectionOffersRetryAndALaterStartKeepsTheSetUp() throws Exception {
        // Nothing listens on the socket port, so the connection test fails.
        app = AppHarness.startOffline();
        // ct_inprogress fetches the language list; nothing answers: ct_failed (Go to / Retry / Quit)
        assertTrue(app.waitForScreen(20));
        // Same ports as before, so Retry reaches the gateway without a new JAD.
        AppHarness.startGateway();
        app.key(FIRE);                                   // Retry
        app.toSignUp();                                  // OK: the language is installed, the set-up is done
        app.restart();
        // The language list and the set-up are not shown again after a restart.
        assertEquals(10, app.canvas.getCurrentScreenIndex());
    }

    @Test
    void aFirstStartLearnsTheSoftKeysAndARestartKeepsThemWithoutTheKeyTest() throws Exception {
        app = AppHarness.start();
        assertTrue(app.keyTest);                         // keytest_warning: OK, the left, then the right soft key
        assertEquals(LEFT, app.session.getProfile().getSavedLeftKey());
        assertEquals(RIGHT, app.session.getProfile().getSavedRightKey());
        app.toSignUp();                                  // the learnt keys: OK, then "why an ID" and its Next
        app.restart();
        assertFalse(app.keyTest);                        // the keys come from the record store
        assertEquals(LEFT, app.session.getProfile().getSavedLeftKey());
        app.key(LEFT, FIRE);                             // Options / Skip if member
        assertTrue(app.waitForScreen(11));
    }

    @Test
    void signUpCreatesTheAccountAndSignsItIn() throws Exception {
        app = AppHarness.start();
        app.toSignUp();
        fillSignUp("carol", "secret3", "secret3", "carol@example.com");
        app.focus("birthdate");
        // The digits fill the birth date. DOWN moves to the gender and FIRE picks Male.
        app.key('0', '1', '0', '2', '1', '9', '9', '0', DOWN, FIRE);   // 01 02 1990, Male
        app.focus("signup");
        // Counted before the press, so readTip waits for the tip of this sign-in only.
        int tips = AppHarness.tips();
        app.key(FIRE);
        // signed in: the first chat account is asked for, then the contacts show
        assertTrue(app.waitForScreen(19));
        app.readTip(tips);
        String hash = app.session.getLoginInfo().getHash();
        // The hash the server sent in its answer is the one the app keeps.
        assertTrue(gatewayLog().indexOf("<- ea_create ") > 0 && gatewayLog().indexOf("e_result=OK;e_hash=" + hash + ";") > 0);
        app.focus("username");
        app.type("carol@example.com");
        app.focus("password");
        app.type("pw");
        app.focus("add");
        app.key(FIRE);
        assertTrue(app.waitForScreen(0));
    }

    @Test
    void theSignUpFormShowsEachRuleAndAsksTheServerWhetherTheNameIsFree() throws Exception {
        app = AppHarness.start();
        createAccount("alice", "secret1");
        app.toSignUp();
        // Name too short, passwords differ, e-mail invalid: each hint shows once the field is
        // left.
        fillSignUp("abc", "secret3", "secret4", "bad@");
        assertEquals(text("%TXT_LOGINNAME_LENGTH%"), hint("username"));
        assertEquals(text("%TXT_INVALID_PASSWORDS%"), hint("password2"));
        assertEquals(text("%TXT_INVALID_EMAIL%"), hint("email"));
        app.focus("username");
        app.type("alice");
        app.key(DOWN);
        // Whether the name is taken comes from the server later, so the test waits for that hint.
        assertTrue(app.waitFor(() -> text("%TXT_USERNAMETAKEN%").equals(hint("username"))));
        // no gender chosen, fields still wrong: the sign-up is refused on the form, nothing is created
        app.focus("signup");
        app.key(FIRE);
        assertEquals(10, app.canvas.getCurrentScreenIndex());
        assertSame(app.canvas.getScreen(10).getRoot().findChild("username"), app.canvas.getFocusedView());
        // No login info means no account was created or signed in.
        assertNull(app.session.getLoginInfo());
        // "Already have an account? Sign in"
        app.focus("skiplink");
        app.key(FIRE);
        assertEquals(11, app.canvas.getCurrentScreenIndex());
    }

    @Test
    void signInRetriesALowerCaseFirstLetterAndRemembersTheAccountForTheNextStart() throws Exception {
        app = AppHarness.start();
        createAccount("david", "secret4");
        app.toSignIn();
        app.focus("remember");
        app.key(FIRE);
        // The server refuses "Secret4". The app signs in again with the first letter in lower case
        // and keeps that password.
        app.signIn("david", "Secret4");                  // the phone wrote the first letter in capitals
        assertTrue(app.waitForScreen(0));
        assertEquals("secret4", app.session.getLoginInfo().getPassword());
        // The whole log line of that request, from the line start, holds the transport prefix.
        String login = log().substring(log().lastIndexOf('\n', log().lastIndexOf("<- ea_login e_user=david")) + 1);
        assertTrue(login.startsWith("[tls:"), login);    // the password goes over TLS
        app.restart();
        // Because Remember was ticked, the restart opens the sign-in form (11) with the name
        // already filled in.
        assertEquals(11, app.canvas.getCurrentScreenIndex());
        assertEquals("david", ((TextInputField) app.find("username")).getValue());
        app.key(RIGHT);                                  // Sign in
        assertTrue(app.waitForScreen(0));
    }

    @Test
    void aWrongPasswordEndsOnLoginFailedWhoseRetryBringsBackTheFormToCorrectIt() throws Exception {
        app = AppHarness.start();
        createAccount("frank", "secret6");
        app.toSignIn();
        app.signIn("frank", "wrong66");
        assertTrue(app.waitForScreen(14));
        app.key(FIRE);                                   // the alert goes
        app.key(RIGHT);                                  // Retry: the sign-in form, the name kept
        assertEquals(11, app.canvas.getCurrentScreenIndex());
        assertEquals("frank", ((TextInputField) app.find("username")).getValue());
        app.focus("password");
        app.type("secret6");
        app.key(RIGHT);                                  // Sign in
        assertTrue(app.waitForScreen(0));
    }

    @Test
    void forgotPasswordIsReachedFromTheSignInMenuAndLeadsBack() throws Exception {
        app = AppHarness.start();
        app.toSignIn();
        app.key(LEFT, DOWN, FIRE);                       // Options / Forgot password
        assertEquals(15, app.canvas.getCurrentScreenIndex());
        assertEquals(text("%TXT_EA_FORGOT%"), ((WrappedTextItem) app.find("info")).getText());
        app.key(RIGHT);                                  // Back
        assertEquals(11, app.canvas.getCurrentScreenIndex());
        app.key(LEFT, DOWN, FIRE, LEFT);                 // Forgot password, Quit
        assertTrue(app.session.isExiting());
    }

    @Test
    void quitOnTheContactsSignsOutBeforeTheMidletEnds() throws Exception {
        app = AppHarness.start();
        createAccount("emily", "secret5");
        app.toSignIn();
        app.signIn("emily", "secret5");
        assertTrue(app.waitForScreen(0));
        app.key(LEFT, UP, FIRE);                         // Options / Quit
        assertTrue(app.waitFor(() -> app.session.isExiting()));
        String log = gatewayLog();
        // Both feature_log and the logout reach the server before the session ends.
        assertTrue(log.indexOf("<- feature_log ") > 0 && log.indexOf("<- logout e_network=MASTER") > 0, log);
    }

    @Test
    void quittingWhileTheStandInIsGoneEndsTheConnection() throws Exception {
        app = AppHarness.start();
        createAccount("henry", "secret8");
        app.toSignIn();
        app.signIn("henry", "secret8");
        assertTrue(app.waitForScreen(0));
        AppHarness.stopGateway();
        app.key(LEFT, UP, FIRE);                         // Options / Quit: the logout finds no server
        assertTrue(app.waitFor(() -> app.session.isExiting()));
        // No thread remains in pollLoop: the connection ended even though the logout found no
        // server.
        assertTrue(app.waitFor(() -> Thread.getAllStackTraces().values().stream()
            .noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("pollLoop")))));
    }

    @Test
    void whenTheStandInGoesAwayTheAppOffersConnectAndSignsInAgainOnceItIsBack() throws Exception {
        app = AppHarness.start();
        createAccount("grace", "secret7");
        app.toSignIn();
        app.signIn("grace", "secret7");
        assertTrue(app.waitForScreen(0));
        AppHarness.stopGateway();
        // the status is saved (Settings / Save): a send fails, the next one finds the connection lost
        app.key(RIGHT);
        // Up to 5 Saves, 2 s apart. The first failed send may not yet mark the connection as lost.
        for (int i = 0; i < 5 && !app.canvas.isDisconnected(); i++) {
            app.key(RIGHT, FIRE);                        // Save, the alert (no chat account yet) away
            Thread.sleep(2000);
        }
        assertTrue(app.canvas.isDisconnected());         // Connect / Cancel
        AppHarness.startGateway();
        // The gateway came back without the accounts it had, so grace is created again before
        // Connect.
        createAccount("grace", "secret7");
        app.key(LEFT);                                   // Connect
        // On Connect the app sends recover, not a new login.
        assertTrue(app.waitFor(() -> log().indexOf("<- recover e_user=grace") > 0));
        assertTrue(app.waitFor(() -> !app.canvas.isDisconnected()));
    }

    private void fillSignUp(String user, String password, String password2, String email) {
        app.focus("username");
        app.type(user);
        app.focus("password");
        app.type(password);
        app.focus("password2");
        app.type(password2);
        app.focus("email");
        app.type(email);
        app.key(DOWN);
    }

    /** The hint shown under a field of the screen showing, or null. */
    private String hint(String field) {
        // The hint is the field's last child only when it is a text item. Otherwise the field has
        // no hint.
        Object last = app.find(field).getChildren().lastElement();
        return last instanceof WrappedTextItem ? ((WrappedTextItem) last).getText() : null;
    }

    private static String text(String key) {
        return ThemeLoader.getInstance().getTranslationOrKey(key);
    }

    private static void createAccount(String user, String password) throws Exception {
        Peer peer = new Peer();
        peer.ask("e_action", "ea_create", "e_user", user, "e_password", password, "e_email", user + "@example.com", "e_terms", "true", "e_network", "MASTER");
        peer.close();
    }

    private static String log() {
        try {
            return gatewayLog();
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
