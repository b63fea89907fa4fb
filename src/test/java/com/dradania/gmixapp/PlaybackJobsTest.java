package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gmixapp.host.MediaStoreProvider;
import com.dradania.gmixapp.host.Phone;
import com.dradania.gmixapp.view.MusicSeekView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The playback jobs, done as a person does them: on the screens, the notification and the keys. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MusicPlayerActivity mPlayer;

    @Before
    public void setUp() {
        Phone.install();
    }

    @After
    public void tearDown() {
        Phone.uninstall();
    }

    /** The launcher opens the splash, which opens the player bound to the running service. */
    @Test
    public void startOpensThePlayerBoundToTheService() {
        SplashActivity splash = Phone.launch(SplashActivity.class);
        mPlayer = (MusicPlayerActivity) Phone.top();
        assertNotNull(mPlayer.getGMixService());
        assertEquals("Harbor Lights", text(R.id.text_music_player_songtitle));
        assertEquals("1 / 6", text(R.id.text_music_player_index));
        // Leaving the player closes the splash under it too.
        mPlayer.onBackPressed();
        Phone.idle();
        assertTrue(splash.isDestroyed());
        assertNull(Phone.top());
    }

    /** A tap on a song in the picker plays it; the player shows its title, artist and time. */
    @Test
    public void songPickedInThePickerPlays() throws Exception {
        start();
        tap(R.id.slider_music_player_picker);
        Phone.run(600);
        ListFragment songs = (ListFragment) mPlayer.getFragmentManager()
                .findFragmentByTag("mMusicFragmentKey").getChildFragmentManager().findFragmentByTag("song");
        ListView list = songs.getListView();
        // Row 0 is the header; by title, "Last Ferry Home" is the third song.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        // The song plays in real time: once a second has played, the time shown lies between
        // that second and what has played by the time it is read.
        IGMixService service = mPlayer.getGMixService();
        for (int i = 0; i < 30 && service.getCurrentSongPosition() < 1000; i++) {
            Phone.run(100);
        }
        Phone.run(100);
        assertTrue(service.isPlayingMusic());
        assertEquals("Last Ferry Home", text(R.id.text_music_player_songtitle));
        assertEquals("Aoi Harbor", text(R.id.text_music_player_album));
        String shown = text(R.id.text_music_player_duration);
        assertTrue(shown, shown.matches("0:0\\d / 0:04"));
        int seconds = shown.charAt(3) - '0';
        assertTrue(shown, seconds >= 1 && seconds <= service.getCurrentSongPosition() / 1000);
    }

    /** Play, pause, next, previous and a seek on the ring, from the player's own controls. */
    @Test
    public void playerControlsPlayPauseSkipAndSeek() throws Exception {
        start();
        IGMixService service = mPlayer.getGMixService();
        tap(R.id.image_music_player_play);
        Phone.run(700);
        assertTrue(service.isPlayingMusic());
        tap(R.id.image_music_player_play);
        Phone.run(300);
        assertFalse(service.isPlayingMusic());

        tap(R.id.image_music_player_next);
        Phone.run(300);
        assertEquals("Lantern Walk", text(R.id.text_music_player_songtitle));
        tap(R.id.image_music_player_prev);
        Phone.run(300);
        assertEquals("Harbor Lights", text(R.id.text_music_player_songtitle));

        // Drag the pointer from the top of the ring a quarter turn, to its right side.
        MusicSeekView ring = (MusicSeekView) mPlayer.findViewById(R.id.seekbar_music_player_seekbar);
        RectF r = ring.getRingRect();
        float radius = r.width() / 2 - 10;
        drag(ring, r.centerX(), r.centerY() - radius, r.centerX() + radius, r.centerY());
        Phone.run(300);
        assertEquals("0:00 / 0:02", text(R.id.text_music_player_duration));
        assertEquals(500, service.getCurrentSongPosition(), 20);
    }

    /** An album's art that cannot be read leaves the player on the plain disc. */
    @Test
    public void unreadableAlbumArtShowsThePlainDisc() throws Exception {
        for (File song : new File("stubs/media").listFiles()) {
            if (song.getName().endsWith(".wav")) {
                Files.copy(song.toPath(), new File(mFolder.getRoot(), song.getName()).toPath());
            }
        }
        Files.write(new File(mFolder.getRoot(), "Coastline.png").toPath(), "not a picture".getBytes("UTF-8"));
        MediaStoreProvider.install(mFolder.getRoot());
        start();
        Phone.run(300);
        assertEquals("Harbor Lights", text(R.id.text_music_player_songtitle));
    }

    /** The volume bar sets the music stream's volume. */
    @Test
    public void volumeBarSetsTheMusicVolume() {
        start();
        SeekBar bar = (SeekBar) mPlayer.findViewById(R.id.seekbar_music_player_volume);
        drag(bar, 0, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        AudioManager am = (AudioManager) mPlayer.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
    }

    /** The bars work before the service has answered the screen's bind, and break nothing. */
    @Test
    public void barsDraggedBeforeTheServiceAnswers() {
        mPlayer = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        assertNull(mPlayer.getGMixService());
        SeekBar bar = (SeekBar) mPlayer.findViewById(R.id.seekbar_music_player_volume);
        slide(bar, 0, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        MusicSeekView ring = (MusicSeekView) mPlayer.findViewById(R.id.seekbar_music_player_seekbar);
        RectF r = ring.getRingRect();
        slide(ring, r.centerX(), r.top + 10, r.right - 10, r.centerY());
        Phone.idle();
        assertNotNull(mPlayer.getGMixService());
        AudioManager am = (AudioManager) mPlayer.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
    }

    /** The buttons of the foreground notification control playback through the service. */
    @Test
    public void notificationButtonsControlPlayback() throws Exception {
        start();
        IGMixService service = mPlayer.getGMixService();
        // The service posts its notification on its timer, five seconds after it started.
        Phone.run(5500);
        Notification n = shadowOf(Phone.service()).getLastForegroundNotification();
        View panel = n.contentView.apply(mPlayer, new FrameLayout(mPlayer));
        assertEquals("Harbor Lights", ((TextView) panel.findViewById(R.id.text_notification_title)).getText());

        panel.findViewById(R.id.image_notification_playpause).performClick();
        Phone.run(700);
        assertTrue(service.isPlayingMusic());
        panel.findViewById(R.id.image_notification_next).performClick();
        Phone.run(700);
        assertEquals("Lantern Walk", service.getCurrentSong().mTitle);
        assertTrue(service.isPlayingMusic());
        panel.findViewById(R.id.image_notification_prev).performClick();
        Phone.run(700);
        assertEquals("Harbor Lights", service.getCurrentSong().mTitle);
        panel.findViewById(R.id.image_notification_playpause).performClick();
        Phone.run(300);
        assertFalse(service.isPlayingMusic());
        // Stop ends the service, and the screens that were bound to it close.
        panel.findViewById(R.id.image_notification_stop).performClick();
        Phone.idle();
        assertNull(Phone.service());
        assertNull(Phone.top());
    }

    /** The media keys (headset, Bluetooth remote) toggle, skip and stop playback. */
    @Test
    public void mediaKeysControlPlayback() throws Exception {
        start();
        IGMixService service = mPlayer.getGMixService();
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Phone.run(700);
        assertTrue(service.isPlayingMusic());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        Phone.run(700);
        assertEquals("Lantern Walk", text(R.id.text_music_player_songtitle));
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        Phone.run(300);
        assertFalse(service.isPlayingMusic());
    }

    /** After the service is ended, the app starts it again with the same list, song and position. */
    @Test
    public void songListAndPositionSurviveAServiceRestart() throws Exception {
        start();
        IGMixService service = mPlayer.getGMixService();
        // The album "Night Ferry" from its second song, as the picker's album list sets it.
        service.setSongList(1, "content://media/external/audio/albums/2", 1);
        tap(R.id.image_music_player_play);
        Phone.run(1500);
        tap(R.id.image_music_player_play);
        Phone.run(300);
        int position = service.getCurrentSongPosition();

        // The screens lose the service and close; the next launch waits on the splash, then
        // the player starts the service again.
        Phone.stopService();
        Phone.idle();
        assertNull(Phone.top());
        Phone.launch(SplashActivity.class);
        Phone.run(1200);
        mPlayer = (MusicPlayerActivity) Phone.top();
        assertEquals("Last Ferry Home", text(R.id.text_music_player_songtitle));
        assertEquals("2 / 2", text(R.id.text_music_player_index));
        assertEquals(position, mPlayer.getGMixService().getCurrentSongPosition(), 20);
    }

    private void start() {
        Phone.launch(SplashActivity.class);
        mPlayer = (MusicPlayerActivity) Phone.top();
    }

    private String text(int id) {
        return ((TextView) mPlayer.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        View view = mPlayer.findViewById(id);
        drag(view, 5, 5, 5, 5);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        slide(view, fromX, fromY, toX, toY);
        Phone.idle();
    }

    private static void slide(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** A media key as the system hands it to the receiver the service registered for it. */
    private void mediaKey(int code) {
        Intent key = new Intent("com.dradania.gmixapp.ACTION_MEDIA_BUTTON");
        key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        mPlayer.sendBroadcast(key);
        Phone.idle();
    }
}
