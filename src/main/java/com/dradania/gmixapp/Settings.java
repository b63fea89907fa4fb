/*
 * Keeps the app's playback, watch and sound-effect settings in the default SharedPreferences. Each
 * getter supplies a default for a missing key, and each setter writes with a synchronous commit;
 * several setters drop any value outside a known set. Effect presets form a numbered list of
 * slots, each holding an equalizer/reverb type pair, with a count key seeded on first read. Custom
 * slots point at numbered X/Y points, and point 0 is the working point. Song lists are cached per
 * list type and saved on a background HandlerThread that starts on demand and quits once no save
 * is pending.
 */
package com.dradania.gmixapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.dradania.gmixapp.music.GMixMusicPlayer;
import com.dradania.gmixapp.music.SongList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keys are built with String.format("%s%d") without a Locale, and this annotation silences the
 * lint warning about that.
 */
@SuppressLint("DefaultLocale")
public class Settings {

	static final String KEY_SONG_POSITION = "song_position";
	static final String KEY_MUSIC_PLAYER_VOLUME = "music_player_volume";
	static final String KEY_MUSIC_PLAYER_EQUALIZER_TYPE = "music_player_equalizer_type2";
	static final String KEY_MUSIC_PLAYER_LAST_EQUALIZER_TYPE = "music_player_last_equalizer_type2";
	static final String KEY_MUSIC_PLAYER_LAST_PRESET_EQUALIZER_TYPE = "music_player_last_preset_equalizer_type2";
	static final String KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_X = "music_player_equalizer_custom_x2";
	static final String KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_Y = "music_player_equalizer_custom_y2";
	static final String KEY_MUSIC_PLAYER_REVERB_TYPE = "music_player_reverb_type2";
	static final String KEY_MUSIC_PLAYER_LAST_REVERB_TYPE = "music_player_last_reverb_type2";
	static final String KEY_MUSIC_PLAYER_LAST_PRESET_REVERB_TYPE = "music_player_last_preset_reverb_type2";
	static final String KEY_MUSIC_PLAYER_REVERB_CUSTOM_X = "music_player_reverb_custom_x2";
	static final String KEY_MUSIC_PLAYER_REVERB_CUSTOM_Y = "music_player_reverb_custom_y2";
	public static final String KEY_REPEAT_MODE = "repeat_mode";
	static final String KEY_PLAYBACK_SPEED = "playback_speed";
	static final String KEY_AB_REPEAT_A = "music_player_ab_repeat_a";
	static final String KEY_AB_REPEAT_B = "music_player_ab_repeat_b";
	static final String KEY_USE_APP_VOLUME = "use_app_volume";
	public static final String KEY_SETTING_AB_REPEAT = "setting_ab_repeat";
	static final String KEY_LAST_WATCH_COMMAND = "last_watch_command";
	static final String KEY_LAST_WATCH_ADDR = "last_watch_addr";
	static final String KEY_SELECTED_SONG_LIST_TYPE = "selected_song_list_type";
	static final String KEY_ROTARY_SW_FUNC_INDEX = "rotary_sw_func_index";
	static final String KEY_ROTARY_SW_SETTINGS = "rotary_sw_settings";
	/**
	 * Holds the index of the effect slot last chosen as current. getCurrentEqualizerSetting
	 * corrects it when it no longer matches the active types.
	 */
	static final String KEY_CRNT_EQUALIZER_SETTING = "crnt_equalizer_setting2";

	/**
	 * These prefixes take a slot index appended by "%s%d", e.g. "equalizer_setting_equalizer3" for
	 * slot 3. The custom-name prefix takes a custom number instead of a slot index.
	 */
	static final String KEY_EQUALIZER_SETTING_EQUALIZER = "equalizer_setting_equalizer";
	static final String KEY_EQUALIZER_SETTING_REVERB = "equalizer_setting_reverb";
	static final String KEY_EQUALIZER_SETTING_CUSTOM_NAME = "equalizer_setting_custom_name";
	static final String KEY_EQUALIZER_SETTING_CNT = "equalizer_setting_cnt2";
	static final String KEY_SOUNDER_PAD_INDEX = "sounder_pad_index";

	/**
	 * Used for every preferences lookup and passed to SongList restore and save.
	 */
	private final Context mContext;
	/**
	 * Handler on the song-list save thread; it is null whenever no save thread is running. It is
	 * read and written only while holding this object's monitor.
	 */
	private Handler mSongListSaveQueue;

	private static final String CATEGORY = "Settings";
	
	public Settings(Context context) {
		mContext = context;
	}
	
    public int getSounderPadIndex() {
        return getPrefs().getInt(KEY_SOUNDER_PAD_INDEX, 0);
    }

    public void setSounderPadIndex(int index) {
        // SounderUtil.PAD_COUNT is an exclusive bound, so the valid range is 0 to PAD_COUNT - 1.
        // An out-of-range index only raises a debug assertion, and nothing is written.
        if (index < 0 || index >= SounderUtil.PAD_COUNT) {
            LogUtil.assertDebug(false, "illegal pad index: " + index);
        } else {
            Editor ed = getPrefs().edit();
            ed.putInt(KEY_SOUNDER_PAD_INDEX, index);
            ed.commit();
        }
    }

	public int getPlaybackSpeed() {
		return getPrefs().getInt(KEY_PLAYBACK_SPEED, GMixMusicPlayer.PLAYBACK_SPEED_100);
	}
	
	/**
	 * Only the seven listed speed constants are stored; any other value returns without writing.
	 */
	public void setPlaybackSpeed(final int speed) {
		switch (speed) {
		case GMixMusicPlayer.PLAYBACK_SPEED_70:
		case GMixMusicPlayer.PLAYBACK_SPEED_80:
		case GMixMusicPlayer.PLAYBACK_SPEED_90:
		case GMixMusicPlayer.PLAYBACK_SPEED_100:
		case GMixMusicPlayer.PLAYBACK_SPEED_110:
		case GMixMusicPlayer.PLAYBACK_SPEED_120:
		case GMixMusicPlayer.PLAYBACK_SPEED_130:{
			Editor ed = getPrefs().edit();
			ed.putInt(KEY_PLAYBACK_SPEED, speed);
			ed.commit();
			break;
		}
		default:
			break;
		}
	}
	
	public int getRepeatMode() {
		return getPrefs().getInt(KEY_REPEAT_MODE, SongList.RepeatMode.NONE);
	}

	/**
	 * Values other than the four repeat modes are ignored. Every accepted value also clears the
	 * A-B setting flag.
	 */
	public void setRepeatMode(int value) {
		if (value == SongList.RepeatMode.NONE
				|| value == SongList.RepeatMode.ONE
				|| value == SongList.RepeatMode.ALL
				|| value == SongList.RepeatMode.A_B) {
			Editor ed = getPrefs().edit();
			ed.putInt(KEY_REPEAT_MODE, value);
			ed.putBoolean(KEY_SETTING_AB_REPEAT, false);
			// A-B points are reset unless switching to A-B repeat
			if (value != SongList.RepeatMode.A_B) {
				ed.putFloat(KEY_AB_REPEAT_A, 0);
				// 0 and 1 match the getter defaults, so after the reset the A and B points span
				// the whole range again.
				ed.putFloat(KEY_AB_REPEAT_B, 1);
			}
			ed.commit();
		}
	}
	
	public boolean getSettingABRepeat() {
		return getPrefs().getBoolean(KEY_SETTING_AB_REPEAT, false);
	}

	public void setSettingABRepeat(final boolean value) {
		Editor ed = getPrefs().edit();
		ed.putBoolean(KEY_SETTING_AB_REPEAT, value);
		ed.commit();
	}

	public float getAbRepeatA() {
		return getPrefs().getFloat(KEY_AB_REPEAT_A, 0f);
	}

	/**
	 * The ratio is stored as given, with no range check and no ordering check against point B.
	 */
	public void setAbRepeatA(float ratio) {
		Editor ed = getPrefs().edit();
		ed.putFloat(KEY_AB_REPEAT_A, ratio);
		ed.commit();
	}
	
	public float getAbRepeatB() {
		return getPrefs().getFloat(KEY_AB_REPEAT_B, 1f);
	}

	public void setAbRepeatB(float ratio) {
		Editor ed = getPrefs().edit();
		ed.putFloat(KEY_AB_REPEAT_B, ratio);
		ed.commit();
	}

	public long getSongPosition() {
		return getPrefs().getLong(KEY_SONG_POSITION, 0L);
	}
	
	public void setSongPosition(final long position) {
		Editor ed = getPrefs().edit();
		ed.putLong(KEY_SONG_POSITION, position);
		ed.commit();
	}

	public boolean getUseAppVolume() {
		return getPrefs().getBoolean(KEY_USE_APP_VOLUME, false);
	}

	/**
	 * Switching app volume either on or off also resets the stored player volume to 1.
	 */
	public void setUseAppVolume(boolean use) {
		Editor ed = getPrefs().edit();
		ed.putBoolean(KEY_USE_APP_VOLUME, use);
		ed.putFloat(KEY_MUSIC_PLAYER_VOLUME, 1);
		ed.commit();
	}
	
	public float getPlayerVolume() {
		return getPrefs().getFloat(KEY_MUSIC_PLAYER_VOLUME, 1f);
	}

	public void setPlayerVolume(float volume) {
		Editor ed = getPrefs().edit();
		ed.putFloat(KEY_MUSIC_PLAYER_VOLUME, volume);
		ed.commit();
	}
	
	public int getLastWatchCommand() {
		return getPrefs().getInt(KEY_LAST_WATCH_COMMAND, GshockAppCmdReceiver.CMD_UNKNOWN);
	}
	
	/**
	 * Only the four listed command constants are recorded; any other command leaves the previous
	 * value.
	 */
	public void setLastWatchCommand(int cmd) {
		switch (cmd) {
		case GshockAppCmdReceiver.CMD_UNKNOWN: case GshockAppCmdReceiver.CMD_DISABLE_SONG_NOTIFICATION:
		case GshockAppCmdReceiver.CMD_ENABLE_SONG_NOTIFICATION: case GshockAppCmdReceiver.CMD_SEARCH_SONG:{
			Editor ed = getPrefs().edit();
			ed.putInt(KEY_LAST_WATCH_COMMAND, cmd);
			ed.commit();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Returns null until an address has been stored.
	 */
	public String getLastWatchAddr() {
		return getPrefs().getString(KEY_LAST_WATCH_ADDR, null);
	}
	
	public void setLastWatchAddr(String addr) {
		Editor ed = getPrefs().edit();
		ed.putString(KEY_LAST_WATCH_ADDR, addr);
		ed.commit();
	}
	
	public int getRotarySwSettings() {
		return getPrefs().getInt(KEY_ROTARY_SW_SETTINGS, WatchKeymap.DEFAULT_ROTARY_SW_FUNCTIONS);
	}
	
	public void setRotarySwSettings(int settings) {
		Editor ed = getPrefs().edit();
		ed.putInt(KEY_ROTARY_SW_SETTINGS, settings);
		ed.commit();
	}

	/**
	 * Logs both active types on every call before checking them.
	 */
	public boolean isEqualizerOn() {
		final int eq = getEqualizerType();
		final int sf = getReverbType();
		LogUtil.i(CATEGORY, "isEqualizerOn " + eq + " " + sf);
		return isEqSfOn(eq, sf);
	}

	// A custom type counts as on only when its position is away from the origin
	private boolean isEqSfOn(final int eq, final int sf) {
		// A preset counts as on when it is not OFF. For example, eq = CUSTOM with working point
		// (0, 0) is off, while any non-OFF preset is on. The whole result is on if either effect
		// is on.
		final boolean eqon = (eq == GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM)?(getEqualizerCustomX(0) != 0f || getEqualizerCustomY(0) != 0f) : (eq != GMixMusicPlayer.EQUALIZER_TYPE_OFF);
		final boolean reverbon = (sf == GMixMusicPlayer.REVERB_TYPE_CUSTOM)?(getReverbCustomX(0) != 0f || getReverbCustomY(0) != 0f) : (sf != GMixMusicPlayer.REVERB_TYPE_OFF);
		return (eqon || reverbon);
	}

	/**
	 * The return value is the resulting state, which can differ from the request. If the active
	 * types already count as on, nothing is written. Otherwise the last-used types are restored,
	 * but only if they count as on. Turning off writes OFF to both active types and leaves the
	 * last-used types alone, so a later call with true can bring them back.
	 */
	public boolean setEqualizerOn(final boolean bon) {
		boolean on = bon;
		Editor ed = getPrefs().edit();
		if (on) {
			int eq = getEqualizerType();
			int sf = getReverbType();
			if (isEqSfOn(eq, sf) == false) {
				eq = getLastEqualizerType();
				sf = getLastReverbType();
				on = isEqSfOn(eq, sf);
				if (on) {
					// Both keys are written together so the equalizer and reverb return as the
					// pair that was last used.
					ed.putInt(KEY_MUSIC_PLAYER_EQUALIZER_TYPE, getLastEqualizerType());
					ed.putInt(KEY_MUSIC_PLAYER_REVERB_TYPE, getLastReverbType());
					ed.commit();
				}
			}
		} else {
			ed.putInt(KEY_MUSIC_PLAYER_EQUALIZER_TYPE, GMixMusicPlayer.EQUALIZER_TYPE_OFF);
			ed.putInt(KEY_MUSIC_PLAYER_REVERB_TYPE, GMixMusicPlayer.REVERB_TYPE_OFF);
			ed.commit();
		}
		return on;
	}

	public int getEqualizerSettingCount() {
		// -1 marks a count that has never been stored. The seeding below writes slots 1 and 2.
		// Slot 0 is never written, so it reads as OFF/OFF through the getters' defaults.
		int cnt = getPrefs().getInt(KEY_EQUALIZER_SETTING_CNT, -1);
		if (cnt == -1) {
			setEqualizerSetting(1, GMixMusicPlayer.EQUALIZER_TYPE_DEFAULT, GMixMusicPlayer.REVERB_TYPE_DEFAULT, null);
			setEqualizerSetting(2, GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM, GMixMusicPlayer.REVERB_TYPE_CUSTOM, "Custom1");
			// Custom1's point goes into its own slot; the working point the user may have set stays.
			setEqualizerCustom(1, 0.0f, 0.8f);
			// Reading the raw count key in setEqualizerSetting leaves the count at 3 after these
			// two calls (last index 2 + 1), which matches the value returned here.
			setReverbCustom(1, 0.5f, 0.7f);
			cnt = 3;
		}
		return cnt;
	}
	
	/**
	 * When the stored index no longer matches the active types, slots are scanned from 0 and the
	 * first match is taken. Index 0 is the fallback if none match, and the corrected index is
	 * committed so later calls can skip the scan.
	 */
	public int getCurrentEqualizerSetting() {
		int idx = getPrefs().getInt(KEY_CRNT_EQUALIZER_SETTING, 0);
		if (!isCurrentEffectType(idx)) {
			idx = 0;
			for (int i = 0; i < getEqualizerSettingCount(); i++) {
				if (isCurrentEffectType(i)) {
					idx = i;
					break;
				}
			}

			final Editor ed = getPrefs().edit();
			ed.putInt(KEY_CRNT_EQUALIZER_SETTING, idx);
			ed.commit();
		}
		return idx;
	}
	
	/**
	 * A custom slot matches only when both active types are custom and each of the four
	 * coordinates of its point lies within 0.01 of the working point. For example, a slot X of
	 * 0.50 against a working X of 0.505 differs by 0.005, which still matches. A preset slot needs
	 * an exact match of both types.
	 */
	private boolean isCurrentEffectType(int idx) {
		final int eq = getEqualizerSettingEqualizer(idx);
		final int sf = getEqualizerSettingReverb(idx);
		if (eq >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
			if (getEqualizerType() < GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM || getReverbType() < GMixMusicPlayer.REVERB_TYPE_CUSTOM)
				return false;
			// The slot stores CUSTOM plus a custom number, so CUSTOM+2 maps to point 3. Point 0 is
			// kept as the working point.
			final int no = eq - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM + 1;
			final float diff = 0.01f;
			return !(Math.abs(getEqualizerCustomX(no) - getEqualizerCustomX(0)) > diff ||
					Math.abs(getEqualizerCustomY(no) - getEqualizerCustomY(0)) > diff ||
					Math.abs(getReverbCustomX(no) - getReverbCustomX(0)) > diff ||
					Math.abs(getReverbCustomY(no) - getReverbCustomY(0)) > diff);
		} else {
			return (eq == getEqualizerType() && sf == getReverbType());
		}
	}

	/**
	 * A custom slot copies its saved point into working point 0, and then only the plain CUSTOM
	 * types are stored as active, so the active type never carries the custom number. An idx with
	 * no stored slot reads OFF for both types, and OFF becomes active.
	 */
	public void setCurrentEqualizerSetting(int idx) {
		final Editor ed = getPrefs().edit();
		int eq = getEqualizerSettingEqualizer(idx);
		int sf = getEqualizerSettingReverb(idx);
		if (eq >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
			final int no = eq - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM + 1;

			// setEqualizerCustom and setReverbCustom commit their own editors, so the working
			// point is already saved before the type keys below are committed.
			setEqualizerCustom(0, getEqualizerCustomX(no), getEqualizerCustomY(no));
			setReverbCustom(0, getReverbCustomX(no), getReverbCustomY(no));
			
			eq = GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM;
			sf = GMixMusicPlayer.REVERB_TYPE_CUSTOM;
		}
		ed.putInt(KEY_MUSIC_PLAYER_EQUALIZER_TYPE, eq);
		ed.putInt(KEY_MUSIC_PLAYER_REVERB_TYPE, sf);
		ed.putInt(KEY_MUSIC_PLAYER_LAST_EQUALIZER_TYPE, eq);
		ed.putInt(KEY_MUSIC_PLAYER_LAST_REVERB_TYPE, sf);
		// The last-preset keys change only for preset slots, so picking a custom slot keeps the
		// previous preset on record.
		if (eq < GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
			ed.putInt(KEY_MUSIC_PLAYER_LAST_PRESET_EQUALIZER_TYPE, eq);
			ed.putInt(KEY_MUSIC_PLAYER_LAST_PRESET_REVERB_TYPE, sf);
		}
		ed.putInt(KEY_CRNT_EQUALIZER_SETTING, idx);
		ed.commit();
	}

	public int getEqualizerSettingEqualizer(int idx) {
		// Unwritten slots read as OFF.
		final String key = String.format("%s%d", KEY_EQUALIZER_SETTING_EQUALIZER, idx);
		return getPrefs().getInt(key, GMixMusicPlayer.EQUALIZER_TYPE_OFF);
	}
	
	public int getEqualizerSettingReverb(int idx) {
		final String key = String.format("%s%d", KEY_EQUALIZER_SETTING_REVERB, idx);
		return getPrefs().getInt(key, GMixMusicPlayer.REVERB_TYPE_OFF);
	}
	
	/**
	 * Passing move = true skips custom-number allocation, so a moved slot keeps its stored
	 * CUSTOM+n types, and its point and name stay tied to n.
	 */
	private void moveEqualizerSetting(int idx, int eqType, int reverbType) {
		setEqualizerSetting(idx, eqType, reverbType, null, true);
	}

	public void setEqualizerSetting(int idx, int eqType, int reverbType, String customName) {
		setEqualizerSetting(idx, eqType, reverbType, customName, false);
	}

	/**
	 * For a new custom setting (move false), a slot that is already custom keeps its custom
	 * number. Otherwise a free number is chosen. The working point is then copied into point
	 * number + 1, and the name is stored under that number. Under Android's Editor contract, a
	 * null name removes the key, so the name reads back as the "Custom" default.
	 */
	private void setEqualizerSetting(int idx, int eqType, int reverbType, String customName, boolean move) {
		final String keye = String.format("%s%d", KEY_EQUALIZER_SETTING_EQUALIZER, idx);
		final String keyr = String.format("%s%d", KEY_EQUALIZER_SETTING_REVERB, idx);
		final Editor ed = getPrefs().edit();
		if ((eqType == GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM || reverbType == GMixMusicPlayer.REVERB_TYPE_CUSTOM) && move == false) {
			final int cnt = getEqualizerSettingCount();
			int cidx;
			if (idx < cnt && getEqualizerSettingEqualizer(idx) >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM) {
				cidx = getEqualizerSettingEqualizer(idx) - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM;
			} else {
				// pick the first custom slot that no setting uses yet
				for (cidx = 0; cidx < GMixMusicPlayer.CUSTOM_TYPES; cidx++) {
					int i;
					// The scan covers slots 1 to cnt - 1. For example, if slot 2 holds CUSTOM+0,
					// then number 0 is taken and number 1 is chosen, saving the point as point 2.
					for (i = 1; i < cnt; i++) {
						if (getEqualizerSettingEqualizer(i) - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM == cidx) {
							break;
						}
					}
					// i reaches cnt only when no slot uses this number, so the outer loop stops
					// with cidx free.
					if (i == cnt) {
						break;
					}
				}
			}
			setEqualizerCustom(cidx + 1, getEqualizerCustomX(0), getEqualizerCustomY(0));
			setReverbCustom(cidx + 1, getReverbCustomX(0), getReverbCustomY(0));

			ed.putInt(keye, cidx + GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
			ed.putInt(keyr, cidx + GMixMusicPlayer.REVERB_TYPE_CUSTOM);

			final String key = String.format("%s%d", KEY_EQUALIZER_SETTING_CUSTOM_NAME, cidx);
			ed.putString(key, customName);
		} else {
			ed.putInt(keye, eqType);
			ed.putInt(keyr, reverbType);
		}
		// The raw key is read here instead of calling getEqualizerSettingCount, so the seeding
		// calls do not re-enter seeding. For example, with a count of 3, writing idx 3 raises the
		// count to 4, while writing idx 1 leaves it at 3.
		final int cnt = getPrefs().getInt(KEY_EQUALIZER_SETTING_CNT, -1);
		if (cnt <= idx) {
			ed.putInt(KEY_EQUALIZER_SETTING_CNT, idx + 1);
		}
		ed.commit();
	}
	
	/**
	 * Each later slot moves down one place, carrying its custom number unchanged, and then the
	 * count drops by one. For example, with a count of 4, removing 1 gives slot1←2, slot2←3 and a
	 * count of 3. The keys of the old last slot stay stored beyond the count. A removed custom
	 * number becomes free again because the free-number scan only looks below the count.
	 */
	public void removeEqualizerSetting(int idx) {
		final int cnt = getEqualizerSettingCount();
		for (int i = idx; i + 1 < cnt; i++) {
			final int eq = getEqualizerSettingEqualizer(i + 1);
			final int sf = getEqualizerSettingReverb(i +1);
			moveEqualizerSetting(i, eq, sf);
		}
		final Editor ed = getPrefs().edit();
		ed.putInt(KEY_EQUALIZER_SETTING_CNT, cnt - 1);
		ed.commit();
	}

	public void exchangeEqualizerSetting(int idx1, int idx2) {
		// The values of idx1 are read before it is overwritten, so the swap needs no temporary
		// slot.
		final int eq = getEqualizerSettingEqualizer(idx1);
		final int sf = getEqualizerSettingReverb(idx1);
		moveEqualizerSetting(idx1, getEqualizerSettingEqualizer(idx2), getEqualizerSettingReverb(idx2));
		moveEqualizerSetting(idx2, eq, sf);
	}

	/**
	 * idx here is a custom number, not a slot index. An unnamed number n reads as "Custom" + (n +
	 * 1), so 0 gives "Custom1".
	 */
	public String getEqualizerCustomName(int idx) {
		final String key = String.format("%s%d", KEY_EQUALIZER_SETTING_CUSTOM_NAME, idx);
		final String dflt = "Custom" + (idx + 1);
		return getPrefs().getString(key, dflt);
	}

	/**
	 * idx is a slot index, which is converted to its custom number before the name is stored.
	 * Calls on slots that are not custom do nothing.
	 */
	public void setEqualizerCustomName(int idx, String name) {
		if (isEqualizerCustom(idx)) {
			final int cidx = getEqualizerSettingEqualizer(idx) - GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM;
			final Editor ed = getPrefs().edit();
			final String key = String.format("%s%d", KEY_EQUALIZER_SETTING_CUSTOM_NAME, cidx);
			ed.putString(key, name);
			ed.commit();
		}
	}

	public boolean isEqualizerCustom(int idx) {
		// Reading the count may seed the default slots on first use.
		final int cnt = getEqualizerSettingCount();
		final int eq = getEqualizerSettingEqualizer(idx);
		return (idx < cnt && eq >= GMixMusicPlayer.EQUALIZER_TYPE_CUSTOM);
	}

	public int getEqualizerType() {
		return getPrefs().getInt(KEY_MUSIC_PLAYER_EQUALIZER_TYPE, GMixMusicPlayer.EQUALIZER_TYPE_OFF);
	}

	/**
	 * The type is also recorded as the last type, so setEqualizerOn(true) can restore it after a
	 * switch to off.
	 */
	public void setEqualizerType(int type) {
		Editor ed = getPrefs().edit();
		ed.putInt(KEY_MUSIC_PLAYER_EQUALIZER_TYPE, type);
		ed.putInt(KEY_MUSIC_PLAYER_LAST_EQUALIZER_TYPE, type);
		ed.commit();
	}
	
	public int getLastEqualizerType() {
		// The default is DEFAULT, not OFF, so turning effects on before any choice has been made
		// restores the default type.
		return getPrefs().getInt(KEY_MUSIC_PLAYER_LAST_EQUALIZER_TYPE, GMixMusicPlayer.EQUALIZER_TYPE_DEFAULT);
	}
	
	public int getLastPresetEqualizerType() {
		return getPrefs().getInt(KEY_MUSIC_PLAYER_LAST_PRESET_EQUALIZER_TYPE, GMixMusicPlayer.EQUALIZER_TYPE_OFF);
	}
	
	public void setLastPresetEqualizerType(int type) {
		Editor ed = getPrefs().edit();
		ed.putInt(KEY_MUSIC_PLAYER_LAST_PRESET_EQUALIZER_TYPE, type);
		ed.commit();
	}

	/**
	 * Index 0 is the working point, and 1 and up are saved custom points. Reads are clamped to
	 * [-1, 1], so a stored 1.7 reads as 1.0. Unwritten points read as 0.
	 */
	public float getEqualizerCustomX(int idx) {
		final String key = String.format("%s%d", KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_X, idx);
		return Math.max(-1.0f, Math.min(1.0f, getPrefs().getFloat(key, 0.0f)));
	}

	public float getEqualizerCustomY(int idx) {
		final String key = String.format("%s%d", KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_Y, idx);
		return Math.max(-1.0f, Math.min(1.0f, getPrefs().getFloat(key, 0.0f)));
	}

	/**
	 * The values are written unclamped; only the getters clamp them.
	 */
	public void setEqualizerCustom(int idx, float posX, float posY) {
		final String keyx = String.format("%s%d", KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_X, idx);
		final String keyy = String.format("%s%d", KEY_MUSIC_PLAYER_EQUALIZER_CUSTOM_Y, idx);
		final Editor ed = getPrefs().edit();
		ed.putFloat(keyx, posX);
		ed.putFloat(keyy, posY);
		ed.commit();
	}
	
	public int getReverbType() {
		return getPrefs().getInt(KEY_MUSIC_PLAYER_REVERB_TYPE, GMixMusicPlayer.REVERB_TYPE_OFF);
	}
	
	public void setReverbType(int type) {
		Editor ed = getPrefs().edit();
		ed.putInt(KEY_MUSIC_PLAYER_REVERB_TYPE, type);
		ed.putInt(KEY_MUSIC_PLAYER_LAST_REVERB_TYPE, type);
		ed.commit();
	}
	
	public int getLastReverbType() {
		return getPrefs().getInt(KEY_MUSIC_PLAYER_LAST_REVERB_TYPE, GMixMusicPlayer.REVERB_TYPE_DEFAULT);
	}
	
	public int getLastPresetReverbType() {
		return getPrefs().getInt(KEY_MUSIC_PLAYER_LAST_PRESET_REVERB_TYPE, GMixMusicPlayer.REVERB_TYPE_OFF);
	}
	
	public void setLastPresetReverbType(int type) {
		Editor ed = getPrefs().edit();
		ed.putInt(KEY_MUSIC_PLAYER_LAST_PRESET_REVERB_TYPE, type);
		ed.commit();
	}

	public float getReverbCustomX(int idx) {
		final String key = String.format("%s%d", KEY_MUSIC_PLAYER_REVERB_CUSTOM_X, idx);
		return Math.max(-1.0f, Math.min(1.0f, getPrefs().getFloat(key, 0.0f)));
	}

	public float getReverbCustomY(int idx) {
		final String key = String.format("%s%d", KEY_MUSIC_PLAYER_REVERB_CUSTOM_Y, idx);
		return Math.max(-1.0f, Math.min(1.0f, getPrefs().getFloat(key, 0.0f)));
	}

	/**
	 * The write is not clamped here either; only the reverb getters clamp.
	 */
	public void setReverbCustom(int idx, float posX, float posY) {
		final String keyx = String.format("%s%d", KEY_MUSIC_PLAYER_REVERB_CUSTOM_X, idx);
		final String keyy = String.format("%s%d", KEY_MUSIC_PLAYER_REVERB_CUSTOM_Y, idx);
		final Editor ed = getPrefs().edit();
		ed.putFloat(keyx, posX);
		ed.putFloat(keyy, posY);
		ed.commit();
	}
	
	public int getRotarySwFuncIndex() {
		return getPrefs().getInt(KEY_ROTARY_SW_FUNC_INDEX, 0);
	}

	public void setRotarySwFuncIndex(final int index) {
		// The index must fall within WatchKeymap.ROTARY_SW_FUNCTIONS; other values are ignored.
		if (0 <= index && index < WatchKeymap.ROTARY_SW_FUNCTIONS.length) {
			Editor ed = getPrefs().edit();
			ed.putInt(KEY_ROTARY_SW_FUNC_INDEX, index);
			ed.commit();
		}
	}

	public int getSelectedSongListType() {
		return getPrefs().getInt(KEY_SELECTED_SONG_LIST_TYPE, SongList.ListType.SONGS);
	}

	/**
	 * Only the four listed list types are stored.
	 */
	public void setSelectedSongListType(final int listType) {
		switch (listType) {
		case SongList.ListType.SONGS:
		case SongList.ListType.ALBUM:
		case SongList.ListType.PLAY_LIST:
		case SongList.ListType.ARTIST:
		{
			Editor ed = getPrefs().edit();
			ed.putInt(KEY_SELECTED_SONG_LIST_TYPE, listType);
			ed.commit();
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * One SongList per list type, kept for the life of this object. setSongList updates it right
	 * away, even before the save to preferences runs.
	 */
	private final Map<Integer, SongList> mSongListCache = new LinkedHashMap<Integer, SongList>();
	
	/**
	 * The first request for a type restores the list from preferences, and later requests return
	 * that same object. Because the check uses containsKey, a null from restore would stay cached
	 * as well.
	 */
	public SongList getSongList(int listType) {
		final SongList ret;
		if (mSongListCache.containsKey(listType)) {
			ret = mSongListCache.get(listType);
		} else {
			ret = SongList.restore(mContext, getPrefs(), listType);
			mSongListCache.put(listType, ret);
		}
		return ret;
	}
	
	/**
	 * Tasks that are posted but not yet run. Tasks are added on the caller's thread and removed on
	 * the save thread, and a copy-on-write list tolerates that mix.
	 */
	private final List<Runnable> mSongListSaveTasks = new CopyOnWriteArrayList<Runnable>();
	
	/**
	 * Each call posts its own save task. Tasks run in posting order on a single thread, so the
	 * last list set for a type is the last one saved. A null list is ignored.
	 */
	public synchronized void setSongList(final SongList songList) {
		if (songList != null) {
			mSongListCache.put(songList.getListType(), songList);
			if (mSongListSaveQueue == null) {
				final HandlerThread th = new HandlerThread(this.getClass().getCanonicalName() + "_songListSaveQueue");
				th.start();
				mSongListSaveQueue = new Handler(th.getLooper());
			}
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					// The task removes itself first, so the size check below counts only the other
					// pending tasks.
					mSongListSaveTasks.remove(this);
					songList.save(getPrefs(), mContext);
					// stop the save thread once no task is pending
					synchronized (Settings.this) {
						// This check runs under the same monitor as setSongList, so no task can be
						// added between the check and the nulling. For example, two quick calls
						// leave a size of 1 after the first save, so the thread stays; after the
						// second save the size is 0 and the thread quits. A later call starts a
						// new thread.
						if (mSongListSaveTasks.size() <= 0) {
							mSongListSaveQueue.getLooper().quit();
							mSongListSaveQueue = null;
						}
					}
				}
			};
			mSongListSaveTasks.add(task);
			mSongListSaveQueue.post(task);
		}
	}

	/**
	 * The listener sees changes to any key in the default preferences, including song-list writes
	 * made on the save thread.
	 */
	public void registerListener(OnSharedPreferenceChangeListener listener) {
		getPrefs().registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(OnSharedPreferenceChangeListener listener) {
		getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Every key in this class lives in the app's default preferences, looked up through the
	 * context on each call.
	 */
	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
}
