package com.dradania.gmixapp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.music.SongItem;
import com.dradania.gmixapp.music.SongList;
import com.dradania.musiccontrol.GBA400Util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manage communication between phone and watch.
 */
class WatchCommManager {
    /** Log category. */
    private static final String CATEGORY = "WatchCommManager";
    /** Text sent to watch. For alias. */
    private static final String ALT_DESC_PLAYLIST = "Playlist";
    /** Text sent to watch. For alias. */
    private static final String ALT_DESC_ARTIST = "Artist";
    /** Text sent to watch. For alias. */
    private static final String ALT_DESC_ALBUM = "Album ";
    /** Text sent to watch. For alias. */
    private static final String ALT_DESC_SONG = "Music<";
    /** Text sent to watch. For alias. */
    private static final String ALT_DESC_SOUND = "Sound";
    /** Delay before sending the rotary function setting value. */
    private static final long SEND_ROTARY_FUNC_SETTING_DELAY = 2000;
    /** Send music info delay. */
    private static final long SEND_MUSIC_INFO_DELAY = 20000;
    /** Delay before sending music title. */
    private static final long SEND_SONG_TITLE_MARGIN_DELAY = 0;
    /** Send volume style: application volume, player volume. */
    private static final String APP_VOLUME_VALUE_FORMAT = "Vol%d_%d";
    /** Send volume style: player volume. */
    private static final String VOLUME_VALUE_FORMAT = "Vol%2d";
    /** Description strings for equalizer effect. */
    private static final String[] EQ_DESCRIPTIONS = {
            "Off",
            "Pop",
            "Rock",
            "Countr",
            "R&B",
            "HipHop",
            "Dance",
            "Classi",
            "Jazz",
            "Headph",
            "Speake",
            "BassBo",
            "Loudne",
            "VocalB",
            "VocalR"
    };
    /** Description strings for sound field. */
    private static final String[] SF_DESCRIPTIONS = {
            "Off",
            "IN",
            "IN+",
            "IN++",
            "OPEN",
            "OPEN+",
            "OPEN++"
    };
    /**
     * Send equalizer information to watch: Preset index:Equalizer/Sound field.
     */
    private static final String EQ_VALUE_FORMAT = "%d:%s/%s";
    /** Current equalizer xxxx/xxxxx:  */
    private static final String EQ_CURRENT_VALUE_FORMAT = "%s/%s";
    /** Send equalizer information. Custom preset. */
    private static final String CUSTOM_EQ_VALUE_FORMAT = "%d:%s";
    /** Send equalizer information. Off. */
    private static final String EQ_OFF_DESCRIPTION = "Off";
    /** Send equalizer information. Custom preset. */
    private static final String EQ_CUSTOM_DESCRIPTION = "Custom";
    /** Duration within which the same music title is not sent again. */
    private static final long CANCEL_SEND_MUSIC_INFO_DURATION = 1000;
    /** Max length of text. */
    private static final int WATCH_DISPLAY_CHARS_MAX = 17;
    /**
     * Number of equalizer effect descriptions.
     */
    private static final int NUM_EQ = EQ_DESCRIPTIONS.length;
    /** GMixMusicPlayer.<br>shared by other classes. */
    private static volatile GMixMusicPlayer mMusicPlayer = null;
    /** App context. */
    private final Context mContext;
    /** Stored settings. Shared by other classes. */
    private final Settings mSettings;
    /** Song list. */
    private SongList mSongList;
    /** List of sending message tasks. */
    private final List<Runnable> mMessageTasks = new CopyOnWriteArrayList<Runnable>();
    /** AudioManager. */
    private AudioManager mAm;
    /** Handler for posting message sending tasks. */
    private final Handler mHandler;
    /** Last sending music title on message task time. */
    private String mLastSentTitle;
    /**
     * true: music title sending is held back until mDelayUntil.
     */
    private boolean mDelaySentTitle;
    /** Time until which do not send same music title. */
    private long mDelayUntil;
    /** Time last sent music info. */
    private volatile long mLastSent;
    /** true: starting Music Search started at lost connection. */
    private boolean mSearchStartedAtDisconnect;

    /**
     * Constructor.
     * @param context Application context.
     * @param settings Application settings.
     */
    public WatchCommManager(final Context context, final Settings settings) {
        LogUtil.d(CATEGORY, "WatchCommManager initializeed");
        mContext = context;
        mSettings = settings;
        // Sends run on a dedicated looper thread, one at a time in posted order. Delayed sends do
        // not block the caller, and destroy() can stop them all by quitting this looper.
        final HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName());
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mAm = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Release holded resources.
     */
    public synchronized void destroy() {
        cancelAllTasks();
        // Quitting drops every message still queued. Posts made after destroy() are never run.
        mHandler.getLooper().quit();
    }

    /**
     * Set MusicPlayer.
     * This object is shared by other classes.
     * @param musicPlayer Music player.
     */
    public void setMusicPlayer(final GMixMusicPlayer musicPlayer) {
        mMusicPlayer = musicPlayer;
    }

    /**
     * Send information to watch.
     * @param connected Connection status.
     */
    public synchronized void onConnectionStatusChange(final boolean connected) {

        // If a search began while disconnected, reconnecting does not announce the rotary
        // function. Pending sends are cancelled instead, leaving the watch free for the search
        // result.
        if (connected && !mSearchStartedAtDisconnect) {
            // The stored index must lie in 0..6, the range of ROTARY_SW_FUNCTIONS.
            final int func = WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()];
            onRotarySwFunctionChanged(func);
        } else {
            cancelAllTasks();
        }
    }

    /**
     * Send information to watch.
     * @param padIndex Pressed pad index number.
     */
    public synchronized void onSounderStatusChanged(final int padIndex) {
        final int padIndexSetting = mSettings.getSounderPadIndex();
        String message = getSoundName(padIndexSetting);
        if (!GBA400Util.checkDisplayString(message)) {
            // Fallback uses the 1-based pad number, e.g. pad 0 gives "1:Sound".
            message = mSettings.getSounderPadIndex() + 1 + ":" + ALT_DESC_SOUND;
        }
        postSendTextToWatch(message);
    }

    /**
     * Send information to watch.
     * @param function New function.
     */
    public synchronized void onRotarySwFunctionChanged(final int function) {
        // Clearing queued sends first stops texts meant for the previous function from appearing
        // after the new name. It also ends any title hold.
        cancelAllTasks();
        long delay = 0;

        // send function name.
        String message = getRotarySwFuncName();
        if (message != null) {
            postSendTextToWatch(message);
        }

        // do something depending on menu content
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            // setting value of the rotary function
            message = getRotaryFuncSettingValue();
            if (message != null) {
                // Delays add up: the function name goes at 0 ms, its setting value at 2000 ms, and
                // the music info at 22000 ms.
                delay += SEND_ROTARY_FUNC_SETTING_DELAY;
                // Not forced, so it is dropped if playback has stopped by the time it runs.
                postSendTextToWatch(message, delay, false);
            }

            // music information
            message = getMusicInfo();
            if (message != null) {
                delay += SEND_MUSIC_INFO_DELAY;
                postSendTextToWatch(message, delay, false);
                // Title updates from player state changes are held back for 20 s, so they cannot
                // overwrite the texts queued above.
                mDelayUntil = System.currentTimeMillis() + SEND_MUSIC_INFO_DELAY;
                mDelaySentTitle = true;
            }
        }
    }

    /**
     * Set flag. true: starting Music Search started at lost connection.
     * @param started true:started at lost connection.
     */
    public synchronized void setSearchStartedAtDisconnect(final boolean started) {
        mSearchStartedAtDisconnect = started;
    }

    /**
     * Send "search" to watch.
     */
    public synchronized void onMusicSearchStarted() {
        LogUtil.d(CATEGORY, "onMusicSearchStarted");
        // Sends only while connected, and only when the search did not start during a disconnect.
        if (GBA400Util.isConnected(mContext) && !mSearchStartedAtDisconnect) {
            LogUtil.d(CATEGORY, "onMusicSearchStarted send");
            final String message = mContext.getString(R.string.send_msg_search);
            // Sent directly on the caller thread rather than posted, so cancelAllTasks() cannot
            // withdraw it.
            sendTextToWatch(message);
        }
    }

    /**
     * Send result to watch.
     * @param timestamp Timestamp of result.
     */
    public synchronized void onMusicSearchCompleted(final long timestamp) {
        String message = null;
        final SearchListAdapter adapter = new SearchListAdapter(mContext, null);
        adapter.setDisplayParams(SearchListAdapter.RESULT_LIST_PARAMS);
        adapter.setLastSearchDate(timestamp);
        // Loads the results stored for this search timestamp; the count below depends on it.
        adapter.refresh();
        if (adapter.getCount() > 0) {
            if (adapter.getCount() == 1) {
                // 1 song found
                final AppDb.SearchResultItem item = (AppDb.SearchResultItem)adapter.getItem(0);
                String title = item.mSongTitle;
                if (title != null) {
                    // Cut to the 17 display characters before the check, e.g. a 20-character title
                    // keeps its first 17.
                    if (title.length() > WATCH_DISPLAY_CHARS_MAX) {
                        title = title.substring(0, WATCH_DISPLAY_CHARS_MAX);
                    }
                    if (isWatchDisplayableText(title)) {
                        message = title;
                    } else {
                        message = mContext.getString(R.string.send_msg_check_app);
                    }
                } else {
                    message = mContext.getString(R.string.send_msg_check_app);
                }
            } else {
                // 2 or more songs found
                message = mContext.getString(R.string.send_msg_check_app);
            }
        } else {
            // not found
            message = mContext.getString(R.string.send_msg_failed);
        }
        sendTextToWatch(message);
        // Cleared after the result goes out, so later reconnects announce the rotary function
        // again.
        mSearchStartedAtDisconnect = false;
    }

    /**
     * Send "search failed" to watch.
     */
    public synchronized void onMusicSearchFailed() {
        cancelAllTasks();
        final String message = mContext.getString(R.string.send_msg_failed);
        // Forced, so the failure is shown even when nothing is playing. The 2000 ms delay matches
        // the gap used after a function name.
        postSendTextToWatch(message, SEND_ROTARY_FUNC_SETTING_DELAY, true);
    }

    /**
     * Send the current music title to watch when the music player state changed.
     */
    public synchronized void onMusicPlayerStateChanged() {
        final long now = System.currentTimeMillis();
        // mLastSent starts at 0, so the first call sees a very large gap and sends.
        final long timePassed = now - mLastSent;
        SongItem song = null;
        if (mMusicPlayer != null) {
            song = mMusicPlayer.getSongItem();
        }
        if (song != null) {
            String message = song.mTitle;
            if (!GBA400Util.checkDisplayString(message)) {
                message = ALT_DESC_SONG;
            }
            // MUSIC
            if (mDelaySentTitle) {
                // title sending is held back until mDelayUntil:
                if (System.currentTimeMillis() < mDelayUntil) {
                    return;
                } else {
                    // Hold has expired; clear it so later calls skip this check.
                    mDelaySentTitle = false;
                }
            }
            // check duplication or passed time:
            // If since last sending 1000ms passed or last song is different one, send text:
            if (timePassed > CANCEL_SEND_MUSIC_INFO_DURATION || !message.equals(mLastSentTitle)) {
                // Not forced, so it is dropped if playback stopped before the task runs. The title
                // is recorded when posted, not when sent.
                postSendTextToWatch(message, SEND_SONG_TITLE_MARGIN_DELAY, false);
                mLastSentTitle = message;
            }
        }
    }

    /**
     * Send information about pressing rotary switch.
     */
    public synchronized void onRotaryButtonClick() {
        cancelAllTasks();
        long delay = 0;

        // setting value of the rotary function
        String message = getRotaryFuncSettingValue();
        if (message != null) {
            // Forced at 0 ms, so the value shows even when paused. Titles are then held back for
            // 20 s so they do not replace it.
            postSendTextToWatch(message, delay, true);
            mDelayUntil = System.currentTimeMillis() + SEND_MUSIC_INFO_DELAY;
            mDelaySentTitle = true;
        }

        final int function = WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()];
        // For song and sound, the setting value already is the title or sound name, so no second
        // message is queued.
        if (function != WatchKeymap.ROTARY_SW_SONG
                && function != WatchKeymap.ROTARY_SW_SOUND) {
            // music information
            message = getMusicInfo();
            if (message != null) {
                // remain music info after spent SEND_MUSIC_INFO_DELAY (20 seconds).
                postSendTextToWatch(message, SEND_MUSIC_INFO_DELAY, false);
            }
        }
    }

    /**
     * Set song list information.
     * @param list Song list.
     */
    public synchronized void setSongList(final SongList list) {
        mSongList = list;
    }

    /**
     * Update watch display.
     */
    public synchronized void onVolumeChanged() {
        final int function = WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()];
        if (function == WatchKeymap.ROTARY_SW_VOLUME) {
            // Reuses the button-click path, which also cancels any queued sends.
            onRotaryButtonClick();
        }
    }

    /**
     * Send message to watch.
     * @param message Message to send.
     */
    private synchronized void sendTextToWatch(final String message) {
        final int cmd;
        final String addr;
        // Both values are read under one lock, so the command and the address come from the same
        // update.
        synchronized (mSettings) {
            cmd = mSettings.getLastWatchCommand();
            addr = mSettings.getLastWatchAddr();
        }
        LogUtil.d(CATEGORY, "lastCmd: " + cmd);
        LogUtil.d(CATEGORY, "lastAddr: " + addr);
        // only after watch commands 1 and 2
        final boolean sendAllowed = cmd == GshockAppCmdReceiver.CMD_ENABLE_SONG_NOTIFICATION
                || cmd == GshockAppCmdReceiver.CMD_SEARCH_SONG;

        LogUtil.d(CATEGORY, "try to send text to watch: " + message);
        if (sendAllowed && addr != null) {
            GBA400Util.sendMusicTitle(mContext, addr, message);
            // Only real sends update this time, which feeds the 1000 ms repeat check in
            // onMusicPlayerStateChanged().
            mLastSent = System.currentTimeMillis();
            LogUtil.d(CATEGORY, "sent text to watch: " + message);
        } else {
            LogUtil.d(CATEGORY, "send rejected");
        }
    }

    /**
     * Get function name for rotary switch.
     * @return Function name.
     */
    private String getRotarySwFuncName() {
        String ret = null;
        // An unknown function yields null, and callers then post nothing.
        switch (WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()]) {
        case WatchKeymap.ROTARY_SW_VOLUME:
            ret = mContext.getString(R.string.send_msg_volume);
            break;
        case WatchKeymap.ROTARY_SW_SONG:
            ret = mContext.getString(R.string.send_msg_song);
            break;
        case WatchKeymap.ROTARY_SW_ALBUM:
            ret = mContext.getString(R.string.send_msg_album);
            break;
        case WatchKeymap.ROTARY_SW_ARTIST:
            ret = mContext.getString(R.string.send_msg_artist);
            break;
        case WatchKeymap.ROTARY_SW_PLAYLIST:
            ret = mContext.getString(R.string.send_msg_playlist);
            break;
        case WatchKeymap.ROTARY_SW_EFFECT:
            ret = mContext.getString(R.string.send_msg_eq);
            break;
        case WatchKeymap.ROTARY_SW_SOUND:
            ret = mContext.getString(R.string.send_msg_sounder);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Get rotary function setting value.
     * @return Setting value.
     */
    private String getRotaryFuncSettingValue() {
        String ret = null;
        switch (WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()]) {
        case WatchKeymap.ROTARY_SW_VOLUME:
            final int volume = mAm.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mSettings.getUseAppVolume()) {
                // Player volume is scaled by 32 and truncated, e.g. 0.5 gives 16, sent as
                // "Vol16_7" with a stream volume of 7.
                final int appvol = (int)(mSettings.getPlayerVolume() * GMixService.MUSIC_PLAYER_VOLUME_STEPS);
                ret = String.format(APP_VOLUME_VALUE_FORMAT, appvol, volume);
            } else {
                // "%2d" pads to two places, e.g. 5 gives "Vol 5".
                ret = String.format(VOLUME_VALUE_FORMAT, volume);
            }
            break;
        case WatchKeymap.ROTARY_SW_SONG:
            if (mMusicPlayer != null) {
                final SongItem song = mMusicPlayer.getSongItem();
                if (song != null) {
                    ret = song.mTitle;
                }
                if (!GBA400Util.checkDisplayString(ret)) {
                    ret = ALT_DESC_SONG;
                }
            } else {
                LogUtil.w(CATEGORY, "music player is null");
            }
            break;
        case WatchKeymap.ROTARY_SW_ALBUM:
            if (mMusicPlayer != null) {
                final SongItem song = mMusicPlayer.getSongItem();
                if (song != null) {
                    final Map<String, String> mapAttributes = SongItem.getAlbumAttributes(mContext,
                            song);
                    ret = mapAttributes.get(MediaStore.Audio.Albums.ALBUM);
                }
                if (ret == null) {
                    ret = ALT_DESC_ALBUM;
                }
                if (!GBA400Util.checkDisplayString(ret)) {
                    ret = ALT_DESC_ALBUM;
                }
            } else {
                LogUtil.w(CATEGORY, "music player is null");
            }
            break;
        case WatchKeymap.ROTARY_SW_ARTIST:
            if (mMusicPlayer != null) {
                final SongItem song = mMusicPlayer.getSongItem();
                if (song != null && song.mArtist != null) {
                    ret = song.mArtist;
                } else {
                    ret = ALT_DESC_ARTIST;
                }
                if (!GBA400Util.checkDisplayString(ret)) {
                    ret = ALT_DESC_ARTIST;
                }
            } else {
                LogUtil.w(CATEGORY, "music player is null");
            }
            break;
        case WatchKeymap.ROTARY_SW_PLAYLIST:
            final SongList playlist = mSettings.getSongList(SongList.ListType.PLAY_LIST);
            if (playlist != null && playlist.getListName() != null) {
                ret = playlist.getListName();
            } else {
                ret = ALT_DESC_PLAYLIST;
            }
            if (!GBA400Util.checkDisplayString(ret)) {
                ret = ALT_DESC_PLAYLIST;
            }
            break;
        case WatchKeymap.ROTARY_SW_EFFECT:
            final int eqIndex = mSettings.getCurrentEqualizerSetting();
            // A positive index selects a stored preset. Otherwise the single equalizer and reverb
            // settings are shown.
            if (eqIndex > 0) {
                // equalizer/reverb setting
                final int eqVal = mSettings.getEqualizerSettingEqualizer(eqIndex);
                final int reVal = mSettings.getEqualizerSettingReverb(eqIndex);
                // Values below 15 are built-in effects, e.g. "3:Rock/IN+". Values of 15 or more
                // are custom presets numbered from 0, e.g. 16 selects custom 1.
                if (eqVal < NUM_EQ) {
                    // origin preset
                    ret = String.format(EQ_VALUE_FORMAT, eqIndex, EQ_DESCRIPTIONS[eqVal],
                            SF_DESCRIPTIONS[reVal]);
                } else {
                    // custom preset
                    final String customName = mSettings.getEqualizerCustomName(eqVal - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
                    ret = String.format(CUSTOM_EQ_VALUE_FORMAT, eqIndex, customName);
                }
            } else {
                // single setting
                if (mSettings.isEqualizerOn()) {
                    // Types outside both description tables are shown as "Custom" instead of
                    // indexing past the arrays.
                    if (mSettings.getEqualizerType() < NUM_EQ && mSettings.getReverbType() < SF_DESCRIPTIONS.length) {
                        final int eqType = mSettings.getEqualizerType();
                        final int rvType = mSettings.getReverbType();
                        ret = String.format(EQ_CURRENT_VALUE_FORMAT, EQ_DESCRIPTIONS[eqType], SF_DESCRIPTIONS[rvType]);
                    } else {
                        ret = EQ_CUSTOM_DESCRIPTION;
                    }
                } else {
                    ret = EQ_OFF_DESCRIPTION;
                }
            }
            break;
        case WatchKeymap.ROTARY_SW_SOUND:
            final int padIndex = mSettings.getSounderPadIndex();
            ret = getSoundName(padIndex);
            if (!GBA400Util.checkDisplayString(ret)) {
                ret = mSettings.getSounderPadIndex() + 1 + ":" + ALT_DESC_SOUND;
            }
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Get music information.
     * @return music information.
     */
    private String getMusicInfo() {
        String ret = null;
        if (mMusicPlayer != null) {
            final SongItem song = mMusicPlayer.getSongItem();
            if (song != null) {
                switch (WatchKeymap.ROTARY_SW_FUNCTIONS[mSettings.getRotarySwFuncIndex()]) {
                case WatchKeymap.ROTARY_SW_VOLUME:
                case WatchKeymap.ROTARY_SW_SONG:
                case WatchKeymap.ROTARY_SW_ALBUM:
                case WatchKeymap.ROTARY_SW_ARTIST:
                case WatchKeymap.ROTARY_SW_PLAYLIST:
                case WatchKeymap.ROTARY_SW_EFFECT:
                    ret = song.mTitle;
                    if (!GBA400Util.checkDisplayString(ret)) {
                        ret = ALT_DESC_SONG;
                    }
                    break;
                case WatchKeymap.ROTARY_SW_SOUND:
                    ret = getSoundName(mSettings.getSounderPadIndex());
                    if (!GBA400Util.checkDisplayString(ret)) {
                        ret = mSettings.getSounderPadIndex() + 1 + ":" + ALT_DESC_SOUND;
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            LogUtil.w(CATEGORY, "music player is null");
        }
        return ret;
    }

    /**
     * Post message send task.
     * @param message Message to send.
     */
    private synchronized void postSendTextToWatch(final String message) {
        postSendTextToWatch(message, 0, true);
    }

    /**
     * Post message send task.
     * @param message Message to send.
     * @param delay Time to delay sending task.
     * @param forceSend Whether playing or not playing, force send.
     */
    private synchronized void postSendTextToWatch(final String message,
            final long delay, final boolean forceSend) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // A task removes itself when it runs, so the list holds only pending tasks.
                mMessageTasks.remove(this);
                boolean send = true;
                // Playing state is checked when the task runs, not when it is posted.
                if (!forceSend) {
                    if (mMusicPlayer == null || !mMusicPlayer.isPlaying()) {
                        send = false;
                    }
                }
                if (send) {
                    sendTextToWatch(message);
                }
            }
        };
        // Added before posting, so cancelAllTasks() can always find a task that is already queued.
        mMessageTasks.add(r);
        mHandler.postDelayed(r, delay);
    }

    /**
     * Cancel all message send tasks.
     */
    private synchronized void cancelAllTasks() {
        // The copy-on-write list is iterated over a snapshot, so tasks removing themselves on the
        // handler thread do not disturb this loop.
        for (final Runnable r : mMessageTasks) {
            mHandler.removeCallbacks(r);
        }
        mMessageTasks.clear();
        // Cancelling also ends any title hold, so the next state change can send the title at
        // once.
        mDelaySentTitle = false;
    }

    /**
     * @param padIndex Index of pressed pad.
     * @return Sounder sound file name.
     */
    private String getSoundName(final int padIndex) {
        // The prefix is 1-based, e.g. pad 2 gives "3:". If no sound name is found, only "3:" is
        // returned.
        String ret = padIndex + 1 + ":";
        final String soundName = SounderUtil.getSoundName(mContext, padIndex);
        if (soundName != null) {
            ret = ret + soundName;
        }
        return ret;
    }

    /**
     * Whether the watch can display or not.
     * @param s Text.
     * @return true: display OK. false: display NG.
     */
    private static boolean isWatchDisplayableText(final String s) {
        // Null or empty text is rejected without calling the display check.
        return s != null && s.length() > 0 ? GBA400Util.checkDisplayString(s) : false;
    }
}
