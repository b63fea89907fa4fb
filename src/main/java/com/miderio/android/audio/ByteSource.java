/*
 * Supplies audio buffers after open, and read returns null once no more data comes.
 */
package com.miderio.android.audio;

import com.miderio.buffer.AudioBuffer;

public interface ByteSource {
	void open() throws AudioException;

	void close() throws AudioException;

	AudioBuffer read() throws AudioException;
}
