package com.miderio.android.sdk.v1.resync;

/**
 * Raises the calling thread to audio priority.
 */
public class ThreadPriorityRunnable implements Runnable {
    @Override
    public void run() {
        try {
            // Used as a stream pump start callback. If raising fails, the thread keeps its current
            // priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        } catch (Exception e) {
            // the thread keeps its current priority
        }
    }
}
