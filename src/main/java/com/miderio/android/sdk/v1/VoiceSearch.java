/*
 * Declares a voice search session that is started, stopped or aborted, and that reports a response
 * string or an exception to its listener.
 */
package com.miderio.android.sdk.v1;

public interface VoiceSearch {

    public void setVoiceSearchListener(VoiceSearchListener listener);
    public void search() throws VoiceSearchException;
    public void stopRecording() throws VoiceSearchException;
    public void abort();
    
    public interface VoiceSearchListener {
        public void onSearchComplete(String response);
        public void onSearchError(Exception e);
    }

}
