package com.miderio.android.sdk.v1.resync;

import android.content.Context;

import com.miderio.android.audio.ControllableSource;
import com.miderio.android.audio.pipeline.CountingInputStreamSource;
import com.miderio.android.audio.util.LogTags;
import com.miderio.android.player.ffmpeg.AudioDecoder;
import com.miderio.android.player.ffmpeg.FFmpegAudioDecoder;
import com.miderio.android.sdk.v1.MusicSearchException;
import com.miderio.android.sdk.v1.PcmFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;

/**
 * Decodes up to 10 seconds of a media file into 8000 Hz mono PCM held in memory, then streams that
 * through the base search.
 */
public class FileResync extends BaseMusicSearch {

	private final static String logTag = LogTags.tagFor(FileResync.class);

	protected static final PcmFormat defaultFormat = PcmFormat.LinearS16LE;

	protected int sampleRate = 8000;
	protected PcmFormat format = defaultFormat;
	protected int channels = 1;

	protected CountingInputStreamSource pcmReader = null;

	protected Context context;
	protected String filePath;

	public FileResync(Context context, URI uri, String userAgent, String filePath) {
		super(context, uri, userAgent, false);
		this.context = context;
		this.filePath = filePath; // decoded in search()
	}

	@Override
	public void search() throws MusicSearchException {
		// decode the file and put the resulting pcm stream into pcmReader
		// so that createSource() can hand it out
		ByteArrayInputStream bais = decodeToStream(this.context, new File(this.filePath));
		if (bais != null) {
			// pcmReader stays null until search() runs, so createSource() returns null before
			// that.
			this.pcmReader = new CountingInputStreamSource(bais, this.sampleRate);
		}
		super.search();
	}

	protected ByteArrayInputStream decodeToStream(Context context, File inFile)
			throws MusicSearchException {
		int seconds = 10; // the preferable number of seconds to include in the stream
		long maxMs = seconds * 1000L;
		long bytesWritten = 0L; // total number of bytes written
		AudioDecoder audioDecoder = null;
		try {
			audioDecoder = new FFmpegAudioDecoder(context);

			audioDecoder.open(inFile);

			int bitSize = 0;
			if (format == PcmFormat.LinearS16LE) {
				bitSize = 16;
			} else if (format == PcmFormat.LinearS32LE) {
				bitSize = 32;
			} else {
				throw new MusicSearchException("Unknown pcm format value used: "
						+ format.toString());
			}

			audioDecoder.resample(sampleRate, channels, bitSize);

			long playTimeMs = audioDecoder.getAudioProperties().getDurationMs();

			long startTimeMs = 0L;

			// A file of 10 s or less is read whole from 0. Otherwise reading starts 1/5 of the way
			// in, moved back if needed so the window fits: 60000 ms starts at 12000, and 11000 ms
			// starts at 1000 instead of 2200.
			if (maxMs > playTimeMs) { // if we dont have enough desired play time, read the entire file
				maxMs = playTimeMs;
			} else {
				startTimeMs = (long) ((float) playTimeMs * 0.2f); // start reading at 1/5 of the way in the file
				if (startTimeMs + maxMs > playTimeMs) { // if we dont have enough to the end of the file, back up the startTimeMs so we have enough
					startTimeMs = playTimeMs - maxMs;
				}
			}

			// The byte rate leaves out the channel count, which matches mono output. With 16-bit
			// at 8000 Hz it is 16000 B/s, and 10000 ms gives 16000*10 + 1000 = 161000 bytes.
			int byteRate = sampleRate * (bitSize / 8);
			int byteBufferSize = byteRate * (((int) maxMs + 1) / 1000);
			byteBufferSize += 1000; // big enough for some rounding

			// This is only the starting capacity; the stream grows if more is written.
			ByteArrayOutputStream os = new ByteArrayOutputStream(byteBufferSize + 1);

			if (!audioDecoder.seekToMs(startTimeMs)) {
				throw new MusicSearchException("Failed to seek to file time offset: "
						+ startTimeMs + " ms");
			}

			AudioDecoder.AudioPacket packet = audioDecoder.getNextAudioPacket();
			long startPositionMs = packet.getPositionMs();
			long currentPositionMs = 0L;

			// Packets are written until one lands more than maxMs past the first; that last packet
			// is not written.
			do {
				bytesWritten += packet.getAudioBufferUsed();

				os.write(packet.getAudioBuffer(), 0, packet.getAudioBufferUsed());
				packet = audioDecoder.getNextAudioPacket();
				if (packet == null) break; // end of file
				if (packet.getPositionMs() - startPositionMs > maxMs) {
					currentPositionMs = packet.getPositionMs();
				}
			} while (currentPositionMs == 0);

			return new ByteArrayInputStream(os.toByteArray());
		} catch (Exception e) {
			throw new MusicSearchException("Failed audioDecoder open with: "
					+ e.toString(), e);
		} finally {
			// The decoder is released on every path.
			if (audioDecoder != null) {
				audioDecoder.release();
			}
		}
	}

	@Override
	protected ControllableSource createSource() {
		return this.pcmReader; // pcmReader was created in search() for us
	}

	@Override
	protected int getSampleRate() {
		return this.sampleRate;
	}

	@Override
	protected PcmFormat getFormat() {
		return this.format;
	}

	@Override
	protected int getChannelCount() {
		return this.channels;
	}

}
