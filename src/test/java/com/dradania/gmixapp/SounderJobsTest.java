package com.dradania.gmixapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gmixapp.host.Phone;
import com.dradania.gmixapp.view.EqualGridLayout;
import com.dradania.gmixapp.view.PlaySoundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The sounder jobs, done on its screens as a person does them. */
@RunWith(RobolectricTestRunner.class)
public class SounderJobsTest {
    private static final String RAW = "android.resource://com.dradania.gmixapp/raw/";
    private static final String SONGS = "content://media/external/audio/media/";

    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
    private SounderActivity mSounder;
    private File mLibrary;

    @Before
    public void setUp() throws IOException {
        // The user put two songs into the sounder's folder of the phone's storage: a copy of a
        // library song and one the media library does not know.
        File storage = Files.createTempDirectory("storage").toFile();
        mLibrary = new File(storage, "Music/G'MIXApp");
        mLibrary.mkdirs();
        Files.copy(new File("stubs/media/02.wav").toPath(), new File(mLibrary, "02.wav").toPath());
        Files.copy(new File("src/test/resources/tide-pool.wav").toPath(), new File(mLibrary, "tide-pool.wav").toPath());
        System.setProperty(Phone.PROPERTY_STORAGE_DIR, storage.getPath());
        Phone.install();
        // A real unbindService does not tell the client it lost the service (TODO host: Phone.install).
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mPlayers.add(player);
            }
        });
    }

    @After
    public void tearDown() {
        Phone.uninstall();
        System.clearProperty(Phone.PROPERTY_STORAGE_DIR);
    }

    /** Each pad plays its own sound, one at a time, with its light; the loop switch repeats it. */
    @Test
    public void padsPlayTheirSoundsOneAtATimeWithLightAndLoop() {
        open();
        int[] sounds = {R.raw.se01rtm_house, R.raw.se02rtm_dance, R.raw.se05chord_1_m7_m7,
            R.raw.se06chord_2_m7_m7, R.raw.se09scale_phrygian, R.raw.se10scale_blues};
        for (int i = 0; i < 6; i++) {
            tap(pad(i));
            assertPlaying(RAW + sounds[i]);
            assertLight(i);
        }
        // A second tap on the playing pad stops it.
        tap(pad(5));
        assertPlaying(null);
        assertLight(-1);
        // A sound plays once; its light goes out when it ends.
        tap(pad(0));
        Phone.run(800);
        assertPlaying(null);
        assertLight(-1);
        // With its loop switch on, the pad's sound repeats until stopped, and the switch is kept.
        tap(pad(0).findViewById(R.id.layout_sounder_playsound_repeat_sw));
        tap(pad(0));
        Phone.run(1500);
        assertPlaying(RAW + sounds[0]);
        assertTrue(mPlayers.get(mPlayers.size() - 1).isLooping());
        assertLight(0);
        assertTrue(prefs().getBoolean("sb_0_loop", false));
    }

    /** Dragging the volume bar sets the music volume; the bar shows the volume when the screen opens. */
    @Test
    public void volumeBarSetsTheMusicVolume() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        open();
        SeekBar bar = (SeekBar) mSounder.findViewById(R.id.seekbar_sounder_volume);
        assertEquals(20, bar.getProgress());
        touch(bar, MotionEvent.ACTION_DOWN, 0.2f);
        touch(bar, MotionEvent.ACTION_MOVE, 0.5f);
        touch(bar, MotionEvent.ACTION_MOVE, 0.8f);
        touch(bar, MotionEvent.ACTION_UP, 0.8f);
        Phone.idle();
        assertTrue(bar.getProgress() > 70);
        assertEquals(15 * bar.getProgress() / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A built-in sound chosen by name, after a preview, goes on the pad and stays there. */
    @Test
    public void padTakesABuiltInSoundByNameAndKeepsIt() {
        open();
        click(R.id.btn_sounder_sound);
        tap(pad(2));
        click(R.id.btn_sounder_select_source_play_pre3);
        assertPlaying(RAW + "se03rtm_funk");
        assertFalse(mPlayers.get(mPlayers.size() - 1).isLooping());
        click(R.id.radiobtn_sounder_select_source_select_pre3);
        click(R.id.img_sounder_back);
        assertEquals(mSounder, Phone.top());
        assertPlaying(null);
        click(R.id.btn_sounder_positive);
        assertEquals("Funk", label(2));
        reopen();
        assertEquals("Funk", label(2));
        tap(pad(2));
        assertPlaying(RAW + "se03rtm_funk");
    }

    /** A song picked from the library folder, which the scanner added to the media library, after a preview, goes on the pad and stays there. */
    @Test
    public void padTakesASongFromTheLibraryAndKeepsIt() {
        open();
        // Pad 1 is set to loop and has just played.
        tap(pad(1).findViewById(R.id.layout_sounder_playsound_repeat_sw));
        tap(pad(1));
        click(R.id.btn_sounder_sound);
        tap(pad(1));
        click(R.id.btn_sounder_select_source_fileselect_lib);
        ListView list = (ListView) Phone.top().findViewById(R.id.list_sounder_library_list);
        assertEquals(2, list.getCount());
        int row = list.getItemAtPosition(0).equals("Tide Pool") ? 0 : 1;
        assertEquals("Salt Wind", list.getItemAtPosition(1 - row));
        String song = songUri(new File(mLibrary, "tide-pool.wav"));
        list.performItemClick(list.getChildAt(row), row, row);
        Phone.idle();
        click(R.id.radiobtn_sounder_select_source_select_lib);
        // The preview plays the song once, whatever the pad's loop.
        click(R.id.btn_sounder_select_source_play_lib);
        assertPlaying(song);
        assertFalse(mPlayers.get(mPlayers.size() - 1).isLooping());
        click(R.id.img_sounder_back);
        click(R.id.btn_sounder_positive);
        assertEquals("Tide Pool", label(1));
        reopen();
        assertEquals("Tide Pool", label(1));
        tap(pad(1));
        assertPlaying(song);
        assertTrue(mPlayers.get(mPlayers.size() - 1).isLooping());
    }

    /** In location mode a pad dragged onto another swaps with it; the negative button puts them back. */
    @Test
    public void padsMoveByDraggingAndNegativePutsThemBack() {
        open();
        String[] before = labels();
        click(R.id.btn_sounder_location);
        drag(pad(0), pad(1));
        String[] moved = before.clone();
        moved[0] = before[1];
        moved[1] = before[0];
        assertArrayEquals(moved, labels());
        assertEquals(moved[0], prefs().getString("sb_0_name", null));
        click(R.id.btn_sounder_negative);
        frames(400);
        assertArrayEquals(before, labels());
        assertEquals(before[0], prefs().getString("sb_0_name", null));
        // Back in play mode, the first pad plays the first pad's sound again.
        tap(pad(0));
        assertPlaying(RAW + R.raw.se01rtm_house);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The media library's URI of the file. */
    private static String songUri(File file) {
        Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {file.getPath()}, null);
        assertTrue(c.moveToFirst());
        String uri = SONGS + c.getLong(0);
        c.close();
        return uri;
    }

    private void open() {
        mSounder = Phone.launch(SounderActivity.class);
    }

    /** Leaves the sounder with Back and opens it again. */
    private void reopen() {
        mSounder.onBackPressed();
        Phone.idle();
        open();
    }

    private PlaySoundButton pad(int i) {
        return (PlaySoundButton) ((EqualGridLayout) mSounder.findViewById(R.id.container_sounder_soundplaybutton)).getChildAt(i);
    }

    private String label(int i) {
        return ((TextView) pad(i).findViewById(R.id.txt_sounder_playsound_soundsource)).getText().toString();
    }

    private String[] labels() {
        String[] labels = new String[6];
        for (int i = 0; i < 6; i++) {
            labels[i] = label(i);
        }
        return labels;
    }

    /** Only the given pad shows its playing light (none for -1). */
    private void assertLight(int lit) {
        for (int i = 0; i < 6; i++) {
            assertEquals("pad " + i, i == lit, pad(i).findViewById(R.id.img_sounder_playsound_playinglight).getVisibility() == View.VISIBLE);
        }
    }

    /** The one sound that plays now comes from the given source (none for null). */
    private void assertPlaying(String expected) {
        DataSource source = null;
        for (MediaPlayer player : mPlayers) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                assertNull("two sounds at once", source);
                source = shadowOf(player).getDataSource();
            }
        }
        assertEquals(expected == null ? null : DataSource.toDataSource(expected), source);
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("soundpreferences", Context.MODE_PRIVATE);
    }

    /** A click on a view of the screen on top. */
    private void click(int id) {
        Phone.top().findViewById(id).performClick();
        Phone.idle();
    }

    /** A finger's tap on the middle of the view. */
    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0.5f);
        touch(view, MotionEvent.ACTION_UP, 0.5f);
        Phone.idle();
    }

    /** One touch event at the given fraction of the view's width, halfway down, through its window. */
    private void touch(View view, int action, float across) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() * across,
                at[1] + view.getHeight() / 2f, 0);
        Phone.top().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The finger goes down on one pad and moves onto another; the system's drag session sends the
     * window its drag events, which the views route to the pad under the finger.
     */
    private void drag(View from, View to) {
        touch(from, MotionEvent.ACTION_DOWN, 0.5f);
        ViewRootImpl window = mSounder.getWindow().getDecorView().getViewRootImpl();
        int[] start = centre(from);
        int[] end = centre(to);
        dragEvent(window, DragEvent.ACTION_DRAG_STARTED, start);
        dragEvent(window, DragEvent.ACTION_DRAG_LOCATION, start);
        dragEvent(window, DragEvent.ACTION_DRAG_LOCATION, end);
        frames(300);
        dragEvent(window, DragEvent.ACTION_DROP, end);
        dragEvent(window, DragEvent.ACTION_DRAG_ENDED, end);
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void dragEvent(ViewRootImpl window, int action, int[] at) {
        window.dispatchDragEvent(DragEvent.obtain(action, at[0], at[1], 0, 0, 0, null, null, null, null, null,
                action == DragEvent.ACTION_DROP));
        Phone.idle();
    }

    /**
     * The screen draws frames for the given time: each frame moves the pads' slide animations on to
     * the frame's time, as drawing a view does.
     */
    private void frames(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            for (int i = 0; i < 6; i++) {
                Animation slide = pad(i).getAnimation();
                if (slide != null) {
                    slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
                }
            }
            Phone.run(50);
        }
    }
}
