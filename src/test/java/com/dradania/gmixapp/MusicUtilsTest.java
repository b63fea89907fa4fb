/*
 * Checks that MusicUtils.addUnitToString fills the count into its pattern, pluralising the unit
 * for 3 but not for 1.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicUtilsTest {
    @Test
    public void unitIsSingularForOneAndPluralOtherwise() {
        assertEquals("1 song", MusicUtils.addUnitToString("%d song", 1));
        assertEquals("3 albums", MusicUtils.addUnitToString("%d album", 3));
    }
}
