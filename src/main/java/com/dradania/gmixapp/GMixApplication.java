package com.dradania.gmixapp;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application object. It holds what the service and the screens share: the one Settings
 * instance, the analytics tracker and whether the search screen is showing.
 */
public class GMixApplication extends Application {

    private Settings mSettings;
    private Tracker mTracker;
    // Written by the search screen, read by the service and the screens.
    private volatile boolean mSearchActivityVisible;

    synchronized public Settings getSettings() {
        if (mSettings == null) {
            mSettings = new Settings(this);
        }
        return mSettings;
    }

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public boolean isSearchActivityVisible() {
        return mSearchActivityVisible;
    }

    public void setSearchActivityVisible(boolean visible) {
        mSearchActivityVisible = visible;
    }
}
