package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AppHarness;
import unnamed.ComponentEvent;
import unnamed.MainCanvas;
import unnamed.TextInputField;
import unnamed.UiContainer;
import unnamed.WrappedTextItem;

/** The rules the screen controller keeps, on a started session (layout.xml, en.txt; the stand-in serves the language list). */
class ScreenActionHandlerTest {

    private MessengerSession session;
    private MainCanvas canvas;

    private AppHarness app;

    @BeforeEach
    void setUp() throws Exception {
        app = AppHarness.start();
        session = app.session;
        canvas = app.canvas;
        // the first start's language chosen, no account: the session shows the sign-up form
        app.toSignUp();
    }

    @AfterEach
    void tearDown() {
        app.stop();
    }

    /**
     * This sends the canvas as target, as a soft key does, unlike the download callbacks sent with
     * a null target.
     */
    private void fire(int type, Object data) {
        session.getEventHandler().dispatch(new ComponentEvent(canvas, type, data));
    }

    @Test
    void signInWithAnEmptyFieldIsRefusedOnTheScreenAndSendsNothing() {
        app.key(AppHarness.LEFT, AppHarness.FIRE);   // Options / Skip if member
        // Screen 11 is the sign-in form.
        assertEquals(11, canvas.getCurrentScreenIndex());
        UiContainer form = canvas.getScreen(11).getRoot();
        TextInputField userName = (TextInputField) form.findChild("username");
        TextInputField password = (TextInputField) form.findChild("password");

        app.signIn("", "secret");
        assertNull(session.getConnection());
        assertNull(session.getLoginInfo());
        assertEquals(11, canvas.getCurrentScreenIndex());
        // The empty field is marked with state 1 and gets the focus, and no connection or login is
        // made.
        assertEquals(1, userName.getState());
        assertSame(userName, canvas.getFocusedView());

        // This time only the password is empty.
        app.signIn("alice", "");
        assertNull(session.getConnection());
        assertNull(session.getLoginInfo());
        assertEquals(1, password.getState());
        assertSame(password, canvas.getFocusedView());
    }

    @Test
    void signUpWithAFieldStillWrongIsRefusedOnTheForm() {
        // Screen 10 is the sign-up form. Left as it is, the user name is the first field refused.
        UiContainer form = canvas.getScreen(10).getRoot();
        TextInputField userName = (TextInputField) form.findChild("username");
        app.focus("signup");
        app.key(AppHarness.FIRE);
        assertNull(session.getConnection());
        assertNull(session.getLoginInfo());
        assertEquals(10, canvas.getCurrentScreenIndex());
        assertSame(userName, canvas.getFocusedView());
    }

    @Test
    void downloadCallbacksAreNotTakenForSoftKeysOfTheSameCode() {
        // 23 from the language download (target null): the file is too big, back to the list with an alert
        canvas.switchScreen(8, true);
        session.getEventHandler().dispatch(new ComponentEvent(null, 23, null));
        assertEquals(7, canvas.getCurrentScreenIndex());
        assertTrue(canvas.getOverlayMenu().isOpen());
        canvas.getOverlayMenu().closeAll();

        // 21 from the language download: saved, on to "why an ID" before the sign-up (no account yet)
        session.getEventHandler().dispatch(new ComponentEvent(null, 21, null));
        assertEquals(22, canvas.getCurrentScreenIndex());

        // 34 from the emoticon size check: the sizes are shown on emodl_sure
        session.getEventHandler().dispatch(new ComponentEvent(null, 34, new int[] { 5000, 20480 }));
        assertEquals(18, canvas.getCurrentScreenIndex());
        // 5000 and 20480 bytes are shown as 5 KB and 20 KB.
        assertEquals("5 KB / 20 KB", ((WrappedTextItem) canvas.getScreen(18).getRoot().findChild("size")).getText());

        // soft key 21 (CANCEL on add_buddy) leaves the page for the contacts; it is not "language saved"
        canvas.initContactsTree();
        canvas.selectContactsPage("contactstree", "add_buddy", true);
        // This uses the same code 21 as "language saved" above; the two are told apart by the
        // canvas target.
        fire(21, "Cancel");
        // This goes to contacts screen 0, not on to screen 22.
        assertEquals(0, canvas.getCurrentScreenIndex());
        assertTrue(canvas.isContactsScreenShowing("contactstree_main"));
    }
}
