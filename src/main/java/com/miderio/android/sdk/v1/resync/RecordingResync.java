/*
 * Builds a music search over either the playback-capture source or the given AudioRecord, chosen
 * once in the constructor, with smoothing on. It reports the sample rate, channel count and a
 * fixed 16-bit little-endian format to BaseMusicSearch from that choice. Every instance shares one
 * ThreadPriorityRunnable as its start task.
 */
package com.miderio.android.sdk.v1.resync;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.pipeline.AudioRecordSource;
import com.miderio.android.sdk.v1.PcmFormat;

import java.net.URI;

public class RecordingResync extends BaseMusicSearch {

    private static final Runnable defaultRunnable = new ThreadPriorityRunnable();

    private final AudioRecord recorder;
    private final ControllableSource source;

    public RecordingResync(Context context, URI uri, String userAgent, AudioRecord recorder) {
        super(context, uri, userAgent, true);

        this.recorder = recorder;

        // canUseForResync is evaluated only here, so a later change in playback or FM state does
        // not switch an instance's source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR &&
                PlaybackAudioSource.canUseForResync(context)) {
            // Shares the base class's buffer pool so the source's buffers come from the same pool
            // as the rest of the pipeline.
            source = new PlaybackAudioSource(context, this.bufferPool);
        } else {
            source = new AudioRecordSource(recorder, this.bufferPool);
        }
    }

    @Override
    protected ControllableSource createSource() {
        return source;
    }

    @Override
    protected int getSampleRate() {
        // Rate and channel count come from the recorder, unless the playback source is chosen,
        // which delivers mono 16-bit samples at 16000 Hz.
        return source instanceof PlaybackAudioSource ? 16000 : recorder.getSampleRate();
    }

    @Override
    protected Runnable createStartTask() {
        return defaultRunnable;
    }

    @Override
    protected PcmFormat getFormat() {
        // The same format is reported for both sources.
        return PcmFormat.LinearS16LE;
    }

    @Override
    protected int getChannelCount() {
        return source instanceof PlaybackAudioSource ? 1 : recorder.getChannelCount();
    }
}
