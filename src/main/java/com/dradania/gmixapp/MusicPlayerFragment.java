/*
 * Runs the music player screen: it builds the player layout, forwards button, seek and volume
 * input to the remote IGMixService, and redraws song text, play/pause icon, volume and EQ state
 * from that service and Settings. updateView is the central refresh. It reads the current and next
 * song, queues an album-art lookup on a background HandlerThread whose result is posted back
 * through mHandler, and, while music plays, starts a 16 ms repeating task that updates elapsed
 * time and seek position and enforces A-B repeat. Listeners given before the root view exists are
 * held and applied in onResume, and onPause tears down the loader thread and the update loop.
 * Until setGMixService supplies a service, service actions do nothing.
 */
package com.dradania.gmixapp;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dradania.gmixapp.music.SongItem;
import com.dradania.gmixapp.music.SongList;
import com.dradania.gmixapp.view.GmixFrameLayout;
import com.dradania.gmixapp.view.MusicSeekView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MusicPlayer画面のメインFragment
 *
 */
public class MusicPlayerFragment extends GMixFragment {

    /**
     * Tag passed to LogUtil for every log message written here.
     */
    private static final String CATEGORY = "PLAYER";

    /**
     * Pads to at least two digits, for example 5 becomes "05". US symbols keep the digits ASCII
     * whatever the device locale is.
     */
    private static final DecimalFormat TWO_DIGIT_FORMAT =
            new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Prints at least one digit with no padding; getTimeString uses it for the leading hour or
     * minute field.
     */
    private static final DecimalFormat ONE_DIGIT_FORMAT =
            new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * At 16 ms the loop runs about 62 times per second while it is scheduled.
     */
    private static final long VIEW_UPDATE_INTERVAL = 16;    // 再生状態の表示更新間隔(ms)
    /**
     * Resolution of the volume seek bar: progress 0..1000 maps to a 0.0..1.0 volume, so progress
     * 500 means 0.5.
     */
    private static final int VOLUME_SEEK_MAX = 1000;
    /**
     * The first number is the app volume scaled to service steps; the second is the system music
     * stream volume.
     */
    private static final String APP_VOLUME_VALUE_FORMAT =
            "Vol %d_%d";

    private Bitmap mBmpBlur;

    /**
     * Null until onCreateView. The listener setters test it to choose between applying a listener
     * now and holding it for onResume.
     */
    private volatile GmixFrameLayout mRootView;
    /**
     * Handler bound to the album-art loader thread. It is created in onResume and set back to null
     * in onPause, and while it is null AlbumArtLoadTask.start posts nothing.
     */
    private Handler mAlbumArtLoadQueue;
    /**
     * Loader tasks posted but not yet run, kept so they can be removed from the queue. Changes are
     * also made inside synchronized blocks on this list so that removing and posting happen as one
     * step.
     */
    private final List<Runnable> mAlbumArtLoadTasks = new CopyOnWriteArrayList<Runnable>();

    private View mPrevSongView;
    private View mNextSongView;
    private MusicSeekView mSeekView;
    private SeekBar mVolumeSeek;
    private TextView mNextInfoView;
    private ImageView mPlayPauseView;
    private Button mWatchButton;

    private TextView mIndexView;
    private TextView mSongTitleView;
    private TextView mArtistTitleView;
    private TextView mDurationView;
    private Button mRepeatButton;
    private Button mShuffleButton;
    private ToggleButton mEqButton;
    private Dialog mModeSelectDialog;
    /**
     * True while the user drags a candidate position, so the time text previews the dragged
     * position instead of the service position; a committed seek clears it.
     */
    private boolean mIsEditingSeekPosition;
    /**
     * The one pending tick of the display loop, or null when no loop is scheduled.
     */
    private Runnable mViewUpdateTask;
    /**
     * Length of the current song in milliseconds. It is the divisor for seek fractions, so
     * updatePlaybackState does nothing while it is 0.
     */
    private long mCurrentSongDuration;
    /**
     * Created in onCreateView, so it posts to that thread's looper; album-art results and the
     * display loop run through it.
     */
    private Handler mHandler;
    private AudioManager mAm;
    private View mSearchView;

    /**
     * Set only through setGMixService; every use checks for null first.
     */
    private IGMixService mService;
    private Settings mSettings;

    /**
     * onCreateView処理
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mAm = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        mRootView = (GmixFrameLayout) inflater.inflate(
                R.layout.fragment_music_player, container, false);
        mHandler = new Handler();

        mSettings = getGMixActivity().getSettings();

        // 各種View作成
        mPrevSongView = mRootView.findViewById(R.id.image_music_player_prev);
        mNextSongView = mRootView.findViewById(R.id.image_music_player_next);
        mVolumeSeek = (SeekBar) mRootView.findViewById(
                R.id.seekbar_music_player_volume);
        mSeekView = (MusicSeekView) mRootView.findViewById(
                R.id.seekbar_music_player_seekbar);
        mNextInfoView = (TextView) mRootView.findViewById(
                R.id.text_music_player_next_info);

        mSearchView = mRootView.findViewById(R.id.image_music_player_search);
        mWatchButton = (Button) mRootView.findViewById(R.id.button_music_player_watch);
        mRepeatButton = (Button) mRootView.findViewById(
                R.id.button_music_player_repeat);
        mIndexView = (TextView) mRootView.findViewById(R.id.text_music_player_index);
        mSongTitleView = (TextView) mRootView.findViewById(R.id.text_music_player_songtitle);
        mArtistTitleView = (TextView) mRootView.findViewById(R.id.text_music_player_album);
        mDurationView = (TextView) mRootView.findViewById(R.id.text_music_player_duration);
        mPlayPauseView = (ImageView) mRootView.findViewById(R.id.image_music_player_play);
        mShuffleButton = (Button) mRootView.findViewById(
                R.id.button_music_player_shuffle);
        mEqButton = (ToggleButton) mRootView.findViewById(R.id.toggle_music_player_eq);

        // タイトルテキスト設定
        TextView title = (TextView) mRootView.findViewById(R.id.text_musuc_player_title);
        title.setText(R.string.music_player_title);

        // リスナー設定
        mSeekView.setOnSeekChangeListener(mPositionSeekChangeListener);
        mPrevSongView.setOnClickListener(mPrevClickListener);
        mNextSongView.setOnClickListener(mNextClickListener);
        mSearchView.setOnClickListener(mSearchClickListener);
        mWatchButton.setOnClickListener(mWatchClickListener);
        mRepeatButton.setOnClickListener(mRepeatShuffleClickListener);
        mShuffleButton.setOnClickListener(mRepeatShuffleClickListener);
        mPlayPauseView.setOnClickListener(mPlayPauseListener);
        mEqButton.setOnCheckedChangeListener(mEqCheckedListener);

        // Starts the slider at the system stream level, for example volume 7 of 15 gives 7/15 =
        // 0.4667 and progress 466. The 1.0f factor forces float division, which integer division
        // would truncate to 0.
        mVolumeSeek.setMax(VOLUME_SEEK_MAX);
        int curVolume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumeRate = 1.0f * curVolume / maxVolume;
        mVolumeSeek.setProgress((int) (VOLUME_SEEK_MAX * volumeRate));
        // The listener is attached after setProgress because it also fires for programmatic
        // changes and would write the volume straight back.
        mVolumeSeek.setOnSeekBarChangeListener(mVolumeChangeListener);

        return mRootView;
    }

    /**
     * レイアウト変更の通知を受けるリスナーを設定します。
     * @param listener リスナー
     */
    public void setOnLayoutListener(GmixFrameLayout.OnLayoutListener listener) {
        // Before the view exists only the latest listener is held; a second call before
        // onCreateView replaces the first.
        if (mRootView != null) {
            mRootView.setOnLayoutListener(listener);
        } else {
            mTmpOnLayoutListener = listener;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new loader thread is started on each resume, because onPause quits the previous one.
        if (mAlbumArtLoadQueue == null) {
            // アルバムアート読み込み用スレッド
            HandlerThread thread =
                    new HandlerThread(getClass().getCanonicalName() + "_albumArtLoader");
            thread.start();
            mAlbumArtLoadQueue = new Handler(thread.getLooper());
        }

        // By now mRootView is set, so each setter applies the held listener directly instead of
        // storing it again.
        if (mTmpOnTouchListener != null) {
            setOnRootViewTouchListener(mTmpOnTouchListener);
            mTmpOnTouchListener = null;
        }

        if (mTmpOnLayoutListener != null) {
            setOnLayoutListener(mTmpOnLayoutListener);
            mTmpOnLayoutListener = null;
        }

        if (mTmpOnGlobalLayoutListener != null) {
            addOnGlobalLayoutListener(mTmpOnGlobalLayoutListener);
            mTmpOnGlobalLayoutListener = null;
        }

        mNextInfoView.requestFocus();
        getView().setDrawingCacheEnabled(true);
        // Refresh before enableUi; updateView detaches and reattaches the volume listener itself
        // while it sets the slider.
        updateView();

        enableUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending loader tasks are removed under the list lock before the looper quits. A task
        // already running still finishes and posts its result through mHandler.
        if (mAlbumArtLoadQueue != null) {
            synchronized (mAlbumArtLoadTasks) {
                for (Runnable r : mAlbumArtLoadTasks) {
                    mAlbumArtLoadQueue.removeCallbacks(r);
                }
                mAlbumArtLoadTasks.clear();
            }
            mAlbumArtLoadQueue.getLooper().quit();
            mAlbumArtLoadQueue = null;
        }

        // Stops the 16 ms loop so nothing keeps polling the service while the screen is paused.
        cancelViewUpdateTask();
        closeModeSelectDialog();
        // Held listeners are dropped, so anything passed in while no view existed must be passed
        // again after the next resume.
        mTmpOnTouchListener = null;
        mTmpOnLayoutListener = null;
        mTmpOnGlobalLayoutListener = null;
    }

    /**
     * 全ての子ViewのClickListenerを無効にします。
     */
    @Override
    public void disableUi() {
        // リスナー設定
        mSeekView.setOnSeekChangeListener(null);
        // Only the listeners are detached; the views stay enabled unless setClickable(false) is
        // used.
        mPrevSongView.setOnClickListener(null);
        mNextSongView.setOnClickListener(null);
        mSearchView.setOnClickListener(null);
        mWatchButton.setOnClickListener(null);
        mRepeatButton.setOnClickListener(null);
        mShuffleButton.setOnClickListener(null);
        mPlayPauseView.setOnClickListener(null);
        mEqButton.setOnCheckedChangeListener(null);
        mVolumeSeek.setOnSeekBarChangeListener(null);
    }

    /**
     * 子ViewのClickListenerを有効にします。
     */
    public void enableUi() {
        // リスナー設定
        mSeekView.setOnSeekChangeListener(mPositionSeekChangeListener);
        // Reattaches the same listener instances that onCreateView installed.
        mPrevSongView.setOnClickListener(mPrevClickListener);
        mNextSongView.setOnClickListener(mNextClickListener);
        mSearchView.setOnClickListener(mSearchClickListener);
        mWatchButton.setOnClickListener(mWatchClickListener);
        mRepeatButton.setOnClickListener(mRepeatShuffleClickListener);
        mShuffleButton.setOnClickListener(mRepeatShuffleClickListener);
        mPlayPauseView.setOnClickListener(mPlayPauseListener);
        mEqButton.setOnCheckedChangeListener(mEqCheckedListener);
        mVolumeSeek.setOnSeekBarChangeListener(mVolumeChangeListener);
    }

    /**
     * シークバーViewを返します。
     * @return シークバーView
     */
    public MusicSeekView getSeekView() {
        return mSeekView;
    }

    /**
     * 音楽サービスを設定します。
     * @param service 音楽サービス
     */
    public void setGMixService(IGMixService service) {
        // Does not refresh anything itself; the next updateView call reads the new service.
        mService = service;
    }

    /**
     * Listeners held because they were given before mRootView existed, applied and cleared in
     * onResume.
     */
    private View.OnTouchListener mTmpOnTouchListener;
    private GmixFrameLayout.OnLayoutListener mTmpOnLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener mTmpOnGlobalLayoutListener;

    /**
     * ルートViewにタッチリスナーを設定します。
     * @param listener リスナー
     */
    public void setOnRootViewTouchListener(View.OnTouchListener listener) {
        if (mRootView != null) {
            // Handed to the custom layout's touch hook rather than set with setOnTouchListener.
            mRootView.setTouchEventHookListener(listener);
        } else {
            mTmpOnTouchListener = listener;
        }
    }

    /**
     * ルートViewにレイアウトリスナーを設定します。
     * @param listener レイアウトリスナー
     */
    public void addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Applied to the root view's tree observer. While no view exists only one listener is
        // held, and a later call replaces it.
        if (mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        } else {
            mTmpOnGlobalLayoutListener = listener;
        }
    }

    /**
     * ぼかし画面生成
     */
    public void prepareBlur() {
    }

    /**
     * 全ての子Viewの操作を有効・無効にします。
     * @param clickable 有効にするときはtrue、無効にするときはfalseを指定します。
     */
    public void setClickable(boolean clickable) {
        // Switches the enabled state and also attaches or detaches every listener, so disabled
        // views react to nothing.
        mPrevSongView.setEnabled(clickable);
        mNextSongView.setEnabled(clickable);
        mSeekView.setEnabled(clickable);
        mVolumeSeek.setEnabled(clickable);
        mSearchView.setEnabled(clickable);
        mWatchButton.setEnabled(clickable);
        mRepeatButton.setEnabled(clickable);
        mShuffleButton.setEnabled(clickable);
        mEqButton.setEnabled(clickable);
        mPlayPauseView.setEnabled(clickable);

        if (clickable) {
            enableUi();
        } else {
            disableUi();
        }
    }

    /**
     * A-Bリピートの始点を設定し、その位置を返します。
     * @return 始点の位置
     */
    public float setAbRepeatA() {
        // Seek positions are fractions of the song from 0 to 1. A becomes the current position and
        // B is reset to the end, 1.0; without a seek view 0.0 is returned and nothing changes.
        float a = 0.0f;
        if (mSeekView != null) {
            float b = 1.0f;
            a = mSeekView.getPosition();
            mSeekView.setAbRepeatPositions(a, b);
        }

        return a;
    }

    /**
     * A-Bリピートの終点を設定し、その位置を返します。
     * @return 終点の位置
     */
    public float setAbRepeatB() {
        // Keeps the existing A and makes the current position B; returns 1.0 unchanged when there
        // is no seek view.
        float b = 1.0f;
        if (mSeekView != null) {
            float a = mSeekView.getRepeatAPosition();
            b = mSeekView.getPosition();
            mSeekView.setAbRepeatPositions(a, b);
        }

        return b;
    }

    // 以下private実装
    private class AlbumArtLoadTask implements Runnable {
        /**
         * Looks up one song's album-art file off the main thread and shows it on the seek view.
         */
        private final SongItem mSong;
        private String mAlbumArtPath;

        public AlbumArtLoadTask(SongItem song) {
            mSong = song;
        }

        public void start() {
            if (MusicPlayerFragment.this != null) {
                if (mAlbumArtLoadQueue != null) {
                    synchronized (mAlbumArtLoadTasks) {
                        // Walks backwards so each removal leaves the lower indices valid. Every
                        // older pending request is cancelled, so only the newest song's lookup
                        // waits in the queue.
                        for (int i = mAlbumArtLoadTasks.size() - 1; i >= 0; i--) {
                            Runnable task = mAlbumArtLoadTasks.remove(i);
                            mAlbumArtLoadQueue.removeCallbacks(task);
                        }

                        mAlbumArtLoadTasks.add(this);
                        mAlbumArtLoadQueue.post(this);
                    }
                }
            }
        }

        @Override
        public void run() {

            // Runs on the loader thread. The task drops itself from the pending list first, so
            // onPause will not try to cancel a task that is already running.
            synchronized (mAlbumArtLoadTasks) {
                mAlbumArtLoadTasks.remove(this);
            }

            // A null map or a missing album-art column leaves mAlbumArtPath null, which falls back
            // to the default image.
            Map<String, String> albumAttrs = SongItem.getAlbumAttributes(
                    getGMixActivity().getApplicationContext(), mSong);
            if (albumAttrs != null) {
                if (albumAttrs.containsKey(MediaStore.Audio.AlbumColumns.ALBUM_ART)) {
                    mAlbumArtPath = albumAttrs.get(MediaStore.Audio.AlbumColumns.ALBUM_ART);
                }
            }

            // The seek view is changed on mHandler's thread, because the lookup ran on the loader
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getGMixActivity().getResources();
                    if (mAlbumArtPath != null) {
                        // A path recorded in the media store can point to a deleted file, so
                        // existence is checked before loading; a missing file gets the default
                        // image.
                        File file = new File(mAlbumArtPath);
                        if (file.exists()) {
                            mSeekView.setAlbumArt(mAlbumArtPath);
                        } else {
                            mSeekView.setAlbumArt(res, R.drawable.top_circle_image);
                        }
                    } else {
                        mSeekView.setAlbumArt(res, R.drawable.top_circle_image);
                    }
                }
            });
        }
    }

    private final OnClickListener mPrevClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService != null) {
                try {
                    mService.prevMusic();
                } catch (RemoteException e) {
                    // A failed remote call is only logged; the click has no other effect.
                    LogUtil.w(CATEGORY, "failed", e);
                }
            }
        }
    };

    private final OnClickListener mNextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService != null) {
                try {
                    mService.nextMusic();
                } catch (RemoteException e) {
                    // A failed remote call is only logged; the click has no other effect.
                    LogUtil.w(CATEGORY, "failed", e);
                }
            }
        }
    };
    private final OnClickListener mSearchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getGMixActivity().showSearchActivity(true);
        }
    };

    private final OnClickListener mWatchClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            getGMixActivity().showRotarySwSettingsActivity();
        }
    };

    /**
     * Repeat and shuffle share this listener, and both open the play-mode view. It locks the same
     * monitor as the synchronized helpers of this fragment.
     */
    private final OnClickListener mRepeatShuffleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (MusicPlayerFragment.this) {
                // The cast throws ClassCastException if the host activity is not a
                // MusicPlayerActivity.
                MusicPlayerActivity owner =
                        (MusicPlayerActivity) getGMixActivity();
                owner.showPlayModeView();
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener mEqCheckedListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mService != null) {
                        // setEqualizerOn returns the state actually stored; when it differs from
                        // the request, the toggle is flipped back to match. Nothing happens while
                        // the service is null.
                        if (mSettings.setEqualizerOn(isChecked) != isChecked) {
                            mEqButton.setChecked(!isChecked);
                        }
                    }
                }
            };

    private final OnClickListener mPlayPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mService != null) {
                // View更新を止める
                cancelViewUpdateTask();

                try {
                    if (mService.isPlayingMusic()) {
                        mService.pauseMusic();
                    } else {
                        mService.startMusic();
                    }
                } catch (RemoteException e) {
                    LogUtil.w(CATEGORY, "failed to play/pause", e);
                }

                // View更新再開
                updateView();
            }
        }
    };

    private final OnSeekBarChangeListener mVolumeChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Passes null to the custom layout's intercept handler when the drag ends.
            mRootView.onInterceptTouchEvent(null);

            // Only in app-volume mode: the toast shows the stored player volume times the service
            // step count, truncated, next to the system stream volume.
            if (mSettings.getUseAppVolume()) {
                float gmixVolume = mSettings.getPlayerVolume();
                String txt = String.format(APP_VOLUME_VALUE_FORMAT,
                        (int) (GMixService.MUSIC_PLAYER_VOLUME_STEPS * gmixVolume),
                        mAm.getStreamVolume(AudioManager.STREAM_MUSIC));
                Toast.makeText(getActivity(), txt, Toast.LENGTH_SHORT).show();
            }

            // Re-enabling is posted rather than done at once, so it runs after messages already
            // queued on mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mService != null) {
                        try {
                            mService.setVolumeChangeNotificationEneble(true);
                        } catch (RemoteException e) {
                            // do nothing
                        }
                    }
                }
            });
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mService != null) {
                try {
                    // Service volume-change notifications are muted while the user drags, and a
                    // failure is ignored.
                    mService.setVolumeChangeNotificationEneble(false);
                } catch (RemoteException e) {
                    // do nothing
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps to a fraction, for example 466 gives 0.466. It also fires for
            // programmatic setProgress calls, because fromUser is not checked.
            float volume = 1.0f * seekBar.getProgress() / VOLUME_SEEK_MAX;

            if (mSettings.getUseAppVolume()) {
                mSettings.setPlayerVolume(volume);
            } else {
                // In system mode the fraction is scaled to the stream maximum and truncated: 0.466
                // times 15 gives 6.99, which becomes 6. Flag 0 shows no system volume UI.
                int maxVolume = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volume *= maxVolume;
                mAm.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, 0);
            }
        }
    };

    private final MusicSeekView.OnSeekChangeListener mPositionSeekChangeListener =
            new MusicSeekView.OnSeekChangeListener() {
        @Override
        public void onSeekPositionChange(float position) {
            // The drag is committed, so the time text goes back to the service position.
            mIsEditingSeekPosition = false;

            if (mService != null) {
                try {
                    // The fraction from 0 to 1 is sent to the service as the seek target.
                    mService.seekMusic(position);
                } catch (RemoteException e) {
                    LogUtil.w(CATEGORY, "failed to seek position", e);
                }
            }
        }

        @Override
        public void onRepeatToChange(float position) {
            // The new A-B end point is only stored in Settings; updateView reads it back into the
            // seek view.
            mSettings.setAbRepeatB(position);
        }

        @Override
        public void onRepeatFromChange(float position) {
            mSettings.setAbRepeatA(position);
        }

        @Override
        public void onSeekCandidatePositionChange(float position) {
            // Refreshes at once so the time text follows the finger even when the loop is not
            // running.
            mIsEditingSeekPosition = true;
            updatePlaybackState();
        }
    };

    /**
     * Synchronized on the fragment, like the other task helpers, and safe to call when no dialog
     * is open.
     */
    private synchronized void closeModeSelectDialog() {
        if (mModeSelectDialog != null) {
            mModeSelectDialog.dismiss();
            mModeSelectDialog = null;
        }
    }

    /**
     * The loop starts only while music plays; a paused song gets a single refresh from updateView.
     */
    private synchronized void startViewUpdateTaskIfNecessary() {
        if (mService != null) {
            try {
                if (mService.isPlayingMusic()) {
                    postViewUpdateTask();
                }
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY, "failed to start view update", e);
            }
        }
    }

    private synchronized void cancelViewUpdateTask() {
        if (mViewUpdateTask != null) {
            // Removing the callback keeps an already scheduled tick from running after
            // cancellation.
            mHandler.removeCallbacks(mViewUpdateTask);
            mViewUpdateTask = null;
        }
    }

    private synchronized void postViewUpdateTask() {
        // Cancelling first keeps at most one tick chain alive. Each tick reposts itself, so the
        // loop runs until cancelViewUpdateTask, from onPause or play/pause, stops it.
        cancelViewUpdateTask();
        mViewUpdateTask = new Runnable() {
            @Override
            public void run() {
                updatePlaybackState();
                postViewUpdateTask();
            }
        };

        mHandler.postDelayed(mViewUpdateTask, VIEW_UPDATE_INTERVAL);
    }

    /**
     * 表示更新
     */
    public void updateView() {
        LogUtil.v(CATEGORY, "updateView");
        // The fields default to empty, so with no service or an empty list the labels are cleared
        // and the icon shows play.
        String index = "";
        String title = "";
        String artist = "";
        String nextTitle = "";
        boolean playing = false;
        final Resources res = getGMixActivity().getResources();
        if (mService != null) {
            try {
                int numSongs = mService.getSongCountInList();
                if (numSongs > 0) {
                    SongItem song = mService.getCurrentSong();
                    // mTrackNo is shown plus one: mTrackNo 2 in a 10-song list gives "3 / 10".
                    index = "" + (song.mTrackNo + 1) + " / " + numSongs;
                    mCurrentSongDuration = song.mDuration;
                    title = song.mTitle;
                    artist = song.mArtist;
                    // Each refresh queues a new lookup, and any earlier request still waiting is
                    // cancelled.
                    new AlbumArtLoadTask(song).start();

                    // 次の曲情報更新
                    SongItem nextSong = mService.getNextSong();
                    if (nextSong != null) {
                        String nextSongTitle = nextSong.mTitle;
                        // Null title or artist becomes empty so the label never shows the word
                        // null; a missing artist gives "title - ".
                        if (nextSongTitle == null) {
                            nextSongTitle = "";
                        }

                        String nextSongArtist = nextSong.mArtist;
                        if (nextSongArtist == null) {
                            nextSongArtist = "";
                        }

                        nextTitle = getString(R.string.music_player_next_song)
                            + nextSongTitle + " - " + nextSongArtist;
                    }
                }

                // Read even for an empty list, so the play/pause icon still follows the service.
                playing = mService.isPlayingMusic();
            } catch (RemoteException e) {
                // Any remote failure clears all text. playing keeps whatever it had, which is
                // false if the failure came before it was read.
                index = "";
                title = "";
                artist = "";
                nextTitle = "";
            }
        }

        mIndexView.setText(index);
        mSongTitleView.setText(title);
        mArtistTitleView.setText(artist);
        mNextInfoView.setText(nextTitle);

        // シークバー更新
        mSeekView.setAbRepeatPositions(mSettings.getAbRepeatA(), mSettings.getAbRepeatB());

        // 再生位置更新
        updatePlaybackState();
        // リピート・シャッフル設定更新
        updatePlayModeButton();

        // 再生状態更新
        Drawable playPauseImg;
        if (playing) {
            playPauseImg = res.getDrawable(R.drawable.top_circle_pose_resized);
        } else {
            playPauseImg = res.getDrawable(R.drawable.music_player_play);
        }
        mPlayPauseView.setImageDrawable(playPauseImg);

        // 音量更新
        mVolumeSeek.setOnSeekBarChangeListener(null);
        if (mSettings.getUseAppVolume()) {
            float vol = mSettings.getPlayerVolume();
            mVolumeSeek.setProgress((int) (VOLUME_SEEK_MAX * vol));
        } else {
            int curVolume =
                    mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume =
                    mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volumeRate = 1.0f * curVolume / maxVolume;
            mVolumeSeek.setProgress((int) (VOLUME_SEEK_MAX * volumeRate));
        }
        mVolumeSeek.setOnSeekBarChangeListener(mVolumeChangeListener);

        // EQ更新
        mEqButton.setChecked(mSettings.isEqualizerOn());

        // Restarts the 16 ms loop, only while playing, after play/pause or a resume stopped it.
        startViewUpdateTaskIfNecessary();
    }

    private void updatePlaybackState() {
        // 再生位置、各種ボタンの状態更新
        if (mService != null && mCurrentSongDuration > 0) {
            try {
                String duration;
                if (mIsEditingSeekPosition) {
                    // While dragging, time comes from the seek view: 0.5 of a 200000 ms song gives
                    // 100000 ms, shown as "1:40 / 3:20".
                    int pos = (int) (mSeekView.getPosition() * mCurrentSongDuration);
                    duration = getTimeString(pos) + " / "
                            + getTimeString((int) mCurrentSongDuration);
                } else {
                    int pos = mService.getCurrentSongPosition();
                    duration = getTimeString(pos) + " / "
                            + getTimeString((int) mCurrentSongDuration);
                }
                mDurationView.setText(duration);

                // The bar itself always follows the service position, even while the text previews
                // a drag.
                int position = mService.getCurrentSongPosition();
                mSeekView.setPlayPosition(
                        (1.0f * position / mCurrentSongDuration), false);

                // A-Bリピート中は終点到達で始点へ戻す
                if (mSettings.getRepeatMode() == SongList.RepeatMode.A_B) {
                    // Checked on every tick while playing: with B at 0.75 of 200000 ms, reaching
                    // 150000 ms seeks back to the A fraction.
                    int endPosition = (int) (mSeekView.getRepeatBPosition() *
                            mCurrentSongDuration);
                    if (position >= endPosition) {
                        mService.seekMusic(mSeekView.getRepeatAPosition());
                    }
                }
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY, "failed to get song position", e);
            }
        }
    }

    private void updatePlayModeButton() {
        // リピート・シャッフル設定更新
        if (getGMixActivity() == null) {
            // Returns early when no activity is attached, before Settings or the views are used.
            return;
        }

        // A repeat mode matching none of the four cases leaves the button background unchanged.
        switch (mSettings.getRepeatMode()) {
        case SongList.RepeatMode.NONE:
            mRepeatButton.setBackgroundResource(
                    R.drawable.player_repeat_off_bg);
            break;
        case SongList.RepeatMode.ALL:
            mRepeatButton.setBackgroundResource(
                    R.drawable.player_repeat_list_bg);
            break;
        case SongList.RepeatMode.ONE:
            mRepeatButton.setBackgroundResource(
                    R.drawable.player_repeat_one_bg);
            break;
        case SongList.RepeatMode.A_B:
            mRepeatButton.setBackgroundResource(
                    R.drawable.player_repeat_ab_bg);
            break;
        }

        // Shuffle shows off when the service is missing or the remote call fails.
        boolean shuffle = false;
        if (mService != null) {
            try {
                shuffle = mService.isShuffle();
            } catch (RemoteException e) {
                // do nothing
            }
        }
        if (shuffle) {
            mShuffleButton.setBackgroundResource(
                    R.drawable.player_shuffle_on_bg);
        } else {
            mShuffleButton.setBackgroundResource(
                    R.drawable.player_shuffle_off_bg);
        }

        // シークバー更新
        boolean isAbRepeat =
                mSettings.getRepeatMode() == SongList.RepeatMode.A_B
                || mSettings.getSettingABRepeat();
        mSeekView.setAbRepeat(
                isAbRepeat, !mSettings.getSettingABRepeat(),
                mSettings.getAbRepeatA(), mSettings.getAbRepeatB());
    }

    private static String getTimeString(int msec) {
        // Integer division drops the remainder at each step: 3725000 ms gives 3725 s, 62 min and 1
        // h, printed as "1:02:05".
        int sec = msec / 1000;
        int min = sec / 60;
        int h = min / 60;

        if (h > 0) {
            return ONE_DIGIT_FORMAT.format(h) + ":"
                    + TWO_DIGIT_FORMAT.format(min % 60) + ":"
                    + TWO_DIGIT_FORMAT.format(sec % 60);
        } else {
            // Under an hour the hour field is left out: 65000 ms prints as "1:05".
            return ONE_DIGIT_FORMAT.format(min % 60) + ":"
                    + TWO_DIGIT_FORMAT.format(sec % 60);
        }
    }
}
