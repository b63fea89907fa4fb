/*
 * Declares a resync session: resync starts it, stopRecording ends capture, abort cancels it, and
 * the listener receives either a response string or an exception.
 */
package com.miderio.android.sdk.v1;

public interface LiveLyricsResync {
    public void setLiveLyricsResyncListener(LiveLyricsResyncListener listener);
    public void resync() throws LiveLyricsResyncException;
    public void stopRecording() throws LiveLyricsResyncException;
    public void abort();
    
    public interface LiveLyricsResyncListener {
        public void onResyncComplete(String response);
        public void onResyncError(Exception e);
    }
}
