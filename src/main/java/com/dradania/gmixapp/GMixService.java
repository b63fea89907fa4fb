/*
 * Keeps music and sound-effect playback running in an Android service that outlives the
 * activities, and drives it from four sources: bound clients through the IGMixService binder,
 * hardware media keys, buttons on the foreground notification, and watch commands that arrive as
 * start intents. Each source ends in the synchronized *Impl methods, which create the shared
 * static player on demand through setupMusicPlayer. Track changes are queued on a private handler
 * thread and guarded by mMusicPlayingTask, so a new change is refused while one is pending. A
 * timer ticking each second releases an idle player and rebuilds the notification when its text or
 * play state changes, while the player listener, audio-focus, Bluetooth and noisy-audio receivers
 * pause playback or advance tracks. Results reach bound clients as RemoteCallbackList broadcasts
 * posted to the main handler; onCreate must run first because it builds the handler, settings,
 * song list and watch manager that the other paths use.
 */
package com.dradania.gmixapp;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.music.GMixMusicPlayer.PlaybackState;
import com.dradania.gmixapp.music.GMixMusicPlayerListener;
import com.dradania.gmixapp.music.SongItem;
import com.dradania.gmixapp.music.SongList;
import com.dradania.gmixapp.music.SongListConstants;
import com.dradania.musiccontrol.GBA400Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GMixのMAINクラス。<br>
 * Service Componentとして、Activityが消えても音楽再生が止まらないようにしている。
 */
public class GMixService extends Service {
    /**
     * Log category passed to the LogUtil calls in this class.
     */
    private static final String CATEGORY = "GMixService";

    /**
     * Private action that serves two purposes: it is the filter of mMediaButtonReceiver, and it is
     * wrapped in the PendingIntent handed to AudioManager, so media keys the system routes to this
     * app come back as this broadcast.
     */
    private static final String ACTION_MEDIA_BUTTON = "com.dradania.gmixapp.ACTION_MEDIA_BUTTON";
    /**
     * onStartCommand only logs this action, so such an intent only starts the service.
     */
    private static final String ACTION_START_MUSIC = "com.dradania.gmixapp.ACTION_START_MUSIC";
    /**
     * System broadcast sent when a stream volume changes; mVolumeChangeReceiver relays it to the
     * watch and to bound clients.
     */
    private static final String ACTION_VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Boolean extras set by the notification buttons' PendingIntents and read back in
     * onStartCommand; the first key present decides the action.
     */
    private static final String EXTRA_KEY_NEXT_MUSIC = "next_music";
    private static final String EXTRA_KEY_PLAY_PAUSE = "play_pause_music";
    private static final String EXTRA_KEY_PREV_MUSIC = "prev_music";
    private static final String EXTRA_KEY_STOP_SERVICE = "stop_service";

    /**
     * Id passed to every startForeground call, so each rebuild replaces the same notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Each notification PendingIntent gets its own request code because extras are not part of
     * PendingIntent identity; with one shared code the four service intents would collapse into
     * one and FLAG_UPDATE_CURRENT would overwrite their extras.
     */
    private static final int REQUEST_CODE = 0;
    private static final int REQUEST_CODE_STOP = 1;
    private static final int REQUEST_CODE_PLAY_PAUSE = 2;
    private static final int REQUEST_CODE_NEXT_MUSIC = 3;
    private static final int REQUEST_CODE_PREV_MUSIC = 4;
    
    /** 再生していない状態が続いてから音楽プレイヤーが破棄されるまでの時間 */
    private static final long DESTROY_MUSIC_PLAYER_DELAY = 60*1000;

    /** タイマーが実行される間隔 */
    private static final long SHUTDOWN_TIMER_INTERVAL = 1000;
    /** タイマーが起動されてから実際に処理が始まるまでの遅延 */
    private static final long SHUTDOWN_TIMER_DELAY = 5000;

    /**
     * Sleep between polls of the A-B repeat watcher thread, in milliseconds.
     */
    private static final long A_B_REPEAT_WATCH_INTERVAL = 250;

    /** 巻き戻しが有効となる当該音楽再生からの経過時間 */
    private static final long REWIND_MUSIC_THRESHOLD = 2000;

    /** 再生に失敗した曲をスキップするまでの遅延 */
    private static final long SKIP_UNSUPPORTED_MUSIC_DELAY = 1000;
    
    /**
     * startGMixService polls every 50 ms and gives up when the count passes 20, i.e. after 21
     * sleeps, about 1.05 s.
     */
    private static final long SERVICE_START_WAIT_INTERVAL = 50;
    private static final int SERVICE_START_RETRY_LIMIT = 20;

    /**
     * Null until setupMusicPlayer creates it and again after destroyMusicPlayerIfIdle releases it.
     * Being static and volatile, the one instance is shared process-wide and its latest value is
     * seen by the timer, watcher and queue threads.
     */
    @Nullable private static volatile GMixMusicPlayer mMusicPlayer;

    /**
     * Filters are immutable, so one static copy is reused across registrations.
     */
    private static final IntentFilter START_MUSIC_FILTER = new IntentFilter(ACTION_MEDIA_BUTTON);
    private static final IntentFilter AUDIO_BECOMING_NOISY_FILTER
            = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private static final IntentFilter BT_STATE_CHANGED_FILTER
            = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private static final IntentFilter BT_HEADSET_DISCONNECTED_FILTER
            = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

    /**
     * Monitor for startGMixService, so two callers cannot both see the service stopped and both
     * start and poll it.
     */
    private static final Object LOCK = new Object();

    /**
     * マスターボリュームの最大値
     */
    public static final float MUSIC_PLAYER_VOLUME       = 1.0f; // 1.0f is max value

    /**
     * ボリュームステップ数
     */
    public static final float MUSIC_PLAYER_VOLUME_STEPS = 32.0f;

    private static final float MUSIC_PLAYER_EQ_VOLUME_SUPPRESS = 5.0f;
    /**
     * Set only when the artwork task has written its bitmap; while false, a STARTED player event
     * retries initRemoteCtrlClientContents. Losing focus or destroying the service resets it.
     */
    private volatile boolean mHasRemoteCtrlClientInitialized;
    
    /**
     * Time of the last player creation, state change, or timer tick while playing;
     * destroyMusicPlayerIfIdle measures idleness from it.
     */
    private long mLastMusicPlayerStateUpdated;
    /**
     * Sound-effect player, separate from the music player; null when no effect is loaded, and
     * stopSounderImpl releases and clears it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Title and artist last shown in the notification. The timer compares them with equals on each
     * tick, so they must be non-null; onCreate sets both to empty strings.
     */
    private String mCurrentNotifyTitle;
    private String mCurrentNotifyArtist;
    /**
     * Forces the next timer tick to rebuild the notification even when title and artist are
     * unchanged, so the play/pause icon follows the player; the tick clears it after rebuilding.
     */
    private boolean mNotificationPlayerStateChanged;
    /**
     * Search results parsed in onComplete are stored here.
     */
    private AppDb mDb;
    /**
     * Current song list whose current index selects the song to play; replaced by setSongListImpl
     * and setAlbumSongListImpl and persisted through mSettings.
     */
    private SongList mSongList;
    /**
     * Persisted settings from the application; also holds the song position that survives player
     * teardown and restarts.
     */
    private Settings mSettings;
    private MusicSearcher mMusicSearcher;
    /**
     * Non-null while an A-B watcher thread is running, which stops startABRepeatControlIfNecessary
     * from starting a second one.
     */
    private Runnable mABRepeatControlTask;
    /**
     * The queued or running next/prev change. While non-null, nextMusicImpl and prevMusicImpl
     * refuse new requests. It is cleared by the runnable when no playback follows, or by the
     * player listener when playback starts or fails.
     */
    private Runnable mMusicPlayingTask;
    /**
     * Handler on the musicControlThread HandlerThread; track changes run there in post order, off
     * the main thread.
     */
    private Handler mMusicPlayingQueue;
    
    /**
     * Timer thread running mShutdownTask every second for idle teardown and notification refresh;
     * cancelled in onDestroy.
     */
    private Timer mShutdownTimer;
    private TimerTask mShutdownTask;

    /**
     * Main-thread handler created in onCreate; all client broadcasts are posted here, and it is
     * also given to the player.
     */
    private Handler mHandler;

    /** サービスとの通信用 */
    private final RemoteCallbackList<IGMixServiceCallback> mCallbacks = new RemoteCallbackList<IGMixServiceCallback>();

    /**
     * Watch communication manager; null only before onCreate creates it and after onDestroy
     * releases it.
     */
    private WatchCommManager mWatchCommMgr;

    /**
     * サービスにバインドされている数
     */
    private volatile int mNumBound;

    /**
     * Registered with AudioManager while focus is held; set to null on focus loss and recreated
     * when focus is granted again.
     */
    private RemoteControlClient mRemoteCtrlClient;
    /**
     * Latest artwork task; replaced tasks are cancelled so their bitmap is recycled instead of
     * applied.
     */
    private volatile UpdateRemoteControlClientTask mUpdateRemoteCtrlClientTask;
    private AudioManager mAm;
    private AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
    private BtHeadsetDisconnReceiver mBtHeadsetDisconnReceiver;
    private BluetoothHeadset mBtHeadset;
    /**
     * True while the headset proxy reported at least one connected device; only a change from true
     * to false pauses playback.
     */
    private boolean mBtHeadsetConnected;

    /**
     * onCreateで設定
     */
    private Tracker mTracker;

    /**
     * Start id of the latest start request; the notification's close button passes it to stopSelf.
     */
    private int mStartId;

    /**
     * 効果音のループ再生フラグ
     */
    private boolean mLoop = false;

    /**
     * 音量変更通知の有効フラグ
     */
    private boolean mIsVolChangeNotifyEnabled = true;
    /**
     * Doubles as the enable switch and the loop condition of the A-B watcher thread:
     * cancelABRepeatControl clears it to end the loop within one poll, the binder can set it, and
     * the watcher restores it to true on exit only when no player is left.
     */
    private volatile boolean mIsABRepeatControlEnabled = true;
    /**
     * Set only when a transient focus loss paused music that was playing; AUDIOFOCUS_GAIN then
     * resumes. Any explicit start, pause or stop clears it.
     */
    private boolean mAudioFocusLossTransient = false;

    /** 再生失敗時にスキップを開始した曲のトラック番号（一巡したらスキップ終了） */
    private volatile int mSkipStartSongTrack = -1;

    /**
     * プレファレンス変更のlistenerを作成
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
        mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each branch re-applies one setting to a live player; with no player the value is
            // applied later by setupMusicPlayer. Most branches also post a state change so bound
            // clients refresh.
            if (Settings.KEY_PLAYBACK_SPEED.equals(key)) {
                if (mMusicPlayer != null) {
                    mMusicPlayer.setPlaybackSpeed(mSettings.getPlaybackSpeed());
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_USE_APP_VOLUME.equals(key)) {
                if (mMusicPlayer != null) {
                    // With the app volume off, the master volume goes to full (1.0) and only the
                    // system stream volume sets loudness.
                    if (mSettings.getUseAppVolume()) {
                        mMusicPlayer.setMasterVolume(mSettings.getPlayerVolume());
                    } else {
                        mMusicPlayer.setMasterVolume(MUSIC_PLAYER_VOLUME);
                    }
                }
            } else if (Settings.KEY_MUSIC_PLAYER_VOLUME.equals(key)) {
                if (mMusicPlayer != null) {
                    mMusicPlayer.setMasterVolume(mSettings.getPlayerVolume());
                }
            } else if (Settings.KEY_REPEAT_MODE.equals(key)) {
                // The song list keeps its own copy of the repeat mode, so the new mode is copied
                // into it.
                mSongList.setRepeatMode(mSettings.getRepeatMode());
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_SETTING_AB_REPEAT.equals(key)) {
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_CRNT_EQUALIZER_SETTING.equals(key)) {
                if (mMusicPlayer != null) {
                    mMusicPlayer.setEqualizerType(mSettings.getEqualizerType());
                    mMusicPlayer.setReverbType(mSettings.getReverbType());
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_MUSIC_PLAYER_EQUALIZER_TYPE.equals(key)) {
                if (mMusicPlayer != null) {
                    final int type = mSettings.getEqualizerType();
                    // The custom equalizer uses the parameters saved in slot 0; a preset type is
                    // applied directly.
                    if (type == GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
                        mMusicPlayer.setEqualizerCustom(
                                0, 
                                mSettings.getEqualizerCustomX(0), 
                                        mSettings.getEqualizerCustomY(0)
                                        );
                    } else {
                        mMusicPlayer.setEqualizerType(type);
                    }
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (key.equals("music_player_equalizer_custom_y20")) {
                if (mMusicPlayer != null) {
                    mMusicPlayer.setEqualizerCustom(
                            0,
                            mSettings.getEqualizerCustomX(0), 
                                    mSettings.getEqualizerCustomY(0));
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (key.equals("music_player_reverb_custom_y20")) {
                if (mMusicPlayer != null) {
                    mMusicPlayer.setReverbCustom(0,
                            mSettings.getReverbCustomX(0), 
                            mSettings.getReverbCustomY(0));
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_MUSIC_PLAYER_REVERB_TYPE.equals(key)) {
                if (mMusicPlayer != null) {
                    final int type = mSettings.getReverbType();
                    if (type == GMixMusicPlayer.REVERB_TYPE_CUSTOM) {
                        mMusicPlayer.setReverbCustom(
                                0, 
                                mSettings.getReverbCustomX(0),
                                        mSettings.getReverbCustomY(0));
                    } else {
                        mMusicPlayer.setReverbType(type);
                    }
                }
                postNotifyMusicPlayerStateChanged(null);
            } else if (Settings.KEY_ROTARY_SW_SETTINGS.equals(key)) {
                updateRotarySwFunction();
            } else if (Settings.KEY_ROTARY_SW_FUNC_INDEX.equals(key)) {
                updateRotarySwFunction();
            }
        }
    };

    /**
     * 音楽探索のリスナー
     * The searcher calls it under the searcher's lock, and the service calls the searcher under
     * the service's lock, so nothing here takes the service's lock: the postNotifyMusicSearch
     * methods only post to mHandler.
     */
    private final MusicSearcher.MusicSearcherListener mMusicSearcherListener
        = new MusicSearcher.MusicSearcherListener() {
        @Override
        public synchronized void onSearchStart() {
            postNotifyMusicSearchStart();
        }

        // The watch is told before clients so it can show recording as soon as the microphone
        // opens.
        @Override
        public synchronized void onRecordStart() {
            if (mWatchCommMgr != null) {
                mWatchCommMgr.onMusicSearchStarted();
            }
            postNotifyMusicSearchRecordingStart();
        }

        @Override
        public synchronized void onError(int err) {
            postNotifyMusicSearchError(err);
            if (mWatchCommMgr != null) {
                mWatchCommMgr.onMusicSearchFailed();
            }
        }

        @Override
        public synchronized void onComplete(String xml) {
            // 検索結果XMLを解析してDBに登録
            if (xml != null) {
                // One timestamp is stamped on every parsed item and sent to the watch and clients,
                // so they can find the entries of this search.
                final long date = System.currentTimeMillis();
                final String country = mMusicSearcher.getSearchCountry();
                final String lang = mMusicSearcher.getSearchLang();
                ArrayList<AppDb.SearchResultItem> items = new ArrayList<AppDb.SearchResultItem>();
                // A false parse leaves the database untouched, but completion is still reported
                // with the same date.
                if (MusicSearcher.parseSearchResultXml(xml, items, date, country, lang)) {
                    LogUtil.d(CATEGORY, "found " + items.size() + " tracks");
                    for (AppDb.SearchResultItem item : items) {
                        final long id = mDb.addSearchResult(item);
                        LogUtil.dumpAppDb(getApplicationContext()); // DEBUG
                        // An insert returning -1 is only logged; the remaining items are still
                        // inserted.
                        if (id == -1) {
                            LogUtil.i(CATEGORY, "failed to add song to DB: " + item.mSongTitle);
                        }
                    }
                }
                if (mWatchCommMgr != null) {
                    mWatchCommMgr.onMusicSearchCompleted(date);
                }
                postNotifyMusicSearchComplete(date);
            } else {
                // A completion with no XML is reported to clients as ERR_NO_RESULT; the watch gets
                // no completion call on this path.
                LogUtil.w(CATEGORY, "illegale state");
                postNotifyMusicSearchError(MusicSearcher.ERR_NO_RESULT);
            }
        }

        @Override
        public void onReady() {
            postNotifyMusicSearchReady();
        }
    };

    /**
     * 音量変更を検知して通知する
     */
    private final BroadcastReceiver mVolumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_VOLUME_CHANGE.equals(intent.getAction())) {
                // Both the watch update and the client broadcast are skipped while notifications
                // are disabled, so changes made then are lost until
                // setVolumeChangeNotificationEneble sends one refresh.
                if (mIsVolChangeNotifyEnabled && mWatchCommMgr != null) {
                    mWatchCommMgr.onVolumeChanged();
                    postNotifyMusicPlayerStateChanged(null);
                }
            }
        }
    };

    /**
     * Activity or View側からServiceのメソッドを呼び出す
     */
    private final IGMixService.Stub mBinder = new IGMixService.Stub() {
        @Override
        public void unregisterCallback(IGMixServiceCallback cb) throws RemoteException {
            mCallbacks.unregister(cb);
        }

        @Override
        public void registerCallback(IGMixServiceCallback cb) throws RemoteException {
            mCallbacks.register(cb);
        }

        @Override
        public void setMusicControlEnabled(boolean enabled) throws RemoteException {
        }

        // Unlike the null-checking getters below, these dereference mSongList directly and rely on
        // onCreate having set it.
        @Override
        public int getSongCountInList() throws RemoteException {
            return mSongList.getSongCount();
        }

        @Override
        public SongItem getCurrentSong() throws RemoteException {
            return mSongList.getCurrentSong();
        }

        @Override
        public void setSongList(int type, String uri, int index) throws RemoteException {
            setSongListImpl(type, uri, index);
        }

        @Override
        public void startMusic() throws RemoteException {
            startMusicImpl();
        }

        @Override
        public void stopMusic() throws RemoteException {
            stopMusicImpl();
        }

        @Override
        public void pauseMusic() throws RemoteException {
            pauseMusicImpl();
        }

        @Override
        public void nextMusic() throws RemoteException {
            // Passing the current playing state keeps the player playing or paused across the
            // track change.
            nextMusicImpl(isPlayingMusic());
        }

        @Override
        public void prevMusic() throws RemoteException {
            prevMusicImpl(isPlayingMusic());
        }

        @Override
        public void seekMusic(float pos) throws RemoteException {
            // seekTo takes a fraction of the song duration; the resulting position is saved so a
            // recreated player resumes there. Example: 0.25 on a 200000 ms song saves 50000.
            setupMusicPlayer();
            mMusicPlayer.seekTo(pos);
            mSettings.setSongPosition(mMusicPlayer.getPosition());
        }

        @Override
        public boolean isPlayingMusic() throws RemoteException {
            return isPlayingMusicImpl();
        }

        @Override
        public int getCurrentSongPosition() throws RemoteException {
            // With a player, the listener is reattached and its position returned. Without one,
            // the saved position is clamped to the duration: a saved 250000 on a 200000 ms song
            // returns 200000.
            int pos = 0;
            if (mMusicPlayer != null) {
                mMusicPlayer.setListener(getMusicPlayerListener());
                pos = mMusicPlayer.getPosition();
            } else {
                if (mSongList != null) {
                    final SongItem song = mSongList.getCurrentSong();
                    if (song != null) {
                        pos = (int) Math.min(mSettings.getSongPosition(), song.mDuration);
                    }
                }
            }
            return pos;
        }

        @Override
        public int getSongIndex() throws RemoteException {
            return mSongList.getCurrentIndex();
        }

        @Override
        public boolean isConnectedToWatch() throws RemoteException {
            return GBA400Util.isConnected(getApplicationContext());
        }

        @Override
        public int getMusicSearchState() throws RemoteException {
            return mMusicSearcher.getSearchState();
        }

        @Override
        public void setVolumeChangeNotificationEneble(boolean enable) throws RemoteException {
            // Turning notifications back on pushes one volume update to the watch, covering
            // changes that were skipped while disabled.
            final boolean wasEnabled = mIsVolChangeNotifyEnabled;
            mIsVolChangeNotifyEnabled = enable;
            if (enable) { // ON
                if (!wasEnabled) { // changed
                    if (mWatchCommMgr != null) {
                        mWatchCommMgr.onVolumeChanged();
                    }
                }
            }
        }

        @Override
        public void startMusicSearch() throws RemoteException {
            startMusicSearchImpl(false);
        }

        @Override
        public void stopMusicSearch() throws RemoteException {
            stopMusicSearchImpl();
        }

        @Override
        public void cancelMusicSearch() throws RemoteException {
            cancelMusicSearchImpl();
        }

        @Override
        public SongItem getNextSong() throws RemoteException {
            return getNextMusicImpl();
        }
    
        @Override
        public void setEqualizerCustom(float x, float y) throws RemoteException {
            setEqualizerCustomImpl(x, y);
        }
    
        @Override
        public void setReverbCustom(float x, float y) throws RemoteException {
            setReverbCustomImpl(x, y);
        }
    
        @Override
        public void setReverbLevelCustom(float x, float y) throws RemoteException {
            setReverbLevelCustomImpl(x, y);
        }

        @Override
        public void playSoundByFile(String filePath) throws RemoteException {
            playSoundImpl(filePath);
        }

        @Override
        public void playSoundByUri(Uri uri) throws RemoteException {
            // Uses the loop flag set by setSounderLoop, not the per-pad loop setting used for
            // watch-triggered sounds.
            playSoundImpl(uri, mLoop);
        }

        @Override
        public void setSounderLoop(boolean loop) throws RemoteException {
            mLoop = loop;
        }

        @Override
        public boolean isPlayingSounder() throws RemoteException {
            return isPlayingSoundImpl();
        }

        @Override
        public void stopSounder() throws RemoteException {
            stopSounderImpl();
        }

        @Override
        public String getSongListName() throws RemoteException {
            return mSongList != null ? mSongList.getListName() : null;
        }

        @Override
        public void setABRepeatControlEnable(boolean enabled) throws RemoteException {
            // Re-evaluating at once starts a watcher when enabled in A-B mode, or clears the flag
            // otherwise.
            mIsABRepeatControlEnabled = enabled;
            startABRepeatControlIfNecessary();
        }

        @Override
        public boolean isShuffle() throws RemoteException {
            return mSongList != null ? mSongList.isShuffle() : false;
        }

        @Override
        public void setShuffle(boolean shuffle) throws RemoteException {
            if (mSongList != null) {
                mSongList.setShuffle(shuffle);
                // Shuffle is stored inside the song list, so the list is persisted again after the
                // change.
                mSettings.setSongList(mSongList);
                postNotifyMusicPlayerStateChanged(null);
            }
        }
        
        @Override
        public void setAlbumSongList(String albumUri, String artistUri, int index) 
                throws RemoteException {
            // Uri.parse does not validate, so malformed strings fail later when the artist id is
            // read as a number.
            setAlbumSongListImpl(Uri.parse(albumUri), Uri.parse(artistUri), index);
        }
    };
    
    /**
     * Bluetoothの変化をチェック
     */
    private final BroadcastReceiver mBtStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                LogUtil.d(CATEGORY, "BT state changed");
                // On every adapter state change the proxy is requested or released to match the
                // adapter.
                updateBtHeadsetProxy();
            }
        }
    };

    /**
     * ヘッドセットのプロキシの取得・喪失を処理
     */
    private final BluetoothProfile.ServiceListener mBtProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            // Locks the service instance, the same monitor held by the synchronized methods, so
            // proxy changes do not interleave with playback calls.
            synchronized (GMixService.this) {
                // Losing the proxy also drops the disconnect receiver, since no device list can be
                // queried without it.
                if (profile == BluetoothProfile.HEADSET) {
                    mBtHeadset = null;
                    LogUtil.d(CATEGORY, "lost bt headset proxy");
                    
                    // 接続解除リスナーも削除
                    if (mBtHeadsetDisconnReceiver != null) {
                        unregisterReceiver(mBtHeadsetDisconnReceiver);
                        mBtHeadsetDisconnReceiver = null;
                    }
                }
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            synchronized (GMixService.this) {
                if (profile == BluetoothProfile.HEADSET) {
                    // The connected state is read once from the proxy here; later changes arrive
                    // through ACL disconnects.
                    mBtHeadset = (BluetoothHeadset) proxy;
                    LogUtil.d(CATEGORY, "got bt headset proxy");
                    
                    // 現在の接続状態を確認
                    final List<BluetoothDevice> devs = mBtHeadset.getConnectedDevices();
                    if (devs != null && devs.size() > 0) {
                        mBtHeadsetConnected = true;
                    } else {
                        mBtHeadsetConnected = false;
                    }
                    
                    // 接続解除検知リシーバーを登録
                    if (mBtHeadsetDisconnReceiver == null) {
                        // Registered once per proxy; the null check stops a repeated connect from
                        // registering it twice.
                        mBtHeadsetDisconnReceiver = new BtHeadsetDisconnReceiver();
                        registerReceiver(
                                mBtHeadsetDisconnReceiver, BT_HEADSET_DISCONNECTED_FILTER);
                    }
                }
            }
        }
    };

    /**
     * BT Headsetの切断を検知
     */
    private class BtHeadsetDisconnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same service monitor as the proxy listener, so the headset list cannot be swapped
            // mid-count.
            synchronized (GMixService.this) {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // An ACL disconnect fires for any Bluetooth device, so the headset devices
                    // still connected are recounted. Example: two headsets connected, one drops,
                    // the count is 1 and playback continues.
                    if (mBtHeadsetConnected) {
                        // すべてのデバイスが切断されている場合切断とする
                        int countHeadsets = 0;
                        // With no proxy the count stays 0, so the headset is treated as gone.
                        if (mBtHeadset != null) {
                            final List<BluetoothDevice> devs = mBtHeadset.getConnectedDevices();
                            if (devs != null) {
                                countHeadsets = devs.size();
                            }
                        }
                        mBtHeadsetConnected = (countHeadsets > 0);
                        
                        if (!mBtHeadsetConnected) {
                            LogUtil.d(CATEGORY, "BT headset disconnected");
                            
                            // 音楽と効果音の再生を止める
                            pauseMusicImpl();
                            // Music is paused, not stopped, so the position is kept; the sound
                            // effect is released.
                            stopSounderImpl();
                        }
                    }
                }
            }
        }
    };
    
    /**
     * ヘッドホンやスピーカー切断の検知
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent when the audio route falls back to the speaker, such as when wired headphones
            // are pulled; playback is paused to avoid sudden speaker output.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseMusicImpl();
                stopSounderImpl();
            }
        }
    };

    /**
     * Receives the music player's state events; one instance is cached in mPlayerListener and
     * reattached to the live player.
     */
    private class MusicPlayerListener implements GMixMusicPlayerListener {
        @Override
        public void onPrepareToPlayFinished(GMixMusicPlayer player, Exception e) {
            // Playback is prepared synchronously through prepareToPlay, so this asynchronous
            // completion is not expected.
            LogUtil.assertDebug(false, "never occurs");
        }
    
        @Override
        public void onPlayerStateChanged(
                GMixMusicPlayer player, Exception e, Reason reason) {

            // Any state event counts as activity for the idle teardown timer.
            mLastMusicPlayerStateUpdated = System.currentTimeMillis();
    
            // リモートコントロールの状態を変更
            if (mRemoteCtrlClient != null) {
                // The remote state is set to paused first and switched to playing below only for a
                // clean STARTED event.
                mRemoteCtrlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }

            // 終了時の処理
            if (e == null) {
                // A stop resets the saved position; at end of track, repeat-one rewinds and
                // restarts the same song, otherwise the next song is queued and played.
                if (player.getPlaybackState() == PlaybackState.STOP) {
                    mSettings.setSongPosition(0);
                    if (reason == Reason.END_OF_TRACK) {
                        if (mSongList.getRepeatMode() == SongList.RepeatMode.ONE) { // リピート
                            rewindMusic();
                            startMusicImpl();
                        } else { // 次の曲
                            nextMusicImpl(true);
                        }
                    }
                } else if (player.getPlaybackState() == PlaybackState.PAUSE) {
                    // A pause saves the position so a recreated player can resume there.
                    mSettings.setSongPosition(player.getPosition());
                }
            }
                
            // 前の処理のフラグ
            if (reason == Reason.STARTED) {
                // nextMusicImpl and prevMusicImpl leave mMusicPlayingTask set when they start
                // playback, so this clears it once playback has begun.
                mMusicPlayingTask = null;
            }
    
            // 通知
            if (e == null) {
                if (reason == Reason.STARTED) {
                    // A clean start ends any run of skipping songs that failed.
                    mSkipStartSongTrack = -1;
                    
                    // リモートコントロールの状態を変更
                    if (mRemoteCtrlClient != null) {
                        // Artwork may not have loaded when focus was first gained, so the remote
                        // control content is rebuilt on each start until it succeeds.
                        if (!mHasRemoteCtrlClientInitialized){
                            initRemoteCtrlClientContents(); // リトライ
                        }
                        mRemoteCtrlClient.setPlaybackState(
                                RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                }
                // The next timer tick rebuilds the notification so the play/pause icon changes.
                mNotificationPlayerStateChanged = true;
                // The watch and client updates run on the main handler, reading the player again
                // there since it may have been released in between.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMusicPlayer != null) {
                            // The watch gets the player and a state update only while playing;
                            // clients are told of every state.
                            if (mMusicPlayer.getPlaybackState() == PlaybackState.PLAY
                                && mWatchCommMgr != null) {

                                // ウォッチに通知
                                mWatchCommMgr.setMusicPlayer(mMusicPlayer);
                                mWatchCommMgr.onMusicPlayerStateChanged();
                            }
                            postNotifyMusicPlayerStateChanged(null);
                        }
                    }
                });
            } else {
                // A failed song is skipped after one second, and skipping stops when the walk
                // wraps back to the first failed track or reaches the end of the list.
                LogUtil.w(CATEGORY, "failed to play music", e);
                
                // 次の曲を再生
                mMusicPlayingTask = null;
                // -1 means there is no next song, as at the end of a non-repeating list.
                final int next = mSongList.getNextSongIndex();
                if (next != -1) { // リストの最後ではない
                    // The first failure records its track number; later failures in the same run
                    // keep it.
                    if (mSkipStartSongTrack == -1) {
                        mSkipStartSongTrack = 
                                mSongList.getCurrentSong().mTrackNo; 
                    }
                    final SongItem song = mSongList.getSong(next);
                    // Tracks are compared by track number, not index. Example: tracks 3, 4 and 5
                    // fail in a repeating list of 1 to 5; the start is 3, and skipping continues
                    // through 4, 5, 1 and 2 until the next track is 3 again.
                    if (song.mTrackNo != mSkipStartSongTrack) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextMusicImpl(true);
                            }
                        }, SKIP_UNSUPPORTED_MUSIC_DELAY);
                    } else { // list complete
                        // Every track in the loop failed, so skipping ends and clients get the
                        // error.
                        mSkipStartSongTrack = -1;
                        postNotifyMusicPlayerStateChanged(e);
                    }
                } else { // リストの最後
                    mSkipStartSongTrack = -1;
                    postNotifyMusicPlayerStateChanged(e);
                }
            }
        }
    }

    /**
     * リモートコントロールクライアントの楽曲情報とアルバムアートを更新する
     */
    private class UpdateRemoteControlClientTask extends AsyncTask<Long, Integer, Bitmap> {
        /**
         * Cleared by cancelTask so a replaced task discards its bitmap instead of applying it.
         */
        private volatile boolean mActive = true;
        /**
         * Album id whose artwork is shown; set when artwork is applied, or when the requested
         * album matched and nothing was loaded.
         */
        public long mAlbumId = -1;
        
        private SongItem mSong;
        private String mAlbum;

        public void cancelTask() {
            mActive = false;
        }

        /**
         * Runs on the main thread before the background work, so title, artist and album appear at
         * once and artwork follows later.
         */
        @Override
        protected void onPreExecute() {
            mSong = mSongList.getCurrentSong();
            final Map<String, String> albumAttrs =
                    SongItem.getAlbumAttributes(getApplicationContext(), mSong); 
            // The album name is added only when the album lookup returned one.
            if (albumAttrs != null && albumAttrs.containsKey(MediaStore.Audio.Albums.ALBUM)) {
                mAlbum = albumAttrs.get(MediaStore.Audio.Albums.ALBUM);
            }
            if (mRemoteCtrlClient != null) {
                // editMetadata(true) clears the previous song's fields, including any old artwork.
                final RemoteControlClient.MetadataEditor ed = mRemoteCtrlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mSong.mArtist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mSong.mTitle);
                if (mAlbum != null) {
                    ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mAlbum);
                }
                ed.apply();
            }
        }

        /**
         * Runs on a worker thread; returns null when no new artwork is needed, which makes
         * onPostExecute do nothing.
         */
        @Override
        protected Bitmap doInBackground(Long[] params) {
            Bitmap ret = null;
            // initRemoteCtrlClientContents always passes -1, so artwork loads unless the song's
            // album id is also -1.
            final long lastAlbumId = params[0];
            if (lastAlbumId != mSong.mAlbumId) {
                // アルバムアートを取得
                final long songId = Long.valueOf(mSong.mUri.getLastPathSegment());
                ret = MusicUtils.getArtworkFromFile(
                        getApplicationContext(), songId, mSong.mAlbumId);
                if (ret == null) {
                    // default
                    ret = BitmapFactory.decodeResource(getResources(), R.drawable.top_circle_image);
                }
            } else {
                mAlbumId = lastAlbumId;
            }
            return ret;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // The client may have been dropped on focus loss, or the task replaced, while the
                // bitmap loaded; such bitmaps are recycled instead of applied.
                if (mActive && mRemoteCtrlClient != null) {
                    // editMetadata(false) keeps the text fields written in onPreExecute and only
                    // adds the artwork.
                    final RemoteControlClient.MetadataEditor ed = mRemoteCtrlClient.editMetadata(false);
                    ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, result);
                    ed.apply();
                    mAlbumId = mSong.mAlbumId;
                    mHasRemoteCtrlClientInitialized = true;
                } else {
                    result.recycle(); // destruction
                }
            }
        }
    }

    /**
     * MediaButtonReceiver
     */
    private class GMixMediaButtonReceiver extends BroadcastReceiver {
        public GMixMediaButtonReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_MEDIA_BUTTON.equals(action)) {
                // Media-key broadcasts carry the key event as a parcelable extra; intents without
                // one are ignored.
                final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null) {
                    // Only key-down is handled, so one press and release acts once.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyEvent.getKeyCode()) {
                        // Stop pauses instead of stopping, so the position is kept for the next
                        // play.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            pauseMusicImpl();
                            stopSounderImpl();
                            break;
                        // Passing the current playing state keeps the player playing or paused
                        // across the change.
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            prevMusicImpl(isPlayingMusicImpl());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            nextMusicImpl(isPlayingMusicImpl());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // Play, pause, play/pause and headset hook all toggle; pausing music
                            // also stops any sound effect.
                            if (isPlayingMusicImpl()) {
                                pauseMusicImpl();
                                stopSounderImpl();
                            } else {
                                startMusicImpl();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    private final GMixMediaButtonReceiver mMediaButtonReceiver = new GMixMediaButtonReceiver();

    /**
     * Reacts to focus changes from the transient focus requested in requestAudioFocus.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener
    = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            // Regaining focus unmutes after ducking and resumes only when a transient loss paused
            // music that was playing.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMusicPlayer != null) {
                    mMusicPlayer.setMute(false);
                }
                if (mAudioFocusLossTransient) {
                    startMusicImpl();
                }
                break;
            // Ducking mutes the player instead of lowering it; the mute stays until focus is
            // gained again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMusicPlayer != null) {
                    mMusicPlayer.setMute(true);
                }
                break;
            // Both losses drop the media-button and remote-control registrations;
            // requestAudioFocus or a transient gain registers them again.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAm.unregisterMediaButtonEventReceiver(mMediaButtonIntent);
                if (mRemoteCtrlClient != null) {
                    mAm.unregisterRemoteControlClient(mRemoteCtrlClient);
                    mRemoteCtrlClient = null;

                    // A pending artwork task is cancelled so its bitmap is not applied to a client
                    // that no longer exists.
                    if (mUpdateRemoteCtrlClientTask != null) {
                        mUpdateRemoteCtrlClientTask.cancelTask();
                        mUpdateRemoteCtrlClientTask = null;
                    }
                    mHasRemoteCtrlClientInitialized = false;
                }
                // The flag is set after pauseMusicImpl because that call clears it; only a
                // transient loss allows resuming on gain.
                if (isPlayingMusicImpl()) {
                    pauseMusicImpl();
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        mAudioFocusLossTransient = true;
                    }
                }
                stopSounderImpl();
                break;
            // A transient gain re-registers the media-button PendingIntent and creates a remote
            // control client if none exists.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                final Intent mediaButtonIntent = new Intent(ACTION_MEDIA_BUTTON);
                mMediaButtonIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, mediaButtonIntent, 0);
                mAm.registerMediaButtonEventReceiver(mMediaButtonIntent);
                if (mRemoteCtrlClient == null) {
                    mRemoteCtrlClient = new RemoteControlClient(mMediaButtonIntent);
                    mAm.registerRemoteControlClient(mRemoteCtrlClient);
                }
                break;
            }
        }
    };

    /**
     * Blocks the caller for up to about 1.05 s until the system lists the service as running, so
     * it can be bound or called at once; after the limit it logs and returns anyway.
     */
    public static void startGMixService(Context context) {
        synchronized (LOCK) {
            // An already running service is not started again.
            if (!isGMixServiceRunning(context)) {
                final Intent intent = new Intent(context, GMixService.class);
                context.startService(intent);
                int count = 0; // retry count
                do {
                    if (count > SERVICE_START_RETRY_LIMIT) {
                        LogUtil.w(CATEGORY, "failed to start GMixService");
                        break;
                    }
                    try {
                        // An interrupt only cuts one wait short; the loop still counts the attempt
                        // and polls again.
                        Thread.sleep(SERVICE_START_WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        // do it again
                    }
                    ++count;
                } while (!isGMixServiceRunning(context));
            }
        }
    }

    /**
     * Scans every running service the system reports and compares class names with this class's
     * canonical name.
     */
    static boolean isGMixServiceRunning(Context context) {
        boolean ret;
        final ActivityManager am = 
                (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> rsis = 
                am.getRunningServices(Integer.MAX_VALUE);
        final String cmpname = GMixService.class.getCanonicalName();
        // The labeled block assigns ret exactly once: true when a match breaks out, false when the
        // loop finds none.
        parentLoop: {
            for (ActivityManager.RunningServiceInfo rsi : rsis) {
                if (cmpname.equals(rsi.service.getClassName())) {
                    ret = true;
                    break parentLoop;
                }
            }
            ret = false;
        }
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.d(CATEGORY, "GMixService created");

        // The analytics tracker is used only when a sound search starts.
        final GMixApplication application = (GMixApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The timer and its task are created first; the task is scheduled at the end of onCreate,
        // after the fields it reads exist.
        mShutdownTimer = new Timer();
        mShutdownTask = new TimerTask() {
            // Runs on the timer thread and is synchronized on the task itself, not the service;
            // the service's synchronized methods it calls take their own lock.
            synchronized public void run() {

                // 必要ならば音楽プレイヤーを破棄してリソースを開放
                if (mMusicPlayer != null) {
                    // Reattaches the cached listener on each tick so events from the player keep
                    // reaching this service.
                    mMusicPlayer.setListener(getMusicPlayerListener());
                }
                // Not forced: the player is released only after 60 s without playback.
                destroyMusicPlayerIfIdle(false);

                // 通知内容が変わった場合に通知を更新
                String notifyTitle = "";
                // The notification shows the effect name while a sound plays, otherwise the
                // current song; with neither both strings stay empty.
                String notifyArtist = "";
                if (isPlayingSoundImpl()) {
                    notifyTitle
                            = SounderUtil.getSoundName(getApplicationContext(), mSettings.getSounderPadIndex());
                } else {
                    final SongItem song = mSongList.getCurrentSong();
                    if (song != null) {
                        notifyTitle = song.mTitle;
                        notifyArtist = song.mArtist;
                    }
                }
                // Rebuilds only on a change. Because the last-shown strings start empty, the
                // service goes foreground at the first tick that has a title, or after a player
                // state change.
                if (!mCurrentNotifyTitle.equals(notifyTitle)
                    || !mCurrentNotifyArtist.equals(notifyArtist)
                    || mNotificationPlayerStateChanged) {
                    
                    // Tapping the icon, title or artist opens the player screen directly through
                    // the splash activity.
                    final Intent openActivityIntent
                        = new Intent(getApplicationContext(), SplashActivity.class);
                    openActivityIntent.putExtra(SplashActivity.EXT_KEY_SHOW_PLAYER_DIRECT, true);
                    final PendingIntent openActivityPendingIntent 
                        = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE,
                                openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    
                    // Close button: the service intent carries the stop extra that onStartCommand
                    // turns into stopSelf.
                    final Intent stopIntent
                        = new Intent(getApplicationContext(), GMixService.class);
                    stopIntent.putExtra(EXTRA_KEY_STOP_SERVICE, true);
                    final PendingIntent stopPendingIntent 
                        = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_STOP,
                                stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    final RemoteViews rv= new RemoteViews(getPackageName(),
                            R.layout.activity_notification_player);
                    rv.setTextViewText(R.id.text_notification_title, notifyTitle);
                    rv.setTextViewText(R.id.text_notification_desc, notifyArtist);
                    
                    final int resId;
                    // The icon shows the action a tap will take: pause while playing, play
                    // otherwise.
                    if (isPlayingMusicImpl()) {
                        resId = R.drawable.icn_music_pause5;
                    } else {
                        resId = R.drawable.icn_music_play5;
                    }
                    rv.setImageViewResource(R.id.image_notification_playpause, resId);
                    
                    // Legacy notification fields with the custom view; contentView must be set
                    // before posting.
                    final Notification nf = new Notification();
                    nf.icon = R.drawable.ic_launcher;
                    nf.contentView = rv;
                        
                    rv.setOnClickPendingIntent(R.id.image_notification_icon, openActivityPendingIntent);
                    rv.setOnClickPendingIntent(R.id.text_notification_title, openActivityPendingIntent);
                    rv.setOnClickPendingIntent(R.id.text_notification_desc, openActivityPendingIntent);
                    rv.setOnClickPendingIntent(R.id.image_notification_stop, stopPendingIntent);

                    // The play/pause, next and previous buttons send start intents with their
                    // extras, each under its own request code.
                    final Intent playpauseMusicIntent
                        = new Intent(getApplicationContext(), GMixService.class);
                    playpauseMusicIntent.putExtra(EXTRA_KEY_PLAY_PAUSE, true);
                    final PendingIntent playpauseMusicPendingIntent 
                        = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_PLAY_PAUSE,
                                playpauseMusicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.image_notification_playpause, playpauseMusicPendingIntent);

                    final Intent nextMusicIntent
                        = new Intent(getApplicationContext(), GMixService.class);
                    nextMusicIntent.putExtra(EXTRA_KEY_NEXT_MUSIC, true);
                    final PendingIntent nextMusicPendingIntent 
                        = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_NEXT_MUSIC,
                                nextMusicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.image_notification_next, nextMusicPendingIntent);

                    final Intent prevMusicIntent
                        = new Intent(getApplicationContext(), GMixService.class);
                    prevMusicIntent.putExtra(EXTRA_KEY_PREV_MUSIC, true);
                    final PendingIntent prevMusicPendingIntent 
                        = PendingIntent.getService(getApplicationContext(), REQUEST_CODE_PREV_MUSIC,
                                prevMusicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.image_notification_prev, prevMusicPendingIntent);

                    // Repeated startForeground calls with the same id replace the notification in
                    // place.
                    startForeground(NOTIFICATION_ID, nf);
                    // Remembered only after posting, so a failed rebuild is retried on the next
                    // tick.
                    mCurrentNotifyTitle = notifyTitle;
                    mCurrentNotifyArtist = notifyArtist;
                    mNotificationPlayerStateChanged = false;
                }
            }
        };

        // Created on the thread running onCreate, the main thread, so posted broadcasts run there.
        mHandler = new Handler();
        
        // 曲送り・曲戻し処理用のキューを別スレッドで実装
        final HandlerThread th = new HandlerThread("musicControlThread");
        th.start();
        // The looper is quit in onDestroy.
        mMusicPlayingQueue = new Handler(th.getLooper());

        // The preference listener is registered before any setting is applied, so later edits
        // reach the player.
        mSettings = application.getSettings();
        mSettings.registerListener(mPrefChangeListener);

        // Database for search results written by the searcher listener.
        mDb = new AppDb(getApplicationContext());

        mAm = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Registers BroadcastReceiver() to know on which volume state your app is.
        final IntentFilter volFilter = new IntentFilter(ACTION_VOLUME_CHANGE);
        // Relays system volume changes to the watch and clients.
        registerReceiver(mVolumeChangeReceiver, volFilter);
        
        // ヘッドフォンやスピーカー切断の検知
        if (mAudioBecomingNoisyReceiver == null) {
            mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver();
            registerReceiver(mAudioBecomingNoisyReceiver, AUDIO_BECOMING_NOISY_FILTER);
        }

        // Bluetooth Headsetの状態を取得して状態を監視
        // （変更時に音楽再生を停止する）
        updateBtHeadsetProxy();
        // The current headset state is queried first, then adapter on/off changes keep the proxy
        // in step.
        registerReceiver(mBtStateChangedReceiver, BT_STATE_CHANGED_FILTER);

        // メディアボタンintentのレシーバー登録
        registerReceiver(mMediaButtonReceiver, START_MUSIC_FILTER);
        
        // オーディオフォーカスを取得
        requestAudioFocus();
        
        // セッティングを元に楽曲リストを取得
        final int listType = mSettings.getSelectedSongListType();
        // The song list saved for the selected list type is restored.
        mSongList = mSettings.getSongList(listType);

        // When nothing was saved, a list of all songs is built and saved as the selected list.
        if (mSongList == null) { // default should be All
            // 何らかの原因でSongListがない場合はAllを取得
            mSongList = SongList.createSongList(getApplicationContext());
            mSettings.setSongList(mSongList);
            mSettings.setSelectedSongListType(SongList.ListType.SONGS);
        }
        // The saved repeat mode is copied into the list, which keeps its own copy.
        mSongList.setRepeatMode(mSettings.getRepeatMode());
        
        // Music Searcher
        setupMusicSearcher();

        // ロータリースイッチの機能を設定
        updateRotarySwFunction();

        // ウォッチ通信の管理クラス作成
        mWatchCommMgr = new WatchCommManager(getApplicationContext(), mSettings);
        
        // 定期処理のためのtimer
        mShutdownTimer.schedule(mShutdownTask, SHUTDOWN_TIMER_DELAY, SHUTDOWN_TIMER_INTERVAL);
        // The timer was scheduled just above with a 5 s delay and a 1 s period; these empty
        // strings are what its first comparison reads.
        mCurrentNotifyTitle = "";
        mCurrentNotifyArtist = "";
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // コールバックの登録解除
        final int count = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            mCallbacks.unregister(mCallbacks.getBroadcastItem(i));
        }
        mCallbacks.finishBroadcast();

        // A queued change is removed before the looper quits, so it never runs against released
        // state.
        if (mMusicPlayingTask != null) {
            mMusicPlayingQueue.removeCallbacks(mMusicPlayingTask);
        }
        mMusicPlayingQueue.getLooper().quit();
        mMusicPlayingQueue = null;

        LogUtil.d(CATEGORY, "onDestroy");
        
        // The timer is stopped before the player is forcibly released, so a tick cannot recreate
        // or use it.
        mShutdownTimer.cancel();

        if (mWatchCommMgr != null) {
            // The watch manager is detached from the player before it is destroyed.
            mWatchCommMgr.setMusicPlayer(null);
            mWatchCommMgr.destroy();
            mWatchCommMgr = null;
        }
        // Unregisters.
        unregisterReceiver(mVolumeChangeReceiver);
        
        // Music Playerを破棄
        destroyMusicPlayerIfIdle(true);
        
        // ヘッドフォンやスピーカー切断の検知をやめる
        if (mAudioBecomingNoisyReceiver != null) {
            // Each receiver is unregistered once; the null checks skip ones never registered.
            unregisterReceiver(mAudioBecomingNoisyReceiver);
            mAudioBecomingNoisyReceiver = null;
        }

        // ヘッドセット関連の登録解除
        if (mBtHeadsetDisconnReceiver != null) {
            unregisterReceiver(mBtHeadsetDisconnReceiver);
            mBtHeadsetDisconnReceiver = null;
        }
        // The headset proxy is returned to the adapter it came from.
        if (mBtHeadset != null) {
            final BluetoothManager manager =
                    (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager.getAdapter();
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBtHeadset);
            mBtHeadset = null;
            LogUtil.d(CATEGORY, "released bt headset proxy");
        }
        // The Bluetooth-state and media-button receivers were registered in onCreate and are
        // always unregistered here.
        unregisterReceiver(mBtStateChangedReceiver);

        unregisterReceiver(mMediaButtonReceiver);
        // Focus is abandoned and the media-button PendingIntent unregistered; the remote control
        // client follows if one exists.
        mAm.abandonAudioFocus(mAudioFocusListener);
        mAm.unregisterMediaButtonEventReceiver(mMediaButtonIntent);

        if (mRemoteCtrlClient != null) {
            mAm.unregisterRemoteControlClient(mRemoteCtrlClient);
            mRemoteCtrlClient = null;

            if (mUpdateRemoteCtrlClientTask != null) {
                mUpdateRemoteCtrlClientTask.cancelTask();
                mUpdateRemoteCtrlClientTask = null;
            }
            mHasRemoteCtrlClientInitialized = false;
        }

        // 音楽検出
        mMusicSearcher.setMusicSearcherListener(null);
        mMusicSearcher.destroy();

        // 効果音再生
        stopSounderImpl();

        LogUtil.d(CATEGORY, "GMixService destroyed");
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        // Counts live bindings; a positive count means a UI is bound and can handle requests such
        // as opening the search screen itself.
        ++mNumBound;
        return mBinder;
    }
    
    @Override 
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        
        // Rebinding also rebuilds a player that idle teardown may have released.
        ++mNumBound;

        // 音楽プレイヤーを復帰
        setupMusicPlayer();
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        --mNumBound;
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d(CATEGORY, "onStartCommand");
        // The latest start id is kept so the notification's close button stops the service with
        // it.
        mStartId = startId;

        if (intent != null) {
            final String action = intent.getAction();
            // Watch command intent: the command and device address are saved before validation, so
            // invalid ones are recorded too.
            if (GshockAppCmdReceiver.ACTION.equals(action)) {
                // Watchからのリクエストと判断
                String addr = intent.getStringExtra(GshockAppCmdReceiver.KEY_DEVICE_INFORMATION);
                int cmd = intent.getIntExtra(GshockAppCmdReceiver.KEY_COMMAND_ID, GshockAppCmdReceiver.CMD_UNKNOWN);
                
                //Settingに保存
                synchronized (mSettings) {
                    mSettings.setLastWatchCommand(cmd);
                    mSettings.setLastWatchAddr(addr);
                }
                
                // Only a known command with a device address is dispatched.
                if (addr != null && cmd != GshockAppCmdReceiver.CMD_UNKNOWN) {
                    // 有効な値なので、コマンドに応じて処理
                    LogUtil.d(CATEGORY, "command received: " + cmd);
                    switch (cmd) {
                    // Connection changes only update the watch manager; a disconnect also clears
                    // the flag that marked a search started during disconnect.
                    case GshockAppCmdReceiver.CMD_ENABLE_SONG_NOTIFICATION: // connected
                        if (mWatchCommMgr != null) {
                            mWatchCommMgr.onConnectionStatusChange(true);
                        }
                        break;
                    case GshockAppCmdReceiver.CMD_DISABLE_SONG_NOTIFICATION: // disconnected
                        if (mWatchCommMgr != null) {
                            mWatchCommMgr.setSearchStartedAtDisconnect(false);
                            mWatchCommMgr.onConnectionStatusChange(false);
                        }
                        break;
                    case GshockAppCmdReceiver.CMD_SEARCH_SONG: // start sound search
                        // A bound UI that is not already showing search is asked to open it; the
                        // search starts either way, marked as started by a watch command.
                        if (mNumBound > 0 
                                && !((GMixApplication) getApplication()).isSearchActivityVisible()) {
                            // 検索画面の起動を通知
                            postNotifyLaunchMusicSearch();
                        }
                        startMusicSearchImpl(true);
                        break;
                    default:
                        break;
                    }
                } else {
                    LogUtil.i(CATEGORY, "received illegal command");
                }
            // watchのボタンが押下されたと判断
            } else if (GshockAppCmdReceiver.ACTION_GMIX_CTRL_EVENT.equals(action)) {
                // Watch button press: bound clients get the first chance, and the service handles
                // the button only when none consumes it.
                final int num
                    = intent.getIntExtra(GshockAppCmdReceiver.KEY_BUTTON_NUMBER, -1);
                if (num != -1) {
                    if (!notifyWatchButtonClick(num)) {
                        handleWatchButton(num);
                    }
                }
            } else if (ACTION_START_MUSIC.equals(action)) {
                LogUtil.d(CATEGORY, "start music");
            // NotificationのCloseボタンが押された
            } else if (intent.hasExtra(EXTRA_KEY_STOP_SERVICE)) {
                if (intent.getBooleanExtra(EXTRA_KEY_STOP_SERVICE, false)) {
                    stopSelf(mStartId);
                }
            } else if (intent.hasExtra(EXTRA_KEY_PLAY_PAUSE)) {
                if (intent.getBooleanExtra(EXTRA_KEY_PLAY_PAUSE, false)) {
                    // toggle play action
                    if (isPlayingMusicImpl()) {
                        pauseMusicImpl();
                    } else {
                        startMusicImpl();
                    }
                }
            } else if (intent.hasExtra(EXTRA_KEY_NEXT_MUSIC)) {
                if (intent.getBooleanExtra(EXTRA_KEY_NEXT_MUSIC, false)) {
                    // next music action
                    nextMusicImpl(isPlayingMusicImpl());
                }
            } else if (intent.hasExtra(EXTRA_KEY_PREV_MUSIC)) {
                // Next and previous pass the current playing state, so playback continues or stays
                // paused across the change.
                if (intent.getBooleanExtra(EXTRA_KEY_PREV_MUSIC, false)) {
                    // prev music action
                    prevMusicImpl(isPlayingMusicImpl());
                }
            }
        }

        // START_STICKY makes the system restart a killed service with a null intent, which the
        // null check above skips.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LogUtil.d(CATEGORY, "onConfigurationChanged");
    }

    /**
     * 音楽探索用オブジェクトのセットアップ
     */
    private void setupMusicSearcher() {
        // The searcher's callbacks go to mMusicSearcherListener, which only posts to the handler
        // and calls the watch manager.
        mMusicSearcher = new MusicSearcher(getApplicationContext()); 
        mMusicSearcher.setMusicSearcherListener(mMusicSearcherListener);
    }

    /**
     * mMusicPlayerを作成し、設定する
     * サービスが再接続した場合などに対応して、状態を復帰
     */
    synchronized private void setupMusicPlayer() {
        // Creates a player only when none exists; createPlayer may return null, leaving
        // mMusicPlayer null so callers must still check.
        if (mMusicPlayer == null) {
            // The idle clock restarts at creation so a new player is not released at the next
            // tick.
            mLastMusicPlayerStateUpdated = System.currentTimeMillis();
            
            final GMixMusicPlayer player
                    = GMixMusicPlayer.createPlayer(getApplicationContext(), mHandler);

            if (player != null) {
                player.setPlaybackSpeed(mSettings.getPlaybackSpeed());

                if (mSettings.getUseAppVolume()) {
                    player.setMasterVolume(mSettings.getPlayerVolume());
                } else {
                    player.setMasterVolume(MUSIC_PLAYER_VOLUME);
                }

                // 音楽の音量を約5dB下げる
                final float musicVolume
                        = (float) Math.pow(10.0, -0.25);
                // 10^-0.25 is about 0.562 in amplitude, and 20·log10(0.562) is about -5 dB,
                // matching the comment above.
                player.setMusicVolume(musicVolume);

                // Custom types use slot-0 parameters; lower values are preset types.
                if (mSettings.getEqualizerType() >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
                    player.setEqualizerCustom(
                            0,
                            mSettings.getEqualizerCustomX(0), 
                            mSettings.getEqualizerCustomY(0));
                } else {
                    player.setEqualizerType(mSettings.getEqualizerType());
                }
                if (mSettings.getReverbType() >= GMixMusicPlayer.REVERB_TYPE_CUSTOM) {
                    player.setReverbCustom(0,
                            mSettings.getReverbCustomX(0), 
                            mSettings.getReverbCustomY(0));
                } else {
                    player.setReverbType(mSettings.getReverbType());
                }

                // Abリピートなら、Aから再生するようにオフセット設定
                if (mSettings.getRepeatMode() == SongList.RepeatMode.A_B) {
                	// In A-B mode the new player starts at point A, which is stored as a fraction
                	// of the song.
                	player.seekTo(mSettings.getAbRepeatA());
                }

                // Published only after configuration, so other threads never see a half-set
                // player.
                mMusicPlayer = player;

                if (mWatchCommMgr != null) {
                    mWatchCommMgr.setMusicPlayer(mMusicPlayer);
                }
                // prepareMusic calls setupMusicPlayer again, which returns at once because
                // mMusicPlayer is set; it loads the current song and seeks to the saved position.
                prepareMusic(true);
                mMusicPlayer.setListener(getMusicPlayerListener());

                LogUtil.d(CATEGORY, "music player set up");
            }
        }
    }

    /**
     * 一定時間再生されていない場合（または強制指定時）に音楽プレイヤーを停止・破棄し、
     * mMusicPlayer = nullを実行する。
     */
    synchronized private void destroyMusicPlayerIfIdle(boolean forceDestroy) {

        // Called by the timer unforced, and by onDestroy forced.
        if (mMusicPlayer != null) {
            long delay = 0;
            // While playing, the idle clock is refreshed, so idleness is measured from the last
            // moment playback was seen. Example: paused 60.5 s ago gives 60500 > 60000, so the
            // player is released.
            if (!isPlayingMusicImpl()) {
                delay = System.currentTimeMillis() - mLastMusicPlayerStateUpdated;
            } else {
                mLastMusicPlayerStateUpdated = System.currentTimeMillis();
            }
            if (forceDestroy ||
                delay > DESTROY_MUSIC_PLAYER_DELAY) {
                final GMixMusicPlayer mp = mMusicPlayer;
                // The field is cleared first so other threads see no player while teardown runs.
                mMusicPlayer = null;
                // The cached listener is dropped so a new one is made for the next player.
                mPlayerListener = null;

                if (mWatchCommMgr != null) {
                    mWatchCommMgr.setMusicPlayer(null);
                }

                // The listener is removed before stop, so the stop raises no STOP event that would
                // reset the position or advance the list.
                mp.setListener(null);

                // The A-B watcher ends within one poll once the flag is cleared.
                cancelABRepeatControl();
                
                // 停止前のposition値を退避して、停止後に戻す
                final long pos = mSettings.getSongPosition();
                // The saved position read just above is written back after destroy, so the resume
                // point survives teardown.
                mp.stop();
                mp.destroy();
                mSettings.setSongPosition(pos);
                System.gc();
                LogUtil.d(CATEGORY, "music player destroyed for power saving");
            }
        }
    }

    /**
     * ウォッチ側のボタン操作を処理する
     * @param num ボタン番号
     */
    private void handleWatchButton(int num) {
        // Logged under a null category, unlike the other calls.
        LogUtil.d(null, "watch sw: " + num);
        
        // 音楽探索状態を判定
        boolean isMusicSearching = false;
        // Recording and searching both count as an active search, which the player and search
        // buttons stop.
        if (mMusicSearcher != null) {
            final int state = mMusicSearcher.getSearchState();
            if (state == MusicSearcher.STATE_RECORDING
                || state == MusicSearcher.STATE_SEARCHING) {
                isMusicSearching = true;
            }
        }
        switch (num) {
        // Player button: stops an active search, which yields its result; otherwise it toggles the
        // sound effect when the rotary function is sound and any rotary function is enabled, else
        // it toggles music.
        case WatchKeymap.WATCH_SW_PLAYER:
            if (isMusicSearching) {
                stopMusicSearchImpl();
            } else {
                final int index = mSettings.getRotarySwFuncIndex();
                if (WatchKeymap.ROTARY_SW_FUNCTIONS[index] == WatchKeymap.ROTARY_SW_SOUND
                        && mSettings.getRotarySwSettings() != 0) {
                    if (isPlayingSoundImpl()) {
                        stopSounderImpl();
                    } else {
                        playSoundImpl();
                    }
                } else {
                    // main action: play music
                    if (isPlayingMusicImpl()) {
                        pauseMusicImpl();
                    } else {
                        startMusicImpl();
                    }
                }
            }
            break;
        case WatchKeymap.WATCH_SW_ROTARY_SELECT:
            // 設定が何もない機種の場合は何もしない
            if (mSettings.getRotarySwSettings() != 0) {
                int index = mSettings.getRotarySwFuncIndex();
                // Cycles the rotary function with wrap-around; with three functions, index 2 goes
                // to 0.
                index = (index + 1) % WatchKeymap.ROTARY_SW_FUNCTIONS.length;
                mSettings.setRotarySwFuncIndex(index);
            }
            break;
        // Search button: stops an active search; otherwise it opens the search screen when the
        // device is unlocked and the screen is on, or starts searching without a screen.
        case WatchKeymap.WATCH_SW_SEARCH:

            if (isMusicSearching) {
                stopMusicSearchImpl();
            } else {
                // Starts true so each check runs in turn, and any failed check turns it false.
                boolean okToShowActivity = true;

                if (okToShowActivity) {
                    // check if keyguard is enabled
                    final KeyguardManager keyGdMgr 
                        = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // A locked keyguard means an activity would not be visible, so the search runs
                    // without one.
                    okToShowActivity = !keyGdMgr.inKeyguardRestrictedInputMode();
                }

                if (okToShowActivity) {
                    // check screen on/off
                    final PowerManager pm 
                        = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    okToShowActivity = pm.isScreenOn();
                }

                if (okToShowActivity) {
                    // check current activity (True = search activity)
                    final boolean okToReloadActivity
                        = !((GMixApplication) getApplication()).isSearchActivityVisible();
                    // When the search screen is already visible, the search restarts there instead
                    // of opening the screen again.
                    if (okToReloadActivity) {
                        // reload activity with search mode
                        launchSongSearchActivity();
                    } else {
                        // same search mode again
                        startMusicSearchImpl(false);
                    }
                } else {
                    // ロック中や画面オフ時は画面を出さずに検索開始
                    startMusicSearchImpl(false);
                }
            }
            break;
        // Rotary turns are ignored when no rotary function is enabled.
        case WatchKeymap.WATCH_SW_ROTARY_UP:
            if (mSettings.getRotarySwSettings() != 0) {
                handleRotarySw(true);
            }
            break;
        case WatchKeymap.WATCH_SW_ROTARY_DOWN:
            if (mSettings.getRotarySwSettings() != 0) {
                handleRotarySw(false);
            }
            break;
        default:
            // 未知のボタン
            LogUtil.assertDebug(false, "unknown watch sw: " + num);
            break;
        }
    }
    
    /**
     * Applies one rotary step, up when plus is true, to the function at the saved index, then
     * tells the watch unless the song branch does so itself.
     */
    private void handleRotarySw(boolean plus) {

        final int index = mSettings.getRotarySwFuncIndex();
        final int func = WatchKeymap.ROTARY_SW_FUNCTIONS[index];
        boolean notifyToWatch = true;
        switch (func) {
        case WatchKeymap.ROTARY_SW_VOLUME:
            // 音量調整
            if (mSettings.getUseAppVolume()) { // use app volume
                float vol = mSettings.getPlayerVolume();
                if (plus) {
                    // App volume moves in 1/32 steps, clamped to 0..1. Example: 0.5 up gives
                    // 0.53125.
                    vol = Math.min(vol + (1 / MUSIC_PLAYER_VOLUME_STEPS), MUSIC_PLAYER_VOLUME);
                } else {
                    vol = Math.max(vol - (1 / MUSIC_PLAYER_VOLUME_STEPS), 0);
                    // Values under one step snap to 0: 0.04 down gives 0.00875, which becomes 0.
                    if (vol < 1 / MUSIC_PLAYER_VOLUME_STEPS)
                        vol = 0.f;
                }
                mSettings.setPlayerVolume(vol);
            } else {
                // Without app volume, the system music stream moves one step, clamped to its
                // range, with no volume UI shown.
                int v = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (plus) {
                    final int max = mAm.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    v = Math.min(v + 1, max);
                } else {
                	v = Math.max(v - 1, 0);
                }
                mAm.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
            }
            postNotifyMusicPlayerStateChanged(null);
            break;
        case WatchKeymap.ROTARY_SW_SONG:
            // The change may be refused while another is pending, so the watch is notified only
            // when one was queued.
            final boolean changeStarted;
            if (plus) {
                changeStarted = nextMusicImpl(isPlayingMusicImpl());
            } else {
                changeStarted = prevMusicImpl(isPlayingMusicImpl());
            }
            
            if (changeStarted) { // 曲の変更処理が始まった場合
                // Posted behind the change runnable on the same looper, so it runs after the
                // change; it notifies the watch only when nothing is playing, because a started
                // player notifies the watch through the listener.
                mMusicPlayingQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mMusicPlayer.isPlaying()
                                && mWatchCommMgr != null) { // 再生していない場合はここで通知
                            mWatchCommMgr.onRotaryButtonClick();
                        }
                    }
                });
            }
            notifyToWatch = false;
            break;
        case WatchKeymap.ROTARY_SW_ARTIST:
            final Uri newArtistUri;
            // When the current list is not an artist list, the saved artist list gives the
            // starting artist for the search.
            SongList tmpList = mSongList;
            if (tmpList.getListType() != SongList.ListType.ARTIST) {
                tmpList = mSettings.getSongList(SongList.ListType.ARTIST);
            }
            // findArtist returns the next or previous artist after the given one, or null, in
            // which case nothing changes.
            newArtistUri = SongList.findArtist(
                    getApplicationContext(), tmpList.getListUri(), plus);
            if (newArtistUri != null) {
                final boolean wasPlaying = isPlayingMusicImpl();
                // setSongListImpl ignores list changes while music plays, so playback is stopped
                // first. wasPlaying records whether to start again on the new list.
                stopMusicImpl();
                // In shuffle mode, the list chooses an album of the artist and that album's songs
                // by the artist are loaded.
                if (mSongList.isShuffle()) {
                    final long albumId = mSongList.getAlbumIdForArtistShufflePlay();
                    final Uri albumUri = Uri.withAppendedPath(
                            SongListConstants.Albums.URI, "" + albumId);
                    setAlbumSongListImpl(albumUri, mSongList.getListUri(), 0);
                } else {
                    setSongListImpl(SongList.ListType.ARTIST, newArtistUri.toString(), 0);
                }
                if (wasPlaying) {
                    startMusicImpl();
                }
            }
            break;
        // Album and playlist turns work like the artist turn: find the neighbouring entry, stop,
        // switch the list, and restart only if music was playing.
        case WatchKeymap.ROTARY_SW_ALBUM:
            final Uri newAlbumUri;
            tmpList = mSongList;
            if (tmpList.getListType() != SongList.ListType.ALBUM) {
                tmpList = mSettings.getSongList(SongList.ListType.ALBUM);
            }
            newAlbumUri = SongList.findAlbum(
                    getApplicationContext(), tmpList.getListUri(), plus);
            if (newAlbumUri != null) {
                final boolean wasPlaying = isPlayingMusicImpl();
                stopMusicImpl();
                setSongListImpl(SongList.ListType.ALBUM, newAlbumUri.toString(), 0);
                if (wasPlaying) {
                    startMusicImpl();
                }
            }
            break;
        case WatchKeymap.ROTARY_SW_PLAYLIST:
            final Uri newPlaylistUri;
            tmpList = mSongList;
            if (tmpList.getListType() != SongList.ListType.PLAY_LIST) {
                tmpList = mSettings.getSongList(SongList.ListType.PLAY_LIST);
            }
            newPlaylistUri = SongList.findPlaylist(
                    getApplicationContext(), tmpList.getListUri(), plus);
            if (newPlaylistUri != null) {
                final boolean wasPlaying = isPlayingMusicImpl();
                stopMusicImpl();
                setSongListImpl(SongList.ListType.PLAY_LIST, newPlaylistUri.toString(), 0);
                if (wasPlaying) {
                    startMusicImpl();
                }
            }
            break;
        case WatchKeymap.ROTARY_SW_EFFECT:
            // 現在の設定から変更
            int currentSettings = mSettings.getCurrentEqualizerSetting();
            // Equalizer presets wrap both ways. Example: with 4 presets, 3 up gives 0 and 0 down
            // gives 3.
            final int count = mSettings.getEqualizerSettingCount();
            // With no saved presets, nothing changes.
            if (count > 0) { // 存在する設定から変更
                if (plus) {
                    currentSettings = (currentSettings + 1) % count;
                } else {
                    if (--currentSettings < 0) {
                        currentSettings = count - 1;
                    }
                }
                mSettings.setCurrentEqualizerSetting(currentSettings);
            }
            break;
        case WatchKeymap.ROTARY_SW_SOUND:
            // 効果音の切り替え
            if (plus) {
                // Sound turns change only the selected pad; nothing plays until the player button
                // is pressed.
                nextSoundImpl();
            } else {
                prevSoundImpl();
            }
            break;
        default:
            break;
        }

        if (notifyToWatch) {
            if (mWatchCommMgr != null) {
                mWatchCommMgr.onRotaryButtonClick();
            }
        }
    }

    /**
     * 有効なロータリースイッチ機能を選択し、変更がなければ現在の機能を通知する
     */
    synchronized private void updateRotarySwFunction() {
        // Walks ROTARY_SW_FUNCTIONS from the saved index to the first function whose bit is set in
        // the settings mask; if the walk returns to the start, the index becomes -1.
        int index = mSettings.getRotarySwFuncIndex();
        int func = WatchKeymap.ROTARY_SW_FUNCTIONS[index];
        final int settings = mSettings.getRotarySwSettings();

        // 有効な機能を探す（一巡したら-1）
        while ((settings & func) == 0) {
            // Example: only the function at index 2 is enabled and the saved index is 0; the walk
            // goes 1, then 2, and 2 is saved.
            index = (index + 1) % WatchKeymap.ROTARY_SW_FUNCTIONS.length;
            func = WatchKeymap.ROTARY_SW_FUNCTIONS[index];
            if (index == mSettings.getRotarySwFuncIndex()) {
                index = -1;
                break;
            }
        }
        // A moved index is saved; an unchanged one is reported to clients and the watch.
        if (index != mSettings.getRotarySwFuncIndex()) {
            // 設定から変更された（次の値へ変更）
            mSettings.setRotarySwFuncIndex(index);
        } else if (index != -1) {
            // 変更なしの場合は現在の機能を通知
            func = WatchKeymap.ROTARY_SW_FUNCTIONS[index];
            postNotifyRotarySwFunctionChanged(func);
            if (mWatchCommMgr != null) {
                mWatchCommMgr.onRotarySwFunctionChanged(func);
            }
        }
    }

    /**
     * 楽曲探索用Activityを起動
     */
    private void launchSongSearchActivity() {
        // A bound UI opens the search screen itself; otherwise the activity is started in a new
        // task, which is required when starting from a service.
        if (mNumBound > 0) {
            postNotifyLaunchMusicSearch();
        } else {
            final Intent startSearchActivityIntent
                = new Intent(getApplicationContext(), SearchActivity.class);
            startSearchActivityIntent.putExtra(SearchActivity.KEY_START_SEARCH_ON_RESUME, true);
            startSearchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startSearchActivityIntent);
        }
    }

    /**
     * MusicPlayerに楽曲を設定する。既に再生中の場合は楽曲の設定を行わない
     */
    synchronized private void prepareMusic(boolean prepareCompletely) {
        
        // Ensures a player; if this creates one, setupMusicPlayer already calls prepareMusic(true)
        // once.
        setupMusicPlayer();
        
        // 再生中の場合はそのまま
        if (!mMusicPlayer.isPlaying()) {

	        // A playing player keeps its song; otherwise the current list song is loaded.
	        final SongItem song = mSongList.getCurrentSong(); 
	        if (song != null) {
	            mMusicPlayer.setSongItem(song);        
	
	            // 再生準備
	            if (prepareCompletely) {
                    // A complete prepare also seeks to the saved position; with false only the
                    // song is set, and startMusicImpl prepares it later.
                    mMusicPlayer.prepareToPlay();
    	            // The saved position becomes a fraction; a zero duration gives 0 and avoids
    	            // dividing by zero. Example: 30000 of 120000 ms gives 0.25.
    	            float position = 0.0f;
    	            if (song.mDuration != 0) {
    	                position
    	                = 1.f * mSettings.getSongPosition() / song.mDuration;
    	            }
    	            mMusicPlayer.seekTo(position);
	            }
	        }
        }

        // List type and list are saved on every call, so a restart restores the same list.
        mSettings.setSelectedSongListType(mSongList.getListType());
        mSettings.setSongList(mSongList);

        postNotifyMusicPlayerStateChanged(null);
        // Rebuilds lock-screen metadata and artwork for the current song.
        initRemoteCtrlClientContents();
    }

    /**
     * Does nothing without a remote control client or a current song.
     */
    synchronized private void initRemoteCtrlClientContents() {
        final SongItem song = mSongList.getCurrentSong();
        if (mRemoteCtrlClient != null && song != null) {
            // Advertises which transport keys the lock-screen controls may send.
            mRemoteCtrlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                        | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                        | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                        | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    );
    
            // 楽曲名、アーティスト等の情報を更新
            long lastAlbumId = -1;
            // A running artwork task is cancelled so its bitmap is recycled instead of overwriting
            // the newer song's art.
            if (mUpdateRemoteCtrlClientTask != null) {
                mUpdateRemoteCtrlClientTask.cancelTask();
                mUpdateRemoteCtrlClientTask = null;
            }
            mUpdateRemoteCtrlClientTask = new UpdateRemoteControlClientTask();

            mUpdateRemoteCtrlClientTask.execute(lastAlbumId);
        }
    }

    /**
     * Rewinding the saved position too matters because startMusicImpl seeks to the saved fraction
     * before starting.
     */
    private void rewindMusic() {
        if (mMusicPlayer != null) {
            mMusicPlayer.seekTo(0);
            mSettings.setSongPosition(0);
        }
    }

    /**
     * Offers a watch button to bound clients in order, stopping at the first that returns true; a
     * RemoteException counts as not handled.
     */
    synchronized private boolean notifyWatchButtonClick(int num) {
        boolean ret = false;
        // いずれかのコールバックが処理した時点で終了
        final int count
            = mCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                ret = mCallbacks.getBroadcastItem(i).onButtonClick(num);
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY, "failed to notify button", e);
            }
            if (ret) {
                break;
            }
        }
        mCallbacks.finishBroadcast();
        return ret;
    }
    

    //
    // post系メソッド：
    // ハンドラ経由で登録済みのコールバックへ通知するメソッド群
    //
    synchronized private void postNotifyLaunchMusicSearch() {
        // Every post method broadcasts on the main handler, so callbacks from worker threads never
        // open a broadcast while another is open; each beginBroadcast is paired with
        // finishBroadcast.
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onLaunchMusicSearch();
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify launch music search", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    /**
     * A null exception reports a state change; a non-null one reports an error, without the
     * exception itself.
     */
    synchronized private void postNotifyMusicPlayerStateChanged(final Exception e) {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        if (e == null) {
                            mCallbacks.getBroadcastItem(i)
                                    .onMusicPlayerStateChanged();
                        } else {
                            mCallbacks.getBroadcastItem(i)
                                    .onMusicPlayerError();
                        }
                    } catch (RemoteException e2) {
                        LogUtil.w(CATEGORY, "failed to notify button", e2);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    /**
     * The searcher-event broadcasts below are not synchronized because the searcher listener calls
     * them under its own lock.
     */
    private void postNotifyMusicSearchReady() {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onMusicSearchReady();
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify button", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    private void postNotifyMusicSearchRecordingStart() {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onMusicSearchRecordingStarted();
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify recording", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    private void postNotifyMusicSearchStart() {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onMusicSearchStarted();
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify search", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    /**
     * Passes the timestamp stamped on this search's database entries.
     */
    private void postNotifyMusicSearchComplete(final long date) {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onMusicSearchCompleted(date);
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify search complete", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    private void postNotifyMusicSearchError(final int err) {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onMusicSearchError(err);
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify button", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    synchronized private void postNotifyRotarySwFunctionChanged(final int function) {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onRotarySwFunctionChanged(function);
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify rotary sw func", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    synchronized private void postNotifySoundPlayStart() {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onSoundPlayStarted();
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify sounder play start", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    /**
     * err is a SounderUtil code; stopSounderImpl reports ERR_NONE.
     */
    synchronized private void postNotifySoundPlayComplete(final int err) {
        mHandler.post(new Runnable() {
            public void run() {
                final int count
                    = mCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i)
                                .onSoundPlayCompleted(err);
                    } catch (RemoteException e) {
                        LogUtil.w(CATEGORY, "failed to notify sounder play completion", e);
                    }
                }
                mCallbacks.finishBroadcast();
            }
        });
    }

    /**
     * False when no player exists, so an idle-released player reads as not playing.
     */
    synchronized private boolean isPlayingMusicImpl() {
        return mMusicPlayer != null ? mMusicPlayer.isPlaying() : false;
    }
    
    /**
     * Media-button PendingIntent given to AudioManager; replaced on each registration and null
     * until focus is first granted.
     */
    private PendingIntent mMediaButtonIntent;

    // true: オーディオフォーカスを取得
    private boolean requestAudioFocus() {
        // Requests transient focus on the music stream on every call; when granted it registers
        // the media-button intent and, if none exists, a remote control client.
        boolean ret = true;
        
        // リモートコントローラやオーディオのフォーカス 
        final int result = mAm.requestAudioFocus(mAudioFocusListener,
          // Use the music stream.
          AudioManager.STREAM_MUSIC,
          // Request transient focus.
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        
        // Register playback controller
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Request code 0 and flags 0 return the same PendingIntent each time, so
            // re-registering does not add receivers.
            final Intent mediaButtonIntent = new Intent(ACTION_MEDIA_BUTTON);
            mMediaButtonIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, mediaButtonIntent, 0);
            mAm.registerMediaButtonEventReceiver(mMediaButtonIntent);
            if (mRemoteCtrlClient == null) {
                mRemoteCtrlClient = new RemoteControlClient(mMediaButtonIntent);
                mAm.registerRemoteControlClient(mRemoteCtrlClient);
            }
        } else {
            ret = false;
            LogUtil.i(CATEGORY, "failed to gain audio focus");
        }
        return ret;
    }

    /**
     * PLAYボタン・ヘッドホンコントローラボタンによる音楽再生
     */
    synchronized private void startMusicImpl() {
        
        // An explicit start clears any pending resume from a transient loss.
        mAudioFocusLossTransient = false;

        // Without focus nothing plays.
        if (requestAudioFocus()) {
	        setupMusicPlayer();
	
	        // Starting music ends an active search.
	        stopMusicSearchImpl();
	        
	        // The cached listener is reattached, since idle teardown drops it with the old player.
	        mMusicPlayer.setListener(getMusicPlayerListener());
	
	        // 効果音再生中であれば停止
	        if (mMediaPlayer != null) {
	            if (mMediaPlayer.isPlaying()) {
	                LogUtil.i(CATEGORY, "media player is still playing!");
	                stopSounderImpl();
	            }
	        }
	
	        // 楽曲再生中であれば、状況確認
	        if (mMusicPlayer.isPlaying()) {
	            LogUtil.i(CATEGORY, "music player is still playing!");
	            stopMusicImpl();
	        }
	
	        // 再生位置を計算
	        float position = 0.0f;
    	    // Without a song or with a zero duration, playback starts at 0.
    	    final SongItem song = mSongList.getCurrentSong();
    	    if (song != null && song.mDuration != 0) {
    	        position
    	            = 1.f * mSettings.getSongPosition() / song.mDuration;
    	    }            
	            
	        // A prepared player just seeks and starts; otherwise it is prepared first.
	        if (mMusicPlayer.isPrepared()) {
	            mMusicPlayer.seekTo(position);
	            mMusicPlayer.start();
	        } else {
	            if (mMusicPlayer.prepareToPlay()) {
	                // Start playing.
	                mMusicPlayer.seekTo(position);
	                mMusicPlayer.start();
	            } else {
	                LogUtil.i(CATEGORY, "failed to prepare");
	
	                // A failed prepare is reported through the listener as an error, so the
	                // skip-to-next logic handles it like a playback failure.
	                mPlayerListener.onPlayerStateChanged(
	                        mMusicPlayer, new IllegalStateException(),
	                        GMixMusicPlayerListener.Reason.STOPPED);
	            }
	        }
        
	        // Starts the A-B watcher when A-B mode is on and the watcher is enabled.
	        startABRepeatControlIfNecessary();
        }
    }

    /**
     * Clearing the flag here is why the focus-loss handler sets mAudioFocusLossTransient only
     * after calling this method.
     */
    synchronized private void pauseMusicImpl() {

        mAudioFocusLossTransient = false;

        if (mMusicPlayer != null) {
            mMusicPlayer.pause();
        }
    }

    /**
     * The A-B watcher flag is cleared before the stop.
     */
    synchronized private void stopMusicImpl() {

        mAudioFocusLossTransient = false;

        if (mMusicPlayer != null) {
            cancelABRepeatControl();
            mMusicPlayer.stop();
        }
    }

    /**
     * Returns the song after the current one, in the list's order.
     */
    synchronized private SongItem getNextMusicImpl() {
        return mSongList.getSong(
        		mSongList.getNextSongIndex());
    }

    /**
     * 次の曲へ移動する
     * @param playImmediate trueなら移動後すぐに再生する
     * @return true: 処理を開始した。false: 前の処理が実行中
     */
    synchronized private boolean nextMusicImpl(final boolean playImmediate) {
        // Returns true when a change was queued, not when it finished.
        boolean ret = false;

        // The player is created now, on the caller's thread, so the queued runnable can use it.
        setupMusicPlayer();

        // 既に処理中の場合は何もしない
        if (mMusicPlayingTask == null) {
            mMusicPlayingTask = new Runnable() {
                public void run() {
                    // In A-B mode, next and previous do not change songs: they jump back to A and
                    // start if requested.
                    if (mSongList.getRepeatMode() == SongList.RepeatMode.A_B) {
                        final SongItem song = mSongList.getCurrentSong();
                        if (song != null) {
                            mMusicPlayer.seekTo(mSettings.getAbRepeatA());
                            // When playback starts, the listener's STARTED event clears the task;
                            // otherwise it is cleared here.
                            if (playImmediate && !mMusicPlayer.isPlaying()) {
                                mMusicPlayer.start();
                            } else {
                                mMusicPlayingTask = null;
                            }
                        } else {
                            mMusicPlayingTask = null;
                        }
                    } else {
                        final int nextIndex = mSongList.getNextSongIndex();
                        // -1 means there is no next song, as at the end of a non-repeating list,
                        // so nothing changes.
                        if (nextIndex != -1) {
    
                            if (mMusicPlayer.getPlaybackState() != PlaybackState.STOP) {
                                mMusicPlayer.stop();
                            }
                            mSongList.setCurrentIndex(nextIndex);
                            // Loads the new song without preparing it; startMusicImpl prepares it
                            // when playImmediate is true.
                            prepareMusic(false);
                            // The new song starts at 0, not at the previous song's saved position.
                            rewindMusic();
                            if (playImmediate) {
                                // The task stays set until the listener sees playback start or
                                // fail.
                                startMusicImpl();
                            } else {
                                mMusicPlayingTask = null;
                            }
                        } else {
                            mMusicPlayingTask = null;
                        }
                    }
                }
            };
            
            mMusicPlayingQueue.post(mMusicPlayingTask);
            ret = true; // 有効な処理が始まった
        }

        return ret;
    }

    /**
     * Same queueing and refusal rules as nextMusicImpl.
     */
    synchronized private boolean prevMusicImpl(final boolean playImmediate) {
        boolean ret = false;

        setupMusicPlayer();

        if (mMusicPlayingTask == null) {
            mMusicPlayingTask = new Runnable() {

                public void run() {
                    if (mSongList.getRepeatMode() == SongList.RepeatMode.A_B) {
                        final SongItem song = mSongList.getCurrentSong();
                        if (song != null) {
                            mMusicPlayer.seekTo(mSettings.getAbRepeatA());
                            if (playImmediate && !mMusicPlayer.isPlaying()) {
                                mMusicPlayer.start();
                            } else {
                                mMusicPlayingTask = null;
                            }
                        } else {
                            mMusicPlayingTask = null;
                        }
                    } else {
                        // Past 2 s into the song, previous rewinds the current song instead.
                        // Example: at 5000 ms it rewinds; at 1500 ms it goes back one song.
                        if (mMusicPlayer.getPosition() >= REWIND_MUSIC_THRESHOLD) {
                            rewindMusic();
                            mMusicPlayingTask = null;
                            postNotifyMusicPlayerStateChanged(null);
                        } else {
                            // -1 means there is no previous song, so nothing changes.
                            final int index = mSongList.getPrevSongIndex();
                            if (index != -1) {
    
                                if (mMusicPlayer.getPlaybackState() != PlaybackState.STOP) {
                                    mMusicPlayer.stop();
                                }
                                            
                                mSongList.setCurrentIndex(index);
                                prepareMusic(false);
                                if (playImmediate) {
                                    startMusicImpl();
                                } else {
                                    mMusicPlayingTask = null;
                                }
                            } else {
                                mMusicPlayingTask = null;
                            }
                        }
                    }
                }
            };
            
            mMusicPlayingQueue.post(mMusicPlayingTask);
            ret = true; // 有効な処理が始まった
        }

        return ret;
    }

    /**
     * 楽曲リストを指定された値で変更する（主に画面から）
     */
    synchronized private void setSongListImpl(int type, String uri, int index) {
        // List changes are ignored while music plays; handleRotarySw stops playback first for that
        // reason.
        if (!isPlayingMusicImpl()) {
            
            // Abリピートを解除
            if (mSettings.getRepeatMode() == SongList.RepeatMode.A_B) {
            	// A-B repeat is switched off on any list change; the settings change also reaches
            	// the old list through the preference listener.
            	mSettings.setRepeatMode(SongList.RepeatMode.NONE);
            }
            
            // An unknown type keeps the current list but still applies the index below.
            switch (type) {
            case SongList.ListType.SONGS:
                mSongList = SongList.createSongList(getApplicationContext());
                break;
            case SongList.ListType.ALBUM:
                mSongList = SongList.createSongList(getApplicationContext(), type, Uri.parse(uri));
                break;
            case SongList.ListType.PLAY_LIST:
                mSongList = SongList.createSongList(getApplicationContext(), type, Uri.parse(uri));
                break;
            case SongList.ListType.ARTIST:
                mSongList = SongList.createSongList(getApplicationContext(), type, Uri.parse(uri));
                break;
            default:
                break;
            }
                    
            mSongList.setRepeatMode(mSettings.getRepeatMode());
            mSongList.setCurrentIndex(index);
            // The watch manager gets the new list.
            mWatchCommMgr.setSongList(mSongList);
            // The first song is loaded unprepared and the saved position reset to 0.
            prepareMusic(false);
            rewindMusic();
        } else {
            LogUtil.i(CATEGORY, "setSongList: busy");
        }
    }
    
    /**
     * 楽曲リストを指定されたアルバムとアーティストの楽曲リストに変更する
     */
    synchronized private void setAlbumSongListImpl(Uri albumUri, Uri artistUri, int index) {
        // Ignored while music plays, like setSongListImpl.
        if (!isPlayingMusicImpl()) {
            
            // Abリピートを解除
            if (mSettings.getRepeatMode() == SongList.RepeatMode.A_B) {
                mSettings.setRepeatMode(SongList.RepeatMode.NONE);
            }
            
            // The artist id is the uri's last path segment; Long.valueOf throws if it is not
            // numeric.
            final long artistId = Long.valueOf(artistUri.getLastPathSegment());
            mSongList = SongList.createArtistSongList(getApplicationContext(), albumUri, 
                    artistId);
            
                    
            mSongList.setRepeatMode(mSettings.getRepeatMode());
            mSongList.setCurrentIndex(index);
            mWatchCommMgr.setSongList(mSongList);
            prepareMusic(false);
            rewindMusic();
        }
    }

    /**
     * Creates a player if needed and applies custom equalizer values to slot 0.
     */
    public void setEqualizerCustomImpl(float x, float y) {
        setupMusicPlayer();
        if (mMusicPlayer!= null) {
            mMusicPlayer.setEqualizerCustom(
                    0, x, y);
        }
    }

    /**
     * Creates a player if needed and applies custom reverb values to slot 0.
     */
    synchronized private void setReverbCustomImpl(float x, float y) {
        setupMusicPlayer();
        if (mMusicPlayer != null) {
            mMusicPlayer.setReverbCustom(
                    0, x, y);
        }
    }

    synchronized private void setReverbLevelCustomImpl(float x, float y) {
        setupMusicPlayer();
        if (mMusicPlayer != null) {
            mMusicPlayer.setReverbLevelCustom(x, y);
        }
    }

    /**
     * Pad index steps forward, wrapping at PAD_COUNT.
     */
    synchronized private void nextSoundImpl() {
        int index = mSettings.getSounderPadIndex();
        index = (index + 1) % SounderUtil.PAD_COUNT;
        mSettings.setSounderPadIndex(index);
    }

    /**
     * Stepping below 0 wraps to 5.
     */
    synchronized private void prevSoundImpl() {
        int index = mSettings.getSounderPadIndex();
        if (--index < 0) {
            index = 5;
        }
        mSettings.setSounderPadIndex(index);
    }

    synchronized private void startMusicSearchImpl(boolean searchStartedAtDisconnect) {
        // Logs an analytics event for each search start.
        mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("sound_search")
                    .setAction("start")
                    .build());
    
        if (mWatchCommMgr != null) {
            // Records whether a watch command started the search.
            mWatchCommMgr.setSearchStartedAtDisconnect(searchStartedAtDisconnect);
        }

        // Music is paused and effects stopped before recording; focus is requested again, and the
        // searcher starts whether or not it is granted.
        pauseMusicImpl();
        stopSounderImpl();
        requestAudioFocus();
        mMusicSearcher.start();
    }

    /**
     * 音楽検出を停止（結果を取得）
     */
    synchronized private void stopMusicSearchImpl() {
        // Stopping ends recording and lets the search produce a result.
        LogUtil.d(CATEGORY, "stopMusicSearchImpl");
        mMusicSearcher.stop();
    }

    /**
     * 音楽検出をキャンセル
     */
    synchronized private void cancelMusicSearchImpl() {
        // Resetting discards the search without a result.
        LogUtil.d(CATEGORY, "cancelMusicSearchImpl");
        mMusicSearcher.reset();
    }

    /**
     * Plays the selected pad's sound with that pad's loop setting, then tells the watch which pad
     * played; nothing happens without focus or a sound uri.
     */
    synchronized private void playSoundImpl() {
        if (requestAudioFocus()) {
	        final int index = mSettings.getSounderPadIndex();
	        final Uri uri = SounderUtil.getSoundUri(getApplicationContext(), index);
	
	        if (uri != null) {
                final boolean loop = SounderUtil.getSoundLoop(getApplicationContext(), index);
                playSoundImpl(uri, loop);
	
	            // 新しい値を通知
	            if (mWatchCommMgr != null) {
	                mWatchCommMgr.onSounderStatusChanged(index);
	            }
	        }
        }
    }

    @Deprecated
    synchronized private void playSoundImpl(String filePath) {

        if (isPlayingMusicImpl()) {
            pauseMusicImpl();
        }
    }

    /**
     * Music is paused, not stopped, so it can resume at the same place after the effect.
     */
    synchronized private void playSoundImpl(Uri uri, boolean loop) {
        if (isPlayingMusicImpl()) {
            pauseMusicImpl();
        }
        // Any previous effect is released first, so only one MediaPlayer exists at a time.
        stopSounderImpl(); // 古いプレイヤーがあれば、止める

        // MediaPlayer.create returns null when the uri cannot be played, which is reported as
        // ERR_MEDIAPLAYER_NO_CREATE.
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), uri);
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1.f, 1.f);
            mMediaPlayer.setLooping(loop);
            // A finished effect is released here; looping effects never complete and run until
            // stopped.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer aMp) {
                    stopSounderImpl();
                }
            });
            mMediaPlayer.start();
            postNotifySoundPlayStart();
        } else {
            // 通知のみ
            postNotifySoundPlayComplete(SounderUtil.ERR_MEDIAPLAYER_NO_CREATE);
        }
    }

    /**
     * Releases the effect player whether playing or not, and always broadcasts completion, even
     * when nothing was loaded.
     */
    synchronized private void stopSounderImpl() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        postNotifySoundPlayComplete(SounderUtil.ERR_NONE);
    }

    /**
     * False when no effect player exists.
     */
    synchronized private boolean isPlayingSoundImpl() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Starts the watcher only in A-B mode with the watcher enabled; otherwise clears the flag so
     * any running watcher exits.
     */
    synchronized private void startABRepeatControlIfNecessary() {
        if (mIsABRepeatControlEnabled) {
            if (mSettings.getRepeatMode() == SongList.RepeatMode.A_B) {
                // B地点を超えたらA地点へ戻す監視スレッドを開始
                if (mABRepeatControlTask == null) {
                    // The watcher polls on its own thread because its loop sleeps, which would
                    // block the handler threads.
                    mABRepeatControlTask = new Runnable() {
                        public void run() {
                            SongItem song = null;
                            if (mMusicPlayer != null) {
                                song = mMusicPlayer.getSongItem();
                            }
                            if (song != null) {
                                final float posA = mSettings.getAbRepeatA();
                                final long end 
                                    = (long) (song.mDuration * mSettings.getAbRepeatB());
                                // Polls every 250 ms, so playback can run up to about 250 ms past
                                // B before jumping back to A. A and B are read once, so changes
                                // apply only to the next watcher. The idle teardown clears the
                                // player before it lowers the flag, so each poll reads the player
                                // once and skips it when it is gone.
                                while (mIsABRepeatControlEnabled) {
                                    // B is a fraction of the duration: a 200000 ms song with B at
                                    // 0.75 gives end 150000, and playback past it jumps back to A.
                                    final GMixMusicPlayer player = mMusicPlayer;
                                    if (player != null && player.getPosition() >= end) {
                                        player.seekTo(posA);
                                    }
                                    try {
                                        Thread.sleep(A_B_REPEAT_WATCH_INTERVAL);
                                    } catch (InterruptedException e) {
                                        // interrupted
                                    }
                                }
                            }
                            // Cleared on exit so the next call can start a new watcher.
                            mABRepeatControlTask = null;
                            // The flag is restored to true only when the watcher ends because the
                            // player was released.
                            if (mMusicPlayer == null) {
                                mIsABRepeatControlEnabled = true;
                            }
                        }
                    };
                    final Thread th = new Thread(mABRepeatControlTask, 
                            getPackageName() + "_" + "ABRepeatController");
                    th.start();
                }
            } else {
                cancelABRepeatControl();
            }
        } else {
            cancelABRepeatControl();
        }
    }

    /**
     * Clears the enable flag, which ends a running watcher within one 250 ms poll;
     * startABRepeatControlIfNecessary then starts none until the flag is set true again.
     */
    synchronized private void cancelABRepeatControl() {
        mIsABRepeatControlEnabled = false;
    }

    /**
     * Cached listener shared with the static player; created lazily and dropped when the player is
     * released.
     */
    @Nullable private static volatile MusicPlayerListener mPlayerListener;
    /**
     * Returns null when no player exists, so the listener is created only alongside a player.
     */
    synchronized private MusicPlayerListener getMusicPlayerListener() {
        if (mMusicPlayer != null && mPlayerListener == null) {
            mPlayerListener = new MusicPlayerListener();
        }
        return mPlayerListener;
    }

    /**
     * mBtHeadsetと関連リージスターの設定を一括で行う
     */
    private void updateBtHeadsetProxy() {
        // When the adapter is on, the proxy is requested asynchronously and mBtProfileListener
        // stores it. When off, the proxy is released and playback paused if a headset had been
        // connected.
        final BluetoothManager manager =
                (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        if (adapter.isEnabled()) {
            if (mBtHeadset == null) {
                adapter.getProfileProxy(
                        getApplicationContext(), mBtProfileListener, BluetoothProfile.HEADSET);
            }
        } else {
            if (mBtHeadset != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBtHeadset);
                mBtHeadset = null;
                LogUtil.d(CATEGORY, "released bt headset proxy");
            }
            if (mBtHeadsetConnected) {
                mBtHeadsetConnected = false;
                
                // 音楽と効果音の再生を止める
                pauseMusicImpl();
                stopSounderImpl();
            }
        }
    }
}
