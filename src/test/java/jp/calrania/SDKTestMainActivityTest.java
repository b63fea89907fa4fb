/*
 * Drives the SDK test activity under Robolectric with a temporary media library. setUp copies the
 * song files into a temporary folder, adds two generated WAVs, installs the folder as the media
 * store, builds the activity and takes its CrMediaPlayer by reflection. Tests act through the
 * screen: pick answers a song button's ACTION_PICK request with a media-store row, slide sets seek
 * bars through accessibility, click presses views, and idle sleeps and then runs the main looper's
 * pending work. Assertions read both the views and the player.
 */
package jp.calrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.view.Menu;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradania.gmixapp.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.calrania.sdk.player.CrMediaPlayer;

/** The playback SDK's test screen on the engine stand-in, with the library's songs picked for it. */
@RunWith(RobolectricTestRunner.class)
public class SDKTestMainActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ActivityController<SDKTestMainActivity> mController;
    private SDKTestMainActivity mActivity;
    private CrMediaPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        // The library's songs plus two karaoke versions of "Harbor Lights" (2 s): one of about
        // the same length and one 3.5 s longer. Decoded files land beside the songs.
        File media = mFolder.getRoot();
        // The songs are copied rather than used in place, so decoded and recorded files land in
        // the temporary folder that the rule removes after each test.
        for (File song : new File("stubs/media").listFiles()) {
            Files.copy(song.toPath(), new File(media, song.getName()).toPath());
        }
        // Length in ms becomes data at 16 bytes per ms (8000 samples × 2 bytes / 1000), so 2100 ms
        // is 33600 bytes.
        writeSong(new File(media, "07.wav"), "Harbor Lights (Karaoke)", 2100);
        writeSong(new File(media, "08.wav"), "Harbor Lights (Inst)", 5500);
        MediaStoreProvider.install(media);

        mController = Robolectric.buildActivity(SDKTestMainActivity.class).setup();
        mActivity = mController.get();
        // player is a private field of the activity, so it is read by reflection.
        mPlayer = ReflectionHelpers.getField(mActivity, "player");
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy in lifecycle order; the closing test replaces mController, so
        // this tears down the rebuilt activity in that case.
        mController.pause().stop().destroy();
    }

    @Test
    public void pickingASongFindsItsKaraokeVersionOfTheSameLength() throws Exception {
        pickMusic("Harbor Lights");
        assertEquals("Harbor Lights", text(R.id.SongTitle1));
        assertEquals("Harbor Lights", mPlayer.getMusicTrack().getTitle());
        // the shorter-titled "(Inst)" would come first, but it is 3.5 s longer than the song
        assertEquals("Harbor Lights (Karaoke)", text(R.id.SongTitle2));
        assertEquals("Harbor Lights (Karaoke)", mPlayer.getKaraokeTrack().getTitle());
    }

    @Test
    public void karaokeAndNextTracksArePickedAndTheNextOneFollowsTheMusic() throws Exception {
        pickMusic("Harbor Lights");
        click(R.id.Song2);
        // Clicking Song2 alone leaves no karaoke track until a pick result arrives.
        assertNull(mPlayer.getKaraokeTrack());
        pick(R.id.Song2, "Harbor Lights (Inst)");
        assertEquals("Harbor Lights (Inst)", mPlayer.getKaraokeTrack().getTitle());
        pick(R.id.Song3, "Salt Wind");
        assertEquals("Salt Wind", text(R.id.SongTitle3));

        // 5.5 s is the longer track, so 33 % is 1.8 s: 0.2 s before the music ends
        slide(R.id.seek, 33);
        click(R.id.Play);
        // 700 ms from 1.8 s runs past the 2 s end of the music; a position under 1.8 s shows
        // playback went on from the start of the next track.
        idle(700);
        // without a next track it would have stopped at the end; now "Salt Wind" plays from 0
        assertTrue(mPlayer.isPlaying());
        assertTrue(mPlayer.getCurrentPosition() < 1800);
    }

    @Test
    public void playPauseAndStopShowThePosition() throws Exception {
        pickMusic("Last Ferry Home");
        assertEquals("カラオケトラック不検出", text(R.id.SongTitle2));
        SeekBar position = (SeekBar) mActivity.findViewById(R.id.seek);
        // Live playTimer threads are counted before Play, so the check after Pause is relative to
        // any left over from earlier tests in the same JVM.
        int timers = playTimers();
        click(R.id.Play);
        idle(400);
        assertTrue(position.getProgress() >= 5);
        // Pressing Play a second time while it plays; the timer check below then covers any timer
        // this press starts as well.
        click(R.id.Play); // again, while it plays

        click(R.id.Pause);
        idle(100);
        // Pause stops every position timer that Play started.
        for (int i = 0; i < 20 && playTimers() > timers; i++) {
            // Timer threads end asynchronously, so this waits up to 20 × 50 ms = 1 s for them to
            // go.
            Thread.sleep(50);
        }
        assertTrue(playTimers() <= timers);
        int shown = position.getProgress();
        idle(200);
        // Progress unchanged after another 200 ms shows that nothing still moves the bar.
        assertEquals(shown, position.getProgress());
        assertEquals(CrMediaPlayer.PlaybackState.PAUSE, mPlayer.getPlaybackState());

        slide(R.id.seek, 50);
        // 50 % of this track maps to 2000 ms.
        assertEquals(2000, mPlayer.getCurrentPosition());
        click(R.id.Stop);
        assertEquals(0, position.getProgress());
        assertEquals(CrMediaPlayer.PlaybackState.STOP, mPlayer.getPlaybackState());
    }

    /**
     * Counts live threads named playTimer across the whole JVM, since the test finds the position
     * timers by that name.
     */
    private static int playTimers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals("playTimer") && thread.isAlive() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void slidersAndChecksSetTheEngine() {
        slide(R.id.MasterVol, 50);
        slide(R.id.MusicVol, 80);
        slide(R.id.MicVol, 0);
        slide(R.id.VocalMix, 30);
        slide(R.id.seekBarMicRevLvl, 40);
        slide(R.id.seekBarMusicRevLvl, 60);
        slide(R.id.seekPlaybackSpeed, 70);
        slide(R.id.seekKeyOffset, 300);
        slide(R.id.SyncOffset, 60);
        click(R.id.VoCan);
        click(R.id.Mic);
        mActivity.findViewById(R.id.effect3).performClick();

        // Master at 50 gives 0.316 and music at 80 gives 0.690, so the volume sliders do not map
        // linearly, while vocal mix and the reverb levels at 30, 40 and 60 give 0.3, 0.4 and 0.6.
        assertEquals(0.316f, mPlayer.getMasterVolume(), 0.001f);
        assertEquals(0.690f, mPlayer.getMusicVolume(), 0.001f);
        assertEquals(0f, mPlayer.getMicVolume(), 0f);
        assertEquals(0.3f, mPlayer.getVocalMixLevel(), 0.001f);
        assertEquals(0.4f, mPlayer.getMicReverbLevel(), 0.001f);
        assertEquals(0.6f, mPlayer.getMusicReverbLevel(), 0.001f);
        assertEquals(120, mPlayer.getPlaybackSpeed());
        assertEquals("120%", text(R.id.textViewPlaybackSpeed));
        assertEquals(-200, mPlayer.getKeyOffset());
        assertEquals("-200", text(R.id.textViewKeyOffset));
        assertTrue(mPlayer.isVocalCanceling());
        assertTrue(mPlayer.isMicOn());
        assertEquals(CrMediaPlayer.ReverbType.HALL, mPlayer.getReverbType());
    }

    @Test
    public void musicMetersMoveWhileItPlays() throws Exception {
        pickMusic("Last Ferry Home");
        idle(100);
        assertEquals("", text(R.id.textIndicatorMusicL));
        click(R.id.Play);
        idle(200);
        // a tone at a quarter of full scale fills a quarter of the meter; there is no microphone
        assertEquals(16, text(R.id.textIndicatorMusicL).length());
        assertEquals(16, text(R.id.textIndicatorMusicR).length());
        assertEquals("", text(R.id.textIndicatorMic));
    }

    @Test
    public void decodeWritesTheTrackAsAWavBesideIt() throws Exception {
        pickMusic("Salt Wind");
        click(R.id.Song1Decode);
        // Decode names its output by appending .wav to the source file name.
        File wav = new File(mFolder.getRoot(), "02.wav.wav");
        assertEquals("Decode to " + wav.getPath(), ShadowToast.getTextOfLatestToast());
        // pcm compares only the data chunks, so header differences between the source and the
        // decoded WAV do not matter.
        assertTrue(Arrays.equals(pcm(new File(mFolder.getRoot(), "02.wav")), pcm(wav)));
    }

    @Test
    public void theOutputIsWrittenToAFileWhilePlaying() throws Exception {
        pickMusic("Salt Wind");
        click(R.id.RecStart);
        click(R.id.Play);
        idle(300);
        click(R.id.RecStop);
        byte[] song = pcm(new File(mFolder.getRoot(), "02.wav"));
        // The recording goes to record.wav in external storage, not beside the song.
        byte[] written = pcm(new File(Environment.getExternalStorageDirectory(), "record.wav"));
        // At least 16 × 250 = 4000 bytes must be written, and they must match the start of the
        // song's data.
        assertTrue(written.length >= 16 * 250);
        assertTrue(Arrays.equals(Arrays.copyOf(song, written.length), written));
    }

    @Test
    public void aMusicRecordingIsEncodedToAacWhenPlaybackStops() throws Exception {
        pickMusic("Salt Wind");
        File out = new File(mFolder.getRoot(), "take.m4a");
        mPlayer.standbyRecording(CrMediaPlayer.RecTrackType.MUSIC, out.getPath(), CrMediaPlayer.RecTrackFormat.AAC);
        click(R.id.Play);
        idle(300);
        click(R.id.Stop);
        // Waits up to 300 × 10 ms = 3 s for the encode to finish, idling the looper so the toast
        // can be shown.
        for (int i = 0; i < 300 && !ShadowToast.showedToast("Recording finished!"); i++) {
            idle(10);
        }
        assertTrue(ShadowToast.showedToast("Recording finished!"));
        // The temporary recordedaudio file in the external cache is gone once encoding ends.
        assertFalse(new File(mActivity.getExternalCacheDir(), "recordedaudio").exists());
        // Robolectric's codec passes the samples through and its muxer writes them as they come
        byte[] song = pcm(new File(mFolder.getRoot(), "02.wav"));
        byte[] muxed = Files.readAllBytes(out.toPath());
        assertTrue(muxed.length >= 16 * 250);
        assertTrue(Arrays.equals(Arrays.copyOf(song, muxed.length), muxed));
    }

    @Test
    public void optionsMenuSetsRatesAndTogglesTheEngine() {
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        assertEquals(16, menu.size());
        // clickMenuItem takes a menu item id; item 2 sets 22050 Hz and item 16 turns the engine
        // off, each confirmed by a toast.
        shadowOf(mActivity).clickMenuItem(2);
        assertEquals("Set to SR22050", ShadowToast.getTextOfLatestToast());
        assertEquals(22050, mPlayer.getSamplingRate());
        shadowOf(mActivity).clickMenuItem(16);
        assertEquals("SetEngineState(false)", ShadowToast.getTextOfLatestToast());
        assertFalse(mPlayer.debugGetEngineState());
    }

    @Test
    public void closingTheScreenReleasesTheEngine() throws Exception {
        pickMusic("Harbor Lights");
        click(R.id.Play);
        // Takes the activity through to destroy while it plays, then builds a fresh one; the new
        // activity's player must not be playing.
        mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(SDKTestMainActivity.class).setup();
        assertFalse(((CrMediaPlayer) ReflectionHelpers.getField(mController.get(), "player")).isPlaying());
    }

    /** Picks the music with Song1 and waits for the karaoke search that follows. */
    private void pickMusic(String title) throws InterruptedException {
        pick(R.id.Song1, title);
        // The karaoke search fills SongTitle2 when it ends, so this waits up to 300 × 10 ms = 3 s,
        // idling the looper each time.
        for (int i = 0; i < 300 && text(R.id.SongTitle2).isEmpty(); i++) {
            idle(10);
        }
    }

    /** Clicks a song button and answers its picker with the library's song of that title. */
    private void pick(int button, String title) {
        click(button);
        // The button starts the picker for a result; the request's data URI is the table that the
        // answer is looked up in.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // Finds the song's _ID by exact title in the same content URI that the picker asked for.
        Cursor c = mActivity.getContentResolver().query(request.getData(), new String[] {Media._ID},
                Media.TITLE + "=?", new String[] {title}, null);
        assertTrue(c.moveToFirst());
        Uri song = Uri.withAppendedPath(request.getData(), c.getString(0));
        c.close();
        // Delivers RESULT_OK with the row's URI, as a user's pick would.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(song));
    }

    private void click(int id) {
        assertTrue(mActivity.findViewById(id).performClick());
    }

    /** Moves a slider as a user would (through accessibility, which reports it as from the user). */
    private void slide(int id, int progress) {
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        assertTrue(mActivity.findViewById(id).performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Sleeping lets worker threads run, and idle then runs the main-looper tasks that are due,
        // such as those posted in the meantime.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes of a WAV file's data chunk. */
    private static byte[] pcm(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset; +8
        // skips the "data" id and its 4-byte size.
        int data = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        // The size is the little-endian int just before the data start, at data - 4.
        return Arrays.copyOfRange(bytes, data, data + ByteBuffer.wrap(bytes, data - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /** A silent 8 kHz mono WAV tagged as a song of the album "Coastline" by Aoi Harbor. */
    private static void writeSong(File file, String title, int ms) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        chunk(info, "INAM", (title + "\0").getBytes(StandardCharsets.UTF_8));
        chunk(info, "IART", "Aoi Harbor\0".getBytes(StandardCharsets.UTF_8));
        chunk(info, "IPRD", "Coastline\0".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        // fmt body: PCM format 1, 1 channel, 8000 Hz, 16000 bytes per second, block align 2, 16
        // bits per sample.
        chunk(wave, "fmt ", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).array());
        chunk(wave, "LIST", info.toByteArray());
        chunk(wave, "data", new byte[16 * ms]);
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        // The RIFF chunk wraps WAVE, so its size counts the WAVE id and every chunk after it.
        chunk(riff, "RIFF", wave.toByteArray());
        Files.write(file.toPath(), riff.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
        out.write(body);
        // RIFF chunks start on even offsets, so an odd body gets one pad byte that its size does
        // not count; for example, 08.wav's 21-byte title with its NUL is followed by a zero.
        if (body.length % 2 != 0) {
            out.write(0);
        }
    }
}
