/*
 * Drives music recognition from SearchActivity under Robolectric. setUp starts the
 * RecognitionServer and installs the Microphone and Phone helpers, and a system property names the
 * WAV file the microphone records for a test. search() launches the screen, starts recording, and
 * advances the clock 1.5 s. It then presses finish, polls the service's search state until it
 * reports 3, and gives the screen time to update. The tests check the result text, the list rows,
 * the stored results, cancelling, the listening animation, an answer arriving while the service's
 * lock is held, a refused connection, and the history screen with its purchase link.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.host.Microphone;
import com.dradania.gmixapp.host.Phone;
import com.dradania.gmixapp.host.RecognitionServer;
import com.dradania.gmixapp.view.SearchProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Music recognition from the search screen and its history, against the recognition stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * The recognition server is started before the phone is installed, and tearDown undoes the
     * steps in reverse order.
     */
    @Before
    public void setUp() throws Exception {
        RecognitionServer.start();
        Microphone.install();
        Phone.install();
    }

    @After
    public void tearDown() {
        Phone.uninstall();
        // Cleared after every test so that a later test which sets no WAV path, such as the
        // silence case, does not record an earlier one's file.
        System.clearProperty(Microphone.WAV_PROPERTY);
        RecognitionServer.stop();
    }

    /**
     * Each click is followed by draining the looper, so the click's handlers and posted work have
     * run before the next step.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Phone.idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the search screen, records the microphone for a second and a half, and waits for the answer. */
    private static SearchActivity search(String wav) throws Exception {
        // A null path leaves the property unset; tearDown cleared it, so the recording has no WAV
        // file behind it.
        if (wav != null) {
            System.setProperty(Microphone.WAV_PROPERTY, wav);
        }
        SearchActivity screen = Phone.launch(SearchActivity.class);
        click(screen, R.id.button_search_topframe_longbutton);
        // The service is read through the screen's own mService field. It reports 1 right after
        // the start button.
        assertEquals(1, screen.mService.getMusicSearchState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_search).getVisibility());
        // One and a half seconds of recording on the test clock before finish is pressed.
        Phone.run(1500);
        click(screen, R.id.button_search_topframe_leftbutton); // finish
        // At most 100 rounds of 100 ms, so the answer gets up to 10 s of test time before the
        // assert below fails.
        for (int i = 0; i < 100 && screen.mService.getMusicSearchState() != 3; i++) {
            Phone.run(100);
        }
        assertEquals(3, screen.mService.getMusicSearchState());
        // The state changes in the service first; these extra 300 ms let the screen notice and
        // refresh its views.
        Phone.run(300); // the screen hears of it
        return screen;
    }

    /** The list's first row shows the title with room to be read: most of the row, beside its Buy button. */
    private static void assertTitleShown(ListView list, String title) {
        View row = list.getChildAt(0);
        TextView song = (TextView) row.findViewById(R.id.text_search_elem_song);
        assertEquals(title, song.getText().toString());
        // On failure the message shows both widths. A 400-pixel row needs a title wider than 200
        // pixels.
        assertTrue(song.getWidth() + " of " + row.getWidth(), song.getWidth() > row.getWidth() / 2);
    }

    @Test
    public void toneComesBackAsItsTrackInTheListAndTheDb() throws Exception {
        // The file 01.wav is expected to be recognised as "Harbor Lights" from the album
        // "Coastline".
        SearchActivity screen = search("stubs/media/01.wav");
        assertEquals(screen.getString(R.string.search_topframe_result_found), text(screen, R.id.text_search_topframe_result));
        ListView list = (ListView) screen.findViewById(R.id.list_search_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTitleShown(list, "Harbor Lights");

        List<AppDb.SearchResultItem> stored = new ArrayList<AppDb.SearchResultItem>();
        // Reads up to 10 stored results ordered on the search date column. Only this test's search
        // has been made, so the first row is expected to be it.
        new AppDb(screen).getAllSearchResults(stored, 10, AppDb.SearchResultItem.Columns.SEARCH_DATE, false);
        assertEquals("Harbor Lights", stored.get(0).mSongTitle);
        assertEquals("Coastline", stored.get(0).mAlbum);
    }

    @Test
    public void silenceIsNotFound() throws Exception {
        // With nothing recorded, the screen shows the not-found text and an empty list.
        SearchActivity screen = search(null);
        assertEquals(screen.getString(R.string.search_topframe_result_not_found), text(screen, R.id.text_search_topframe_result));
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_search_list)).getAdapter().getCount());
    }

    @Test
    public void cancelEndsTheRecording() throws Exception {
        SearchActivity screen = Phone.launch(SearchActivity.class);
        click(screen, R.id.button_search_topframe_longbutton);
        Phone.run(300);
        // The right button cancels mid-recording. The service's state drops to 0 and the start
        // button is shown again.
        click(screen, R.id.button_search_topframe_rightbutton);
        assertEquals(0, screen.mService.getMusicSearchState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_search_topframe_longbutton).getVisibility());
    }

    /** The listening circles turn about the middle of their view. */
    @Test
    public void listeningCirclesTurnInTheMiddle() throws Exception {
        SearchActivity screen = Phone.launch(SearchActivity.class);
        click(screen, R.id.button_search_topframe_longbutton);
        Phone.run(300);
        SearchProgressView progress = (SearchProgressView) screen.findViewById(R.id.progress_search);
        assertTrue(progress.isShown());
        // The rectangle is a private field, read through reflection. Its centre must lie within a
        // pixel of the view's centre: a 300 by 200 view needs it at (150, 100).
        RectF large = ReflectionHelpers.getField(progress, "mLargeCircleRect");
        assertEquals(progress.getWidth() / 2f, large.centerX(), 1f);
        assertEquals(progress.getHeight() / 2f, large.centerY(), 1f);
    }

    /**
     * The answer comes in while another call holds the service (as the screen's cancel does when
     * the user leaves): the searcher takes it without waiting for the service, and the screen
     * hears of it once the service is free.
     */
    @Test
    public void answerArrivingWhileTheServiceIsBusyIsNotHeldUp() throws Exception {
        // The path is set here rather than through search(), because this test times the finish
        // step itself.
        System.setProperty(Microphone.WAV_PROPERTY, "stubs/media/01.wav");
        final SearchActivity screen = Phone.launch(SearchActivity.class);
        click(screen, R.id.button_search_topframe_longbutton);
        Phone.run(1500);
        // The poll runs on its own thread with real sleeps, because the test thread stays inside
        // the lock below and does not advance the clock meanwhile.
        FutureTask<Integer> state = new FutureTask<Integer>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                for (int i = 0; i < 100 && screen.mService.getMusicSearchState() != 3; i++) {
                    Thread.sleep(100);
                }
                return screen.mService.getMusicSearchState();
            }
        });
        // The test thread holds the service object's monitor while finish is clicked and the poll
        // runs, as the doc comment describes. The 15-second bound on get turns a stall into a
        // TimeoutException failure instead of a hang.
        synchronized (Phone.service()) {
            click(screen, R.id.button_search_topframe_leftbutton); // finish
            new Thread(state).start();
            assertEquals(3, (int) state.get(15, TimeUnit.SECONDS));
        }
        // Once the lock is released, 300 ms of clock let the screen take up the answer and show
        // the found text.
        Phone.run(300);
        assertEquals(screen.getString(R.string.search_topframe_result_found), text(screen, R.id.text_search_topframe_result));
    }

    @Test
    public void serviceDownShowsTheNetworkError() throws Exception {
        // With connections refused, half a second after starting a dialog shows the network error,
        // and the start button is offered again.
        RecognitionServer.refuse();
        SearchActivity screen = Phone.launch(SearchActivity.class);
        click(screen, R.id.button_search_topframe_longbutton);
        Phone.run(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.search_network_error), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_search_topframe_longbutton).getVisibility());
    }

    @Test
    public void historyListsEveryResultAndOpensThePurchasePage() throws Exception {
        // An earlier result dated 1000 is stored before the search, so the history holds two
        // entries and this one is expected in row 1, below the new search.
        AppDb.SearchResultItem earlier = new AppDb.SearchResultItem();
        earlier.mSearchDate = 1000;
        earlier.mSongTitle = "Paper Sky";
        earlier.mSearchCountry = "us";
        earlier.mSearchLang = "en_US";
        new AppDb(Phone.service()).addSearchResult(earlier);
        SearchActivity screen = search("stubs/media/03.wav");
        // The bottom button opens the history screen, which becomes the top activity.
        click(screen, R.id.button_search_bottombutton);
        Activity history = Phone.top();
        ListView list = (ListView) history.findViewById(R.id.list_search_history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paper Sky", ((AppDb.SearchResultItem) list.getAdapter().getItem(1)).mSongTitle);
        assertTitleShown(list, "Lantern Walk");

        // Position 0 is clicked with a null view and id 0, which opens the details dialog for the
        // newest entry.
        list.performItemClick(null, 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Lantern Walk", ((TextView) details.findViewById(R.id.text_search_details_song)).getText().toString());
        assertEquals("Aoi Harbor", ((TextView) details.findViewById(R.id.text_search_details_artist)).getText().toString());
        details.findViewById(R.id.text_search_details_purchase).performClick();
        // The browser is not a screen of the app: take its intent before the phone would open it.
        ShadowActivity.IntentForResult browser = null;
        // Up to 200 rounds of 50 ms real sleep, draining the main looper each round. This gives
        // the started intent about 10 s of wall time to appear.
        for (int i = 0; i < 200 && browser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            browser = shadowOf(history).getNextStartedActivityForResult();
        }
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals("http://search.midomi.com:443/store/lantern-walk", browser.intent.getDataString());
    }
}
