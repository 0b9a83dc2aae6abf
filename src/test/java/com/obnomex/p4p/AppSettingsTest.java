/*
 * Checks that settings loaded by activateUser belong to that user alone, and that a device id
 * still matches when only the device hash inside it changes.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.util.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings are kept per user, encrypted on disk; the device is named by its hashes. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void eachUserGetsBackHisOwnSettings() {
        // The nanoTime suffixes give user names with no stored settings from an earlier run, so
        // each new user starts empty.
        String anna = "anna" + System.nanoTime(), ben = "ben" + System.nanoTime();
        AppSettings.activateUser(App.get(), anna);
        AppSettings.getInstance().setCustomerId("C-ANNA");
        AppSettings.getInstance().setAccountName("Anna");

        // The switch to a different user returns true, and that user has no customer id yet.
        assertTrue(AppSettings.activateUser(App.get(), ben));
        assertNull(AppSettings.getInstance().getCustomerId());

        AppSettings.activateUser(App.get(), anna);
        assertEquals("C-ANNA", AppSettings.getInstance().getCustomerId());
        assertEquals("Anna", AppSettings.getInstance().getAccountName());
    }

    @Test
    public void theDeviceIdIgnoresAChangedDeviceHash() {
        String hash = AppSettings.getInstance().getDeviceHash();
        assertEquals(32, hash.length());
        // The device id embeds the 32-character hash between dashes.
        String id = new DeviceId(App.get()).getDeviceId();
        assertTrue(id.contains("-" + hash + "-"));
        // Replacing the hash with another value still names the same device, while a different
        // prefix names another one.
        assertTrue(DeviceId.isSameDevice(id, id.replace(hash, "0000")));
        assertFalse(DeviceId.isSameDevice(id, "other" + id));
    }
}
