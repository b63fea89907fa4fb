/*
 * Checks BleUtil against one device name: which strings that device can show, that an unshowable
 * character becomes SUBSTITUTE_CHAR, and that getBytes trims text to a byte limit without
 * splitting a character.
 */
package com.dradania.musiccontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {
    @Test
    public void displayStringFollowsTheDeviceTables() {
        assertTrue(BleUtil.checkDisplayString("Play 1", "CASIO GBA-400"));
        assertTrue(BleUtil.checkDisplayString("\u30ab\u30e9\u30aa\u30b1", "CASIO GBA-400"));
        assertFalse(BleUtil.checkDisplayString("\u6f22", "CASIO GBA-400"));
        assertFalse(BleUtil.checkDisplayString("", "CASIO GBA-400"));
        assertFalse(BleUtil.checkDisplayString("a" + BleUtil.SUBSTITUTE_CHAR, "CASIO GBA-400"));
        assertEquals("a" + BleUtil.SUBSTITUTE_CHAR, BleUtil.convertToDisplayString("a\u6f22", "CASIO GBA-400"));
    }

    @Test
    public void bytesAreCutOnCharacterBoundaries() {
        // With a limit of 3, 'a' takes one byte and the next character needs three more, so only
        // 'a' fits; a limit of 4 holds both.
        assertArrayEquals(new byte[] {'a'}, BleUtil.getBytes("a\u3042", 3));
        assertEquals(4, BleUtil.getBytes("a\u3042", 4).length);
        // A character outside the BMP is two chars but one 4-byte encoding.
        assertArrayEquals(new byte[] {'a'}, BleUtil.getBytes("a\uD83C\uDFB5", 4));
        assertEquals("b", BleUtil.toString(BleUtil.getSubByteArray(1, new byte[] {'a', 'b'})));
    }
}
