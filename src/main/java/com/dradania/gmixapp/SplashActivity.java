/*
 * Shows a splash layout, then opens MusicPlayerActivity at once or after one second, and finishes
 * itself when that activity returns. The immediate path runs from onCreate or onNewIntent when the
 * show_player_direct extra is true or GMixService reports it is running. It sets
 * mShowMusicDirectly so that onResume schedules nothing. Otherwise onResume posts a delayed task
 * on mHandler and onPause cancels it. Leaving within the second stops the launch, and coming back
 * restarts the full delay.
 */
package com.dradania.gmixapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

    public static final String EXT_KEY_SHOW_PLAYER_DIRECT = "show_player_direct";

    /**
     * Request code checked in onActivityResult; both the immediate and the delayed launch use it.
     */
    private static final int REQUEST_SHOW_PLAYER = 1;
    /**
     * Delay in milliseconds before the player opens.
     */
    private static final long DURATION = 1000;

    private Handler mHandler;
    private Runnable mShowPlayerTask;
    /**
     * Set once a direct launch starts and never cleared here, so later onResume calls schedule no
     * delayed launch.
     */
    private boolean mShowMusicDirectly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mHandler = new Handler();

        boolean showPlayerDirect = false;
        Intent intent = getIntent();
        if (intent.hasExtra(EXT_KEY_SHOW_PLAYER_DIRECT)) {
            showPlayerDirect = intent.getBooleanExtra(EXT_KEY_SHOW_PLAYER_DIRECT, false);
        }
        if (showPlayerDirect == false) {
            // Even with the extra absent or false, the player opens straight away while the
            // service runs.
            showPlayerDirect = GMixService.isGMixServiceRunning(getApplicationContext());
        }
        if (showPlayerDirect) {
            Intent launchIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
            mShowMusicDirectly = true;
            startActivityForResult(launchIntent, REQUEST_SHOW_PLAYER);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean showPlayerDirect = false;
        if (intent.hasExtra(EXT_KEY_SHOW_PLAYER_DIRECT)) {
            showPlayerDirect = intent.getBooleanExtra(EXT_KEY_SHOW_PLAYER_DIRECT, false);
        }
        // Same decision as onCreate, for an intent delivered to the existing instance. onResume
        // runs after this, so setting the flag first keeps it from scheduling a second launch.
        if (showPlayerDirect == false) {
            showPlayerDirect = GMixService.isGMixServiceRunning(getApplicationContext());
        }
        if (showPlayerDirect) {
            Intent launchIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
            mShowMusicDirectly = true;
            startActivityForResult(launchIntent, REQUEST_SHOW_PLAYER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the player, whatever the resultCode, closes the splash.
        if (requestCode == REQUEST_SHOW_PLAYER) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelShowPlayerTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any leftover task first, so resuming more than once never leaves two posts
        // pending.
        cancelShowPlayerTask();
        if (mShowMusicDirectly == false) {
            mShowPlayerTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (SplashActivity.this) {
                        // The check and the clearing run under the same lock as
                        // cancelShowPlayerTask, so a task that was cancelled or has already run
                        // starts nothing.
                        if (mShowPlayerTask != null) {
                            mShowPlayerTask = null;
                            final Intent intent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
                            startActivityForResult(intent, REQUEST_SHOW_PLAYER);
                        }
                    }
                }
            };
            mHandler.postDelayed(mShowPlayerTask, DURATION);
        }
    }

    /**
     * Removes the pending post and nulls the field; does nothing when no task is scheduled.
     */
    private synchronized void cancelShowPlayerTask() {
        if (mShowPlayerTask != null) {
            mHandler.removeCallbacks(mShowPlayerTask);
            mShowPlayerTask = null;
        }
    }

}
