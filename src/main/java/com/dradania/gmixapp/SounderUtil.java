/*
 * Holds the shared constants and per-pad sound lookups for the sounder. It defines twelve preset
 * raw sources, each with a matching name, play-button ID and select-button ID, and readers for
 * each pad's stored name, URI and loop flag. Every reader opens the same private preferences file
 * and builds its key from the pad index, such as sb_2_name. When nothing is stored, the name and
 * URI fall back to a preset chosen by the index mapping in getDefaultSound. Nothing here writes
 * these preferences.
 */
package com.dradania.gmixapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

class SounderUtil {
    /**
     * Number of pads; getDefaultSound maps each index from 0 to 5 to its own preset.
     */
    static final int PAD_COUNT = 6;
    /**
     * Name of the private SharedPreferences file that getPrefs opens on every lookup.
     */
    static final String SETTING_SOUNDER_SETTING_FILE = "soundpreferences";

    static final String NAME_SOUNDER_LIBRARY_DIR = "G'MIXApp";
    static final int ID_SOUNDER_SELECT_SOURCE_DIALOG = 1;
    static final int ID_SOUNDER_SELECT_LIBRARY_DIALOG = 2;
    static final int ERR_NONE = 0;
    static final int ERR_MEDIAPLAYER_NO_CREATE = -1;
    /**
     * Raw audio for the twelve presets. Position i here, in PRESET_SOURCES_NAME,
     * PRESET_SOUND_PLAY_BUTTON and PRESET_SOUND_SELECT_BUTTON all describe preset i, so reordering
     * one of the four arrays means reordering all of them.
     */
    static final int[] PRESET_SOURCES_ID = new int[]{
            R.raw.se01rtm_house,
            R.raw.se02rtm_dance,
            R.raw.se03rtm_funk,
            R.raw.se04rtm_hip_hop,
            R.raw.se05chord_1_m7_m7,
            R.raw.se06chord_2_m7_m7,
            R.raw.se07chord_3_m9_m9,
            R.raw.se08chord_4_m9_m7,
            R.raw.se09scale_phrygian,
            R.raw.se10scale_blues,
            R.raw.se11scale_pentatonic,
            R.raw.se12440hz};
    /**
     * Display-name string resources, indexed like PRESET_SOURCES_ID; getDefaultSoundName reads
     * from it.
     */
    static final int[] PRESET_SOURCES_NAME = new int[]{
            R.string.name_sounder_select_source_source1,
            R.string.name_sounder_select_source_source2,
            R.string.name_sounder_select_source_source3,
            R.string.name_sounder_select_source_source4,
            R.string.name_sounder_select_source_source5,
            R.string.name_sounder_select_source_source6,
            R.string.name_sounder_select_source_source7,
            R.string.name_sounder_select_source_source8,
            R.string.name_sounder_select_source_source9,
            R.string.name_sounder_select_source_source10,
            R.string.name_sounder_select_source_source11,
            R.string.name_sounder_select_source_source12};
    /**
     * Play-button view IDs, one per preset, in preset order.
     */
    static final int[] PRESET_SOUND_PLAY_BUTTON = new int[]{
            R.id.btn_sounder_select_source_play_pre1,
            R.id.btn_sounder_select_source_play_pre2,
            R.id.btn_sounder_select_source_play_pre3,
            R.id.btn_sounder_select_source_play_pre4,
            R.id.btn_sounder_select_source_play_pre5,
            R.id.btn_sounder_select_source_play_pre6,
            R.id.btn_sounder_select_source_play_pre7,
            R.id.btn_sounder_select_source_play_pre8,
            R.id.btn_sounder_select_source_play_pre9,
            R.id.btn_sounder_select_source_play_pre10,
            R.id.btn_sounder_select_source_play_pre11,
            R.id.btn_sounder_select_source_play_pre12};
    static final int[] PRESET_SOUND_SELECT_BUTTON = new int[]{
            R.id.radiobtn_sounder_select_source_select_pre1,
            R.id.radiobtn_sounder_select_source_select_pre2,
            R.id.radiobtn_sounder_select_source_select_pre3,
            R.id.radiobtn_sounder_select_source_select_pre4,
            R.id.radiobtn_sounder_select_source_select_pre5,
            R.id.radiobtn_sounder_select_source_select_pre6,
            R.id.radiobtn_sounder_select_source_select_pre7,
            R.id.radiobtn_sounder_select_source_select_pre8,
            R.id.radiobtn_sounder_select_source_select_pre9,
            R.id.radiobtn_sounder_select_source_select_pre10,
            R.id.radiobtn_sounder_select_source_select_pre11,
            R.id.radiobtn_sounder_select_source_select_pre12};

    /**
     * These keys use the com.dradania.gmixapp prefix, so they differ from the sb_<index>_... keys
     * built by the getters below.
     */
    static final String KEY_SOUNDER_SELECT_SOURCE_ID = "com.dradania.gmixapp.sounder_source_ID";
    static final String KEY_SOUNDER_SELECT_SOURCE_LIBRARY_ID = "com.dradania.gmixapp.sounder_source_library_id";
    static final String KEY_SOUNDER_SELECT_SOURCE_LIBDIR_PATH = "com.dradania.gmixapp.sounder_source_libdir_path";
    static final String KEY_SOUNDER_SELECT_SOURCE_NAME = "com.dradania.gmixapp.sounder_source_name";
    static final String KEY_SOUNDER_SELECT_SOURCE_LASTSELECT_LIBNAME = "com.dradania.gmixapp.sounder_source_lastselect_libname";
    static final String KEY_URI = "uri";
    static final String KEY_PATH = "path";
    /**
     * Negative, so it lies outside the preset index range 0 to 11.
     */
    static final int VALUE_SOUNDER_SOURCE_FROM_LIBRARY = -2;

    /**
     * Returns the name stored under sb_<index>_name, or else the default preset's name string, so
     * pad 2 with nothing saved yields preset 4's name. The fallback string is resolved on every
     * call, even when a stored name exists.
     */
    public static String getSoundName(Context aContext, int aIndex) {
        SharedPreferences shpref = getPrefs(aContext);
        String key = String.format("sb_%d_name", aIndex);
        return shpref.getString(key, aContext.getString(getDefaultSoundName(aIndex)));
    }

    /**
     * Parses the stored URI string if there is one. Otherwise it builds an android.resource URI
     * from the package name, the raw type and the numeric resource ID of the pad's default preset,
     * so the result is never null.
     */
    public static Uri getSoundUri(Context aContext, int aIndex) {
        Uri ret = null;

        SharedPreferences shpref = getPrefs(aContext);
        String key = String.format("sb_%d_soundURI", aIndex);
        String uriStr = shpref.getString(key, null);
        if (uriStr != null) {
            ret = Uri.parse(uriStr);
        } else {
            String str = "android.resource://" + aContext.getPackageName() + "/raw/" + getDefaultSoundID(aIndex);
            ret = Uri.parse(str);
        }

        return ret;
    }

    /**
     * Reads the loop flag under sb_<index>_loop; a pad with no stored flag does not loop.
     */
    public static boolean getSoundLoop(Context aContext, int aIndex) {
        SharedPreferences shpref = getPrefs(aContext);
        String key = String.format("sb_%d_loop", aIndex);
        return shpref.getBoolean(key, false);
    }

    /**
     * Every getter goes through this, so all of them read the same file in private mode.
     */
    private static SharedPreferences getPrefs(Context aContext) {
        return aContext.getSharedPreferences(SounderUtil.SETTING_SOUNDER_SETTING_FILE, Context.MODE_PRIVATE);
    }

    // Maps a pad index to its default preset source index
    private static int getDefaultSound(int aIndex) {
        // An index outside 0 to 5, negatives included, leaves this at 0 and falls back to the
        // first preset.
        int id = 0;
        // Pads go in pairs, and each pair skips two presets: 0 and 1 map to 0 and 1, 2 and 3 map
        // to 4 and 5, 4 and 5 map to 8 and 9. For example, pad 3 gives 3 + 2 = 5.
        switch (aIndex) {
            case 0:
            case 1:
                id = aIndex;
                break;
            case 2:
            case 3:
                id = aIndex + 2;
                break;
            case 4:
            case 5:
                id = aIndex + 4;
                break;
        }
        return id;
    }

    /**
     * Raw resource of the pad's default preset; getSoundUri uses it when no URI is stored.
     */
    public static int getDefaultSoundID(int aIndex) {
        return PRESET_SOURCES_ID[getDefaultSound(aIndex)];
    }

    /**
     * String resource of the pad's default preset name, used as the fallback in getSoundName.
     */
    public static int getDefaultSoundName(int aIndex) {
        return PRESET_SOURCES_NAME[getDefaultSound(aIndex)];
    }

}
