/*
 * Copies audio from a ByteSource to a ByteSink on one background thread. start first checks that
 * both ends are set. It then starts the sink, opens the source and launches the thread. The thread
 * reads and writes in a loop until one of these happens: stop is requested, the thread is
 * interrupted, the source returns null, or an AudioException is logged. stop interrupts the
 * thread, closes the source and then stops the sink.
 */
package com.miderio.android.audio;

import android.util.Log;

import com.miderio.android.audio.util.LogTags;
import com.miderio.buffer.AudioBuffer;

import java.util.concurrent.CountDownLatch;

/**
 * Pump bytes from an audio data source to a destination.
 */
public class StreamPump {
	private static final String logTag = LogTags.tagFor(StreamPump.class);

	private ByteSource source;
	private ByteSink destination;
	private Runnable startCallback;
	private volatile boolean stopped;
	private CountDownLatch finished;

	private Thread pumpThread;

	public void setSource(ByteSource source) {
		this.source = source;
	}

	public void setDestination(ByteSink destination) {
		this.destination = destination;
	}

	public void setStartCallback(Runnable startCallback) {
		this.startCallback = startCallback;
	}

	public void start() throws AudioException {
		if (this.source == null)
			throw new IllegalStateException(
					"Must set an audio source prior to calling start");
		if (this.destination == null)
			throw new IllegalStateException(
					"Must set an audio destination prior to calling start");

		finished = new CountDownLatch(1);
		// Starting the sink first means a failure there throws before the source is opened.
		destination.start();
		source.open();
		pumpThread = new PumpThread();
		pumpThread.start();
	}

	public void stop() throws AudioException {
		if (!stopped) {
			stopped = true;
			if (pumpThread != null) {
				pumpThread.interrupt();
				pumpThread = null;
			}
			source.close();
			destination.stop();
		}
	}

	private class PumpThread extends Thread {
		private final String tag = logTag + "."
				+ PumpThread.class.getSimpleName();

		private int bytesPumped = 0;

		public PumpThread() {
			super("BytePump");
		}

		@Override
		public void run() {

			// The callback runs on the pump thread, before the first read.
			if (startCallback != null) {
				startCallback.run();
			}

			try {

				AudioBuffer buffer = null;

				while (!stopped && !isInterrupted()) {

					buffer = source.read();
					// a null buffer is passed on to signal the end of the stream
					destination.write(buffer);

					if (buffer == null)
						break;

					bytesPumped += buffer.length();
					
				}
			} catch (AudioException e) {
				Log.e(tag, "Error while pumping bytes", e);
			}
			pumpThread = null;
			finished.countDown();
		}
	}
}
