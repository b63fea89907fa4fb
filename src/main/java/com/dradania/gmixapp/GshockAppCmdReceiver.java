/*
 * Receives broadcasts carrying either of the two actions declared here and forwards them to
 * GMixService. The incoming intent is copied with its extras and redirected to the service class,
 * so the service gets the same extras, such as those under the key constants. Other actions are
 * ignored.
 */
package com.dradania.gmixapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GshockAppCmdReceiver extends BroadcastReceiver {
    static final String ACTION = "com.dradania.gshockplus.intent.action.GMIX";
    static final String ACTION_GMIX_CTRL_EVENT =
                        "com.dradania.gshockplus.intent.action.GMIX_CTRL_EVENT";

    static final String KEY_DEVICE_INFORMATION =
                        "com.dradania.gshockplus.intent.extra.DEVICE_INFORMATION";
    static final String KEY_COMMAND_ID =
                        "com.dradania.gshockplus.intent.extra.COMMAND_ID";
    static final String KEY_BUTTON_NUMBER =
                        "com.dradania.gshockplus.intent.extra.BUTTON_NUMBER";

    /**
     * Command codes expected under KEY_COMMAND_ID. This receiver does not inspect them.
     */
    static final int CMD_UNKNOWN = -1;
    static final int CMD_DISABLE_SONG_NOTIFICATION = 0;
    static final int CMD_ENABLE_SONG_NOTIFICATION = 1;
    static final int CMD_SEARCH_SONG = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION.equals(action) || ACTION_GMIX_CTRL_EVENT.equals(action)) {
            // The service is started first, and then startService delivers the copied intent.
            // Copying leaves the original broadcast intent unchanged when its target class is set.
            GMixService.startGMixService(context);
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, GMixService.class);
            context.startService(serviceIntent);
        }
    }
}
