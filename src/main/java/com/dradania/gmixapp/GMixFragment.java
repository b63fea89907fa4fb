/*
 * Base fragment that routes each activity start through its host GMixActivity, so the host's
 * disableUi runs before navigation just as for the activity's own calls. getGMixActivity casts the
 * host, so the fragment must be attached to a GMixActivity when these methods run. disableUi and
 * onWatchButtonClick mirror the activity's hooks.
 */
package com.dradania.gmixapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

abstract class GMixFragment extends Fragment {
    public GMixActivity getGMixActivity() {
        return (GMixActivity)getActivity();
    }

    public abstract void disableUi();

    public boolean onWatchButtonClick(int button) {
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        getGMixActivity().startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        getGMixActivity().startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getGMixActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        getGMixActivity().startActivityForResult(intent, requestCode, options);
    }
}
