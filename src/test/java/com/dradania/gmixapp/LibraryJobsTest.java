package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.host.Phone;
import com.dradania.gmixapp.view.MusicSeekView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The music picker's jobs (browsing the library, playlists) and the play modes, done on the
 * player screen as a person does them. The library is stubs/media: six songs on three albums by
 * two artists.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    private MusicPlayerActivity mPlayer;
    private IGMixService mService;

    @Before
    public void setUp() {
        Phone.install();
        Phone.launch(SplashActivity.class);
        mPlayer = (MusicPlayerActivity) Phone.top();
        mService = mPlayer.getGMixService();
    }

    @After
    public void tearDown() {
        Phone.uninstall();
    }

    /** The four tabs with their counts, the sub-lists, the index letters and the shuffles. */
    @Test
    public void browseTheLibrary() throws Exception {
        openPicker();
        ListView songs = list("song");
        assertEquals("6 songs|Shuffle", texts(header(songs)));
        assertEquals("P|Paper Sky|Kite Runners - Paper Sky", texts(row(songs, 4)));
        ViewGroup index = (ViewGroup) mPlayer.findViewById(R.id.index_layout);
        String letters = "";
        for (int i = 1; i < index.getChildCount(); i++) {
            letters += ((TextView) index.getChildAt(i)).getText();
        }
        assertEquals("HLPSU", letters);
        // "L" scrolls towards "Lantern Walk" (the short list stops with it in view, not at the top).
        tap(index.getChildAt(2));
        assertTrue(songs.getFirstVisiblePosition() > 0 && songs.getLastVisiblePosition() >= 2);

        click(R.id.UnderTabButton3);
        ListView albums = list("album");
        assertEquals("3 albums", texts(header(albums)));
        assertEquals("N|Night Ferry|Aoi Harbor|2 songs / 0 min", texts(row(albums, 2)));
        pick(albums, 2);
        assertEquals("Night Ferry", text(R.id.text_musicpicker_title));
        ListView albumSongs = list("album/song");
        assertEquals("Night Ferry|Aoi Harbor|2 songs / 0 min|Shuffle|01-Lantern Walk|00:02", texts(row(albumSongs, 0)));
        assertEquals("02-Last Ferry Home|00:04", texts(row(albumSongs, 1)));
        // The back arrow goes up to the albums.
        click(R.id.image_musicpicker_title);
        assertEquals("3 albums", texts(header(list("album"))));

        click(R.id.UnderTabButton1);
        ListView artists = list("artist");
        assertEquals("2 artists", texts(header(artists)));
        assertEquals("A|Aoi Harbor|2 albums|4 songs", texts(row(artists, 1)));
        pick(artists, 1);
        assertEquals("Aoi Harbor", text(R.id.text_musicpicker_title));
        ListView artistSongs = list("artist/song");
        assertEquals("4 songs|Shuffle", texts(header(artistSongs)));
        assertEquals("Night Ferry|2 songs / 0 min|2021|Shuffle|01-Lantern Walk|00:02", texts(row(artistSongs, 3)));
        // Shuffle of one album of the artist plays that album, shuffled, and closes the picker.
        click(row(artistSongs, 3), R.id.albumShuffleButton);
        assertTrue(mService.isPlayingMusic());
        assertTrue(mService.isShuffle());
        assertTrue(text(R.id.text_music_player_songtitle).matches("Lantern Walk|Last Ferry Home"));
        assertTrue(text(R.id.text_music_player_index).endsWith(" / 2"));
        assertEquals(mPlayer.findViewById(R.id.layout_music_player_root).getHeight(),
                mPlayer.findViewById(R.id.layout_music_player_picker).getY(), 0f);

        // Shuffle-all on the songs tab plays the whole library.
        openPicker();
        click(R.id.UnderTabButton2);
        click(header(list("song")), R.id.headerButton);
        assertTrue(mService.isPlayingMusic());
        assertTrue(mService.isShuffle());
        assertEquals(mService.getCurrentSong().mTitle, text(R.id.text_music_player_songtitle));
        assertTrue(text(R.id.text_music_player_index).endsWith(" / 6"));
    }

    /**
     * A new playlist, songs added by a long press, played, then its members moved and deleted,
     * all deleted, and a playlist deleted. The phone is turned twice on the way: once with the
     * add dialog open, once after a playlist played (the picker then opens on the playlists).
     */
    @Test
    public void playlistsAreMadeFilledEditedAndDeleted() throws Exception {
        openPicker();
        click(R.id.UnderTabButton0);
        newPlaylist("Road Trip");
        ListView playlists = list("playlist");
        assertEquals("Road Trip|0 songs|0 min 0 sec", texts(row(playlists, 0)));

        click(R.id.UnderTabButton2);
        addToPlaylist(1, 0); // Harbor Lights
        addToPlaylist(3, 0); // Last Ferry Home
        // The phone is turned while the add dialog is open.
        row(list("song"), 2).performLongClick();
        Phone.idle();
        turnThePhone();
        openPicker();
        addToPlaylist(2, 0); // Lantern Walk

        click(R.id.UnderTabButton0);
        playlists = list("playlist");
        assertEquals("Road Trip|3 songs|0 min 8 sec", texts(row(playlists, 0)));
        pick(playlists, 0);
        ListView members = list("playlist/song");
        assertEquals("Road Trip", text(R.id.text_musicpicker_title));
        assertEquals("3 songs|Shuffle", texts(header(members)));
        pick(members, 2);
        assertEquals("Last Ferry Home", text(R.id.text_music_player_songtitle));
        assertEquals("2 / 3", text(R.id.text_music_player_index));

        turnThePhone();
        openPicker();
        assertEquals("New Playlist", text(R.id.musicpicker_editButton_left));
        assertEquals("Delete", text(R.id.musicpicker_editButton_right));
        newPlaylist("Evening");
        playlists = list("playlist");
        assertEquals("Evening|0 songs|0 min 0 sec", texts(row(playlists, 0)));

        pick(playlists, 1);
        members = list("playlist/song");
        click(R.id.musicpicker_editButton_left);
        assertEquals("Done", text(R.id.musicpicker_editButton_left));
        click(row(members, 1), R.id.list_move_down_button);
        assertEquals("Last Ferry Home", text(row(members, 1), R.id.itemText1));
        assertEquals("Harbor Lights", text(row(members, 2), R.id.itemText1));
        // Lantern Walk goes: its delete button, then the button that confirms it.
        click(row(members, 3), R.id.list_delete_button);
        click(row(members, 3), R.id.list_clear_button);
        assertEquals("2 songs|Shuffle", texts(header(members)));
        click(R.id.musicpicker_editButton_right);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(600);
        assertEquals("0 songs|Shuffle", texts(header(members)));

        click(R.id.image_musicpicker_title);
        playlists = list("playlist");
        click(R.id.musicpicker_editButton_right);
        click(row(playlists, 0), R.id.list_delete_button);
        click(row(playlists, 0), R.id.list_clear_button);
        assertEquals(1, playlists.getCount());
        assertEquals("Del|Road Trip|0 songs|0 min 0 sec", texts(row(playlists, 0)));
    }

    /** Repeat off, all, one and A-B, and shuffle, chosen from the player's repeat and shuffle buttons. */
    @Test
    public void playModesChangeWhatPlaysNext() throws Exception {
        // Repeat one: "Harbor Lights" (2 s) plays again at its end instead of the next song.
        playMode(2);
        press(R.id.image_music_player_play);
        Phone.run(2800);
        assertEquals("Harbor Lights", text(R.id.text_music_player_songtitle));
        assertTrue(mService.isPlayingMusic());
        assertBackground(R.drawable.player_repeat_one_bg, R.id.button_music_player_repeat);

        // Repeat all: before the first song comes the last, and after the last the first.
        playMode(1);
        press(R.id.image_music_player_prev);
        assertEquals("Updraft", text(R.id.text_music_player_songtitle));
        assertEquals("Next: Harbor Lights - Aoi Harbor", text(R.id.text_music_player_next_info));
        assertBackground(R.drawable.player_repeat_list_bg, R.id.button_music_player_repeat);
        // Repeat off: nothing after the last.
        playMode(0);
        assertEquals("", text(R.id.text_music_player_next_info));
        assertBackground(R.drawable.player_repeat_off_bg, R.id.button_music_player_repeat);
        // Paused until the A-B part.
        press(R.id.image_music_player_play);

        // Shuffle on and off, from the play-mode window's shuffle button.
        press(R.id.button_music_player_shuffle);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertTrue(mService.isShuffle());
        assertBackground(R.drawable.player_shuffle_on_bg, R.id.button_music_player_shuffle);
        press(R.id.button_music_player_shuffle);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        assertFalse(mService.isShuffle());

        // A-B on "Updraft" (3.5 s): A where it plays, B 0.7 s later; then it goes back from B to A.
        press(R.id.image_music_player_play);
        Phone.run(500);
        playMode(3);
        MusicSeekView ring = (MusicSeekView) mPlayer.findViewById(R.id.seekbar_music_player_seekbar);
        float a = ring.getRepeatAPosition();
        assertTrue(ring.isAbRepeatMode());
        assertEquals(1.0f, ring.getRepeatBPosition(), 0f);
        Phone.run(700);
        playMode(3);
        float b = ring.getRepeatBPosition();
        assertEquals(a, ring.getRepeatAPosition(), 0f);
        assertTrue("A " + a + ", B " + b, a > 0.05f && b > a + 0.1f && b < 0.9f);
        assertBackground(R.drawable.player_repeat_ab_bg, R.id.button_music_player_repeat);
        assertEquals("Next: Updraft - Kite Runners", text(R.id.text_music_player_next_info));
        int last = mService.getCurrentSongPosition();
        boolean wentBack = false;
        for (int i = 0; i < 8; i++) {
            Phone.run(300);
            int position = mService.getCurrentSongPosition();
            assertTrue(position < b * 3500 + 300);
            wentBack |= position < last;
            last = position;
        }
        assertTrue(wentBack);
        assertTrue(mService.isPlayingMusic());
        assertEquals("Updraft", text(R.id.text_music_player_songtitle));
    }

    private void openPicker() {
        tap(mPlayer.findViewById(R.id.slider_music_player_picker));
        Phone.run(600);
    }

    /** The running screen is destroyed and made again, as when the phone is turned. */
    private void turnThePhone() {
        mPlayer.recreate();
        Phone.idle();
        mPlayer = (MusicPlayerActivity) Phone.top();
        mService = mPlayer.getGMixService();
    }

    private void newPlaylist(String name) {
        assertTrue(mPlayer.findViewById(R.id.musicpicker_editButton_left).isShown());
        click(R.id.musicpicker_editButton_left);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.run(600);
    }

    /** A long press on a song, then the playlist at that place in the dialog. */
    private void addToPlaylist(int position, int playlist) {
        ListView songs = list("song");
        row(songs, position).performLongClick();
        Phone.idle();
        dialog().getListView().performItemClick(null, playlist, playlist);
        Phone.idle();
    }

    private void playMode(int which) {
        press(R.id.button_music_player_repeat);
        dialog().getListView().performItemClick(null, which, which);
        Phone.idle();
    }

    private void assertBackground(int drawable, int id) {
        assertEquals(drawable, shadowOf(mPlayer.findViewById(id).getBackground()).getCreatedFromResId());
    }

    /** A tap on the row at a list position. */
    private static void pick(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Phone.run(600);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private ListView list(String tag) {
        return ((ListFragment) mPlayer.getFragmentManager().findFragmentByTag("mMusicFragmentKey")
                .getChildFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    /** The row on screen at a list position. */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The texts shown in a view, joined with "|". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            texts += texts.isEmpty() || child.isEmpty() ? child : "|" + child;
        }
        return texts;
    }

    private String text(int id) {
        return text(mPlayer.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A click that changes a list: the list loads again. */
    private void click(int id) {
        click(mPlayer.getWindow().getDecorView(), id);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        Phone.run(600);
    }

    private void press(int id) {
        mPlayer.findViewById(id).performClick();
        Phone.run(100);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Phone.idle();
    }
}
