/*
 * Shows the custom equalizer and reverb graphs as a child of the equalizer screen, and redraws
 * them on resume or whenever updateView is called. onCreateView caches the hosting GMixActivity,
 * its Settings and the two graph views.
 */
package com.dradania.gmixapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradania.gmixapp.view.CustomEq2dView;
import com.dradania.gmixapp.view.CustomSf2dView;

public class EqualizerCustomFragment extends GMixFragment {
    private static final String CATEGORY = "EQUALIZER_CUSTOM";

    protected GMixActivity mContext;
    protected Settings mSettings;
    private CustomEq2dView mEq2dView;
    private CustomSf2dView mSf2dView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getGMixActivity();
        View rootView = inflater.inflate(R.layout.fragment_equalizer_custom, container, false);
        mSettings = mContext.getSettings();

        mEq2dView = (CustomEq2dView) rootView.findViewById(R.id.eqsf_custom_eq_graph);
        mSf2dView = (CustomSf2dView) rootView.findViewById(R.id.eqsf_custom_sf_graph);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void disableUi() {
        // No operation
    }

    public void updateView() {
        LogUtil.v(CATEGORY, "updateView");
        // The graph fields stay null until onCreateView has run, so an earlier call to updateView
        // does nothing.
        if (mEq2dView != null && mSf2dView != null) {
            mEq2dView.updateView();
            mSf2dView.updateView();
        }
    }
}
