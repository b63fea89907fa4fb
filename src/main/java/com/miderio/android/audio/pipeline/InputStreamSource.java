/*
 * Turns an InputStream into a ByteSource, returning each read as a pooled buffer of up to 8192
 * bytes. open does nothing. close closes the stream once, and after that read returns null.
 */
package com.miderio.android.audio.pipeline;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ByteSource;
import com.miderio.android.audio.util.LogTags;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source that reads bytes from an InputStream.
 */
public class InputStreamSource implements ByteSource {
	private static final String logTag = LogTags
			.tagFor(InputStreamSource.class);

	private final BufferPool pool;
	private final InputStream stream;
	private boolean closed;

	public InputStreamSource(InputStream stream) {
		this.stream = stream;
		// A minimum block size of 8192 makes every acquire return a buffer of at least 8192 bytes.
		this.pool = new BufferPool(8192);
	}

	@Override
	public void open() throws AudioException {
	}

	@Override
	public void close() throws AudioException {
		if (!closed) {
			closed = true;
			try {
				stream.close();
			} catch (IOException e) {
				throw new AudioException(e);
			}
		}
	}

	@Override
	public AudioBuffer read() throws AudioException {
		AudioBuffer buffer = null;
		if (!closed) {
			try {
				buffer = pool.acquire(8192);
				int bytesRead = stream.read(buffer.data);
				// End of stream (-1) and an empty read both yield null after the buffer is
				// returned to the pool.
				if (bytesRead > 0) {
					buffer.setLength(bytesRead);
				} else {
					pool.release(buffer);
					buffer = null;
				}
			} catch (IOException e) {
				// An IOException that arrives after close has been called yields null rather than
				// an error, so closing the stream under a blocked read ends the stream without an
				// exception.
				if (!closed) {
					throw new AudioException(e);
				}
			}
		}
		return buffer;
	}

}
