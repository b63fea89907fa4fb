package com.miderio.android.sdk.v1.resync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the headset state that decides whether playback capture may be used, read from the
 * sticky headset-plug broadcast that every device keeps.
 */
class AudioStateMonitor {
    private final Context context;

    private AudioStateMonitor(Context context) {
        this.context = context;
    }

    static boolean isAvailable() {
        return true;
    }

    static AudioStateMonitor getInstance(Context context) {
        return new AudioStateMonitor(context);
    }

    String getState() {
        Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return plug != null && plug.getIntExtra("state", 0) == 1 ? "headset_plug" : "headset_unplug";
    }
}
