/*
 * Shows the app name and installed version on an about screen, with a back button and a button
 * that opens the rotary switch settings. onCreate fills in the text once. onResume attaches the
 * two click listeners and disableUi detaches them, so the buttons respond only while their
 * listeners are attached.
 */
package com.dradania.gmixapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends GMixActivity {

    private Button mBackButton;
    private Button mWatchButton;
    private TextView mAppName;

    /**
     * Delegates to this activity's onBackPressed, so the button gets the same exit animation as
     * the system back key.
     */
    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AboutActivity.this.onBackPressed();
        }
    };

    private final View.OnClickListener mWatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRotarySwSettingsActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mBackButton = (Button) findViewById(R.id.button_about_back);
        mWatchButton = (Button) findViewById(R.id.button_about_watch);
        mAppName = (TextView) findViewById(R.id.text_about_app_name);
        // Starts empty so that, if the package lookup fails, the formatted text still receives a
        // version argument.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.i("about", "failed to get app version");
        }
        // The format resource receives the app name first and the version name second.
        String appName = String.format(getString(R.string.about_app_name), getString(R.string.app_name), versionName);
        mAppName.setText(appName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBackButton.setOnClickListener(mBackClickListener);
        mWatchButton.setOnClickListener(mWatchClickListener);
    }

    @Override
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
        mWatchButton.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default transition with the stay and slide_out_l_to_r animations as the
        // activity finishes.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
    }
}
