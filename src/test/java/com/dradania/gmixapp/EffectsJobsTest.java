/*
 * Robolectric tests that drive the music player screen through simulated taps, drags and clicks,
 * then check the saved Settings and, by reflection, the playback engine's fields. Each test starts
 * from a freshly launched MusicPlayerActivity set up in setUp and ends with the Phone host
 * uninstalled. The helpers share one pattern: send input to a view, then settle. Settling runs the
 * main looper for a second of simulated time and idles the host, so assertions see state after
 * queued work has run. Equalizer and sound-field points are given in graph units and turned into
 * pixels by touch.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.host.GshockPlusCompanion;
import com.dradania.gmixapp.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import jp.calrania.sdk.player.CrMediaPlayer;

/** The equalizer window, the saved sound settings and the menu, used from the screen. */
@RunWith(RobolectricTestRunner.class)
public class EffectsJobsTest {
    /**
     * Reassigned after recreate() because the recreated screen is a new instance.
     */
    private MusicPlayerActivity mPlayer;
    /**
     * Read once in setUp; the recreation test goes on using this same object afterwards.
     */
    private Settings mSettings;

    @Before
    public void setUp() {
        Phone.install();
        mPlayer = Phone.launch(MusicPlayerActivity.class);
        mSettings = mPlayer.getSettings();
    }

    @After
    public void tearDown() {
        Phone.uninstall();
    }

    @Test
    public void equalizerWindowSettingsReachTheEngine() {
        // A touch on the see-through part of the tab passes by; one on the handle pulls it out.
        View tab = mPlayer.findViewById(R.id.slider_music_player_equalizer);
        // The tap lands at x 5 and 55% of the tab's height (y 110 on a 200-pixel tab), a point the
        // next check expects to leave the panel away from its open x of 0.
        tap(tab, 5, tab.getHeight() * 0.55f);
        assertTrue(mPlayer.findViewById(R.id.layout_music_player_equalizer).getX() != 0f);
        View window = openPanel(R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer);
        click(byText(window, "Rock"));
        click(byText(window, "Live+"));
        // Picking the Rock preset and the Live+ field stores type 2 for each, and the Rock label
        // is marked activated.
        assertEquals(2, mSettings.getEqualizerType());
        assertEquals(2, mSettings.getReverbType());
        assertTrue(byText(window, "Rock").isActivated());

        click(window.findViewById(R.id.radio_gp_eqsf_setting_custom));
        // Choosing custom switches both types to the values checked here: 15 for the equalizer, 7
        // for the reverb.
        assertEquals(15, mSettings.getEqualizerType());
        assertEquals(7, mSettings.getReverbType());
        // Drags the equalizer point from (0.5, 0.5) to (0.6, 0.4) in graph units; the engine's
        // slot 0 and the saved X must both follow, within 0.02.
        drag(window.findViewById(R.id.eqsf_custom_eq_graph), 0.5f, 0.5f, 0.6f, 0.4f);
        assertPoint(0.6f, 0.4f, "mEqualizerCustom");
        assertEquals(0.6f, mSettings.getEqualizerCustomX(0), 0.02f);
        // Moving on the sound field sets the engine's reverb level as the finger goes.
        View field = window.findViewById(R.id.eqsf_custom_sf_graph);
        touch(field, MotionEvent.ACTION_DOWN, -0.3f, 0.5f);
        touch(field, MotionEvent.ACTION_MOVE, -0.5f, 0.6f);
        assertTrue(engine().getMusicReverbLevel() > 0f);
        // The stored custom reverb point is checked only after the finger lifts, at the last
        // move's position.
        touch(field, MotionEvent.ACTION_UP, -0.5f, 0.6f);
        assertPoint(-0.5f, 0.6f, "mReverbCustom");

        // The EQ toggle on the player turns the effect off and back on.
        click(window.findViewById(R.id.image_equalizer_back));
        // The toggle sits on the player rather than in the equalizer window, and is expected
        // checked while the effect is on.
        View toggle = mPlayer.findViewById(R.id.toggle_music_player_eq);
        assertTrue(((Checkable) toggle).isChecked());
        // Turning the toggle off clears the on flag and sets the equalizer type to 0; turning it
        // back on must restore the custom types 15 and 7 rather than a default.
        click(toggle);
        assertFalse(mSettings.isEqualizerOn());
        assertEquals(0, mSettings.getEqualizerType());
        click(toggle);
        assertEquals(15, mSettings.getEqualizerType());
        assertEquals(7, mSettings.getReverbType());

        // Reset puts the custom points back at the origin; custom mode stays.
        window = openPanel(R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer);
        // With custom mode chosen, reset zeroes both custom points but keeps types 15 and 7; in
        // the preset case of the next test, reset returns the type to 0 instead.
        click(window.findViewById(R.id.eqsf_reset));
        assertPoint(0f, 0f, "mEqualizerCustom");
        assertPoint(0f, 0f, "mReverbCustom");
        assertEquals(15, mSettings.getEqualizerType());
        assertEquals(7, mSettings.getReverbType());
    }

    /** The window the turned screen brings back still resets its preset. */
    @Test
    public void presetResetWorksAfterTheScreenTurns() {
        click(byText(openPanel(R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer), "Rock"));
        assertEquals(2, mSettings.getEqualizerType());
        // recreate() replaces this activity, so the field is read again from the top of the host's
        // stack after idling.
        mPlayer.recreate();
        Phone.idle();
        mPlayer = (MusicPlayerActivity) Phone.top();
        View window = openPanel(R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer);
        click(window.findViewById(R.id.eqsf_reset));
        // After recreation, reset on a preset returns the type to 0 and clears Rock's activated
        // mark, so the new window still acts on the same settings.
        assertEquals(0, mSettings.getEqualizerType());
        assertFalse(byText(window, "Rock").isActivated());
    }

    @Test
    public void soundSettingsAreSavedListedRenamedMovedDeletedAndSelected() {
        View window = openPanel(R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer);
        click(window.findViewById(R.id.radio_gp_eqsf_setting_custom));
        // This point, (-0.4, 0.5), is what selecting the saved setting must bring back at the end
        // of the test.
        drag(window.findViewById(R.id.eqsf_custom_eq_graph), 0.2f, 0.3f, -0.4f, 0.5f);

        click(window.findViewById(R.id.eqsf_save));
        Activity save = Phone.top();
        assertTrue(save instanceof EqualizerSettingSaveActivity);
        // Save opens its own activity; row 2 is the third slot, whose name dialog is the fragment
        // tagged Save_3 and prefilled with Custom3.
        clickRow(save, 2);
        AlertDialog name = nameDialog(save, "Save_3");
        ((TextView) byText(name.getWindow().getDecorView(), "Custom3")).setText("Live");
        click(byText(name.getWindow().getDecorView(), "OK"));
        // A second alert, the latest one, is confirmed with its positive button before the player
        // is expected back on top.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Phone.top() == mPlayer);

        Activity list = openList(window);
        // Slots are numbered from 1 in their labels; the fourth shows dashes as an empty slot.
        assertRows(list, "1 Loudness + Indoor+", "2 Custom1", "3 Live", "4 -------");
        // The edit button toggles edit mode, and its label reads Done while editing.
        click(list.findViewById(R.id.button_equalizer_setting_edit));
        assertEquals("Done", ((TextView) list.findViewById(R.id.button_equalizer_setting_edit)).getText());
        clickRow(list, 2);
        AlertDialog rename = nameDialog(list, "Rename_3");
        ((TextView) byText(rename.getWindow().getDecorView(), "Live")).setText("Hall");
        click(byText(rename.getWindow().getDecorView(), "OK"));
        assertRows(list, "1 Loudness + Indoor+", "2 Custom1", "3 Hall");
        // Moving row 2 up swaps it with row 1, so Hall becomes the second slot and Custom1 the
        // third.
        click(row(list, 2).findViewById(R.id.list_move_up_button));
        assertRows(list, "1 Loudness + Indoor+", "2 Hall", "3 Custom1");
        // Deleting takes two clicks, the delete button and then the clear button; the rows below
        // move up, and the freed last slot shows dashes.
        click(row(list, 0).findViewById(R.id.list_delete_button));
        click(row(list, 0).findViewById(R.id.list_clear_button));
        assertRows(list, "1 Hall", "2 Custom1", "3 -------");

        // Out of edit mode a row is chosen and the list closes; the engine takes its point.
        click(list.findViewById(R.id.button_equalizer_setting_edit));
        // Row 1 is now Custom1, whose stored equalizer point is (0, 0.8).
        clickRow(list, 1);
        assertTrue(Phone.top() == mPlayer);
        assertPoint(0f, 0.8f, "mEqualizerCustom");
        // Row 0 is now Hall, the setting saved from the drag, so its point returns; the current
        // setting number is 1, matching its label "1 Hall".
        clickRow(openList(window), 0);
        assertEquals(1, mSettings.getCurrentEqualizerSetting());
        assertPoint(-0.4f, 0.5f, "mEqualizerCustom");
    }

    @Test
    public void menuOpensHelpAboutSiteSounderAndSearch() throws Exception {
        // Each section returns to the player before the next button is pressed, since every button
        // is looked up on this one menu view.
        View menu = openPanel(R.id.slider_music_player_menu, R.id.layout_music_player_menu);
        click(menu.findViewById(R.id.button_menu_help));
        Activity help = Phone.top();
        WebView page = (WebView) help.findViewById(R.id.webview_help);
        // The page comes from the app's assets; the URL prefix is stripped to open that same file,
        // and the \A delimiter makes Scanner read the whole stream as one token.
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/en/index.html", url);
        InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()));
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>Equalizer</h2>"));
        // A link within the help stays in the page; any other leaves the app.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "#top"));
        // A true result means the app handles the link itself; the intent checked next is an
        // ACTION_VIEW for exactly that URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.com/faq"));
        assertView(shadowOf(help).getNextStartedActivity(), "https://www.example.com/faq");
        // Back, then settle, must return the player to the top before the next menu button is
        // used.
        help.onBackPressed();
        settle();
        assertTrue(Phone.top() == mPlayer);

        click(menu.findViewById(R.id.button_menu_about));
        // The about screen's app name line, version included, is compared exactly.
        assertEquals("G'MIX App version 1.1.3(0912A)",
                ((TextView) Phone.top().findViewById(R.id.text_about_app_name)).getText().toString());
        click(Phone.top().findViewById(R.id.button_about_back));
        assertTrue(Phone.top() == mPlayer);

        click(menu.findViewById(R.id.gmenu_menu_gmenu_play));
        assertTrue(Phone.top() instanceof SounderActivity);
        Phone.top().onBackPressed();
        settle();

        // The companion is marked connected before the search button is pressed, and the check
        // after it expects SearchActivity on top.
        GshockPlusCompanion.setConnected(true, true);
        click(menu.findViewById(R.id.gmenu_menu_gmenu_search));
        assertTrue(Phone.top() instanceof SearchActivity);
        Phone.top().onBackPressed();
        settle();

        // Last, as the browser it opens never hands the screen back here.
        click(menu.findViewById(R.id.button_menu_site));
        // The site link must start an ACTION_VIEW intent from the player, with the URL taken from
        // the string resource.
        assertView(shadowOf(mPlayer).getNextStartedActivity(), mPlayer.getString(R.string.url_gshock_site));
    }

    /**
     * Taps the handle near its top-left corner; the panel must then sit at x 0, its open position,
     * or the test stops here.
     */
    private View openPanel(int handle, int panel) {
        tap(mPlayer.findViewById(handle), 5, 5);
        View open = mPlayer.findViewById(panel);
        assertEquals(0f, open.getX(), 0f);
        return open;
    }

    /**
     * DOWN and UP share one timestamp, a zero-length press, and settle follows so the click's
     * queued work runs.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Returns whatever activity is on top after the click, which callers use as the settings list.
     */
    private static Activity openList(View window) {
        click(window.findViewById(R.id.eqsf_list));
        return Phone.top();
    }

    /** Touches a 2D graph at (lx, ly): lx -1..1 left to right, ly 0..1 bottom to top. */
    private static void touch(View graph, int action, float lx, float ly) {
        float w = graph.getWidth();
        float h = graph.getHeight();
        long now = SystemClock.uptimeMillis();
        // lx 0 is the horizontal centre and ly 0 lies 411/454 of the height down; on a 686 by 454
        // graph, (0.5, 0.5) maps to pixel (492.5, 227.5) and (-1, 1) to (44, 44).
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                w / 2 + lx * w * 299 / 686, h * 411 / 454 - ly * h * 367 / 454, 0));
        settle();
    }

    /**
     * Three events with a settle after each, so a view that acts on ACTION_MOVE sees the finger at
     * the target before it lifts.
     */
    private static void drag(View graph, float fromX, float fromY, float toX, float toY) {
        touch(graph, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(graph, MotionEvent.ACTION_MOVE, toX, toY);
        touch(graph, MotionEvent.ACTION_UP, toX, toY);
    }

    /** The custom point (slot 0) the playback engine's player last took for the given effect. */
    private static void assertPoint(float x, float y, String effect) {
        // Reads through reflection: GMixService's static mMusicPlayer, the array field named by
        // effect, its element 0, then that point's mX and mY, each within 0.02.
        Object player = ReflectionHelpers.getStaticField(GMixService.class, "mMusicPlayer");
        Object point = ((Object[]) ReflectionHelpers.getField(player, effect))[0];
        assertEquals(x, (Float) ReflectionHelpers.getField(point, "mX"), 0.02f);
        assertEquals(y, (Float) ReflectionHelpers.getField(point, "mY"), 0.02f);
    }

    private static CrMediaPlayer engine() {
        Object player = ReflectionHelpers.getStaticField(GMixService.class, "mMusicPlayer");
        // The same static mMusicPlayer as in assertPoint, then its mPlayer field, used to read the
        // live reverb level.
        return ReflectionHelpers.getField(player, "mPlayer");
    }

    private static AlertDialog nameDialog(Activity activity, String tag) {
        // The name dialog is a DialogFragment found by tag, such as Save_3 or Rename_3; the number
        // is one more than the clicked row.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) dialog.getDialog();
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Uri.equals compares the whole parsed string, so the URL must match exactly.
        assertEquals(Uri.parse(url), intent.getData());
    }

    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.setting_list);
        // getChildAt counts only the rows on screen, so the position is offset by the first
        // visible one; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.setting_list);
        // The position doubles as the row id, and settle then lets the list's response, such as
        // closing the screen, run.
        list.performItemClick(row(activity, position), position, position);
        settle();
    }

    private static void assertRows(Activity activity, String... rows) {
        // Checks only the first rows.length rows, by their setting_name text; later rows are not
        // examined.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(activity, i).findViewById(R.id.setting_name)).getText().toString());
        }
    }

    /** The first view under root, in drawing order, whose text is exactly the given one. */
    private static View byText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Depth-first over the children in index order, returning the first match; null when
        // nothing under root matches.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks as a finger does; a button with no listener would ignore it, a checkbox just turns. */
    private static void click(View view) {
        assertTrue(view.performClick() || view instanceof Checkable);
        settle();
    }

    private static void settle() {
        // One second of simulated main-looper time lets delayed posts run before Phone.idle is
        // called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.idle();
    }
}
