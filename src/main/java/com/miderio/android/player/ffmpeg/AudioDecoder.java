/*
 * Defines a decoder contract: open a file, read its duration, pull decoded packets one by one with
 * a position and a byte buffer, change the output format, seek in milliseconds, then release.
 */
package com.miderio.android.player.ffmpeg;

import java.io.File;

public interface AudioDecoder {

    public void open(File audioFile) throws AudioDecoderException;

    public AudioProperties getAudioProperties();

    public AudioPacket getNextAudioPacket();

    public void resample(int sampleRate, int numChannels, int sampleFormat);

    public boolean seekToMs(long position);

    public void release();


    interface AudioPacket {
        long getPositionMs();

        byte[] getAudioBuffer();

        int getAudioBufferUsed();
    }

    interface AudioProperties {
        long getDurationMs();
    }

    class AudioDecoderException extends Exception {
    }

}
