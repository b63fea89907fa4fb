package com.dradania.gmixapp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import com.dradania.gmixapp.view.GmixRelativeLayout;
import com.dradania.gmixapp.view.MusicPlayerViewAnimator;
import com.dradania.gmixapp.view.MusicSeekView;
import com.dradania.gmixapp.view.SliderTabView;

/**
 * The main screen. The player fills it; the menu, the equalizer and the music picker are panels
 * that slide over it: the menu from the right (swipe left or tap the right handle), the equalizer
 * from the left (swipe right or tap the left handle) and the picker from below (swipe up or tap
 * the bottom opener). Back closes an open panel, and leaves the screen only from the player.
 */
public class MusicPlayerActivity extends GMixActivity {
    private static final String CATEGORY = "MusicPlayerActivity";

    /** The picker's lists look the picker up under this tag. */
    private static final String TAG_MUSIC = "mMusicFragmentKey";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_MENU = "menu";
    private static final String TAG_EQUALIZER = "equalizer";

    /** Repeat modes of Settings.setRepeatMode: off, whole list, one song, A-B. */
    private static final int REPEAT_AB = 3;
    private static final String PLAY_MODE_TITLE = "Play mode";
    private static final String[] REPEAT_MODE_LABELS = {
            "Repeat off", "Repeat all", "Repeat one", "A-B repeat: set A here" };
    private static final String SET_B_LABEL = "A-B repeat: set B here";
    private static final String SHUFFLE_ON_LABEL = "Shuffle on";
    private static final String SHUFFLE_OFF_LABEL = "Shuffle off";

    private MusicPlayerFragment mMusicPlayerFragment;
    private MenuFragment mMenuFragment;
    private EqualizerFragment mEqualizerFragment;
    private MusicFragment mMusicFragment;

    private GmixRelativeLayout mRootView;
    private View mMenuView;
    private View mEqualizerView;
    private View mPickerView;
    private SliderTabView mMenuTab;
    private SliderTabView mEqualizerTab;
    private View mPickerTab;

    /** Made once the screen is laid out; null until then. */
    private MusicPlayerViewAnimator mMenuAnimator;
    /** The panel of the transition last started, and whether that transition closes it. */
    private GMixFragment mTransitionPanel;
    private boolean mClosing;
    /** The panel on screen; null while the player shows. */
    private GMixFragment mOpenPanel;

    private AlertDialog mPlayModeDialog;
    private int mTouchSlop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        mRootView = (GmixRelativeLayout) findViewById(R.id.layout_music_player_root);
        mMenuView = findViewById(R.id.layout_music_player_menu);
        mEqualizerView = findViewById(R.id.layout_music_player_equalizer);
        mPickerView = findViewById(R.id.layout_music_player_picker);
        mMenuTab = (SliderTabView) findViewById(R.id.slider_music_player_menu);
        mEqualizerTab = (SliderTabView) findViewById(R.id.slider_music_player_equalizer);
        mPickerTab = findViewById(R.id.slider_music_player_picker);
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            mMusicPlayerFragment = new MusicPlayerFragment();
            mMenuFragment = new MenuFragment();
            mEqualizerFragment = new EqualizerFragment();
            mMusicFragment = new MusicFragment();
            fm.beginTransaction()
                    .add(R.id.layout_music_player_player, mMusicPlayerFragment, TAG_PLAYER)
                    .add(R.id.layout_music_player_menu, mMenuFragment, TAG_MENU)
                    .add(R.id.layout_music_player_equalizer, mEqualizerFragment, TAG_EQUALIZER)
                    .add(R.id.layout_music_player_picker, mMusicFragment, TAG_MUSIC)
                    .commit();
        } else {
            mMusicPlayerFragment = (MusicPlayerFragment) fm.findFragmentByTag(TAG_PLAYER);
            mMenuFragment = (MenuFragment) fm.findFragmentByTag(TAG_MENU);
            mEqualizerFragment = (EqualizerFragment) fm.findFragmentByTag(TAG_EQUALIZER);
            mMusicFragment = (MusicFragment) fm.findFragmentByTag(TAG_MUSIC);
        }

        mMenuTab.setType(SliderTabView.TabType.MENU);
        mEqualizerTab.setType(SliderTabView.TabType.EQ);
        mMenuTab.setOnTouchListener(mTabTouchListener);
        mEqualizerTab.setOnTouchListener(mTabTouchListener);
        mPickerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPanel(mMusicFragment);
            }
        });
        mRootView.setTouchEventHookListener(mSwipeHook);
        // Held by the fragment until its view exists.
        mMusicPlayerFragment.addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closePlayModeDialog();
    }

    @Override
    protected void onGMixServiceConnected() {
        mMusicPlayerFragment.setGMixService(getGMixService());
        if (mMusicPlayerFragment.getView() != null) {
            mMusicPlayerFragment.updateView();
        }
    }

    @Override
    protected void onGMixServiceDisconnected() {
        mMusicPlayerFragment.setGMixService(null);
    }

    /**
     * Arrives on the main thread. Equalizer changes made elsewhere come this way too.
     */
    @Override
    protected void onMusicPlayerStateChanged() {
        if (mMusicPlayerFragment.getView() != null) {
            mMusicPlayerFragment.updateView();
        }
        if (mMusicFragment.getView() != null) {
            mMusicFragment.updateView();
        }
        if (mEqualizerFragment.getView() != null) {
            mEqualizerFragment.updateView();
        }
    }

    @Override
    protected boolean onWatchButtonClick(int identifier) {
        GMixFragment shown = mOpenPanel != null ? mOpenPanel : mMusicPlayerFragment;
        return shown.onWatchButtonClick(identifier);
    }

    /**
     * The panels' back buttons come here too. An open panel slides away; the player leaves the
     * screen. Nothing happens while a panel is moving.
     */
    @Override
    public void onBackPressed() {
        if (isTransitionRunning()) {
            return;
        }
        if (mOpenPanel == null) {
            super.onBackPressed();
            return;
        }
        setPanelClickable(mOpenPanel, false);
        mClosing = true;
        mTransitionPanel = mOpenPanel;
        getAnimator(mOpenPanel).reverse();
    }

    @Override
    protected void disableUi() {
        GMixFragment[] fragments = {
                mMusicPlayerFragment, mMenuFragment, mEqualizerFragment, mMusicFragment };
        for (GMixFragment fragment : fragments) {
            // A fragment without a view has nothing to disable.
            if (fragment != null && fragment.getView() != null) {
                fragment.disableUi();
            }
        }
    }

    /**
     * Lets the user choose the repeat mode (off, all, one, A-B) and shuffle. A-B takes two
     * choices: the first puts A at the playing position, the next puts B there and starts
     * repeating.
     */
    public void showPlayModeView() {
        closePlayModeDialog();
        final Settings settings = getSettings();
        final boolean settingAb = settings.getSettingABRepeat();
        String[] labels = REPEAT_MODE_LABELS.clone();
        if (settingAb) {
            labels[REPEAT_AB] = SET_B_LABEL;
        }
        int checked = settingAb ? REPEAT_AB : settings.getRepeatMode();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(PLAY_MODE_TITLE)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closePlayModeDialog();
                        applyRepeatMode(which);
                    }
                });
        final IGMixService service = getGMixService();
        if (service != null) {
            try {
                final boolean shuffle = service.isShuffle();
                builder.setNeutralButton(shuffle ? SHUFFLE_OFF_LABEL : SHUFFLE_ON_LABEL,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            service.setShuffle(!shuffle);
                        } catch (RemoteException e) {
                            LogUtil.w(CATEGORY, "failed to set shuffle", e);
                        }
                        mMusicPlayerFragment.updateView();
                    }
                });
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY, "failed to get shuffle", e);
            }
        }
        mPlayModeDialog = builder.show();
    }

    private void applyRepeatMode(int mode) {
        Settings settings = getSettings();
        if (mode != REPEAT_AB) {
            settings.setRepeatMode(mode);
        } else if (!settings.getSettingABRepeat()) {
            // A at the playing position, B at the end until it is chosen.
            settings.setAbRepeatA(mMusicPlayerFragment.setAbRepeatA());
            settings.setAbRepeatB(1.0f);
            settings.setSettingABRepeat(true);
        } else {
            float b = mMusicPlayerFragment.setAbRepeatB();
            // Mode 3 keeps A and B and ends the setting step.
            settings.setRepeatMode(REPEAT_AB);
            settings.setAbRepeatB(b);
        }
        IGMixService service = getGMixService();
        if (service != null) {
            try {
                // The service's A-B watcher reads A and B when it starts: it stops while they are
                // being set, and runs again (in mode 3 only) once they are.
                service.setABRepeatControlEnable(!settings.getSettingABRepeat());
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY, "failed to set A-B repeat control", e);
            }
        }
        mMusicPlayerFragment.updateView();
    }

    private synchronized void closePlayModeDialog() {
        if (mPlayModeDialog != null) {
            mPlayModeDialog.dismiss();
            mPlayModeDialog = null;
        }
    }

    /**
     * Puts the panels off the screen and makes their animators, once the screen has its size:
     * the animators read the views' places when they are made.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mMenuAnimator != null || mRootView.getWidth() == 0) {
                return;
            }
            int width = mRootView.getWidth();
            int height = mRootView.getHeight();
            mMenuView.setX(width);
            mEqualizerView.setX(-width);
            mPickerView.setY(height);
            mMenuView.setVisibility(View.VISIBLE);
            mEqualizerView.setVisibility(View.VISIBLE);
            mPickerView.setVisibility(View.VISIBLE);

            long duration = MusicPlayerViewAnimator.DEFAULT_DURATION;
            mMenuAnimator = new MusicPlayerViewAnimator(mMusicPlayerFragment,
                    mMenuTab, mMenuView, mEqualizerTab, mEqualizerView, mPickerTab, mPickerView,
                    MusicPlayerViewAnimator.Direction.TO_LEFT, duration);
            MusicPlayerViewAnimator equalizerAnimator = new MusicPlayerViewAnimator(
                    mMusicPlayerFragment,
                    mMenuTab, mMenuView, mEqualizerTab, mEqualizerView, mPickerTab, mPickerView,
                    MusicPlayerViewAnimator.Direction.TO_RIGHT, duration);
            // Going up, the animator moves its "menu" views left and its "equalizer" views right,
            // so the equalizer (left side) and the menu (right side) are given the other way
            // round: both then leave the screen sideways.
            MusicPlayerViewAnimator pickerAnimator = new MusicPlayerViewAnimator(
                    mMusicPlayerFragment,
                    mEqualizerTab, mEqualizerView, mMenuTab, mMenuView, mPickerTab, mPickerView,
                    MusicPlayerViewAnimator.Direction.TO_UP, duration);
            mMenuAnimator.setOnAnimCompleteListener(mAnimCompleteListener);
            equalizerAnimator.setOnAnimCompleteListener(mAnimCompleteListener);
            pickerAnimator.setOnAnimCompleteListener(mAnimCompleteListener);
            mMenuFragment.setTransitionAnimator(mMenuAnimator);
            mEqualizerFragment.setTransitionAnimator(equalizerAnimator);
            mMusicFragment.setTransitionAnimator(pickerAnimator);

            // Hidden panels take no input.
            mMenuFragment.setClickable(false);
            mEqualizerFragment.setClickable(false);
            mMusicFragment.setClickable(false);
        }
    };

    /**
     * Both slide animators of a transition report its end, so this runs twice; the outcome is the
     * same each time.
     */
    private final MusicPlayerViewAnimator.OnAnimCompleteListener mAnimCompleteListener =
            new MusicPlayerViewAnimator.OnAnimCompleteListener() {
        @Override
        public void onAnimComplete(float position) {
            if (!mClosing && position == 1.0f) {
                mOpenPanel = mTransitionPanel;
                setPanelClickable(mOpenPanel, true);
            } else {
                mOpenPanel = null;
                mMusicPlayerFragment.setClickable(true);
            }
        }
    };

    /**
     * A tap on a handle opens its panel; a drag on it is followed by mSwipeHook, which sees the
     * same events first.
     */
    private final View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                openPanel(v == mMenuTab ? mMenuFragment : mEqualizerFragment);
            }
            return true;
        }
    };

    /**
     * Sees every touch on the screen before the views under it. While the player shows, a swipe
     * that does not start on the seek ring drags a panel in: left the menu, right the equalizer,
     * up the picker. On release the panel finishes opening, or goes back if it was let go early.
     */
    private final View.OnTouchListener mSwipeHook = new View.OnTouchListener() {
        private float mDownX;
        private float mDownY;
        private boolean mTracking;
        private GMixFragment mDragPanel;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = mMenuAnimator != null && mOpenPanel == null
                        && !isTransitionRunning() && !isOnSeekRing(e);
                mDragPanel = null;
                mDownX = e.getX();
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    drag(e.getX() - mDownX, e.getY() - mDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release may come as a made-up UP at (0, 0), so its place is not used.
                if (mDragPanel != null) {
                    getAnimator(mDragPanel).continueAnimation(false);
                }
                mTracking = false;
                mDragPanel = null;
                break;
            }
            return false;
        }

        private void drag(float dx, float dy) {
            if (mDragPanel == null) {
                if (Math.max(Math.abs(dx), Math.abs(dy)) < mTouchSlop) {
                    return;
                }
                if (Math.abs(dx) > Math.abs(dy)) {
                    mDragPanel = dx < 0 ? mMenuFragment : mEqualizerFragment;
                } else if (dy < 0) {
                    mDragPanel = mMusicFragment;
                } else {
                    mTracking = false;
                    return;
                }
                startTransition(mDragPanel);
            }
            float position;
            if (mDragPanel == mMenuFragment) {
                position = -dx / mRootView.getWidth();
            } else if (mDragPanel == mEqualizerFragment) {
                position = dx / mRootView.getWidth();
            } else {
                position = -dy / mRootView.getHeight();
            }
            getAnimator(mDragPanel).setPosition(position);
        }
    };

    private boolean isOnSeekRing(MotionEvent e) {
        MusicSeekView seekView = mMusicPlayerFragment.getSeekView();
        if (seekView == null) {
            return false;
        }
        int[] rootAt = new int[2];
        int[] seekAt = new int[2];
        mRootView.getLocationInWindow(rootAt);
        seekView.getLocationInWindow(seekAt);
        RectF ring = new RectF(seekView.getRingRect());
        ring.offset(seekAt[0] - rootAt[0], seekAt[1] - rootAt[1]);
        return ring.contains(e.getX(), e.getY());
    }

    private void startTransition(GMixFragment panel) {
        mTransitionPanel = panel;
        mClosing = false;
        mMusicPlayerFragment.setClickable(false);
    }

    private void openPanel(GMixFragment panel) {
        if (mMenuAnimator == null || mOpenPanel != null || isTransitionRunning()) {
            return;
        }
        startTransition(panel);
        MusicPlayerViewAnimator animator = getAnimator(panel);
        // From the player, whatever an earlier drag left behind.
        animator.setPosition(0.0f);
        animator.continueAnimation(true);
    }

    private boolean isTransitionRunning() {
        return mTransitionPanel != null && getAnimator(mTransitionPanel).isRunning();
    }

    /** The animator that brings the panel in, as given to it when the screen was laid out. */
    private MusicPlayerViewAnimator getAnimator(GMixFragment panel) {
        if (panel == mMenuFragment) {
            return mMenuFragment.getTransitionAnimator();
        } else if (panel == mEqualizerFragment) {
            return mEqualizerFragment.getTransitionAnimator();
        }
        return mMusicFragment.getTransitionAnimator();
    }

    private void setPanelClickable(GMixFragment panel, boolean clickable) {
        if (panel == mMenuFragment) {
            mMenuFragment.setClickable(clickable);
        } else if (panel == mEqualizerFragment) {
            mEqualizerFragment.setClickable(clickable);
        } else {
            mMusicFragment.setClickable(clickable);
        }
    }
}
