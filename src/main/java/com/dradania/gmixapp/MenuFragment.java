/*
 * Shows a menu screen whose buttons open other screens (help, about, sounder, rotary switch
 * settings, search), open a web page, or return to the player through the host activity's back
 * handling. onCreateView looks up all eight buttons and gives the three G-menu items their menu
 * types; onResume then attaches the click listeners. setClickable changes both the enabled state
 * and the attached listeners, so a disabled menu also has no listeners. The transition animator is
 * only stored and returned through its getter and setter and is not used inside this class.
 */
package com.dradania.gmixapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dradania.gmixapp.view.GMenuButtonView;
import com.dradania.gmixapp.view.MusicPlayerViewAnimator;

/**
 * MenuFragment
 *
 * メニューを表示します.
 */
public class MenuFragment extends GMixFragment {
    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // == Field（メンバ変数） ==
    // - private field
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private Button mWatchButton;
    private Button mBackButton;
    private Button mHelpButton;
    private Button mAboutButton;
    private Button mSiteButton;

    private GMenuButtonView mGMenuButtonPlayer;
    private GMenuButtonView mGMenuButtonSounder;
    private GMenuButtonView mGMenuButtonSearch;

    private MusicPlayerViewAnimator mTransitionAnimator;

    /**
     * Each listener is a final field created once per fragment, so every call to enableUi
     * re-attaches the same instances instead of allocating new ones.
     */
    private final View.OnClickListener mWatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getGMixActivity().showRotarySwSettingsActivity();
        }
    };

    /**
     * The back button and the Player G-menu item behave the same way: both hand control to the
     * activity's back handling rather than opening a screen themselves.
     */
    private final View.OnClickListener mBackToPlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getGMixActivity().onBackPressed();
        }
    };

    private final View.OnClickListener mHelpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getGMixActivity().getApplicationContext(),
                    HelpActivity.class);
            startActivity(intent);
            // overridePendingTransition must follow startActivity so that the new screen slides in
            // from the right while the current one stays in place.
            getGMixActivity().overridePendingTransition(R.anim.slide_in_r_to_l, R.anim.stay);
        }
    };

    private final View.OnClickListener mAboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getGMixActivity().getApplicationContext(),
                    AboutActivity.class);
            startActivity(intent);
            getGMixActivity().overridePendingTransition(R.anim.slide_in_r_to_l, R.anim.stay);
        }
    };

    private final View.OnClickListener mSiteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The target address comes from a string resource and is opened with ACTION_VIEW by
            // whichever installed app handles it.
            String urlStr = getString(R.string.url_gshock_site);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            startActivity(intent);
        }
    };

    private final View.OnClickListener mGmenuPlayerClickListener = new View.OnClickListener() {  // Player
        @Override
        public void onClick(View v) {
            getGMixActivity().onBackPressed();
        }
    };
    private final View.OnClickListener mGmenuSounderClickListener = new View.OnClickListener() { // Play
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getGMixActivity().getApplicationContext(), SounderActivity.class);
            startActivity(intent);
            getGMixActivity().overridePendingTransition(R.anim.slide_in_r_to_l, R.anim.stay);
        }
    };
    private final View.OnClickListener mGmenuSearchClickListener = new View.OnClickListener() { // Search
        @Override
        public void onClick(View v) {
            // The search is cancelled through the remote service first; a RemoteException is
            // ignored so the search screen still opens if the cancel call fails.
            try {
                getGMixActivity().getGMixService().cancelMusicSearch();
            } catch (RemoteException ignored) {
            }
            getGMixActivity().showSearchActivity(false);
        }
    };

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // == Overrides（オーバーライド） ==
    // - Lifecycle
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ===========================================================
    // Lifecycle
    // ===========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        mWatchButton = (Button)view.findViewById(R.id.button_menu_watch);
        mBackButton = (Button)view.findViewById(R.id.button_menu_back);
        mHelpButton = (Button)view.findViewById(R.id.button_menu_help);
        mAboutButton = (Button)view.findViewById(R.id.button_menu_about);
        mSiteButton = (Button)view.findViewById(R.id.button_menu_site);
        mGMenuButtonPlayer = (GMenuButtonView)view.findViewById(R.id.gmenu_menu_gmenu_player);
        mGMenuButtonSounder = (GMenuButtonView)view.findViewById(R.id.gmenu_menu_gmenu_play);
        mGMenuButtonSearch = (GMenuButtonView)view.findViewById(R.id.gmenu_menu_gmenu_search);

        // The three G-menu items share one view class and differ only by the type set here.
        mGMenuButtonPlayer.setMenuType(GMenuButtonView.GmenuType.PLAYER);
        mGMenuButtonSounder.setMenuType(GMenuButtonView.GmenuType.PLAY);
        mGMenuButtonSearch.setMenuType(GMenuButtonView.GmenuType.SEARCH);

        return view;
    }

    public MusicPlayerViewAnimator getTransitionAnimator() {
        return mTransitionAnimator;
    }

    public void setTransitionAnimator(MusicPlayerViewAnimator animator) {
        mTransitionAnimator = animator;
    }

    /**
     * Requires onCreateView to have run, since every button field is dereferenced. Disabling greys
     * the buttons out and also detaches their listeners, so a pending click cannot start
     * navigation.
     */
    public void setClickable(boolean clickable) {
        mWatchButton.setEnabled(clickable);
        mBackButton.setEnabled(clickable);
        mHelpButton.setEnabled(clickable);
        mAboutButton.setEnabled(clickable);
        mSiteButton.setEnabled(clickable);
        mGMenuButtonPlayer.setEnabled(clickable);
        mGMenuButtonSounder.setEnabled(clickable);
        mGMenuButtonSearch.setEnabled(clickable);
        if (clickable) {
            enableUi();
        } else {
            disableUi();
        }
    }

    /**
     * Detaches every listener but leaves the enabled state unchanged; clicks do nothing until
     * enableUi runs again, from onResume or from setClickable(true).
     */
    @Override
    public void disableUi() {
        mWatchButton.setOnClickListener(null);
        mBackButton.setOnClickListener(null);
        mHelpButton.setOnClickListener(null);
        mAboutButton.setOnClickListener(null);
        mSiteButton.setOnClickListener(null);
        mGMenuButtonPlayer.setOnClickListener(null);
        mGMenuButtonSounder.setOnClickListener(null);
        mGMenuButtonSearch.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are re-attached each time the fragment resumes, which undoes an earlier
        // disableUi; this does not re-enable buttons that setClickable(false) disabled.
        enableUi();
    }

    /**
     * Counterpart of disableUi; it attaches one listener to each of the eight buttons.
     */
    private void enableUi() {
        mWatchButton.setOnClickListener(mWatchClickListener);
        mBackButton.setOnClickListener(mBackToPlayerClickListener);
        mHelpButton.setOnClickListener(mHelpClickListener);
        mAboutButton.setOnClickListener(mAboutClickListener);
        mSiteButton.setOnClickListener(mSiteClickListener);
        mGMenuButtonPlayer.setOnClickListener(mGmenuPlayerClickListener);
        mGMenuButtonSounder.setOnClickListener(mGmenuSounderClickListener);
        mGMenuButtonSearch.setOnClickListener(mGmenuSearchClickListener);
    }

}
