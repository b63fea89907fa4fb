package com.miderio.android.audio.pipeline;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.util.PcmLevelMeter;
import com.miderio.buffer.AudioBuffer;

import java.io.InputStream;

public class CountingInputStreamSource extends InputStreamSource implements ControllableSource {

	private int lastCount;
	private final int chunkSize;
	
	public CountingInputStreamSource(InputStream stream, int chunkSize) {
		super(stream);
		this.chunkSize = chunkSize;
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
			// lastCount holds the level of the latest chunk and drops to 0 at end of stream.
			lastCount = PcmLevelMeter.measure(buffer.data, 0, buffer.length());
		} else {
			lastCount = 0;
		}
		return buffer;
	}

	/**
	 * Pausing has no effect; reads go on until the stream ends.
	 */
	@Override
	public void pause() {
	}
}
