package com.miderio.android.sdk.v1;

import com.miderio.android.audio.SampleFormat;

/**
 * PCM formats a caller may hand to a music search, each tied to the pipeline's sample format.
 */
public enum PcmFormat {
    LinearS16LE(SampleFormat.LinearS16LE),
    LinearS32LE(SampleFormat.LinearS32LE);

    public final SampleFormat wrapped;

    PcmFormat(SampleFormat wrapped) {
        this.wrapped = wrapped;
    }
}
