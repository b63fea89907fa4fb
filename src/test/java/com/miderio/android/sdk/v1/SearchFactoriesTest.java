/*
 * Runs each public search of the SDK end to end: a raw PCM stream, a media file, a microphone
 * voice search, a live lyrics resync and a text search by album. RecognitionServer is started and
 * Microphone installed before each test, and the server is stopped after it. Listeners push either
 * the response string or the exception onto one queue, and reply() takes the next entry. Each test
 * then looks for track names in the returned XML.
 */
package com.miderio.android.sdk.v1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dradania.gmixapp.host.Microphone;
import com.dradania.gmixapp.host.RecognitionServer;
import com.miderio.android.sdk.v1.resync.AudioRecordResync;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each public search of the SDK, through its factory, against the recognition service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchFactoriesTest {
    private static final URI SEARCH = URI.create("http://search.midomi.com:443/v2/?method=search&type=identify");
    private static final String AGENT = "AppNumber=test";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Holds either a response String or an Exception from any listener; the blocking queue lets
     * the test thread wait for callbacks that may come from other threads.
     */
    private final BlockingQueue<Object> mReplies = new LinkedBlockingQueue<Object>();
    private final MusicSearch.MusicSearchListener mMusicListener = new MusicSearch.MusicSearchListener() {
        public void onSearchComplete(String response) { mReplies.add(response); }
        public void onSearchError(Exception e) { mReplies.add(e); }
    };

    @Before
    public void setUp() throws Exception {
        RecognitionServer.start();
        Microphone.install();
    }

    @After
    public void tearDown() {
        RecognitionServer.stop();
    }

    private String reply() throws InterruptedException {
        // poll gives null on timeout, which also fails the instanceof check, so a timeout and an
        // error both fail with the entry shown in the message.
        Object reply = mReplies.poll(20, TimeUnit.SECONDS);
        assertTrue("reply: " + reply, reply instanceof String);
        return (String) reply;
    }

    @Test
    public void stereoStreamIsResampledAndFound() throws Exception {
        // two seconds of a 494 Hz tone, 44100 Hz stereo
        ByteBuffer pcm = ByteBuffer.allocate(44100 * 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 44100 * 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 494 * i / 44100));
            // The same sample goes to both channels, little-endian by the buffer's order.
            pcm.putShort(v).putShort(v);
        }
        MusicSearch search = new MusicSearchFactory(SEARCH, AGENT)
                .newMusicSearch(mContext, new ByteArrayInputStream(pcm.array()), 44100, true);
        search.setMusicSearchListener(mMusicListener);
        search.search();
        String xml = reply();
        assertTrue(xml, xml.contains("track_name=\"Salt Wind\""));
        assertFalse(xml, xml.contains("Harbor Lights"));
    }

    @Test
    public void mediaFileIsDecodedAndFound() throws Exception {
        MusicSearch search = new MusicSearchFactory(SEARCH, AGENT).newMusicSearch(mContext, "stubs/media/03.wav");
        search.setMusicSearchListener(mMusicListener);
        search.search();
        String xml = reply();
        assertTrue(xml, xml.contains("track_name=\"Lantern Walk\" artist_name=\"Aoi Harbor\" album_name=\"Night Ferry\""));
    }

    @Test
    public void voiceSearchHearsTheMicrophone() throws Exception {
        // The song the microphone should hear is chosen through this property before the recorder
        // is created.
        System.setProperty(Microphone.WAV_PROPERTY, "stubs/media/05.wav");
        VoiceSearch search = new VoiceSearchFactory(SEARCH, AGENT).newVoiceSearch(AudioRecordFactory.newInstance());
        search.setVoiceSearchListener(new VoiceSearch.VoiceSearchListener() {
            public void onSearchComplete(String response) { mReplies.add(response); }
            public void onSearchError(Exception e) { mReplies.add(e); }
        });
        search.search();
        // Records for about 1.5 s before stopRecording; the answer is then taken from the queue.
        Thread.sleep(1500);
        search.stopRecording();
        assertTrue(reply().contains("track_name=\"Updraft\""));
    }

    @Test
    public void lyricsResyncHearsTheMicrophone() throws Exception {
        System.setProperty(Microphone.WAV_PROPERTY, "stubs/media/06.wav");
        LiveLyricsResync resync = new AudioRecordResync(mContext, SEARCH, AGENT, AudioRecordFactory.newInstance());
        resync.setLiveLyricsResyncListener(new LiveLyricsResync.LiveLyricsResyncListener() {
            public void onResyncComplete(String response) { mReplies.add(response); }
            public void onResyncError(Exception e) { mReplies.add(e); }
        });
        resync.resync();
        Thread.sleep(1500);
        resync.stopRecording();
        assertTrue(reply().contains("track_name=\"Paper Sky\""));
    }

    @Test
    public void textSearchFindsByAlbum() throws Exception {
        TextSearchRequest request = new TextSearchRequest();
        request.setSearchTerm("ferry");
        request.setTextType(TextSearchRequest.TextType.ALBUM);
        // The text API is built on the base /v2/ URI rather than the identify search URI, and exec
        // returns the reply directly instead of through a listener.
        String xml = new MideRioApiFactory(URI.create("http://search.midomi.com:443/v2/"), AGENT)
                .newMideRioApi().exec(request);
        assertTrue(xml, xml.contains("\"Lantern Walk\"") && xml.contains("\"Last Ferry Home\""));
        assertFalse(xml, xml.contains("Updraft"));
    }
}
