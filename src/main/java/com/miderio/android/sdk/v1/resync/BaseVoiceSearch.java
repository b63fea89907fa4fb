/*
 * Builds and runs a voice search pipeline. search() checks the subclass's sample rate and wires
 * the source through a StreamPump into a Speex encoder, then a QueueingSink, then an HttpStreamer,
 * keeping the pieces in session. stopRecording and abort act on that session and do nothing before
 * search has run. A server response stops the pump before the result is reported, while a server
 * error stops only the queue before the error is reported.
 */
package com.miderio.android.sdk.v1.resync;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSource;
import com.miderio.android.audio.StreamPump;
import com.miderio.android.audio.pipeline.HttpStreamer;
import com.miderio.android.audio.pipeline.QueueingSink;
import com.miderio.android.audio.pipeline.SpeexEncoderSink;
import com.miderio.android.sdk.v1.VoiceSearch;
import com.miderio.android.sdk.v1.VoiceSearchException;
import com.miderio.buffer.BufferPool;

import java.net.URI;

import org.apache.http.Header;

public abstract class BaseVoiceSearch implements VoiceSearch {
    private final URI serverUri;
    private final String userAgent;
    protected final BufferPool bufferPool;

    private VoiceSearchListener listener;
    private VoicePipeline session;

    /**
     * @param serverUri URI the search is streamed to
     * @param userAgent User-Agent header value passed to the streamer
     */
    public BaseVoiceSearch(URI serverUri, String userAgent) {
        this.serverUri = serverUri;
        this.userAgent = userAgent;
        this.bufferPool = new BufferPool(1024);
    }

    protected abstract ByteSource createSource();
    protected abstract int getSampleRate();
    protected abstract Runnable createStartTask();

    /**
     * Sets up a listener to receive callbacks for the various events that can occur during a
     * voice search.
     */
    @Override
    public void setVoiceSearchListener(VoiceSearchListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void search() throws VoiceSearchException {
        int sampleRate = getSampleRate();
        // This chain has no resampling step, so the encoder takes the subclass rate as is; a rate
        // such as 44100 throws here before any pipeline is built.
        if (sampleRate != 8000 && sampleRate != 16000) {
            throw new VoiceSearchException("Sample rate for voice searches must be 8000 or 16000");
        }

        // create a pipeline with callbacks for the server response
        VoicePipeline pipeline = new VoicePipeline();
        pipeline.streamer = new HttpStreamer(serverUri, userAgent, bufferPool);
        pipeline.streamer.setResponseListener(new VoiceCompleteListener());
        pipeline.streamer.setErrorListener(new VoiceErrorListener());

        // queue the encoded audio ahead of the streamer
        pipeline.queue = new QueueingSink(pipeline.streamer);

        // The rate is read again here, so the check above holds only if getSampleRate returns the
        // same value on both calls.
        SpeexEncoderSink encoderSink = new SpeexEncoderSink(getSampleRate(), 10, pipeline.queue, bufferPool);
        pipeline.source = createSource();

        // create the processing chain and get it started
        pipeline.chain = new StreamPump();
        pipeline.chain.setStartCallback(createStartTask());
        pipeline.chain.setSource(pipeline.source);
        pipeline.chain.setDestination(encoderSink);

        try {
            // Session is set before start so that abort and the listeners reach this pipeline even
            // if they run while the pump is starting; a failed start is reported to the listener
            // instead of being thrown, and session stays set.
            session = pipeline;
            session.chain.start();
        } catch (Exception ex) {
            if (listener != null) {
                listener.onSearchError(ex);
            }
        }
    }
    
    @Override
    public void stopRecording() throws VoiceSearchException {
        if (session != null && session.source != null) {
            try {
                // Closing the source ends the audio the pump reads, while the rest of the chain
                // keeps running; an AudioException from close is ignored.
                session.source.close();
            } catch (AudioException ignored) {}
        }
    }

    @Override
    public void abort() {
        if (session != null) {
            try {
                // Session is not cleared, so calling abort again calls stop on the same pump
                // again.
                session.chain.stop();
            } catch (AudioException ignored) {}
        }
    }

    private class VoiceCompleteListener implements HttpStreamer.ResponseListener {
        @Override
        public void onResponse(Header[] responseHeaders, String content) {
            // Stops the pump before the listener sees the result.
            abort();

            if (listener != null) {
                listener.onSearchComplete(content);
            }
        }
    }

    private class VoiceErrorListener implements HttpStreamer.ErrorListener {
        @Override
        public void onError(String message, Exception ex) {
            // Stops the queue rather than the pump; any exception from it is swallowed so that the
            // listener is still told of the error.
            try {
               if (session != null) {
                   session.queue.stop();
               }
            } catch (Exception ignored) {
            }

            if (listener != null) {
                listener.onSearchError(ex);
            }
        }
    }

    /**
     * Holds the parts that stopRecording, abort and the error listener need after search returns.
     */
    private class VoicePipeline {
        public QueueingSink queue;
        public HttpStreamer streamer;
        public ByteSource source;
        public StreamPump chain;
    }
}
