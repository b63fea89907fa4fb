/*
 * Runs a resync over either the playback-capture source or the given AudioRecord, choosing once in
 * the constructor, with smoothing always on. The sample rate is always taken from the recorder,
 * and every instance shares one ThreadPriorityRunnable as the pump's start callback.
 */
package com.miderio.android.sdk.v1.resync;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

import com.miderio.android.audio.ByteSource;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.pipeline.AudioRecordSource;

import java.net.URI;

public class AudioRecordResync extends AbstractResync {

    private static final Runnable defaultRunnable = new ThreadPriorityRunnable();

    private final ControllableSource source;
    private final AudioRecord recorder;

    public AudioRecordResync(Context context, URI uri, String userAgent, AudioRecord recorder) {

        super(uri, userAgent, true);

		this.recorder = recorder;

        // Decided once at construction; the playback source needs API level ECLAIR or later and a
        // passing canUseForResync, otherwise the recorder is wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR &&
                PlaybackAudioSource.canUseForResync(context)) {
        	source = new PlaybackAudioSource(context, this.audioBuffers);
		} else {
        	source = new AudioRecordSource(recorder, this.audioBuffers);
		} 
        
    }

    @Override
    protected ByteSource createSource() {
        return source;
    }

    @Override
    protected int getSampleRate() {
        return recorder.getSampleRate();
    }

	@Override
	protected Runnable getStartTask() {
		return defaultRunnable;
	}
}
