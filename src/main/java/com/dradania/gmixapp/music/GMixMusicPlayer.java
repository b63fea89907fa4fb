/*
 * Abstract music player base that keeps the playback state and one listener shared by all
 * instances, and turns equalizer and reverb choices into parameter sets that subclasses apply
 * through setEqualizer, setReverb, setReverbOff and setReverbLevel. The constructor fills fixed
 * preset tables; a type number then selects a preset or one of five custom slots, and a custom
 * slot's values are derived from a 2D point by interpolating between those presets. Equalizer
 * gains come from folding the point through an ordered list of plot points. Reverb parameters come
 * from linear interpolation along an indoor row (x >= 0) or an open-air row (x < 0), plus a level
 * that depends on y. createPlayer is the factory and returns null when construction fails.
 */
package com.dradania.gmixapp.music;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.dradania.gmixapp.LogUtil;

/**
 * Music player class interface.
 */
public abstract class GMixMusicPlayer {
    /**
     * Playback speeds in percent, the unit of getPlaybackSpeed and setPlaybackSpeed; 100 is normal
     * speed.
     */
    public static final int PLAYBACK_SPEED_70 = 70;
    public static final int PLAYBACK_SPEED_80 = 80;
    public static final int PLAYBACK_SPEED_90 = 90;
    public static final int PLAYBACK_SPEED_100 = 100;
    public static final int PLAYBACK_SPEED_110 = 110;
    public static final int PLAYBACK_SPEED_120 = 120;
    public static final int PLAYBACK_SPEED_130 = 130;

    /**
     * Equalizer type numbers: 0 to 14 index mEqualizerPreset (0 is the all-zero Off entry, hence
     * PRESET_TYPES + 1 slots), and 15 to 19 map to the five custom slots through
     * EQUALIZER_TYPE_CUSTOM. EQUALIZER_TYPE_DEFAULT 12 selects the Loudness preset.
     */
    public static final int EQUALIZER_TYPE_OFF = 0;
    public static final int EQUALIZER_BAND_CNT = 10;
    public static final int EQUALIZER_PRESET_TYPES = 14;
    public static final int EQUALIZER_2D_EDGE_TYPES = 5;
    /**
     * Fourteen plot points: 8 category presets, 5 edges and Off, in the order initEqualizer stores
     * them.
     */
    public static final int EQUALIZER_2D_POINT_CNT = 14;
    public static final int EQUALIZER_CATEGORY_TYPES = 8;
    public static final int EQUALIZER_TYPE_DEFAULT = 12;
    public static final int CUSTOM_TYPES = 5;
    public static final int EQUALIZER_TYPE_CUSTOM = 15;

    /**
     * Reverb type numbers: 0 is off, 1 to 6 are presets (1 to 3 indoor, 4 to 6 open air) and 7 to
     * 11 are custom slots; REVERB_TYPE_DEFAULT 2 is the indoor Live+ preset.
     */
    public static final int REVERB_TYPE_OFF = 0;
    public static final int REVERB_PRESET_TYPES = 6;
    /**
     * Five positions per row (edge, three presets, edge) and seven values per position: mSize,
     * mTime, mDamp, mErGain, mReverbGain, then level at column 5 and max level at column 6.
     */
    public static final int REVERB_PRESET_POSITIONS = 5;
    public static final int REVERB_PRESET_PARAMS = 7;
    public static final int REVERB_PRESET_PARAM_LEVEL = 5;
    public static final int REVERB_PRESET_PARAM_MAX_LEVEL = 6;
    public static final int REVERB_2D_EDGE_TYPES = 4;
    public static final int REVERB_TYPE_DEFAULT = 2;
    public static final int REVERB_TYPE_CUSTOM = 7;

    /**
     * One fifteenth, the reciprocal of VOLUME_MAX.
     */
    public static final float VOLUME_CHANGE_STEP = 0.06666667f;
    public static final int VOLUME_MAX = 15;

    /**
     * Static, so one listener serves every player instance and the latest setListener call
     * replaces it for all; volatile so notify calls on other threads see the change.
     */
    protected static volatile GMixMusicPlayerListener mListener;

    /**
     * Indexed by equalizer type 0 to 14; presets 1 to 8 and 0 are the same objects held in
     * mEqualizerPoint, so changing one of them also moves a plot point.
     */
    protected GMixEqualizerType[] mEqualizerPreset = new GMixEqualizerType[EQUALIZER_PRESET_TYPES + 1];
    /**
     * Custom slots start at (0, 0) with zero gains and are only changed by setEqualizerCustom.
     */
    protected GMixEqualizerType[] mEqualizerCustom = new GMixEqualizerType[CUSTOM_TYPES];
    protected GMixEqualizerType[] mEqualizerEdge = new GMixEqualizerType[EQUALIZER_2D_EDGE_TYPES];
    protected GMixEqualizerType[] mEqualizerPoint = new GMixEqualizerType[EQUALIZER_2D_POINT_CNT];

    protected GMixReverbType[] mReverbPreset = new GMixReverbType[REVERB_PRESET_TYPES + 1];
    protected GMixReverbType[] mReverbCustom = new GMixReverbType[CUSTOM_TYPES];
    protected GMixReverbType[] mReverbEdge = new GMixReverbType[REVERB_2D_EDGE_TYPES];
    /**
     * The |x| and y of reverb presets 1 to 6 (indoor at 0 to 2, open air at 3 to 5), used as break
     * points by calcReverbParamsFromPoint.
     */
    protected float[] mReverbPresetX = new float[REVERB_PRESET_TYPES];
    protected float[] mReverbPresetY = new float[REVERB_PRESET_TYPES];
    /**
     * Rows 0 to 4 are indoor and 5 to 9 open air; each row is min edge, three presets, max edge.
     */
    protected float[][] mReverbPresetV = new float[2 * REVERB_PRESET_POSITIONS][REVERB_PRESET_PARAMS];
    /**
     * Level at y = 0 for each side, the low end of the level ramp below the boundary height.
     */
    protected float mReverbOpenMinLevel;
    protected float mReverbIndoorMinLevel;

    /**
     * Tables are filled here, before any subclass constructor body runs, so setEqualizerType and
     * setReverbType can be called from there.
     */
    public GMixMusicPlayer() {
        initEqualizer();
        initReverb();
    }

    /**
     * The playback state of music player.
     */
    public enum PlaybackState {
        PLAY, // playing
        PAUSE, // prepared and stop
        STOP, // not prepared
    }

    /**
     * Starts as STOP; volatile so getPlaybackState on any thread sees the latest write.
     */
    protected volatile PlaybackState mPlaybackState = PlaybackState.STOP;

    /**
     * Get current playback state.
     *
     * @return current playback state
     */
    public PlaybackState getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * Only stores the state; listeners are told separately through notifyPlaybackStateChange.
     */
    protected void setPlaybackState(PlaybackState state) {
        mPlaybackState = state;
    }

    /**
     * Types below 15 index the preset table directly; 15 and up subtract 15 to pick a custom slot,
     * e.g. 17 applies custom slot 2. Precondition: 0 <= type <= 19, since nothing checks the
     * range.
     */
    public void setEqualizerType(int type) {
        if (type < EQUALIZER_TYPE_CUSTOM) {
            setEqualizer(mEqualizerPreset[type].mGain);
        } else {
            setEqualizer(mEqualizerCustom[type - EQUALIZER_TYPE_CUSTOM].mGain);
        }
    }

    /**
     * Set equalizer gain.
     *
     * @param gain_db the array of gains (dB) of 10 frequency bands
     */
    protected abstract void setEqualizer(float[] gain_db);

    /**
     * Recomputes the slot's gains only when the point has moved, then applies the slot as type 15
     * + slot. A fresh slot sits at (0, 0) with zero gains, so a first call at (0, 0) applies those
     * zeros without computing.
     */
    public void setEqualizerCustom(int slot, float x, float y) {
        GMixEqualizerType c = mEqualizerCustom[slot];
        if (c.mX != x || c.mY != y) {
            c.mX = x;
            c.mY = y;
            calcEqGainsFromPoint(c, x, y);
        }
        setEqualizerType(EQUALIZER_TYPE_CUSTOM + slot);
    }

    /**
     * A named ten-band gain set with a 2D plot position; an inner (non-static) class, so each
     * instance belongs to a player.
     */
    protected class GMixEqualizerType {
        public String mName;
        public float mX;
        public float mY;
        public float[] mGain;

        public GMixEqualizerType() {
            mName = "";
            mX = 0f;
            mY = 0f;
            mGain = new float[EQUALIZER_BAND_CNT];
        }

        /**
         * Gains are stored in the order of the parameter names, lowest band at index 0.
         */
        public GMixEqualizerType(String name, float x, float y, float g32, float g63, float g125, float g250, float g500, float g1k, float g2k, float g4k, float g8k, float g16k) {
            mName = name;
            mX = x;
            mY = y;
            mGain = new float[EQUALIZER_BAND_CNT];
            mGain[0] = g32;
            mGain[1] = g63;
            mGain[2] = g125;
            mGain[3] = g250;
            mGain[4] = g500;
            mGain[5] = g1k;
            mGain[6] = g2k;
            mGain[7] = g4k;
            mGain[8] = g8k;
            mGain[9] = g16k;
        }
    }

    /**
     * Types 1 to 6 index the preset table directly and 7 and up subtract 7, e.g. 4 applies the
     * first open-air preset and 9 applies custom slot 2.
     */
    public void setReverbType(int type) {
        if (type == REVERB_TYPE_OFF) {
            setReverbOff();
        } else if (type < REVERB_TYPE_CUSTOM) {
            setReverb(mReverbPreset[type]);
        } else {
            setReverb(mReverbCustom[type - REVERB_TYPE_CUSTOM]);
        }
    }

    /**
     * Set reverb parameters.
     *
     * @param rparam reverb parameters
     */
    protected abstract void setReverb(GMixReverbType rparam);

    /**
     * A negative x selects the open-air row. The point and its parameters are stored even at (0,
     * 0), but the origin turns reverb off instead of applying the slot.
     */
    public void setReverbCustom(int slot, float x, float y) {
        GMixReverbType c = mReverbCustom[slot];
        if (c.mX != x || c.mY != y) {
            c.mX = x;
            c.mY = y;
            calcReverbParamsFromPoint(c, x < 0f, x, y);
        }
        if (x == 0f && y == 0f) {
            setReverbType(REVERB_TYPE_OFF);
        } else {
            setReverbType(REVERB_TYPE_CUSTOM + slot);
        }
    }

    /**
     * Set reverb off.
     */
    protected abstract void setReverbOff();

    /**
     * Set reverb level.
     *
     * @param level reverb level
     */
    protected abstract void setReverbLevel(float level);

    /**
     * Computes a full parameter set into a throwaway object only to pass on its level; no slot or
     * preset is changed.
     */
    public void setReverbLevelCustom(float x, float y) {
        GMixReverbType c = new GMixReverbType();
        calcReverbParamsFromPoint(c, x < 0, x, y);
        setReverbLevel(c.mLevel);
    }

    protected class GMixReverbType {
        public String mName;
        public float mX;
        public float mY;
        public float mSize;
        public float mTime;
        public float mDamp;
        public float mErGain;
        public float mReverbGain;
        public float mLevel;
        public float mMaxLevel;

        public GMixReverbType() {
            mName = "";
            mX = 0f;
            mY = 0f;
            mSize = 5f;
            mTime = 0.2f;
            mDamp = 0.4f;
            mErGain = 0f;
            mReverbGain = 0f;
            mLevel = 0f;
            mMaxLevel = 0f;
        }

        public GMixReverbType(String name, float x, float y, float size, float time, float damp, float er_gain, float reverb_gain, float level, float max_level) {
            mName = name;
            mX = x;
            mY = y;
            mSize = size;
            mTime = time;
            mDamp = damp;
            mErGain = er_gain;
            mReverbGain = reverb_gain;
            mLevel = level;
            mMaxLevel = max_level;
        }
    }

    /**
     * Create a music player.
     *
     * @param context a context
     * @return created music player or null (failed)
     */
    @Nullable
    public static GMixMusicPlayer createPlayer(Context context, Handler callbackHandler) {
        // Any exception from the CrMusicPlayer constructor is caught, printed and logged, so
        // callers get null instead of an exception.
        GMixMusicPlayer p = null;
        try {
            p = new CrMusicPlayer(context, callbackHandler);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.assertDebug(false, "failed to create music player: " + e.getMessage());
        }
        return p;
    }

    /**
     * Release the player.
     */
    public void destroy() {
    }

    /**
     * Set the listener for the media player.
     *
     * @param listener the instance of the listener
     */
    public synchronized void setListener(GMixMusicPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Notify the play state changes to the listener.
     *
     * @param e   the exception of the state change
     * @param what the cause of the state change
     */
    protected void notifyPlaybackStateChange(Exception e, GMixMusicPlayerListener.Reason what) {
        // Read once: another thread may clear the shared listener.
        final GMixMusicPlayerListener listener = mListener;
        if (listener != null) {
            listener.onPlayerStateChanged(this, e, what);
        }
    }

    /**
     * Notify the completion of prepareToPlay to the listener.
     *
     * @param e the exception of preparing
     */
    protected void notifyPrepare(Exception e) {
        // Same single read of the shared listener as notifyPlaybackStateChange, so a concurrent
        // clear cannot lead to a call on null.
        final GMixMusicPlayerListener listener = mListener;
        if (listener != null) {
            listener.onPrepareToPlayFinished(this, e);
        }
    }

    /**
     * Calculate all frequency band gains of the equalizer from a point. <br/>
     *
     * @param ptx the x of IN point (-1..+1)
     * @param pty the y of IN point (-1..+1)
     */
    private void calcEqGainsFromPoint(GMixEqualizerType alg, float ptx, float pty) {
        // Each band runs on fresh local copies of the plot points, so mEqualizerPoint itself is
        // never modified.
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            float[] x = new float[EQUALIZER_2D_POINT_CNT];
            float[] y = new float[EQUALIZER_2D_POINT_CNT];
            float[] z = new float[EQUALIZER_2D_POINT_CNT];

            // initialize the vertex coordinates and Z values with the point data from mEqualizerPoint
            for (int j = 0; j < EQUALIZER_2D_POINT_CNT; j++) {
                x[j] = mEqualizerPoint[j].mX;
                y[j] = mEqualizerPoint[j].mY;
                z[j] = mEqualizerPoint[j].mGain[i];
            }

            // set target gain for every vertex set by mEqualizerPoint
            for (int j = 0; j < EQUALIZER_2D_POINT_CNT - 1; j++) {
                // Squared distances from the target to the running point j and to the next point.
                // Point j+1 is replaced by the point at fraction d1 / (d1 + d2) along the segment
                // from point j, so it leans toward whichever is nearer, and the result carries
                // into the next step. If the target equals point j (d1 = 0) point j+1 becomes a
                // copy of it; if it equals point j+1 (d2 = 0) point j+1 stays.
                float d1 = ((ptx - x[j]) * (ptx - x[j])) + ((pty - y[j]) * (pty - y[j]));
                float d2 = ((ptx - x[j + 1]) * (ptx - x[j + 1])) + ((pty - y[j + 1]) * (pty - y[j + 1]));
                // A sum at or below 0.001 leaves point j+1 unchanged, avoiding division by a
                // near-zero sum.
                if (d1 + d2 > 0.001f) {
                    // calc gain by linear interpolation between two points.
                    x[j + 1] = x[j] + ((x[j + 1] - x[j]) * d1 / (d1 + d2));
                    y[j + 1] = y[j] + ((y[j + 1] - y[j]) * d1 / (d1 + d2));
                    z[j + 1] = z[j] + ((z[j + 1] - z[j]) * d1 / (d1 + d2));
                }
            }
            // The last folded point holds the answer. Example: a target at Pop's (0.86, 0.24)
            // gives d1 = 0 at every step, so each later point becomes a copy of Pop and Pop's
            // gains come out unchanged.
            alg.mGain[i] = z[EQUALIZER_2D_POINT_CNT - 1];
        }
    }

    /**
     * Calculate reverb parameters from a point by interpolating between
     * the indoor or open air presets and edges.
     */
    private void calcReverbParamsFromPoint(GMixReverbType alg, boolean open_air, float ptx, float pty) {
        // Within a side only the distance from x = 0 matters; the sign already chose the row
        // through open_air.
        float x = Math.abs(ptx);

        int p1;
        int v1;
        float t;

        // p1 is the first index into mReverbPresetX/Y for the side, v1 the row of its min edge in
        // mReverbPresetV, and t the side's level at y = 0.
        if (open_air) {
            p1 = 3;
            v1 = 5;
            t = mReverbOpenMinLevel;
        } else {
            p1 = 0;
            v1 = 0;
            t = mReverbIndoorMinLevel;
        }

        // The lower bound starts at the min edge at x = 0, using the first preset's y as its
        // boundary height.
        int pa1 = v1;
        float x1 = 0f;
        float y1 = mReverbPresetY[p1];
        float xb1 = 0f;
        float yb1 = 0f;
        int pb1 = -1;

        // Walks the side's three presets by rising |x|: the first one beyond x becomes the upper
        // bound, and each one at or below x becomes the lower bound. An x equal to a preset's |x|
        // takes it as lower bound, so tx = 0 and that preset's values are returned.
        for (int i = 0; i < 3; i++) {
            if (x < mReverbPresetX[p1 + i]) {
                xb1 = mReverbPresetX[p1 + i];
                yb1 = mReverbPresetY[p1 + i];
                pb1 = v1 + i + 1;
                break;
            }
            pa1 = v1 + i + 1;
            x1 = mReverbPresetX[p1 + i];
            y1 = mReverbPresetY[p1 + i];
        }
        // x at or past the last preset (0.75): the upper bound becomes the max edge row at x = 1,
        // keeping the last preset's y as boundary height.
        if (pb1 == -1) {
            xb1 = 1f;
            pb1 = v1 + 4;
            yb1 = y1;
        }
        // Example, indoor ptx = 0.375: lower bound preset 1 (x1 = 0.25, y1 = 0.85), upper preset 2
        // (0.5, 0.7), so tx = 0.5 and mSize = 10 + (30 - 10) * 0.5 = 20.
        float tx = (x - x1) / (xb1 - x1);
        int j = 0;
        alg.mSize = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        j++;
        alg.mTime = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        j++;
        alg.mDamp = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        j++;
        alg.mErGain = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        j++;
        alg.mReverbGain = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        // b is the boundary height at x; above it the level rises toward the max level, below it
        // it falls toward the side's minimum at y = 0. In the example b = 0.775.
        float b = y1 + (yb1 - y1) * tx;
        j = REVERB_PRESET_PARAM_LEVEL;
        float l = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
        if (pty > b) {
            j = REVERB_PRESET_PARAM_MAX_LEVEL;
            float ml = mReverbPresetV[pa1][j] + (mReverbPresetV[pb1][j] - mReverbPresetV[pa1][j]) * tx;
            // At pty = 1 this gives ml exactly; preset y values of 0.55 to 0.85 keep b below 1.
            alg.mLevel = l + (ml - l) * (pty - b) / (1 - b);
        } else {
            // Gives t at pty = 0 and l at pty = b, so both branches meet at the boundary. Example:
            // l = 0.25 and pty = 0.35 give 0.08 + 0.17 * 0.35 / 0.775, about 0.157.
            alg.mLevel = t + (l - t) * pty / b;
        }
    }

    private void initEqualizer() {
        this.mEqualizerPreset[0] = new GMixEqualizerType(
                "Off",
                0f, 0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f, 0f);
        this.mEqualizerPreset[1] = new GMixEqualizerType(
                "Pop",
                0.86f, 0.24f,
                -2f, -1.5f, 0f, 1.5f, 3.5f, 3.5f, 2.5f, 0f, -1f, -2f
        );
        this.mEqualizerPreset[2] = new GMixEqualizerType(
                "Rock",
                -0.76f, 0.34f,
                4.5f, 4f, 3.5f, 0f, -1f, -2f, 0f, 2f, 3f, 3.5f
        );
        this.mEqualizerPreset[3] = new GMixEqualizerType(
                "Country",
                0.05f, 0.28f,
                3f, 4f, 3.5f, 2.4f, 0.5f, 0.9f, 2f, 2.2f, 1.8f, 0f
        );
        this.mEqualizerPreset[4] = new GMixEqualizerType(
                "R&B",
                -0.51f, 0.84f,
                2.5f, 6f, 4f, 1f, -2.5f, -2f, 1.5f, 2f, 2.5f, 4f
        );
        this.mEqualizerPreset[5] = new GMixEqualizerType(
                "Hip Hop",
                0.08f, 0.7f,
                4.5f, 4f, 1f, 2f, -1.5f, -1.5f, 0.5f, 0f, 2f, 2.5f
        );
        this.mEqualizerPreset[6] = new GMixEqualizerType(
                "Dance",
                0.8f, 0.77f,
                3f, 6f, 4.5f, -0.5f, 1f, 2.5f, 3.5f, 4f, 3f, 0.5f
        );
        this.mEqualizerPreset[7] = new GMixEqualizerType(
                "Classic",
                -0.39f, 0.51f,
                3.6f, 2.4f, 1.6f, 0.8f, 0f, 0.4f, -0.2f, 1f, 1.8f, 3f
        );
        this.mEqualizerPreset[8] = new GMixEqualizerType(
                "Jazz",
                0.45f, 0.52f,
                0.6f, 4.5f, 0.7f, -2.5f, -0.3f, 1.4f, -0.3f, 1.6f, 2.9f, 0.2f
        );
        this.mEqualizerPreset[9] = new GMixEqualizerType(
                "Headphones",
                0f, 0f,
                -0.1f, 0.9f, 0.8f, -0.6f, -1f, 0f, 0.5f, 1.6f, 3.7f, 2f
        );
        this.mEqualizerPreset[10] = new GMixEqualizerType(
                "Speakers",
                0f, 0f,
                -0.6f, -0.3f, 1f, 5.9f, 1.6f, -0.1f, -4.8f, -4.3f, -4.2f, -3.6f
        );
        this.mEqualizerPreset[11] = new GMixEqualizerType(
                "Bass Boost",
                0f, 0f,
                1.9f, 5.7f, 4.9f, 0.1f, -4.8f, 0f, 0f, 0f, 0f, 0f
        );
        this.mEqualizerPreset[12] = new GMixEqualizerType(
                "Loudness",
                0f, 0f,
                1f, 3.5f, 1.6f, -3f, -5.2f, -0.5f, -1.5f, 1.6f, 4.5f, 1f
        );
        // Loudness, Vocal Boost and Vocal Reduce are combined below to build the edge points.
        GMixEqualizerType loudness_type = this.mEqualizerPreset[12];
        this.mEqualizerPreset[13] = new GMixEqualizerType(
                "Vocal Boost",
                0f, 0f,
                -2f, -3.5f, -3.5f, 1f, 3f, 3f, 2.5f, 1f, 0f, -2f
        );
        GMixEqualizerType vocal_boost_type = this.mEqualizerPreset[13];
        this.mEqualizerPreset[14] = new GMixEqualizerType(
                "Vocal Reduce",
                0f, 0f,
                2f, 2.3f, 1.3f, -1f, -4.6f, -6.1f, -5.5f, -2.5f, 0.8f, 4f
        );

        GMixEqualizerType vocal_reduce_type = this.mEqualizerPreset[14];
        // Custom slots use the default constructor: origin and all-zero gains.
        for (int i = 0; i < CUSTOM_TYPES; i++) {
            this.mEqualizerCustom[i] = new GMixEqualizerType();
        }

        // Edges lie on the plot's top row and sides; each gain is a doubled preset or a doubled
        // sum of two, clamped to -12..12. Example, top left, band 4: -5.2 * 2 + -4.6 * 2 = -19.6,
        // clamped to -12.
        GMixEqualizerType e = new GMixEqualizerType();
        e.mName = "top left";
        e.mX = -1f;
        e.mY = 1f;
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            e.mGain[i] = Math.min(12, Math.max(-12, loudness_type.mGain[i] * 2 + vocal_reduce_type.mGain[i] * 2));
        }
        this.mEqualizerEdge[0] = e;

        e = new GMixEqualizerType();
        e.mName = "top";
        e.mX = 0f;
        e.mY = 1f;
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            e.mGain[i] = Math.min(12, Math.max(-12, loudness_type.mGain[i] * 2));
        }
        this.mEqualizerEdge[1] = e;

        e = new GMixEqualizerType();
        e.mName = "top right";
        e.mX = 1f;
        e.mY = 1f;
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            e.mGain[i] = Math.min(12, Math.max(-12, loudness_type.mGain[i] * 2 + vocal_boost_type.mGain[i] * 2));
        }
        this.mEqualizerEdge[2] = e;

        e = new GMixEqualizerType();
        e.mName = "left";
        e.mX = -1f;
        e.mY = 0f;
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            e.mGain[i] = Math.min(12, Math.max(-12, vocal_reduce_type.mGain[i] * 2));
        }
        this.mEqualizerEdge[3] = e;

        e = new GMixEqualizerType();
        e.mName = "right";
        e.mX = 1f;
        e.mY = 0f;
        for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
            e.mGain[i] = Math.min(12, Math.max(-12, vocal_boost_type.mGain[i] * 2));
        }
        this.mEqualizerEdge[4] = e;

        int index = 0;
        // make equalizer plot points: category presets, then edges, then "off" last.
        for (int i = 0; i < EQUALIZER_CATEGORY_TYPES; i++) {
            // Category presets start at index 1 because 0 is Off, which is placed last; presets 9
            // to 14, all at (0, 0), are not plot points.
            this.mEqualizerPoint[index++] = this.mEqualizerPreset[i + 1];
        }

        for (int i = 0; i < EQUALIZER_2D_EDGE_TYPES; i++) {
            this.mEqualizerPoint[index++] = this.mEqualizerEdge[i];
        }

        this.mEqualizerPoint[index] = this.mEqualizerPreset[0];
    }

    private void initReverb() {
        int i = 0;
        // i advances with each statement, so statement order is the type number order.
        this.mReverbPreset[i++] = new GMixReverbType(
                "Off",
                0f, 0f, 5f, 0.4f, 0.2f, 0f, 0f, 0f, 0f
        );
        // Presets 1 to 3 have positive x (indoor) and 4 to 6 the mirrored negative x (open air),
        // matching the x < 0 test in setReverbCustom.
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live",
                0.25f, 0.85f, 10f, 1f, 0.15f, 1.5f, 1f, 0.3f, 0.5f
        );
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live+",
                0.5f, 0.7f, 30f, 2f, 0.1f, 2f, 1f, 0.2f, 0.3f
        );
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live++",
                0.75f, 0.55f, 80f, 5f, 0.5f, 0.5f, 1f, 0.1f, 0.15f
        );
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live",
                -0.25f, 0.85f, 10f, 0.4f, 0.18f, 0.5f, 1f, 0.4f, 0.5f
        );
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live+",
                -0.5f, 0.7f, 30f, 1.2f, 0.08f, 1.5f, 1f, 0.2f, 0.3f
        );
        this.mReverbPreset[i++] = new GMixReverbType(
                "Live++",
                -0.75f, 0.55f, 80f, 3.2f, 0.5f, 0.5f, 1f, 0.12f, 0.15f
        );

        // Custom slots start at the origin with the default constructor's parameters.
        for (int j = 0; j < CUSTOM_TYPES; j++) {
            this.mReverbCustom[j] = new GMixReverbType();
        }

        i = 0;
        // Edges 0 and 1 bound the indoor row and 2 and 3 the open-air row; this order must match
        // the row build below.
        this.mReverbEdge[i++] = new GMixReverbType(
                "Indoor Min",
                0f, 0.85f, 5f, 0.5f, 0.25f, 1f, 1f, 0.5f, 0.6f
        );
        this.mReverbEdge[i++] = new GMixReverbType(
                "Indoor Max",
                1f, 0.55f, 100f, 5f, 0.6f, 0.5f, 1f, 0.09f, 0.12f
        );
        this.mReverbEdge[i++] = new GMixReverbType(
                "Open Air Min",
                0f, 0.85f, 5f, 0.2f, 0.23f, 0.2f, 1f, 0.475f, 0.6f
        );
        this.mReverbEdge[i++] = new GMixReverbType(
                "Open Air Max",
                -1f, 0.55f, 100f, 3.2f, 0.6f, 0.5f, 1f, 0.1f, 0.12f
        );

        this.mReverbOpenMinLevel = 0.09f;
        this.mReverbIndoorMinLevel = 0.08f;

        // each row of positions is edge, three presets, edge (indoor row, then open air row)
        i = 0;
        int j = 1;
        // k 0 to 4 builds the indoor row and 5 to 9 the open-air row; positions 0 and 4 take the
        // next edge, 1 to 3 the next preset. After j++ the preset just used is j - 1, so j - 2 is
        // its 0-based slot: preset 4 lands at index 3 with |x| = 0.25, matching p1 = 3 in
        // calcReverbParamsFromPoint.
        for (int k = 0; k < 2 * REVERB_PRESET_POSITIONS; k++) {
            GMixReverbType p = null;
            int l = k % REVERB_PRESET_POSITIONS;
            if (l == 0 || l == REVERB_PRESET_POSITIONS - 1) {
                p = this.mReverbEdge[i++];
            } else {
                p = this.mReverbPreset[j++];
                this.mReverbPresetX[j - 2] = Math.abs(p.mX);
                this.mReverbPresetY[j - 2] = p.mY;
            }
            // Column order must match the reads in calcReverbParamsFromPoint: level at 5, max
            // level at 6.
            l = 0;
            this.mReverbPresetV[k][l++] = p.mSize;
            this.mReverbPresetV[k][l++] = p.mTime;
            this.mReverbPresetV[k][l++] = p.mDamp;
            this.mReverbPresetV[k][l++] = p.mErGain;
            this.mReverbPresetV[k][l++] = p.mReverbGain;
            this.mReverbPresetV[k][l++] = p.mLevel;
            this.mReverbPresetV[k][l++] = p.mMaxLevel;
        }
    }

    /**
     * Return true when the player is playing.
     *
     * @return true when the player is playing
     */
    public abstract boolean isPlaying();

    /**
     * Start or resume playback. <br />
     */
    public abstract void start();

    /**
     * Pause playback.
     */
    public abstract void pause();

    /**
     * Stop playback.
     */
    public abstract void stop();

    /**
     * Prepare the player to play. <br />
     * This method initializes the playback of music asynchronously.
     * <ul>
     * <li>If the player was prepared already, return true immediately.
     * <li>If the preparation is now running, return true.
     * <li>If any input data are not yet set, return false.
     * </ul>
     * After the preparation succeeded, playback state will be changed to "PAUSE".
     * Then "onPrepareToPlayFinished" of listener will be called.
     *
     * @return false when the input data are not yet set
     */
    public abstract boolean prepareToPlay();

    /**
     * Return true when preparation was succeeded. <br />
     *
     * @return true when preparation was succeeded
     */
    public abstract boolean isPrepared();

    /**
     * Seek to the time position.
     *
     * @param position the seek position
     */
    public abstract void seekTo(float position);

    /**
     * Return the time position.
     *
     * @return the time position
     */
    public abstract int getPosition();

    /**
     * Master and music volume are separate values in this contract; how they combine is left to
     * the subclass.
     */
    public abstract float getMasterVolume();

    public abstract void setMasterVolume(float volume);

    public abstract float getMusicVolume();

    public abstract void setMusicVolume(float volume);

    public abstract void setMute(boolean mute);

    public abstract void setEqVolSuppress(float level_db);

    /**
     * Get playback speed.
     *
     * @return playback speed in percentage
     */
    public abstract int getPlaybackSpeed();

    /**
     * Set playback speed.
     *
     * @param playback_speed playback speed in percentage
     */
    public abstract void setPlaybackSpeed(int playback_speed);

    /**
     * Get the song item.
     *
     * @return the instance of current playing song or null
     */
    public abstract SongItem getSongItem();

    /**
     * Set the song item.
     *
     * @param item the instance of the song item
     */
    public abstract void setSongItem(SongItem item);

}
