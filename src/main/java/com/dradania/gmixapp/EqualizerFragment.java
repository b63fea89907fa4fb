/*
 * Hosts the equalizer screen, where a radio group switches the container R.id.eqsf_fragment
 * between a preset child and a custom child. Buttons open the setting list, reset values, open the
 * save screen, go back or open the rotary switch settings. Switching mode writes the equalizer and
 * reverb types into the activity's Settings, and updateSettingMode reads them back to pick the
 * radio button. The children are told apart by comparing the container's fragment with the two
 * cached instances. enableUi attaches the listeners in onResume and through setClickable, and
 * disableUi removes them.
 */
package com.dradania.gmixapp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.view.MusicPlayerViewAnimator;

public class EqualizerFragment extends GMixFragment {

    private static final String CATEGORY = "EQUALIZER";

    /**
     * Cached child instances; the container's current child is compared against these by identity.
     */
    private EqualizerPresetFragment mEqualizerPresetFragment;
    private EqualizerCustomFragment mEqualizerCustomFragment;

    private View mView;
    private Settings mSettings;
    private View mBackView;
    private Button mWatchButton;
    private RadioGroup mSettingModeGp;
    private Button mListButton;
    private Button mResetButton;
    private Button mSaveButton;

    private MusicPlayerViewAnimator mTransitionAnimator;


    private final View.OnClickListener mListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list and save screens are started as separate activities from the application
            // context.
            Intent intent = new Intent(getGMixActivity().getApplicationContext(), EqualizerSettingListActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Resets whatever the visible child edits. On the preset child, both the current and the
     * remembered preset types are set to off; on the custom child, both custom setting groups are
     * set to 0 and 0f. That child is then redrawn.
     */
    private final View.OnClickListener mResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.eqsf_fragment);
            if (f == mEqualizerPresetFragment) {
                mSettings.setEqualizerType(GMixMusicPlayer.EQUALIZER_TYPE_OFF);
                mSettings.setLastPresetEqualizerType(GMixMusicPlayer.EQUALIZER_TYPE_OFF);
                mSettings.setReverbType(GMixMusicPlayer.REVERB_TYPE_OFF);
                mSettings.setLastPresetReverbType(GMixMusicPlayer.REVERB_TYPE_OFF);
                mEqualizerPresetFragment.updateView();
            } else if (f == mEqualizerCustomFragment) {
                mSettings.setEqualizerCustom(0, 0f, 0f);
                mSettings.setReverbCustom(0, 0f, 0f);
                mEqualizerCustomFragment.updateView();
            }
        }
    };
    private final View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getGMixActivity().getApplicationContext(), EqualizerSettingSaveActivity.class);
            startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSettings = getGMixActivity().getSettings();
        View rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);
        mView = rootView;

        mEqualizerPresetFragment = new EqualizerPresetFragment();
        mEqualizerCustomFragment = new EqualizerCustomFragment();

        // The preset child is added only on a fresh creation. After a restart the child manager
        // brings back the child that was shown, and that instance is the one compared against.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.eqsf_fragment, mEqualizerPresetFragment)
                    .commit();
        } else {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.eqsf_fragment);
            if (f instanceof EqualizerPresetFragment) {
                mEqualizerPresetFragment = (EqualizerPresetFragment) f;
            } else if (f instanceof EqualizerCustomFragment) {
                mEqualizerCustomFragment = (EqualizerCustomFragment) f;
            }
        }

        RadioButton presetRadioButton = (RadioButton) rootView.findViewById(R.id.radio_gp_eqsf_setting_preset);
        // Checked before the change listener is attached, so it only sets the default and neither
        // swaps children nor writes settings.
        presetRadioButton.setChecked(true);

        mBackView = rootView.findViewById(R.id.image_equalizer_back);
        mWatchButton = (Button) rootView.findViewById(R.id.button_eqsf_watch);
        mSettingModeGp = (RadioGroup) rootView.findViewById(R.id.radio_gp_eqsf_setting_mode);
        mSettingModeGp.setOnCheckedChangeListener(mSettingModeChangeListener);
        // Runs after the listener is attached, so selecting the custom button here can also swap
        // in the custom child through the listener.
        updateSettingMode();
        mListButton = (Button) rootView.findViewById(R.id.eqsf_list);
        mResetButton = (Button) rootView.findViewById(R.id.eqsf_reset);
        mSaveButton = (Button) rootView.findViewById(R.id.eqsf_save);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSettingMode();
        enableUi();
    }

    @Override
    public void disableUi() {
        mBackView.setOnClickListener(null);
        mWatchButton.setOnClickListener(null);
        mListButton.setOnClickListener(null);
        mResetButton.setOnClickListener(null);
        mSaveButton.setOnClickListener(null);
    }

    private void enableUi() {
        mBackView.setOnClickListener(mBackClickListener);
        mWatchButton.setOnClickListener(mWatchClickListener);
        mListButton.setOnClickListener(mListClickListener);
        mResetButton.setOnClickListener(mResetClickListener);
        mSaveButton.setOnClickListener(mSaveClickListener);
    }

    /**
     * Custom wins over preset. The custom button is chosen if either type is custom, the preset
     * button if either type is not off, and with both off nothing changes. For example, equalizer
     * custom with reverb off selects custom.
     */
    private void updateSettingMode() {
        int id = View.NO_ID;
        if ((mSettings.getEqualizerType() == GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) || (mSettings.getReverbType() == GMixMusicPlayer.REVERB_TYPE_CUSTOM)) {
            id = R.id.radio_gp_eqsf_setting_custom;
        } else if ((mSettings.getEqualizerType() != GMixMusicPlayer.EQUALIZER_TYPE_OFF) || (mSettings.getReverbType() != GMixMusicPlayer.REVERB_TYPE_OFF)) {
            id = R.id.radio_gp_eqsf_setting_preset;
        }
        if (id != View.NO_ID) {
            RadioButton selectRadioButton = (RadioButton) mView.findViewById(id);
            selectRadioButton.setChecked(true);
        }
    }

    private final RadioGroup.OnCheckedChangeListener mSettingModeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Each branch acts only when the container does not already hold the matching child,
            // so checking the current mode again neither rebuilds it nor overwrites settings.
            Fragment f = getChildFragmentManager().findFragmentById(R.id.eqsf_fragment);
            if ((f != mEqualizerPresetFragment) && (checkedId == R.id.radio_gp_eqsf_setting_preset)) {
                // Restores the last preset types, so leaving custom mode and returning to preset
                // brings back the earlier preset choice.
                mSettings.setEqualizerType(mSettings.getLastPresetEqualizerType());
                mSettings.setReverbType(mSettings.getLastPresetReverbType());
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.eqsf_fragment, mEqualizerPresetFragment)
                        .commit();
            } else if ((f != mEqualizerCustomFragment) && (checkedId == R.id.radio_gp_eqsf_setting_custom)) {
                // Both types become custom even if only one was custom before; with equalizer
                // custom and reverb off, entering custom mode sets the reverb to custom too.
                mSettings.setEqualizerType(GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
                mSettings.setReverbType(GMixMusicPlayer.REVERB_TYPE_CUSTOM);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.eqsf_fragment, mEqualizerCustomFragment)
                        .commit();
            }
        }
    };
    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getGMixActivity().onBackPressed();
        }
    };
    private final View.OnClickListener mWatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getGMixActivity().showRotarySwSettingsActivity();
        }
    };

    public MusicPlayerViewAnimator getTransitionAnimator() {
        return mTransitionAnimator;
    }

    public void setTransitionAnimator(MusicPlayerViewAnimator animator) {
        mTransitionAnimator = animator;
    }

    /**
     * Enables or disables every control and attaches or detaches the click listeners at the same
     * time, so a disabled control also loses its handler.
     */
    public void setClickable(boolean clickable) {
        mBackView.setEnabled(clickable);
        mWatchButton.setEnabled(clickable);
        mSettingModeGp.setEnabled(clickable);
        mListButton.setEnabled(clickable);
        mResetButton.setEnabled(clickable);
        mSaveButton.setEnabled(clickable);
        if (clickable) {
            enableUi();
        } else {
            disableUi();
        }
    }

    /**
     * Refreshes the radio selection from Settings first, then redraws only the child currently in
     * the container.
     */
    public void updateView() {
        updateSettingMode();
        Fragment f = getChildFragmentManager().findFragmentById(R.id.eqsf_fragment);
        if (f == mEqualizerPresetFragment) {
            mEqualizerPresetFragment.updateView();
        } else if (f == mEqualizerCustomFragment) {
            mEqualizerCustomFragment.updateView();
        }
    }
}
