/*
 * Decouples a ByteSink from its caller: write only enqueues onto an unbounded queue, and a drain
 * thread feeds the wrapped sink in order. A null write is queued as a zero-capacity sentinel,
 * which the drain thread turns back into write(null) before exiting. If the wrapped sink throws,
 * the thread stores the error and ends, and the next write rethrows it.
 */
package com.miderio.android.audio.pipeline;

import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSink;
import com.miderio.android.audio.util.LogTags;
import com.miderio.buffer.AudioBuffer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Wraps an ByteSink and serializes writes to a LinkedBlockingQueue and handled
 * by a separate reading thread. Useful when the destination's write method may
 * block.
 */
public class QueueingSink implements ByteSink {
	private static final String logTag = LogTags.tagFor(QueueingSink.class);
	/**
	 * Any buffer with capacity 0 is read as end of stream, not just this instance.
	 */
	private static final AudioBuffer endOfStream = new AudioBuffer(0);

	private QueueDrainThread worker;
	private final ByteSink destination;
	private final LinkedBlockingQueue<AudioBuffer> queue;
	private volatile boolean stopped;
	private volatile AudioException error;
	private CountDownLatch finished;

	public QueueingSink(ByteSink destination) {
		this.destination = destination;
		this.queue = new LinkedBlockingQueue<AudioBuffer>();
	}

	@Override
	public void start() throws AudioException {
		// The destination starts before the drain thread, so the first queued write reaches a
		// started sink.
		destination.start();
		finished = new CountDownLatch(1);
		worker = new QueueDrainThread();
		worker.start();
	}

	@Override
	public void stop() throws AudioException {
		if (!stopped) {
			stopped = true;
			if (worker != null) {
				worker.interrupt();
				worker = null;
			}
			// Queued buffers are dropped without being written or returned to a pool.
			queue.clear();
		}
		// destination.stop runs on every call to stop, not just the first.
		destination.stop();
	}

	@Override
	public void write(AudioBuffer buffer) throws AudioException {
		// After the drain thread failed, its error is thrown instead of queueing more.
		if (!stopped && error == null) {
			if (buffer != null) {
				queue.offer(buffer);
			} else {
				queue.offer(endOfStream);
			}
		} else if (error != null) {
			throw error;
		}
	}

	private boolean isEndOfStream(AudioBuffer b) {
		return b.capacity() == 0;
	}

	private class QueueDrainThread extends Thread {
		public QueueDrainThread() {
			super("QueueByteStreamProcessorThread");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					AudioBuffer buffer = queue.take();
					if (isEndOfStream(buffer)) {
						// Passing null on lets the wrapped sink end its stream; for example,
						// HttpStreamer closes its pipe.
						destination.write(null);
						break;
					} else {
						destination.write(buffer);
					}
				}
			} catch (InterruptedException e) {
				// someone called stop()
			} catch (AudioException e) {
				Log.e(logTag, "Error sending bytes to enclosed destination", e);
				error = e;
			}
			finished.countDown();
		}
	}
}
