/*
 * Accepts audio buffers between start and stop; a null buffer marks the end of the stream.
 */
package com.miderio.android.audio;

import com.miderio.buffer.AudioBuffer;

public interface ByteSink {
	void start() throws AudioException;

	void write(AudioBuffer buffer) throws AudioException;

	void stop() throws AudioException;
}
