package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import unnamed.MidpTestSupport;
import unnamed.PageConfig;
import unnamed.TabBar;

class DeviceSettingsTest {

    /** A settings screen without controls, and a session (no UI built) without a remembered account. */
    static DeviceSettings settings() throws Exception {
        PageConfig screen = new PageConfig();
        Field root = PageConfig.class.getDeclaredField("root");
        root.setAccessible(true);
        root.set(screen, new TabBar("settings", null));
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        MessengerSession session = (MessengerSession) ((sun.misc.Unsafe) unsafeField.get(null))
                .allocateInstance(MessengerSession.class);
        return new DeviceSettings(session, new PageConfig[] { null, null, screen });
    }

    @Test
    void survivesASaveAndALoad() throws Exception {
        MidpTestSupport.init();
        DeviceSettings saved = settings();
        saved.setBuild(7);
        saved.setLanguage("de_DE");
        saved.setPhoneUuid("uuid-1");
        saved.setSavedLeftKey(-6);
        saved.setSavedRightKey(-7);
        saved.setDirty(true);
        saved.addEmoticon("msnxtrapack.eep");
        saved.save();

        DeviceSettings loaded = settings();
        assertFalse(loaded.hasStoredSettings());
        loaded.load();
        assertTrue(loaded.hasStoredSettings());
        assertEquals(7, loaded.getBuildNumber());
        assertEquals("de_DE", loaded.getLocale());
        assertEquals("uuid-1", loaded.getPhoneUuid());
        assertEquals(-6, loaded.getSavedLeftKey());
        assertEquals(-7, loaded.getSavedRightKey());
        assertEquals(1, loaded.getPackageFiles().size());
        assertEquals("msnxtrapack.eep", loaded.getPackageFiles().elementAt(0));
    }
}
