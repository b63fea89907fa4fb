package com.miderio.android.sdk.v1.resync;

import android.content.Context;

import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.pipeline.CountingInputStreamSource;
import com.miderio.android.sdk.v1.PcmFormat;

import java.io.InputStream;
import java.net.URI;

/**
 * Music search that streams PCM audio read from an input stream.
 */
public class StreamMusicSearch extends BaseMusicSearch {

    private final int sampleRate;
    private final PcmFormat format;
    private final int channels;
    private final CountingInputStreamSource source;

    /**
     * @param serverUri URI the search is streamed to
     * @param userAgent User-Agent header value passed to the streamer
     * @param stream Readable stream containing PCM audio data
     * @param sampleRate Data rate, in Hertz (Hz)
     * @param format Specific format within the PCM category
     * @param channels Number of channels
     * @param smoothingEnabled If true, audio is queued before it reaches the streamer
     */
    public StreamMusicSearch(Context context, URI serverUri, String userAgent, InputStream stream, int sampleRate, PcmFormat format, int channels, boolean smoothingEnabled) {
        super(context, serverUri, userAgent, smoothingEnabled);

        // These values decide resampling in the base class. For example, 44100 Hz stereo is
        // resampled to 16000 Hz mono before encoding.
        this.sampleRate = sampleRate;
        this.format = format;
        this.channels = channels;
        // Built once here. The source reads the given stream at the given sample rate.
        this.source = new CountingInputStreamSource(stream, sampleRate);
    }

    @Override
    protected ControllableSource createSource() {
        // Every call returns the same source, so every search on this object reads from the one
        // stream passed to the constructor.
        return source;
    }

    @Override
    protected int getSampleRate() {
        return sampleRate;
    }

    @Override
    protected PcmFormat getFormat() {
        return format;
    }

    @Override
    protected int getChannelCount() {
        return channels;
    }
}
