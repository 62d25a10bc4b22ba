package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Clock;
import unnamed.ComponentEvent;
import unnamed.MainCanvas;
import unnamed.MidpTestSupport;
import unnamed.PageConfig;
import unnamed.ServerUrls;
import unnamed.TabBar;
import unnamed.TextInputField;
import unnamed.UiContainer;
import unnamed.WrappedTextItem;

/** The rules the screen controller keeps, on a started session (layout.xml, en.txt; no server). */
class ScreenActionHandlerTest {

    private MessengerSession session;
    private MainCanvas canvas;

    @BeforeEach
    void setUp() throws Exception {
        // nothing may leave this machine
        MidpTestSupport.init("MIDlet-Version", "1.0", "AppServer", "localhost:1", "ResourceURL", "http://127.0.0.1:1");
        new AppMIDlet();
        ServerUrls.getInstance().setMidlet(AppMIDlet.getInstance());
        ThemeLoader theme = ThemeLoader.getInstance();
        assertTrue(theme.loadTranslations("en.txt", false));
        theme.loadResources();
        storeSettingsOfThisBuild();
        // the screen size Clock learns at its first paint
        Clock clock = new Clock();
        Method sizeChanged = Clock.class.getDeclaredMethod("sizeChanged", new Class[] { int.class, int.class });
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(clock, new Object[] { new Integer(176), new Integer(208) });
        session = MessengerSession.create(clock);
        canvas = session.getDisplayManager();
        // settings of this build and no account: the session starts on the sign-up form
        assertEquals(10, canvas.getCurrentScreenIndex());
    }

    @AfterEach
    void tearDown() {
        MessengerSession.destroy();
    }

    /** Settings saved by this build, so that the start asks neither for the soft keys nor for a language. */
    private static void storeSettingsOfThisBuild() throws Exception {
        PageConfig screen = new PageConfig();
        Field root = PageConfig.class.getDeclaredField("root");
        root.setAccessible(true);
        root.set(screen, new TabBar("settings", null));
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        MessengerSession none = (MessengerSession) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(MessengerSession.class);
        DeviceSettings settings = new DeviceSettings(none, new PageConfig[] { null, null, screen });
        settings.setBuild(Integer.parseInt(ThemeLoader.getInstance().getSetting("build")));
        settings.setDirty(true);
        settings.save();
    }

    private void fire(int type, Object data) {
        session.getEventHandler().dispatch(new ComponentEvent(canvas, type, data));
    }

    @Test
    void signInWithAnEmptyFieldIsRefusedOnTheScreenAndSendsNothing() {
        canvas.showSignInScreen(11, true);
        UiContainer form = canvas.getScreen(11).getRoot();
        TextInputField userName = (TextInputField) form.findChild("username");
        TextInputField password = (TextInputField) form.findChild("password");

        userName.setValue("");
        password.setValue("secret");
        fire(65, "Sign in");
        assertNull(session.getConnection());
        assertNull(session.getLoginInfo());
        assertEquals(11, canvas.getCurrentScreenIndex());
        assertEquals(1, userName.getState());
        assertSame(userName, canvas.getFocusedView());

        userName.setValue("alice");
        password.setValue("");
        fire(65, "Sign in");
        assertNull(session.getConnection());
        assertNull(session.getLoginInfo());
        assertEquals(1, password.getState());
        assertSame(password, canvas.getFocusedView());
    }

    @Test
    void signUpWithAFieldStillWrongIsRefusedOnTheForm() {
        UiContainer form = canvas.getScreen(10).getRoot();
        TextInputField userName = (TextInputField) form.findChild("username");
        userName.setValue("");
        WrappedTextItem signUp = (WrappedTextItem) form.findChild("signup");
        session.getEventHandler().dispatch(new ComponentEvent(signUp, 1, null));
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

        // 21 from the language download: saved, on to the sign-up (no account yet)
        session.getEventHandler().dispatch(new ComponentEvent(null, 21, null));
        assertEquals(10, canvas.getCurrentScreenIndex());

        // 34 from the emoticon size check: the sizes are shown on emodl_sure
        session.getEventHandler().dispatch(new ComponentEvent(null, 34, new int[] { 5000, 20480 }));
        assertEquals(18, canvas.getCurrentScreenIndex());
        assertEquals("5 KB / 20 KB", ((WrappedTextItem) canvas.getScreen(18).getRoot().findChild("size")).getText());

        // soft key 21 (CANCEL on add_buddy) leaves the page for the contacts; it is not "language saved"
        canvas.initContactsTree();
        canvas.setFieldValueAndShow("contactstree", "add_buddy", true);
        fire(21, "Cancel");
        assertEquals(0, canvas.getCurrentScreenIndex());
        assertTrue(canvas.isContactsScreenShowing("contactstree_main"));
    }
}
