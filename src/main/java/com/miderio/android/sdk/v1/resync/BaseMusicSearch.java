package com.miderio.android.sdk.v1.resync;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.StreamPump;
import com.miderio.android.audio.pipeline.AudioRecordSource;
import com.miderio.android.audio.pipeline.HttpStreamer;
import com.miderio.android.audio.pipeline.QueueingSink;
import com.miderio.android.audio.pipeline.ResamplingSink;
import com.miderio.android.audio.pipeline.SpeexEncoderSink;
import com.miderio.android.audio.util.LogTags;
import com.miderio.android.sdk.v1.MusicSearch;
import com.miderio.android.sdk.v1.MusicSearchException;
import com.miderio.android.sdk.v1.PcmFormat;
import com.miderio.buffer.BufferPool;

import java.net.URI;

import org.apache.http.Header;

/**
 * Shared logic for music searches. Subclasses supply the audio source and describe its format.
 */
public abstract class BaseMusicSearch implements MusicSearch {

    private static final String logTag = LogTags.tagFor(BaseMusicSearch.class);

    private final Context context;

    private final URI serverUri;
    private final String userAgent;
    private final boolean smoothingEnabled;
    protected final BufferPool bufferPool;

    private MusicSearchListener listener;
    private Pipeline session;

    /**
     * @param serverUri URI the search is streamed to
     * @param userAgent User-Agent header value passed to the streamer
     * @param smoothingEnabled If true, audio is queued before it reaches the streamer
     */
    public BaseMusicSearch(Context context, URI serverUri, String userAgent, boolean smoothingEnabled) {
        this.context = context;
        this.serverUri = serverUri;
        this.userAgent = userAgent;
        this.smoothingEnabled = smoothingEnabled;
        // One pool serves the streamer, the encoder, the resampler and subclass sources.
        this.bufferPool = new BufferPool(1024);
    }

    protected abstract ControllableSource createSource();
    protected abstract int getSampleRate();
    protected abstract PcmFormat getFormat();
    protected abstract int getChannelCount();

    /**
     * Task handed to the stream pump as its start callback; none by default.
     */
    protected Runnable createStartTask() {
        return null;
    }

    /**
     * Sets up a listener to receive callbacks for the various events that can occur during a
     * music search.
     */
    @Override
    public void setMusicSearchListener(MusicSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void search() throws MusicSearchException {
        Pipeline pipeline = new Pipeline();

        // add search result callback on base search streamer and build pipeline around it
        pipeline.head = new HttpStreamer(serverUri, userAgent, bufferPool);
        ((HttpStreamer) pipeline.head).setResponseListener(new SearchCompleteListener());
        ((HttpStreamer) pipeline.head).setErrorListener(new SearchErrorListener());

        // queue the audio ahead of the streamer when requested
        if (smoothingEnabled) {
            pipeline.head = new QueueingSink(pipeline.head);
        }

        // add resampling and encoding filters as needed
        int sampleRate = getSampleRate();
        boolean resampling = needsResampling();
        int encoderRate = sampleRate;
        if (resampling) {
            encoderRate = 16000; // resampled audio is encoded at 16 kHz
        }

        // The encoder wraps the current head, so encoded audio reaches the queue when there is
        // one, otherwise the streamer. It encodes at the source rate, or at 16000 Hz when a
        // resampler feeds it.
        pipeline.head = new SpeexEncoderSink(encoderRate, 10, pipeline.head, bufferPool);
        if (resampling) {
            // Added last, so it sits first after the source: source, resampler, encoder, optional
            // queue, streamer. For example, 44100 Hz stereo becomes 16000 Hz before encoding.
            pipeline.head = new ResamplingSink(getChannelCount(), getFormat().wrapped, sampleRate, 16000, 4, pipeline.head, bufferPool);
        }

        pipeline.source = createSource();

        // create the processing chain and get it started
        pipeline.chain = new StreamPump();
        pipeline.chain.setStartCallback(createStartTask());
        pipeline.chain.setSource(pipeline.source);
        pipeline.chain.setDestination(pipeline.head);

        // Stored before start so that stopRecording, abort and the response callbacks can reach
        // this pipeline.
        session = pipeline;

        // Runs before start. releaseAudio runs in abort, which every end of the search reaches,
        // as start only sets the pump going.
        prepareAudio(pipeline.source);
        try {
            session.chain.start();
        } catch (Exception ex) {
            if (listener != null) {
                listener.onSearchError(ex);
            }
        }
    }

    /**
     * On Android 2.0 or later, tells the AudioManager that the microphone is about to be used
     * when the source records from it.
     */
    public void prepareAudio(ControllableSource source) {
        // Only sources that record from the microphone touch the AudioManager. Other sources pass
        // through untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR &&
                PlaybackAudioSource.isSupported(context)){
            if(source instanceof AudioRecordSource){
                PlaybackAudioSource.startMicrophone(context);
            }
        }
    }

    /**
     * On Android 2.0 or later, tells the AudioManager that the microphone is no longer used
     * when the source recorded from it.
     *
     * @param source ControllableSource the search read its audio from
     */
    public void releaseAudio(ControllableSource source) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR &&
                PlaybackAudioSource.isSupported(context)){
            if(source instanceof AudioRecordSource){
                PlaybackAudioSource.stopMicrophone(context);
                Log.d(logTag, "Calling AudioManager active_ap=miderio,micstop");
            }
        }
    }
    
    @Override
    public void stopRecording() throws MusicSearchException {
        if (session != null && session.source != null) {
            // Only the source is paused. The pump and streamer keep running, so the pending search
            // can still complete.
            session.source.pause();
        }
    }

    @Override
    public void abort() {
        if (session != null) {
            try {
                // Stop errors are ignored. Before any search this does nothing.
                session.chain.stop();
            } catch (AudioException ignored) {}
            releaseAudio(session.source);
        }
    }

    private boolean needsResampling() {
        int rate        = getSampleRate();
        PcmFormat fmt   = getFormat();
        int channels    = getChannelCount();

        // No resampling is needed only for 8000 or 16000 Hz, LinearS16LE, mono audio. && binds
        // tighter than ||. For example, 16000 Hz mono LinearS16LE gives false, while 8000 Hz
        // stereo or 22050 Hz mono gives true.
        return rate != 8000 && rate != 16000
            || fmt != PcmFormat.LinearS16LE
            || channels > 1;
    }

    /**
     * On completion of a search, stops the search and reports the result.
     */
    private class SearchCompleteListener implements HttpStreamer.ResponseListener {
        @Override
        public void onResponse(Header[] responseHeaders, String content) {
            // The chain is stopped before the result is reported, so no more audio is sent once a
            // result arrives.
            abort();

            if (listener != null) {
                listener.onSearchComplete(content);
            }
        }
    }

    /**
     * On failure of a search, stops the search and reports the error.
     */
    private class SearchErrorListener implements HttpStreamer.ErrorListener {
        @Override
        public void onError(String message, Exception ex) {
            // The chain is stopped first, then the error is passed on. The message itself is not
            // forwarded.
            abort();

            if (listener != null) {
                listener.onSearchError(ex);
            }
        }
    }

    private class Pipeline {
        public ControllableSource source;
        public StreamPump chain;
        public ByteSink head;
    }
}
