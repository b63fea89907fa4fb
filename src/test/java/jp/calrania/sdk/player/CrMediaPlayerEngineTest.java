/*
 * Tests drive a CrMediaPlayer over a generated 1.5 s tone that MediaStoreProvider serves from a
 * temporary folder, and read its listener callbacks as strings from a queue. setUp writes the WAV,
 * installs the media library on that folder, builds the track from its content URI and attaches
 * the listener before the track. Each test then calls player methods and waits on next() for the
 * expected order of events. The recording test checks the written WAV's header and samples against
 * the same sine formula that produced the song.
 */
package jp.calrania.sdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.dradania.gmixapp.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Playback, timing and recording of CrMediaPlayer on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrMediaPlayerEngineTest {
    /**
     * Sample rate in Hz; with mono 16-bit frames, one millisecond holds 8 frames, or 16 bytes.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Holds strings such as "PLAY", "STOP complete" or "recorded" plus an error code; the blocking
     * queue lets a test wait for a callback.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
    private File mWav;
    private CrMediaPlayer mPlayer;
    private CrMediaPlayer.Listener mListener;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mWav = mFolder.newFile("song.wav");
        // 1500 ms at 8000 Hz gives 12000 frames, or 24000 data bytes.
        writeWav(mWav, 1500);
        // Runs after the file exists because the provider reads the folder when it is created;
        // song.wav is the only WAV there, so it is inserted first and gets id 1, the id the URI
        // below names.
        MediaStoreProvider.install(mFolder.getRoot());

        CrMediaTrack track = new CrMediaTrack();
        assertTrue(track.initWithMediaUrl(Uri.parse("content://media/external/audio/media/1"), app));
        mPlayer = new CrMediaPlayer(app);
        mListener = new CrMediaPlayer.Listener() {
            public void onPlayStateChanged(CrMediaPlayer.PlaybackState state, boolean complete, CrMediaError err) {
                // State name, then " complete" when the track ended, then the error code when
                // there is one.
                mEvents.add(state + (complete ? " complete" : "") + (err != null ? " " + err.getCode() : ""));
            }
            public void onPrepareToPlayFinished(CrMediaError err) {
            }
            public void onRecordingFinished(CrMediaError err) {
                mEvents.add("recorded" + (err != null ? " " + err.getCode() : ""));
            }
            public void onStartFinalizationOfRecording() {
            }
        };
        mPlayer.setListener(mListener);
        mPlayer.setMusicTrack(track);
    }

    @After
    public void tearDown() {
        mPlayer.destroy();
    }

    @Test
    public void clockFollowsPlaySeekPauseUntilTheEndOfTheTrack() throws Exception {
        mPlayer.start();
        assertEquals("PLAY", next());
        Thread.sleep(200);
        // 200 ms of sleep should give at least 150 ms of clock, leaving slack for scheduling.
        assertTrue(mPlayer.getCurrentPosition() >= 150);

        mPlayer.pause();
        assertEquals("PAUSE", next());
        int held = mPlayer.getCurrentPosition();
        Thread.sleep(100);
        // While paused the position must not move.
        assertEquals(held, mPlayer.getCurrentPosition());

        mPlayer.seekTo(1200);
        // A seek while paused shows up in the position at once.
        assertEquals(1200, mPlayer.getCurrentPosition());
        mPlayer.start();
        long started = System.currentTimeMillis();
        assertEquals("PLAY", next());
        assertEquals("STOP complete", next());
        // 300 ms of song were left, but the end never comes sooner than 500 ms after a start
        assertTrue(System.currentTimeMillis() - started >= 500);
        assertFalse(mPlayer.isPlaying());
    }

    @Test
    public void aListenerSetAgainAfterItWasClearedHearsThePlayer() throws Exception {
        mPlayer.setListener(null);
        mPlayer.setListener(mListener);
        mPlayer.start();
        assertEquals("PLAY", next());
    }

    @Test
    public void anUnreadableTrackStopsWithAnErrorHalfASecondAfterItsStart() throws Exception {
        // Truncates the song to zero bytes; the same track is then set again, so start meets the
        // empty file.
        new FileOutputStream(mWav).close();
        mPlayer.setMusicTrack(mPlayer.getMusicTrack());
        long started = System.currentTimeMillis();
        mPlayer.start();
        assertEquals("PLAY", next());
        assertEquals("STOP " + CrMediaError.ILLEGAL_MEDIA_TRACK, next());
        assertTrue(System.currentTimeMillis() - started >= 500);
    }

    @Test
    public void aRecordingOfTheMusicLandsAsAWavWhenPlaybackStops() throws Exception {
        File dest = new File(mFolder.getRoot(), "take.wav");
        // Armed before start, so the take begins with playback at the seek position.
        mPlayer.standbyRecording(CrMediaPlayer.RecTrackType.MUSIC, dest.getPath(), CrMediaPlayer.RecTrackFormat.WAVE);
        mPlayer.seekTo(500);
        mPlayer.start();
        assertEquals("PLAY", next());
        Thread.sleep(300);
        mPlayer.stop();
        assertEquals("STOP", next());
        assertEquals("recorded", next());

        // the header's data size matches the file, and the samples are the song's from 0.5 s on
        RandomAccessFile in = new RandomAccessFile(dest, "r");
        byte[] bytes = new byte[(int) in.length()];
        in.readFully(bytes);
        in.close();
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 is the data chunk's byte count in a 44-byte header; two bytes per mono 16-bit
        // frame.
        int frames = wav.getInt(40) / 2;
        assertEquals(bytes.length - 44, frames * 2);
        // 300 ms of playback at 8000 Hz is at least 2400 frames.
        assertTrue(frames >= RATE * 3 / 10);
        // Checks every 97th frame; frame i of the take is song frame 4000 + i, since the seek went
        // to 500 ms.
        for (int i = 0; i < frames; i += 97) {
            assertEquals(sample(RATE / 2 + i), wav.getShort(44 + 2 * i));
        }

        // A take that cannot be moved to its destination is reported as failed.
        File nowhere = new File(mFolder.getRoot(), "missing/take.wav");
        // The folder "missing" is never created, so the finished take has nowhere to go.
        mPlayer.standbyRecording(CrMediaPlayer.RecTrackType.MUSIC, nowhere.getPath(), CrMediaPlayer.RecTrackFormat.WAVE);
        mPlayer.start();
        assertEquals("PLAY", next());
        Thread.sleep(100);
        mPlayer.stop();
        assertEquals("STOP", next());
        assertEquals("recorded " + CrMediaError.RECORDER_WRITE_FAILED, next());
        assertFalse(nowhere.exists());
    }

    private String next() throws InterruptedException {
        // Gives null after 3 s, so a missing event fails its assertEquals instead of hanging the
        // test.
        return mEvents.poll(3, TimeUnit.SECONDS);
    }

    private static short sample(int i) {
        // The amplitude 8000 fits in a short; the generator and the checks share this formula.
        return (short) (8000 * Math.sin(i * 0.05));
    }

    /** A mono 16-bit WAV of a tone. */
    private static void writeWav(File file, int ms) throws Exception {
        int frames = RATE * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus data bytes; the fmt chunk holds 16 bytes: PCM format 1, one
        // channel, the rate, byte rate RATE * 2, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort(sample(i));
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(b.array());
        out.close();
    }
}
