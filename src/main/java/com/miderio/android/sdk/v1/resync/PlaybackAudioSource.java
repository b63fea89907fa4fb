/*
 * Reads PCM audio that the platform writes to a file during playback, mixes each frame down to
 * mono 16-bit and resamples it to 16000 Hz, returning one pool buffer per read. open sends a start
 * parameter through AudioManager, takes the sample rate, bit depth and channel count from data
 * files or build properties, and sets up buffers and the resampler. read tails the growing file,
 * waiting while it has no new bytes. pause and close send the stop parameter and make read return
 * null. Static helpers decide whether the source can be used; they load build properties once into
 * a static that open also reads as a fallback.
 */
package com.miderio.android.sdk.v1.resync;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.miderio.android.audio.AudioException;
import com.miderio.android.audio.ControllableSource;
import com.miderio.android.libspeex.SpeexResampler;
import com.miderio.buffer.AudioBuffer;
import com.miderio.buffer.BufferPool;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class PlaybackAudioSource implements ControllableSource {

    private final AudioManager audioManager;
    private final BufferPool bufferPool;

    private SpeexResampler resampler;
    private File pcmFile;
    private BufferedInputStream pcmStream;
    private ShortBuffer shortBuffer;
    /**
     * Trailing bytes of a partial frame from the last read, copied back to the front of rawBytes
     * so the next read completes the frame.
     */
    private byte[] leftoverBytes;
    private boolean hasLeftover;
    private int channelCount;

    /**
     * Running total of bytes consumed from the file; compared with the file length to detect that
     * no new data has arrived, and skipped over when the stream is reopened.
     */
    private int bytesRead;

    /**
     * rawBuffer receives file bytes and shortInputBuffer holds the mixed mono samples; both are
     * little-endian to match the decoded sample order.
     */
    private ByteBuffer rawBuffer, spareBuffer, shortInputBuffer;
    private byte[] rawBytes;
    private int bitDepth;

    /**
     * These flags are volatile so that writes from the thread calling close or pause are seen by a
     * thread looping in read.
     */
    private volatile boolean stopRequested;
    private volatile int gainPercent;
    private volatile boolean stopped;

    public PlaybackAudioSource(Context context, BufferPool bufferPool) {
    	this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bufferPool  = bufferPool;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
	public void open() throws AudioException {
    	// Audio manager parameters switch the capture routing on here; pause sends the
    	// matching stop parameter.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
    		// run is called directly rather than on a new thread, so the parameter is set
    		// synchronously before open continues.
    		new Runnable() {
    			@Override
    			public void run() {
    				audioManager.setParameters("active_ap=miderio,start"); 
    			}
    		}.run();
    	}

        pcmFile = new File("/data/audio/audioplay.pcm");
        rawBuffer = ByteBuffer.allocate(8192);
        spareBuffer = ByteBuffer.allocate(8192);
        rawBuffer.order(ByteOrder.LITTLE_ENDIAN);
        spareBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // rawBytes is rawBuffer's backing array, so stream reads land directly where the int and
        // short views decode them.
        rawBytes = rawBuffer.array();

        shortInputBuffer = ByteBuffer.allocate(8192);
        shortInputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The short view shares shortInputBuffer's bytes, and 8192 bytes hold 4096 mono samples;
        // its backing array is what the resampler reads.
        shortBuffer = shortInputBuffer.asShortBuffer();

        // Leftover state and the byte count are reset so a reopened source starts again from the
        // beginning of the file.
        hasLeftover = false;
        bytesRead = 0;
        
        // Blocks the calling thread for 500 ms after the start parameter, before the format files
        // are read.
        SystemClock.sleep(500);

        File sampleRateFile = new File("/data/audio/persist.htc.audio.pcm.samplerate");
        String line = null;
        //check if we have read permission
        if (sampleRateFile.exists() && sampleRateFile.canRead()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(sampleRateFile));
                line = in.readLine().trim();
            } catch (IOException ioe) {
                Log.e(logTag, "Can't read /data/audio/persist.htc.audio.pcm.samplerate");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {}
            }
        }

        // buildProperties is only filled by hasSampleRateProperty, so isSupported or
        // canUseForResync must have run before open().
        if (line == null) {
            line = buildProperties.getProperty("persist.htc.audio.pcm.samplerate");
        }
        // A value that is not an integer makes parseInt throw NumberFormatException out of open.
        int sampleRate = line != null ? Integer.parseInt(line) : 44100;

        File bitDepthFile = new File("/data/audio/persist.htc.audio.pcm.bitsize");
        line = null;
        if (bitDepthFile.exists() && bitDepthFile.canRead()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(bitDepthFile));
                line = in.readLine().trim();
            } catch (IOException ioe) {
                Log.e(logTag, "Can't read /data/audio/persist.htc.audio.pcm.bitsize");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {}
            }
        }

        if (line == null) {
            line = buildProperties.getProperty("persist.htc.audio.pcm.bitsize");
        }

        // read decodes 32 as 32-bit integer samples; any other value is decoded as 16-bit.
        bitDepth = line != null ? Integer.parseInt(line) : 16;

        File channelFile = new File("/data/audio/persist.htc.audio.pcm.channels");
        line = null;
        if (channelFile.exists() && channelFile.canRead()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(channelFile));
                line = in.readLine().trim();
            } catch (IOException ioe) {
                Log.e(logTag, "Can't read /data/audio/persist.htc.audio.pcm.channels");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioe) {}
            }
        }

        if (line == null) {
            line = buildProperties.getProperty("persist.htc.audio.pcm.channels");
        }

        channelCount = line != null ? Integer.parseInt(line) : 2;

        // The resampler takes one channel because read has already mixed the frames down;
        // output is always 16000 Hz.
        resampler = new SpeexResampler(1, sampleRate, 16000, 4);
        // The stream is opened lazily by read once the PCM file exists.
        pcmStream = null;

        gainPercent = 100;
    }

    @Override
    public void close() throws AudioException {
        // Set before pause so the file-wait loops in read, which check only this flag, exit on
        // their next poll.
        stopRequested = true;
        pause();
        try {
	        // The stream is still null if read never got as far as opening the file.
	        if (pcmStream != null) {
	            pcmStream.close();
	        }
        } catch (IOException ioe) {}
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
	public void pause() {
        // Set first so that read returns null from its next call on.
        stopped = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
    		new Runnable() {
    			@Override
    			public void run() {
    				audioManager.setParameters("active_ap=miderio,stop"); 
    			}
    		}.run();
    	}        
    }

    @Override
    public AudioBuffer read() throws AudioException {
    	// Once paused or closed, every call returns null; null is also returned when a read yields
    	// no bytes.
    	if (stopRequested || stopped) {
    		return null;
    	}
    	
        if (pcmStream == null) {
            // Polls every 500 ms until the file appears. Only stopRequested ends this wait;
            // pause alone does not.
            while (!pcmFile.exists()) {
                if (stopRequested) {
                    return null;
                }
                SystemClock.sleep(500);
            }
        	
        	try {
        		FileInputStream fis = new FileInputStream(pcmFile);
        		pcmStream = new BufferedInputStream(fis);
        	} catch (FileNotFoundException fnfe) {
        		throw new AudioException(fnfe);
        	}
        }

        boolean waited = false;
        // All bytes the file currently holds have been consumed, so this polls every 500 ms until
        // the file grows or a stop is requested.
        while (bytesRead == pcmFile.length()) {
            waited = true;
            if (stopRequested) {
                return null;
            }
            SystemClock.sleep(500);
        }

        // After a wait the file is reopened and the consumed bytes skipped, so data appended after
        // the old stream reached its end is read.
        if (waited) {
        	try {
        		FileInputStream fis = new FileInputStream(pcmFile);
        		if (pcmStream != null) {
        			pcmStream.close();
        		}
        		pcmStream = new BufferedInputStream(fis);
	            pcmStream.skip(bytesRead);
        	} catch (IOException ioe) {
        		throw new AudioException(ioe);
        	}
        }

        int readCount = 0;
        try {
        	// Reads into rawBytes after any leftover bytes placed at the front, never past the
        	// 8192-byte total.
        	readCount = pcmStream.read(rawBytes, hasLeftover ? leftoverBytes.length : 0, hasLeftover ? 8192-leftoverBytes.length : 8192);
        } catch (IOException ioe) {
        	throw new AudioException(ioe);
        }
    	bytesRead += readCount;
    	
        if (readCount > 0) {
            if (hasLeftover) {
                // Leftover bytes are counted so the frame arithmetic covers the whole filled
                // region of rawBytes.
                readCount += leftoverBytes.length;
            }
            // bytes that do not fill a whole frame are carried over to the next read
            int bytesLeft = readCount % (bitDepth / 8 * channelCount);
            int readableBytes;

            if (bytesLeft > 0) {
                hasLeftover = true;
                readableBytes = readCount - bytesLeft;
                leftoverBytes = new byte[bytesLeft];
                // Copies the last bytesLeft bytes of the filled region into leftoverBytes in their
                // original order.
                for (int i = 1; i < bytesLeft+1; i++) {
                    leftoverBytes[bytesLeft-i] = rawBytes[readCount-i];
                }
            } else {
                hasLeftover = false;
                readableBytes = readCount;
            }

            // Frame count: bitDepth/16*2 is the bytes per sample, 2 for 16-bit or 4 for 32-bit, so
            // 8188 bytes of 16-bit stereo give 8188/2/2 = 2047 frames.
            int toRead = readableBytes/(bitDepth/16*2)/channelCount;

            if (bitDepth == 32) {
                // A fresh view starts at index 0 on each call, so frames are decoded from the
                // start of rawBytes, where leftover bytes were placed.
                IntBuffer intBuffer = rawBuffer.asIntBuffer();
                for (int i = 0; i < toRead; i++) {
                    long sum = 0;
                    for (int c = 0; c < channelCount; c++) {
                        sum += intBuffer.get();
                    }
                    // Channels are summed in a long so adding several 32-bit samples cannot
                    // overflow before averaging.
                    int mono_int32 = (int) (sum / channelCount);
                    double mono_double = (double) mono_int32 / (double) Integer.MAX_VALUE;
                    // Scales by the ratio to Integer.MAX_VALUE, so a mono value of
                    // Integer.MAX_VALUE/2 becomes about 16383.
                    double normalized_pcm16_double = mono_double * (double) Short.MAX_VALUE;
                    // Absolute put keeps shortBuffer's position fixed, so samples always fill
                    // indices 0 to toRead-1.
                    shortBuffer.put(i, (short) (int) normalized_pcm16_double);
                }
            } else {
                ShortBuffer rawShortBuffer = rawBuffer.asShortBuffer();
                for (int i = 0; i < toRead; i++) {
                    int sum = 0;
                    for (int j = 0; j < channelCount; j++) {
                        sum += rawShortBuffer.get();
                    }
                    // Averages the channels, so left 1000 and right -200 give 400.
                    shortBuffer.put(i, (short) (sum / channelCount));
                }
            }

            // Sized at two bytes per input frame; the resampler is given toRead as the count for
            // both the input and the output array.
            AudioBuffer outBuffer = bufferPool.acquire(toRead*2);
            resampler.resample(shortInputBuffer.array(), toRead, outBuffer.data, toRead);
            // The length is set from the frames the resampler actually produced, at two bytes
            // each.
            outBuffer.setLength(resampler.getOutputFrames()*2);

            if (hasLeftover) {
                // Places the partial frame at the front of rawBytes, where the next stream read
                // appends after it.
                for (int i = 0; i < bytesLeft; i++) {
                    rawBytes[i] = leftoverBytes[i];
                }
            }

            return outBuffer;
        }

        return null;
    }

    private static final String logTag = PlaybackAudioSource.class.getSimpleName();
    /**
     * Loaded once and shared by every instance; open reads it as a fallback when a data file is
     * missing.
     */
    private static Properties buildProperties;

    private static boolean hasSampleRateProperty(Context context) {
        // Assigned before loading, so after a failed load later calls skip the file and test
        // whatever was loaded.
        if (buildProperties == null) {
            buildProperties = new Properties();
            {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(new File("/system/build.prop"));
                    buildProperties.load(inputStream);
                } catch (IOException ioe) {
                    Log.e(logTag, "Can't read /system/build.prop");
                    return false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
        }

        // True only when the build properties contain the sample-rate key.
        return buildProperties.containsKey("persist.htc.audio.pcm.samplerate");
    }

    public static boolean isSupported(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requires the FM state to be active, whereas canUseForResync requires it to be inactive.
        return hasSampleRateProperty(context) && isFmActive(audioManager);
    }

    private static boolean isFmActive(AudioManager audioManager) {
        // A local holder lets the anonymous Runnable hand back a result, since captured locals
        // must be effectively final; the Runnable runs synchronously on the calling thread.
        class Flag {
            public boolean value;
        }

        final Flag flag = new Flag();
        new Runnable() {
            @Override
            public void run() {
                String isFMActive = audioManager.getParameters("isFMActive");
                // Comparing from the literal gives false when getParameters returns null.
                flag.value = "true".equals(isFMActive);
            }
        }.run();

        return flag.value;
    }

    public static void startMicrophone(Context context) {
    	new Runnable() {
    		@Override
    		public void run() {
    	        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    			// Runs synchronously on the calling thread; stopMicrophone sends the matching stop
    			// value the same way.
    			audioManager.setParameters("active_ap=miderio,micstart"); 
    		}
    	}.run();
    }

    public static void stopMicrophone(Context context) {
    	new Runnable() {
    		@Override
    		public void run() {
    	        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                audioManager.setParameters("active_ap=miderio,micstop");
            }
    	}.run();
    }

    /**
     * States in which the playback source is refused unless Bluetooth A2DP is on.
     */
    private static final List<String> excludedStates = Collections.unmodifiableList(
            Arrays.asList(
                    "headset_unplug",
                    "error_state",
                    "headset_indicator"
            )
    );

    public static boolean canUseForResync(Context context) {
        boolean canUse = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // All four checks must pass before the state is consulted: the sample-rate property is
        // present, the state monitor is available, music is playing and FM is inactive.
        if (hasSampleRateProperty(context) &&
                AudioStateMonitor.isAvailable() &&
                audioManager.isMusicActive() &&
                !isFmActive(audioManager)) {
            String state = AudioStateMonitor.getInstance(context).getState();
            // For example, state headset_unplug with A2DP off gives false, while any state not in
            // the list gives true.
            canUse = !excludedStates.contains(state) || audioManager.isBluetoothA2dpOn();
        }

        return canUse;
    }
}
