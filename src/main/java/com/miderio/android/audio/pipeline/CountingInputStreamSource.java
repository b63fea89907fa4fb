/*
 * Wraps InputStreamSource as a ControllableSource and records a level for each chunk read. open,
 * close and read defer to the base class, and read adds the level update. pause does nothing, so
 * the stream keeps being read.
 */
package com.miderio.android.audio.pipeline;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.util.PcmLevelMeter;
import com.miderio.buffer.AudioBuffer;

import java.io.InputStream;

public class CountingInputStreamSource extends InputStreamSource implements ControllableSource {

	private int level;
	private final int sampleRate;
	
	public CountingInputStreamSource(InputStream stream, int sampleRate) {
		super(stream);
		this.sampleRate = sampleRate;
	}

	@Override
	public void open() throws AudioException {
		super.open();
	}

	@Override
	public void close() throws AudioException {
		super.close();
	}

	@Override
	public AudioBuffer read() throws AudioException {
		AudioBuffer buffer = super.read();
		if (buffer != null) {
			// level is measured on the latest chunk and drops to 0 at end of stream.
			level = PcmLevelMeter.measure(buffer.data, 0, buffer.length());
		} else {
			level = 0;
		}
		return buffer;
	}

	@Override
	public void pause() {
	}
}
