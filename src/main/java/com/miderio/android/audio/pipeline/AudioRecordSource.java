/*
 * Reads 16-bit PCM from an AudioRecord in chunks of at most 512 bytes and records a level for each
 * chunk. After open starts recording, the first read captures about 100 ms of audio and returns it
 * as an equal-length buffer of zeros; later reads return live data. pause and close share a lock
 * and the stopClaimed flag, so the recorder is stopped at most once. After either call, read
 * returns null, which StreamPump forwards as end of stream.
 */
package com.miderio.android.audio.pipeline;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.util.LogTags;
import com.miderio.android.audio.util.PcmLevelMeter;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.util.Arrays;

/**
 * ByteSource that reads from an AudioRecord.
 */
public class AudioRecordSource implements ControllableSource {
	private static final String logTag = LogTags.tagFor(AudioRecordSource.class);

	private final Object lock = new Object();
	private AudioRecord recorder;
	private int primeBytes;
	private final BufferPool pool;
	private final int sampleRate;
	private final boolean releaseOnClose;
	private boolean needsPrime;
	/**
	 * Only changed through claimStop under lock, so recorder.stop() runs at most once across
	 * pause and close.
	 */
	private boolean stopClaimed;
	private volatile int level;
	private volatile boolean closed;
	private volatile boolean paused;

	/**
	 * @param recorder
	 *            An AudioRecord that has been initialized and is ready to start
	 *            recording. Must be using ENCODING_PCM_16BIT.
	 * @param pool
	 *            A BufferPool for managing AudioBuffer allocations.
	 */
	public AudioRecordSource(AudioRecord recorder, BufferPool pool,
			boolean releaseOnClose) {
		if (recorder == null) {
			throw new IllegalArgumentException(
					"AudioRecord argument must not be null");
		} else if (recorder.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
			throw new IllegalArgumentException(
					"AudioRecord must have audio format of ENCODING_PCM_16BIT");
		}
		this.recorder = recorder;
		this.sampleRate = recorder.getSampleRate();
		this.pool = pool;
		this.needsPrime = true;
		this.releaseOnClose = releaseOnClose;
	}

	public AudioRecordSource(AudioRecord recorder, BufferPool pool) {
		this(recorder, pool, true);
	}

	@Override
	public void open() throws AudioException {
		recorder.startRecording();
		// needsPrime is only ever set to true, so every call to open arms a new priming read.
		if (needsPrime) {
			// priming with 100ms worth of signed 16-bit mono PCM data:
			primeBytes = (recorder.getSampleRate() / 10 * 1) * 2;
		}
	}

	@Override
	public void close() throws AudioException {
		// closed is set before taking the lock, so a concurrent read returns null without waiting
		// for the stop and release.
		closed = true;
		synchronized (lock) {
			if (recorder != null) {
				// The stop is skipped if pause already claimed it or if the recorder is not
				// recording.
				if (claimStop() && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
				if (releaseOnClose) {
					recorder.release();
				}
				// Nulling the recorder makes currentRecorder return null, so a read that already
				// passed the closed check reads nothing.
				recorder = null;
			}
		}
		if (releaseOnClose) {
			System.gc();
		}
	}

	@Override
	public AudioBuffer read() throws AudioException {
		if (closed || paused) {
			return null;
		}

		// readPrimeBytes returns null once priming is done, and then a fresh 512-byte chunk is
		// read.
		AudioBuffer buffer = readPrimeBytes();
		if (buffer == null) {
			buffer = pool.acquire(512);
			int bytesRead = 0;
			AudioRecord recorder = currentRecorder();
			if (recorder != null) {
				bytesRead = recorder.read(buffer.data, 0, 512);
			}
			// A result of zero, or a negative error code from AudioRecord.read, gives a null
			// buffer and level 0, which the pump treats as end of stream.
			if (bytesRead > 0) {
				buffer.setLength(bytesRead);
				level = PcmLevelMeter.measure(buffer.data, 0, bytesRead);
			} else {
				pool.release(buffer);
				buffer = null;
				level = 0;
			}
		}
		return buffer;
	}

	@Override
	public void pause() {
		if (closed) return;
		synchronized (lock) {
			if (recorder != null && claimStop()) {
				recorder.stop();
				// paused is set only when this call did the stop; read then returns null on every
				// later call.
				paused = true;
			}
		}
	}

	private AudioBuffer readPrimeBytes() {
		// Room for all the priming bytes: 100 ms at 44100 Hz is 8820.
		AudioBuffer buffer = pool.acquire(Math.max(4096, primeBytes));
		int totalRead = 0;
		// Reads in chunks of at most 4096 bytes, each into offset 0, until primeBytes reaches zero
		// or a read returns nothing; for example, 8820 bytes take reads of 4096, 4096 and 628.
		while (primeBytes > 0) {
			int bytesToRead = primeBytes > 4096 ? 4096
					: primeBytes;
			AudioRecord recorder = currentRecorder();
			if (recorder == null) {
				pool.release(buffer);
				return null;
			}
			int bytesRead = recorder.read(buffer.data, 0, bytesToRead);
			if (bytesRead > 0) {
				primeBytes -= bytesRead;
				totalRead += bytesRead;
			} else {
				break;
			}
		}
		if (totalRead > 0) {
			// The captured priming audio is discarded: the buffer is zeroed and returned with the
			// count that was read, so the first output is silence.
			Arrays.fill(buffer.data, (byte) 0);
			buffer.setLength(totalRead);
		} else {
			buffer = null;
		}
		return buffer;
	}

	private AudioRecord currentRecorder() {
		synchronized (lock) {
			return recorder;
		}
	}

	// Returns true only the first time it is called
	private boolean claimStop() {
		// Both callers hold lock, which keeps this check and set atomic.
		if (!stopClaimed) {
			stopClaimed = true;
			return true;
		} else {
			return false;
		}
	}

}
