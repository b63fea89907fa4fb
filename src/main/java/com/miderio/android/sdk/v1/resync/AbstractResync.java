/*
 * Assembles and runs an audio pipeline that pumps samples from a subclass-supplied source through
 * Speex encoding, with an optional queue, into an HTTP streamer. The server's reply or any error
 * goes to the registered listener. Subclasses supply the source, the sample rate and an optional
 * start callback. Each resync call builds a fresh session and stores it, stopRecording closes that
 * session's source, and abort stops its pump. Both HTTP callbacks abort the session before
 * notifying the listener.
 */
package com.miderio.android.sdk.v1.resync;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.ByteSource;
import com.miderio.android.audio.StreamPump;
import com.miderio.android.audio.pipeline.HttpStreamer;
import com.miderio.android.audio.pipeline.QueueingSink;
import com.miderio.android.audio.pipeline.SpeexEncoderSink;
import com.miderio.android.sdk.v1.LiveLyricsResync;
import com.miderio.android.sdk.v1.LiveLyricsResyncException;
import com.miderio.buffer.BufferPool;

import java.net.URI;

import org.apache.http.Header;

public abstract class AbstractResync implements LiveLyricsResync {

    private final URI uri;
    private final String userAgent;
    private final boolean smoothingEnabled;
    private ResyncSession session;
    private LiveLyricsResyncListener listener;
    /**
     * Created once per instance and handed to the streamer, the encoder and, through subclasses,
     * the source, so every stage of every session draws from the same pool.
     */
    protected final BufferPool audioBuffers;

    public AbstractResync(URI uri, String userAgent, boolean smoothingEnabled) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.smoothingEnabled = smoothingEnabled;
        audioBuffers = new BufferPool(1024);
    }

    protected abstract ByteSource createSource();
    protected abstract int getSampleRate();

	/**
	 * The default gives the pump no start callback; setStartCallback receives null unless a
	 * subclass overrides this.
	 */
	protected Runnable getStartTask() {
		return null;
	}

    @Override
    public void setLiveLyricsResyncListener(LiveLyricsResyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void resync() throws LiveLyricsResyncException {
        int sampleRate = getSampleRate();
        // Checked before anything is built, so an unsupported rate such as 44100 throws and leaves
        // the stored session unchanged.
        if (sampleRate != 8000 && sampleRate != 16000) {
            throw new LiveLyricsResyncException("Sample rate for resync must be 8000 or 16000");
        }

        // Built as a local and published to the field only just before start, so stopRecording and
        // abort act on the newest session.
        ResyncSession session = new ResyncSession();
        
        HttpStreamer httpSink = new HttpStreamer(uri, userAgent, audioBuffers);

        httpSink.setResponseListener(new ResyncCompleteHandler());
        httpSink.setErrorListener(new ResyncErrorHandler());

        // The chain is built from the end backwards: each wrapper takes the previous sink as its
        // downstream, so data flows encoder, then the optional queue, then HTTP.
        session.chain = httpSink;

        if (smoothingEnabled) {
            session.chain = new QueueingSink(session.chain);
        }
        
        session.chain = new SpeexEncoderSink(getSampleRate(), 10, session.chain, audioBuffers);
        
        session.source = createSource();
        session.runner = new StreamPump();
        session.runner.setStartCallback(getStartTask());
        session.runner.setSource(session.source);
        session.runner.setDestination(session.chain);

        try {
            // Stored before start so the HTTP callbacks and abort can reach this session while it
            // runs; any earlier session reference is replaced.
            this.session = session;
        	this.session.runner.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onResyncError(e);
            }
        }
    }

    @Override
    public void stopRecording() throws LiveLyricsResyncException {
        // Only the source is closed, unlike abort, which stops the pump; close errors are ignored,
        // and nothing happens before the first resync.
        if (session != null && session.source != null) {
            try {
                session.source.close();
            } catch (AudioException e) {
            }
        }
    }

    @Override
    public void abort() {
        if (session != null) {
            try {
                session.runner.stop();
            } catch (AudioException e) {
            }
        }
    }

    /**
     * Groups the sink chain, source and pump of one resync call.
     */
    private class ResyncSession {
        public ByteSink chain;
        public ByteSource source;
        public StreamPump runner;
    }

    private class ResyncErrorHandler implements HttpStreamer.ErrorListener {
        @Override
        public void onError(String message, Exception e) {
            abort();
            if (listener != null) {
                listener.onResyncError(e);
            }
        }
    }

    private class ResyncCompleteHandler implements HttpStreamer.ResponseListener {

        @Override
        public void onResponse(Header[] headers, String responseBody) {
            // The session is aborted before the listener sees the response body.
            abort();
            if (listener != null) {
                listener.onResyncComplete(responseBody);
            }
        }
    }
}
