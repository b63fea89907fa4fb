/*
 * Exercises Settings' list of equalizer settings on a fresh application context. The tests cover
 * the seeded presets, saving a setting that takes a custom slot and a snapshot of the working
 * position, exchanging and removing entries, and finding the current setting from the equalizer
 * and reverb types. Each test reads the setting count first, as the defaults test does, before it
 * changes anything.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings mSettings;

    @Before
    public void setUp() {
        mSettings = new Settings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultsAreSeededOnce() {
        // Three seeded entries: entry 1 has equalizer 12 and reverb 2, and entry 2 is the custom
        // one whose slot 0 is named "Custom1".
        assertEquals(3, mSettings.getEqualizerSettingCount());
        assertEquals(12, mSettings.getEqualizerSettingEqualizer(1));
        assertEquals(2, mSettings.getEqualizerSettingReverb(1));
        assertTrue(mSettings.isEqualizerCustom(2));
        assertEquals("Custom1", mSettings.getEqualizerCustomName(0));
        assertFalse(mSettings.isEqualizerCustom(0));
    }

    @Test
    public void savingACustomSettingTakesAFreeSlotAndSnapshotsThePosition() {
        mSettings.getEqualizerSettingCount();
        // Sets the working position at index 0 to (0.25, -0.5) before the save, so the save has a
        // position to snapshot.
        mSettings.setEqualizerCustom(0, 0.25f, -0.5f);
        mSettings.setEqualizerSetting(3, 15, 7, "Mine");
        assertEquals(4, mSettings.getEqualizerSettingCount());
        // The 15 and 7 passed in read back as 16 and 8 from the new entry, while selecting that
        // entry below yields types 15 and 7 again.
        assertEquals(16, mSettings.getEqualizerSettingEqualizer(3));
        assertEquals(8, mSettings.getEqualizerSettingReverb(3));
        // Slot 0 already belongs to setting 2, so the new name lands in custom slot 1.
        assertEquals("Mine", mSettings.getEqualizerCustomName(1));
        // The name went to slot 1 but the position is read at index 2, because position index 0 is
        // the working one that setEqualizerCustom(0, …) writes.
        assertEquals(0.25f, mSettings.getEqualizerCustomX(2), 0.0001f);

        // selecting it copies the slot to the working position and normalises the types
        mSettings.setEqualizerCustom(0, 0f, 0f);
        // The working position was zeroed just before, so getting -0.5 back shows that selecting
        // the entry copied its snapshot in.
        mSettings.setCurrentEqualizerSetting(3);
        assertEquals(15, mSettings.getEqualizerType());
        assertEquals(7, mSettings.getReverbType());
        assertEquals(-0.5f, mSettings.getEqualizerCustomY(0), 0.0001f);
        assertEquals(3, mSettings.getCurrentEqualizerSetting());

        // Saving over setting 2, which holds custom slot 0, keeps that slot and renames it.
        mSettings.setEqualizerSetting(2, 15, 7, "Again");
        // The name is asserted on slot 0 unchanged, showing the entry kept its existing slot
        // rather than taking a new one.
        assertEquals(15, mSettings.getEqualizerSettingEqualizer(2));
        assertEquals("Again", mSettings.getEqualizerCustomName(0));
    }

    @Test
    public void removeAndExchangeShiftTheEntries() {
        mSettings.getEqualizerSettingCount();
        // A fourth entry with types 4 and 1 and no name.
        mSettings.setEqualizerSetting(3, 4, 1, null);
        // Entries 1 and 3 trade places, so 12 and 4 swap.
        mSettings.exchangeEqualizerSetting(1, 3);
        assertEquals(4, mSettings.getEqualizerSettingEqualizer(1));
        assertEquals(12, mSettings.getEqualizerSettingEqualizer(3));
        // Removal shifts later entries down: the old entry 2 (15) becomes 1, and the old entry 3
        // (12) becomes 2, leaving three.
        mSettings.removeEqualizerSetting(1);
        assertEquals(3, mSettings.getEqualizerSettingCount());
        assertEquals(15, mSettings.getEqualizerSettingEqualizer(1));
        assertEquals(12, mSettings.getEqualizerSettingEqualizer(2));
    }

    @Test
    public void currentSettingFallsBackToTheMatchingPreset() {
        mSettings.getEqualizerSettingCount();
        // Types 12 and 2 match seeded entry 1, so it is reported as current. Changing only the
        // equalizer type to 3 moves the answer to 0.
        mSettings.setEqualizerType(12);
        mSettings.setReverbType(2);
        assertEquals(1, mSettings.getCurrentEqualizerSetting());
        mSettings.setEqualizerType(3);
        assertEquals(0, mSettings.getCurrentEqualizerSetting());
    }
}
