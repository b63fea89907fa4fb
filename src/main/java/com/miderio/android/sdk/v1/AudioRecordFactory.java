/*
 * Finds, once at class load, a microphone sample rate that AudioRecord accepts, and then builds
 * recorders at that rate. The static block tries 16000 Hz unless the device model is listed, falls
 * back to 8000 Hz, keeps the rate the probe record reports and then frees it; createRecord sizes
 * the buffer and rejects rates the platform refuses.
 */
package com.miderio.android.sdk.v1;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

public class AudioRecordFactory {
    // Devices on which the preferred sample rate is not attempted
    private final static String[] unsupportedDevices = new String[] {
      "SGH-I997",
      "SGH-I897",
      "SGH-I896",
      "SGH-T959",
      "SGH-T959V/W",
      "SCH-I500",
      "SPH-D700",
      "SPH-I500",
      "SCH-I405",
      "SCH-I405H",
      "SCH-I405U",
      "SCH-R930",
      "SCH-R910",
      "SCH-R915",
      "SPH-M900",
    };
    private static int preferredRate = 16000;
    private static int fallbackRate = 8000; 
    /**
     * Zero when neither rate could be opened; getBestAvailableSampleRate returns it as is, and
     * newInstance passes it to createRecord.
     */
    private static int bestSampleRate;

    static {
        AudioRecord recorder = null;
    
        boolean tryPreferred = true;
        for (String unsupported : unsupportedDevices) {
            // A match on Build.DEVICE, ignoring case, skips the 16000 Hz attempt and goes straight
            // to 8000 Hz.
            if (unsupported.equalsIgnoreCase(Build.DEVICE)) tryPreferred = false;
        }
        if (tryPreferred) try {
            recorder = createRecord(preferredRate);
        } catch (AudioRecordException e) {
            Log.i("AudioRecordFactory", e.getMessage());
        }
        
        // Reached with null both when the preferred rate failed and when it was skipped for a
        // listed device.
        if (recorder == null) {
            try {
                recorder = createRecord(fallbackRate);
            } catch (AudioRecordException e) {
                Log.i("AudioRecordFactory", e.getMessage());
            }
        }
        
        if (recorder != null) {
            // Taken from the record itself rather than from the requested constant.
            bestSampleRate = recorder.getSampleRate();
            // The probe record is released at once so that its native resources are not held while
            // later records are created.
            recorder.release(); recorder = null; System.gc();
        } else {
            bestSampleRate = 0;
        }
        
        Log.i("AudioRecordFactory", "Best available sampling rate: " + bestSampleRate);
    }
    
    public static int getBestAvailableSampleRate() {
        return bestSampleRate;
    }

    public static AudioRecord newInstance() throws AudioRecordException {
        return createRecord(bestSampleRate);
    }

    private static AudioRecord createRecord(int sampleRate) throws AudioRecordException {
        
        // This is the buffer size we'd like to have if possible.
        // We'll either OK it, or use the minimum if it's more.
        // It's based on a buffer of 10 seconds, sample size of 2, and the sample rate..
        int desiredBufferSize = sampleRate * 10 * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        // getMinBufferSize signals an unsupported rate with an error code instead of throwing, so
        // both codes become the exception that the probe catches.
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
            throw new AudioRecordException("AudioRecord does not support sample rate " + sampleRate);
        }
        // At 16000 Hz this is max(min, 320000); at 8000 Hz it is max(min, 160000).
        int actualBufferSize = Math.max(minBufferSize, desiredBufferSize);
                                        
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, actualBufferSize);
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // The record that failed still holds its native resources.
            if (audioRecord != null) {
                audioRecord.release();
            }
            throw new AudioRecordException("Can't create a new AudioRecord @ " + sampleRate + "Hz");
        }

        return audioRecord;
    }

    public static class AudioRecordException extends Exception {
        public AudioRecordException() {
            super();
        }
        
        public AudioRecordException(String message, Throwable cause) {
            super(message, cause);
        }

        public AudioRecordException(String message) {
            super(message);
        }

        public AudioRecordException(Throwable cause) {
            super(cause);
        }
    }
}
