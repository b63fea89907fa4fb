/*
 * Checks, on a Robolectric application context, that AppDb refuses a repeated or untitled search
 * result with -1 and lists stored results newest first, up to a limit.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDbTest {
    /**
     * Builds a result whose country and language are fixed, so the items differ only by date,
     * title and album.
     */
    private static AppDb.SearchResultItem item(long date, String title, String album) {
        AppDb.SearchResultItem item = new AppDb.SearchResultItem();
        item.mSearchDate = date;
        item.mSongTitle = title;
        item.mAlbum = album;
        item.mSearchCountry = "US";
        item.mSearchLang = "en";
        return item;
    }

    @Test
    public void duplicatesAreSkippedAndResultsComeNewestFirst() {
        AppDb db = new AppDb(RuntimeEnvironment.getApplication());
        assertTrue(db.addSearchResult(item(100, "Song A", "Album")) > 0);
        // The same date, title and album a second time is refused with -1, while the next call,
        // with a null album, counts as new.
        assertEquals(-1, db.addSearchResult(item(100, "Song A", "Album")));
        assertTrue(db.addSearchResult(item(100, "Song A", null)) > 0);
        assertTrue(db.addSearchResult(item(200, "Song B", "Album")) > 0);
        // An empty title is refused with -1 even on a date no other row has.
        assertEquals(-1, db.addSearchResult(item(300, "", "Album")));

        List<AppDb.SearchResultItem> results = new ArrayList<AppDb.SearchResultItem>();
        // Limit 2, ordered by search date, with false giving newest first: of the rows dated 100,
        // 100 and 200, Song B at 200 comes first, then one dated 100.
        db.getAllSearchResults(results, 2, AppDb.SearchResultItem.Columns.SEARCH_DATE, false);
        assertEquals(2, results.size());
        assertEquals("Song B", results.get(0).mSongTitle);
        assertEquals(100, results.get(1).mSearchDate);
    }
}
