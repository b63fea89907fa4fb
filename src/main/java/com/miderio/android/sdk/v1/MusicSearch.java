/*
 * Declares a music search session that is started, stopped or aborted, and that reports a response
 * string or an exception to a listener.
 */
package com.miderio.android.sdk.v1;

public interface MusicSearch {
    public void setMusicSearchListener(MusicSearchListener listener);
    public void search() throws MusicSearchException;
    public void stopRecording() throws MusicSearchException;
    public void abort();
    
    public interface MusicSearchListener {
        public void onSearchComplete(String response);
        public void onSearchError(Exception e);
    }
}
