/*
 * Checks that device settings written by one DeviceSettings object are read back by a fresh one on
 * the same session and screens. The first object sets a build number, locale, phone id, two
 * soft-key codes, the setup flag and one emoticon pack name, then saves. The second object reports
 * nothing until load() runs, and then returns each value.
 */
package com.ralnerex.messenger;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import unnamed.AppHarness;

class DeviceSettingsTest {

    @Test
    void survivesASaveAndALoad() throws Exception {
        AppHarness app = AppHarness.start();       // a first start: nothing stored yet
        DeviceSettings saved = new DeviceSettings(app.session, app.canvas.getScreens());
        saved.setBuild(7);
        saved.setLanguage("de_DE");
        saved.setPhoneUuid("uuid-1");
        saved.setSavedLeftKey(-6);
        saved.setSavedRightKey(-7);
        saved.setSetupComplete(true);
        saved.addEmoticon("msnxtrapack.eep");
        saved.save();

        DeviceSettings loaded = new DeviceSettings(app.session, app.canvas.getScreens());
        // hasStoredSettings stays false here even though save() already ran, so it reflects what
        // this object has loaded, not what storage holds.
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
        app.stop();
    }
}
