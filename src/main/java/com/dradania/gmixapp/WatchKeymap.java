package com.dradania.gmixapp;

import android.util.SparseIntArray;

/**
 * Watch keys/function definitions referenced from other classes.
 */
class WatchKeymap {
    /** Watch keys: Rotary switch. */
    public static final int WATCH_SW_ROTARY_SELECT = 1;
    /** Watch keys: Player. */
    public static final int WATCH_SW_PLAYER = 2;
    /** Watch keys: Search. */
    public static final int WATCH_SW_SEARCH = 3;
    /** Watch keys: Rotary switch up. */
    public static final int WATCH_SW_ROTARY_UP = 4;
    /** Watch keys: Rotary switch down. */
    public static final int WATCH_SW_ROTARY_DOWN = 5;

    /** Functions: Play/Pause. */
    public static final int FUNCTION_PLAY_PAUSE = 1;
    /** Functions: Search. */
    public static final int FUNCTION_SEARCH = 2;

    /** Rotary switch function: Volume. */
    public static final int ROTARY_SW_VOLUME = 1 << 0;
    /** Rotary switch function: Song title. */
    public static final int ROTARY_SW_SONG = 1 << 1;
    /** Rotary switch function: Playlist name. */
    public static final int ROTARY_SW_PLAYLIST = 1 << 4;
    /** Rotary switch function: Artist. */
    public static final int ROTARY_SW_ARTIST = 1 << 3;
    /** Rotary switch function: Album name. */
    public static final int ROTARY_SW_ALBUM = 1 << 2;
    /** Rotary switch function: Equalizer and Sound Field. */
    public static final int ROTARY_SW_EFFECT = 1 << 5;
    /** Rotary switch function: Sounder sound search. */
    public static final int ROTARY_SW_SOUND = 1 << 6;
    /** Rotary switch function: All function definitions. */
    public static final int ROTARY_SW_ALL_FUNC = 
            ROTARY_SW_VOLUME
            | ROTARY_SW_SONG
            | ROTARY_SW_PLAYLIST
            | ROTARY_SW_ARTIST
            | ROTARY_SW_ALBUM
            | ROTARY_SW_EFFECT
            | ROTARY_SW_SOUND;
    /** Default function(permission). */
    public static final int DEFAULT_ROTARY_SW_FUNCTIONS =
            ROTARY_SW_VOLUME
            | ROTARY_SW_SONG
            | ROTARY_SW_EFFECT;
    /** Functions and its orders. */
    public static final int[] ROTARY_SW_FUNCTIONS = new int[] {
        ROTARY_SW_VOLUME,
        ROTARY_SW_EFFECT,
        ROTARY_SW_PLAYLIST,
        ROTARY_SW_ARTIST,
        ROTARY_SW_ALBUM,
        ROTARY_SW_SONG,
        ROTARY_SW_SOUND
    };
    /** Rotary switch function: Music operation. */
    public static final int ROTARY_SW_MODE_MUSIC = 0;
    /** Rotary switch function: Sounder. */
    public static final int ROTARY_SW_MODE_SOUNDER = 1;
    /** Rotary switch function: Equalizer and Sound Field. */
    public static final int ROTARY_SW_MODE_EQ = 2;
    /** Rotary switch function strings: Map: <function, string resid>. */
    public static final SparseIntArray ROTARY_SW_NAMES = new SparseIntArray();
    /** Rotary switch function descriptions.<br>
     * Map: <function, string resid>.
     */
    public static final SparseIntArray ROTARY_SW_DESCS = new SparseIntArray();

    static {
        // Keys are the single-bit function values, so every value in ROTARY_SW_ALL_FUNC (127) has
        // an entry; the default set is 35. SparseIntArray.get returns 0 for any other key. These
        // ids match those chosen in WatchCommManager.getRotarySwFuncName, so keep the two in step
        // when adding a function.
        ROTARY_SW_NAMES.put(ROTARY_SW_VOLUME,
                R.string.send_msg_volume);
        ROTARY_SW_NAMES.put(ROTARY_SW_SONG,
                R.string.send_msg_song);
        ROTARY_SW_NAMES.put(ROTARY_SW_ALBUM,
                R.string.send_msg_album);
        ROTARY_SW_NAMES.put(ROTARY_SW_ARTIST,
                R.string.send_msg_artist);
        ROTARY_SW_NAMES.put(ROTARY_SW_PLAYLIST,
                R.string.send_msg_playlist);
        ROTARY_SW_NAMES.put(ROTARY_SW_EFFECT,
                R.string.send_msg_eq);
        ROTARY_SW_NAMES.put(ROTARY_SW_SOUND,
                R.string.send_msg_sounder);

        // Same keys as ROTARY_SW_NAMES, mapped to the longer button_settings strings rather than
        // the short send_msg texts sent to the watch. A function added to one map needs an entry
        // in the other.
        ROTARY_SW_DESCS.put(ROTARY_SW_VOLUME,
                R.string.button_settings_rotary_sw_volume);
        ROTARY_SW_DESCS.put(ROTARY_SW_SONG,
                R.string.button_settings_rotary_sw_song);
        ROTARY_SW_DESCS.put(ROTARY_SW_ALBUM,
                R.string.button_settings_rotary_sw_album);
        ROTARY_SW_DESCS.put(ROTARY_SW_ARTIST,
                R.string.button_settings_rotary_sw_artist);
        ROTARY_SW_DESCS.put(ROTARY_SW_PLAYLIST,
                R.string.button_settings_rotary_sw_playlist);
        ROTARY_SW_DESCS.put(ROTARY_SW_EFFECT,
                R.string.button_settings_rotary_sw_effect);
        ROTARY_SW_DESCS.put(ROTARY_SW_SOUND,
                R.string.button_settings_rotary_sw_sound);
    }
}
