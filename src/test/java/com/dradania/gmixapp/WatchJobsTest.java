package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dradania.gmixapp.host.GshockPlusCompanion;
import com.dradania.gmixapp.host.Microphone;
import com.dradania.gmixapp.host.Phone;
import com.dradania.gmixapp.host.RecognitionServer;
import com.dradania.gmixapp.music.SongItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The watch's jobs, done through the companion app's stand-in as the watch does them. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final AudioManager mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
    private Settings mSettings;
    private IGMixService mService;
    private int mTextsSeen;

    @Before
    public void setUp() {
        Phone.install();
        // A real phone does not tell a client that unbinds that the service went away; Robolectric
        // does, and the screen under a new one would then close.
        shadowOf((Application) mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        mSettings = ((GMixApplication) mApp).getSettings();
        // The test is a client of the service, as the app's screens are.
        mApp.bindService(new Intent(mApp, GMixService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IGMixService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        Phone.idle();
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    }

    @After
    public void tearDown() {
        // Screens close one at a time, so that the one under each can settle first.
        while (Phone.top() != null) {
            Phone.top().finish();
            watchAfter(0);
        }
        Phone.uninstall();
        RecognitionServer.stop();
    }

    /** The watch hears the rotary function, then its value and the title while music plays. */
    @Test
    public void connectTellsTheWatchTheFunctionAndWhatPlaysAndDisconnectEndsTheTexts() throws Exception {
        PlayerNews news = new PlayerNews();
        mService.registerCallback(news);
        mService.startMusic();
        // The service tells its clients of the song it loads, then of the start that the player
        // reports from its own thread, in real time; the watch connects after both.
        for (int i = 0; i < 1000 && news.mCount < 2; i++) {
            Phone.run(10);
        }
        watchAfter(500);
        GshockPlusCompanion.connect();
        assertEquals(Arrays.asList("VOL."), watchAfter(0));
        assertEquals(Arrays.asList("Vol 7"), watchAfter(2000));
        assertEquals(Arrays.asList("Harbor Lights"), watchAfter(20000));

        // Dropped before the value is due: neither it nor the next song's title reaches the watch.
        GshockPlusCompanion.connect();
        assertEquals(Arrays.asList("VOL."), watchAfter(0));
        GshockPlusCompanion.disconnect();
        String title = mService.getCurrentSong().mTitle;
        mService.nextMusic();
        assertEquals(Collections.emptyList(), watchAfter(22000));
        assertNotEquals(title, mService.getCurrentSong().mTitle);
        assertTrue(mService.isPlayingMusic());
    }

    /** The player button plays and pauses; on the sound function it plays the current pad. */
    @Test
    public void playerButtonPlaysAndPausesOrPlaysTheCurrentPad() throws Exception {
        GshockPlusCompanion.connect();
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_PLAYER);
        watchAfter(500);
        assertTrue(mService.isPlayingMusic());
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_PLAYER);
        assertFalse(mService.isPlayingMusic());

        mSettings.setRotarySwSettings(WatchKeymap.ROTARY_SW_VOLUME | WatchKeymap.ROTARY_SW_SOUND);
        mSettings.setRotarySwFuncIndex(6); // the sound pad
        watchAfter(0);
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_PLAYER);
        assertTrue(mService.isPlayingSounder());
        assertFalse(mService.isPlayingMusic());
        assertEquals(Arrays.asList("1:House"), watchAfter(0));
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_PLAYER);
        assertFalse(mService.isPlayingSounder());
    }

    /** From the player, the search button opens the search screen, which starts a search. */
    @Test
    public void searchButtonOpensTheSearchScreenWhichStartsASearch() throws Exception {
        RecognitionServer.start();
        Microphone.install();
        Phone.launch(MusicPlayerActivity.class);
        GshockPlusCompanion.connect();
        watchAfter(0);
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_SEARCH);
        assertTrue(Phone.top() instanceof SearchActivity);
        assertEquals(MusicSearcher.STATE_RECORDING, mService.getMusicSearchState());
        assertEquals(Arrays.asList("SEARCHING"), watchAfter(0));
        // Pressed again while it listens, the button ends the listening.
        GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_SEARCH);
        assertFalse(MusicSearcher.STATE_RECORDING == mService.getMusicSearchState());
    }

    /** The select button steps through the enabled functions only (volume, effect, song). */
    @Test
    public void selectButtonStepsThroughTheEnabledFunctions() {
        GshockPlusCompanion.connect();
        watchAfter(0);
        for (String name : new String[] {"EQ", "SONG", "VOL."}) {
            GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_ROTARY_SELECT);
            assertEquals(Arrays.asList(name), watchAfter(0));
        }
    }

    /**
     * Up and down on each function in turn change what it names, and the watch shows it. A volume
     * change made on the phone reaches the watch too.
     */
    @Test
    public void rotaryChangesWhatEachFunctionNamesAndTellsTheWatch() throws Exception {
        addPlaylist("Mix A", 3);
        addPlaylist("Mix B", 5);
        mSettings.setRotarySwSettings(127);
        GshockPlusCompanion.connect();
        watchAfter(0);
        // Per function in select order: text and named value after up, then after down.
        String[][] rows = {
            {"Vol 8", "8", "Vol 7", "7"},
            {"1:Loudne/IN+", "1", "Off", "0"},
            {"Mix B", "Mix B", "Mix A", "Mix A"},
            {"Kite Runners", "Kite Runners", "Aoi Harbor", "Aoi Harbor"},
            {"Night Ferry", "Night Ferry", "Coastline", "Coastline"},
            {"Salt Wind", "Salt Wind", "Harbor Lights", "Harbor Lights"},
            {"2:Dance", "1", "1:House", "0"},
        };
        for (int i = 0; i < rows.length; i++) {
            GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_ROTARY_UP);
            assertEquals(Arrays.asList(rows[i][0]), watchAfter(500));
            assertEquals(rows[i][1], named(WatchKeymap.ROTARY_SW_FUNCTIONS[i]));
            GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_ROTARY_DOWN);
            assertEquals(Arrays.asList(rows[i][2]), watchAfter(500));
            assertEquals(rows[i][3], named(WatchKeymap.ROTARY_SW_FUNCTIONS[i]));
            GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_ROTARY_SELECT);
            watchAfter(0);
        }
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        mApp.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertEquals(Arrays.asList("Vol 3"), watchAfter(0));
    }

    /** A search asked for by the watch hears the tone, and the watch gets the title found. */
    @Test
    public void searchCommandFromTheWatchSendsBackTheTitleFound() throws Exception {
        RecognitionServer.start();
        Microphone.install();
        System.setProperty(Microphone.WAV_PROPERTY, "stubs/media/01.wav");
        try {
            GshockPlusCompanion.sendCommand(GshockPlusCompanion.CMD_SEARCH);
            assertEquals(MusicSearcher.STATE_RECORDING, mService.getMusicSearchState());
            Phone.run(1500);
            GshockPlusCompanion.pressButton(WatchKeymap.WATCH_SW_SEARCH);
            for (int i = 0; i < 100 && mService.getMusicSearchState() != MusicSearcher.STATE_FINISHED; i++) {
                Phone.run(100);
            }
            assertEquals(Arrays.asList("Harbor Lights"), watchAfter(0));
        } finally {
            System.clearProperty(Microphone.WAV_PROPERTY);
        }
    }

    /** The player's watch button opens the button settings, and from there the rotary settings. */
    @Test
    public void watchButtonSettingsTurnFunctionsOnAndOffAndTheAppVolume() throws Exception {
        GshockPlusCompanion.connect();
        MusicPlayerActivity player = Phone.launch(MusicPlayerActivity.class);
        watchAfter(0);
        player.findViewById(R.id.button_music_player_watch).performClick();
        Phone.idle();
        Phone.top().findViewById(R.id.button_button_settings_rotary_sw).performClick();
        Phone.idle();
        RotarySwSettingsActivity rotary = (RotarySwSettingsActivity) Phone.top();
        ListView list = (ListView) rotary.findViewById(R.id.list_rotary_sw_settings_list);

        // Playlist on, volume off: the watch moves on from volume to the next enabled function.
        list.getChildAt(2).performClick();
        list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("VOL.", "EQ"), watchAfter(500));
        assertEquals(WatchKeymap.ROTARY_SW_PLAYLIST | WatchKeymap.ROTARY_SW_SONG
                | WatchKeymap.ROTARY_SW_EFFECT, mSettings.getRotarySwSettings());

        list.getChildAt(0).findViewById(R.id.button_settings_volume_setting).performClick();
        watchAfter(500);
        View appVolume = rotary.findViewById(R.id.slide_volume_setting);
        assertTrue(appVolume.isShown());
        long now = SystemClock.uptimeMillis();
        appVolume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        watchAfter(500);
        assertTrue(mSettings.getUseAppVolume());

        // The list hands the volume row a recycled row of another function: its button shows.
        ListAdapter rows = list.getAdapter();
        View recycled = rows.getView(0, rows.getView(1, null, list), list);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.button_settings_volume_setting).getVisibility());
    }

    /** Without the companion app the watch button offers the store; without the watch, a warning. */
    @Test
    public void watchButtonWarnsWhenTheWatchOrTheCompanionIsMissing() {
        MusicPlayerActivity player = Phone.launch(MusicPlayerActivity.class);
        View watch = player.findViewById(R.id.button_music_player_watch);
        watch.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.button_settings_watch_disconnected), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(Phone.top() instanceof ButtonSettingsActivity);
        Phone.top().onBackPressed();
        Phone.idle();

        shadowOf(mApp.getPackageManager()).removePackage(GshockPlusCompanion.PACKAGE);
        watch.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.button_settings_no_gshock_plus), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dradania.gshockplus", store.getDataString());
    }

    /** What a rotary function names now: the volume, sound setting or pad index, or a list name. */
    private String named(int function) throws Exception {
        SongItem song = mService.getCurrentSong();
        switch (function) {
        case WatchKeymap.ROTARY_SW_VOLUME:
            return String.valueOf(mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        case WatchKeymap.ROTARY_SW_EFFECT:
            return String.valueOf(mSettings.getCurrentEqualizerSetting());
        case WatchKeymap.ROTARY_SW_PLAYLIST:
            return mSettings.getSongList(mSettings.getSelectedSongListType()).getListName();
        case WatchKeymap.ROTARY_SW_ARTIST:
            return song.mArtist;
        case WatchKeymap.ROTARY_SW_ALBUM:
            return (String) SongItem.getAlbumAttributes(mApp, song).get("album");
        case WatchKeymap.ROTARY_SW_SONG:
            return song.mTitle;
        default:
            return String.valueOf(mSettings.getSounderPadIndex());
        }
    }

    /** Adds a playlist holding one song of the media library. */
    private void addPlaylist(String name, long songId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri playlist = mApp.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        mApp.getContentResolver().insert(Uri.withAppendedPath(playlist, "members"), values);
    }

    /** A client of the service, as the app's screens are, that counts its news of the player. */
    private static class PlayerNews extends IGMixServiceCallback.Stub {
        int mCount;

        @Override
        public void onMusicPlayerStateChanged() {
            mCount++;
        }

        @Override
        public boolean onButtonClick(int button) {
            return false;
        }

        @Override public void onMusicSearchRecordingStarted() { }
        @Override public void onMusicSearchStarted() { }
        @Override public void onMusicSearchCompleted(long date) { }
        @Override public void onMusicSearchError(int err) { }
        @Override public void onMusicSearchReady() { }
        @Override public void onRotarySwFunctionChanged(int function) { }
        @Override public void onSoundPlayCompleted(int err) { }
        @Override public void onMusicPlayerError() { }
        @Override public void onLaunchMusicSearch() { }
        @Override public void onSoundPlayStarted() { }
    }

    /**
     * Moves the phone's clock on, lets the app's background threads do what is due (the watch
     * texts go out from one of them) and returns the texts the watch got since the last call.
     */
    private List<String> watchAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // It quit meanwhile (the settings saver does once it is done).
                    }
                }
            }
            Phone.idle();
        }
        List<String> texts = GshockPlusCompanion.getTexts();
        List<String> news = texts.subList(mTextsSeen, texts.size());
        mTextsSeen = texts.size();
        return news;
    }
}
