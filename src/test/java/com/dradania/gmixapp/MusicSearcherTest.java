package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.gmixapp.host.Microphone;
import com.dradania.gmixapp.host.RecognitionServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Music search from the microphone, as the service runs it, against the recognition stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicSearcherTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        RecognitionServer.start();
        Microphone.install();
    }

    @After
    public void tearDown() {
        RecognitionServer.stop();
    }

    /** Records the microphone for a second and a half and returns the tracks the service found. */
    private List<AppDb.SearchResultItem> search(String wav) throws Exception {
        if (wav == null) {
            System.clearProperty(Microphone.WAV_PROPERTY);
        } else {
            System.setProperty(Microphone.WAV_PROPERTY, wav);
        }
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        MusicSearcher searcher = new MusicSearcher(mContext);
        searcher.setMusicSearcherListener(new MusicSearcher.MusicSearcherListener() {
            public void onReady() { }
            public void onRecordStart() { }
            public void onSearchStart() { }
            public void onComplete(String result) { results.add(result); }
            public void onError(int error) { results.add("error " + error); }
        });
        searcher.start();
        assertEquals(MusicSearcher.STATE_RECORDING, searcher.getSearchState());
        Thread.sleep(1500);
        searcher.stop();
        String xml = results.poll(20, TimeUnit.SECONDS);
        assertEquals(MusicSearcher.STATE_FINISHED, searcher.getSearchState());
        List<AppDb.SearchResultItem> items = new ArrayList<AppDb.SearchResultItem>();
        assertTrue(xml, MusicSearcher.parseSearchResultXml(xml, items, 1000, searcher.getSearchCountry(),
                searcher.getSearchLang()));
        return items;
    }

    @Test
    public void toneIsFoundAndStored() throws Exception {
        List<AppDb.SearchResultItem> items = search("stubs/media/01.wav");
        assertEquals(1, items.size());
        AppDb db = new AppDb(mContext);
        assertTrue(db.addSearchResult(items.get(0)) > 0);

        List<AppDb.SearchResultItem> stored = new ArrayList<AppDb.SearchResultItem>();
        db.getAllSearchResults(stored, 10, AppDb.SearchResultItem.Columns.SEARCH_DATE, false);
        assertEquals("Harbor Lights", stored.get(0).mSongTitle);
        assertEquals("Aoi Harbor", stored.get(0).mArtist);
        assertEquals("http://search.midomi.com:443/v2/?method=purchase&track=harbor-lights", stored.get(0).mPurchaseUrl);
    }

    @Test
    public void silenceIsNotFound() throws Exception {
        assertEquals(0, search(null).size());
    }
}
