/*
 * Plays a song through Android's MediaPlayer without the Calrania effects: volume setters only
 * store values, and mute, equalizer, reverb and speed calls do nothing. setSongItem resets the
 * player, prepareToPlay sets the data source and prepares synchronously, and start, pause and stop
 * report their state change at once. Stop and completion both reset the player, so playing again
 * needs prepareToPlay, which sets the data source anew.
 */
package com.dradania.gmixapp.music;

import android.content.Context;
import android.media.MediaPlayer;

import com.dradania.gmixapp.LogUtil;

import java.io.IOException;

/**
 * normal music player, implemented using MediaPlayer of Android
 */
class DefaultMusicPlayer extends GMixMusicPlayer {
    private static final String CATEGORY = "MusicPlayer";
    private final Context mContext;
    private final MediaPlayer mPlayer;
    private SongItem mSongItem;
    private boolean mIsPrepared;

    public DefaultMusicPlayer(Context context) {
        mContext = context;
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(mCompleteListener);
        mPlayer.setOnPreparedListener(mPreparedListener);
        mPlayer.setOnErrorListener(mErrorListener);
    }

    /**
     * Stored only so the getters return what was set; these values are never applied to the audio.
     */
    private float mDummyMasterVolume;
    private float mDummyMusicVolume;

    @Override
    public void destroy() {
        super.destroy();
        if (isPlaying()) {
            mPlayer.stop();
        }
        // After release the player cannot be reused.
        mPlayer.release();
    }

    @Override
    public float getMasterVolume() {
        return mDummyMasterVolume;
    }

    @Override
    public void setMasterVolume(float volume) {
        mDummyMasterVolume = volume;
    }

    @Override
    public float getMusicVolume() {
        return mDummyMusicVolume;
    }

    @Override
    public void setMusicVolume(float volume) {
        mDummyMusicVolume = volume;
    }

    @Override
    public void setMute(boolean mute) {
        // not supported
    }

    @Override
    protected void setEqualizer(float[] eq) {
        // not supported
    }

    @Override
    public void setEqVolSuppress(float suppress) {
        // not supported
    }

    @Override
    protected void setReverbOff() {
        // not supported
    }

    @Override
    protected void setReverb(GMixReverbType reverb) {
        // not supported
    }

    @Override
    protected void setReverbLevel(float level) {
        // not supported
    }

    @Override
    public int getPlaybackSpeed() {
        // fixed
        return PLAYBACK_SPEED_100;
    }

    @Override
    public void setPlaybackSpeed(int speed) {
        // not supported
    }

    @Override
    public SongItem getSongItem() {
        return mSongItem;
    }

    @Override
    public void setSongItem(SongItem song) {
        if (isPlaying()) {
            return;
        }
        // Returns the player to idle so prepareToPlay can set a new data source.
        mPlayer.reset();

        mSongItem = song;
        mIsPrepared = false;
    }

    @Override
    public void start() {
        // The state and STARTED are reported right after the call, without waiting for a callback.
        mPlayer.start();
        setPlaybackState(PlaybackState.PLAY);
        notifyPlaybackStateChange(null, GMixMusicPlayerListener.Reason.STARTED);
    }

    @Override
    public void pause() {
        mPlayer.pause();
        setPlaybackState(PlaybackState.PAUSE);
        notifyPlaybackStateChange(null, GMixMusicPlayerListener.Reason.PAUSED);
    }

    @Override
    public void stop() {
        mPlayer.stop();
        // Back to idle, as after completion, so the song is set and prepared again.
        mPlayer.reset();
        mIsPrepared = false;
        setPlaybackState(PlaybackState.STOP);
        notifyPlaybackStateChange(null, GMixMusicPlayerListener.Reason.STOPPED);
    }

    @Override
    public boolean prepareToPlay() {
        boolean result = false;
        try {
            // Without a song no data source is set, so prepare() on the idle player throws
            // IllegalStateException and the method returns false.
            if (mSongItem != null) {
                mPlayer.setDataSource(mContext, mSongItem.mUri);
            }
            mPlayer.prepare();
            result = true;
        } catch (IllegalStateException e) {
            LogUtil.w(CATEGORY, "failed to prepare", e);
        } catch (IOException e) {
            LogUtil.w(CATEGORY, "failed to prepare", e);
        }
        mIsPrepared = result;
        return result;
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(float position) {
        // Ignored while stopped; the fraction is clamped to 0..1, so 0.5 of a 180000 ms song seeks
        // to 90000 ms and 1.3 seeks to the end.
        if (mPlaybackState != PlaybackState.STOP) {
            if (position < 0f) {
                position = 0f;
            }
            if (position > 1f) {
                position = 1f;
            }
            int pos = (int) ((float) mSongItem.mDuration * position);
            mPlayer.seekTo(pos);
        }
    }

    private final MediaPlayer.OnCompletionListener mCompleteListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resets just as stop() does, but reports END_OF_TRACK instead of STOPPED.
                    mPlayer.reset();
                    mIsPrepared = false;
                    setPlaybackState(PlaybackState.STOP);
                    notifyPlaybackStateChange(null, GMixMusicPlayerListener.Reason.END_OF_TRACK);
                }
            };

    private final MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    setPlaybackState(PlaybackState.PAUSE);
                    notifyPrepare(null);
                }
            };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.i(CATEGORY, "error: " + what);
            // Returning false marks the error as unhandled, so MediaPlayer then calls the
            // completion listener, which resets and reports END_OF_TRACK.
            return false;
        }
    };
}
