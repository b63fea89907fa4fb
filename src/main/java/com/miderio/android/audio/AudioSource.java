package com.miderio.android.audio;

/**
 * A stage that turns the audio written to it into another form, such as an encoder, and passes
 * it on as a ByteSink would.
 */
public interface AudioSource extends ByteSink {
}
