/*
 * Runs a voice search on audio from an AudioRecord. After the base search is set going, a worker
 * thread stops the recorder after 10 seconds, unless stopRecording or abort interrupts it first.
 */
package com.miderio.android.sdk.v1.resync;

import android.media.AudioRecord;

import com.miderio.android.audio.ByteSource;
import com.miderio.android.audio.pipeline.AudioRecordSource;
import com.miderio.android.sdk.v1.VoiceSearchException;

import java.net.URI;

public class RecordingVoiceSearch extends BaseVoiceSearch {
    /**
     * Shared by every instance, as it holds no state.
     */
    private static final Runnable priorityTask = new ThreadPriorityRunnable();

    private final AudioRecord recorder;
    private final AudioRecordSource audioSource;
    private Thread worker;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // An interrupt during this 10000 ms sleep skips recorder.stop.
                Thread.sleep(10000);
                recorder.stop();
            } catch (InterruptedException e) { }
        }
    };

    public RecordingVoiceSearch(URI serverUri, String userAgent, AudioRecord recorder) {
        super(serverUri, userAgent);

        this.recorder = recorder;
        // Built once here, so createSource hands out the same source on every search.
        this.audioSource = new AudioRecordSource(recorder, bufferPool);
    }

    @Override
    public void search() throws VoiceSearchException {
        // Throws on an unsupported rate before the timer starts; a failed pump start does not
        // throw, so the timer still starts.
        super.search();
        worker = new Thread(timeoutTask);
        worker.start();
    }

    @Override
    public void stopRecording() throws VoiceSearchException {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        super.stopRecording();
    }

    @Override
    public void abort() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        super.abort();
    }

    @Override
    protected ByteSource createSource() {
        return audioSource;
    }

    @Override
    protected int getSampleRate() {
        return recorder.getSampleRate();
    }

    @Override
    protected Runnable createStartTask() {
        return priorityTask;
    }
}
