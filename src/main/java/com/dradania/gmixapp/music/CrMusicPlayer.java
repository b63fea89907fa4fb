/*
 * Plays one song at a time through the Calrania CrMediaPlayer, adding header checks, effect
 * settings and a guard against spurious stops. A caller sets a song with setSongItem and then
 * calls prepareToPlay. That call rejects files whose header shows more than 16 bits per sample or
 * FLAC above 48000 Hz, loads the track and applies any seek requested before preparation, after
 * which start can run. Player callbacks arrive in mPlayerListener, which updates the playback
 * state and forwards STARTED, PAUSED, STOPPED or END_OF_TRACK to the external listener. A STOP
 * arriving within KEEP_PLAYING_DELAY of start is answered by seeking back and restarting, and
 * stop() both clears that path and waits for the state to reach STOP.
 */
package com.dradania.gmixapp.music;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.dradania.gmixapp.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.calrania.sdk.player.CrMediaError;
import jp.calrania.sdk.player.CrMediaPlayer;
import jp.calrania.sdk.player.CrMediaTrack;

/**
 * music player, which can process WAV and FLAC.
 * this is implemented using CrMediaPlayer in Calrania SDK
 */
@SuppressLint("DefaultLocale")
class CrMusicPlayer extends GMixMusicPlayer {
	private static final String CATEGORY = "CrMusicPlayer";
	private final Context mContext;
	private final Handler mHandler;

	/**
	 * Static, so every instance shares one native player; the constructor replaces it and
	 * destroy() sets it to null.
	 */
	private static volatile CrMediaPlayer mPlayer;
	private SongItem mCurrentSong;
	/**
	 * Fraction of the song's duration requested by seekTo before preparation, or -1 when no seek
	 * is pending; prepareToPlay converts it to milliseconds and clears it.
	 */
	private float mNextSeekPosition = -1.0f;

	/**
	 * Wall-clock time of the last start(), compared in the STOP callback against
	 * KEEP_PLAYING_DELAY; stop() sets it to zero so that comparison fails.
	 */
	private static volatile long mStartMusicTime;

	/**
	 * True while an unexpected STOP is being undone; it makes isPlaying() report true and
	 * suppresses the PAUSED and STARTED notifications until the restarted player reports PLAY.
	 */
	private static volatile boolean mKeepPlaying = false;
	/**
	 * Milliseconds at which a restart after an unexpected stop resumes; set by seekTo once
	 * prepared and reset to 0 for a new song.
	 */
	private static int mKeepPlayingPosition;
	private static final long KEEP_PLAYING_DELAY = 500L;

	private boolean mIsPrepared;
	private static final String MANUFACTURER_SAMSUNG = "samsung";

	/**
	 * Last listener passed to setListener, kept statically so the PLAY callback that ends a resume
	 * can reattach it.
	 */
	private static GMixMusicPlayerListener sLastListener;

	/**
	 * Listener of CrMediaPlayer.
	 * mainly passes inner callbacks to the external listener
	 */
	private final CrMediaPlayer.Listener mPlayerListener = new CrMediaPlayer.Listener() {
		@Override
		public void onRecordingFinished(CrMediaError error) {
			LogUtil.assertDebug(false, "not supported");
		}

		@Override
		public void onPrepareToPlayFinished(CrMediaError error) {
			// Success leaves the track loaded but not running, so the state becomes PAUSE; a
			// failed preparation is handled as a stop, which also unregisters the file observer.
			if (error == null) {
				LogUtil.d(CATEGORY, "handle prepared");
				setPlaybackState(PlaybackState.PAUSE);
			} else {
				LogUtil.d(CATEGORY, "handle prepared err: " + error.getMessage());
				stop();
			}
		}

		@Override
		public void onPlayStateChanged(CrMediaPlayer.PlaybackState playbackState, boolean atEndOfStream, CrMediaError error) {
			switch (playbackState) {
				case PLAY:
					setPlaybackState(PlaybackState.PLAY);
					// After a resume the listener is reattached in place of a STARTED report, so
					// listeners see playback continue without a new start.
					if (mKeepPlaying) {
						setListener(sLastListener);
					} else {
						notifyPlaybackStateChange(error, GMixMusicPlayerListener.Reason.STARTED);
					}
					mKeepPlaying = false;
					break;
				case PAUSE:
					setPlaybackState(PlaybackState.PAUSE);
					// A PAUSE during a resume is not reported.
					if (!mKeepPlaying) {
						notifyPlaybackStateChange(error, GMixMusicPlayerListener.Reason.PAUSED);
					}
					break;
				case STOP:
					// a stop shortly after start is treated as unexpected: resume playing
					if (System.currentTimeMillis() - mStartMusicTime < KEEP_PLAYING_DELAY) {
						// For example, a STOP 300 ms after start() gives 300 < 500, so the player
						// is restarted rather than the stop being reported.
						mKeepPlaying = true;
					}
					if (mKeepPlaying) {
						// Restarts at the last position given to seekTo, or at 0 for a fresh song,
						// not at the point where playback stopped.
						mPlayer.seekTo(mKeepPlayingPosition);
						mPlayer.start();
						LogUtil.w(CATEGORY, "music has been stopped unexpectedly! keep playing");
					} else {
						setPlaybackState(PlaybackState.STOP);
						// The player's end-of-stream flag separates a finished track from a stop
						// requested by the caller.
						GMixMusicPlayerListener.Reason reason = atEndOfStream ? GMixMusicPlayerListener.Reason.END_OF_TRACK : GMixMusicPlayerListener.Reason.STOPPED;
						notifyPlaybackStateChange(error, reason);
					}
					break;
				default:
					// do nothing
					break;
			}
		}

		@Override
		public void onStartFinalizationOfRecording() {
			// nothing to do
		}
	};

	private final MusicFileObserver mFileObserver = new MusicFileObserver();

	public CrMusicPlayer(Context context, Handler handler) throws Exception {
		// Creating a CrMediaPlayer may throw, which passes to the caller; the new player replaces
		// the shared static one and is wired to mPlayerListener before any song is set.
		mContext = context;
		mHandler = handler;
		mPlayer = new CrMediaPlayer(context);
		mPlayer.setListener(mPlayerListener);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The listener is detached first so the stop this causes is not reported; after this the
		// instance must not be used, since mPlayer is null.
		if (isPlaying()) {
			mPlayer.setListener(null);
			mPlayer.stop();
		}
		mPlayer.destroy();
		mPlayer = null;
	}

	@Override
	public synchronized void setListener(GMixMusicPlayerListener listener) {
		super.setListener(listener);
		// The static copy outlives this instance, so a resume can restore the listener.
		if (sLastListener != listener) {
			sLastListener = listener;
		}
	}

	@Override
	public float getMasterVolume() {
		return mPlayer.getMasterVolume();
	}

	@Override
	public void setMasterVolume(float volume) {
		mPlayer.setMasterVolume(volume);
	}

	@Override
	public float getMusicVolume() {
		return mPlayer.getMusicVolume();
	}

	@Override
	public void setMusicVolume(float volume) {
		mPlayer.setMusicVolume(volume);
	}

	@Override
	public void setMute(boolean mute) {
		mPlayer.setMute(mute);
	}

	@Override
	protected void setEqualizer(float[] eq) {
		mPlayer.setEqualizer(eq);

		String buf = "setEQ ";
		// Logs the first EQUALIZER_BAND_CNT values, so eq must hold at least that many entries.
		for (int i = 0; i < EQUALIZER_BAND_CNT; i++) {
			buf += eq[i];
			buf += " ";
		}
		LogUtil.i(CATEGORY, buf);
	}

	@Override
	public void setEqVolSuppress(float suppress) {
		mPlayer.setEqVolSuppress(suppress);
	}

	@Override
	protected void setReverbOff() {
		mPlayer.setReverbType(CrMediaPlayer.ReverbType.OFF);
		LogUtil.i(CATEGORY, "setReverbOff");
	}

	@Override
	protected void setReverb(GMixReverbType reverb) {
		mPlayer.setReverb(reverb.mSize, reverb.mTime, reverb.mDamp, reverb.mErGain, reverb.mReverbGain, reverb.mLevel);

		String buf = String.format("setReverb S=%.2f T=%.2f D=%.2f E=%.2f R=%.2f L=%.2f",
				reverb.mSize, reverb.mTime, reverb.mDamp, reverb.mErGain, reverb.mReverbGain, reverb.mLevel);
		LogUtil.i(CATEGORY, buf);
	}

	@Override
	protected void setReverbLevel(float level) {
		mPlayer.setMusicReverbLevel(level);
		LogUtil.i(CATEGORY, "setReverbLevel " + level);
	}

	@Override
	public int getPlaybackSpeed() {
		return mPlayer.getPlaybackSpeed();
	}

	@Override
	public void setPlaybackSpeed(int speed) {
		mPlayer.setPlaybackSpeed(speed);
	}

	@Override
	public SongItem getSongItem() {
		return mCurrentSong;
	}

	/*
	 * reads the file header and returns true for FLAC/WAV with more than 16 bits
	 * (or FLAC above 48kHz); for WAV the duration of the song is updated
	 */
	private boolean checkMedia(SongItem song) {
		// Returns false when the path cannot be resolved, the header is neither FLAC nor
		// RIFF/WAVE, or the format fits the limits; any exception while reading ends the scan and
		// returns what was found so far.
		boolean isIrregular = false;
		String path = getPath(mContext, song.mUri);
		if (path == null) {
			return false;
		}
		LogUtil.e(CATEGORY, path);
		try {
			File file = new File(path);
			FileInputStream fileIS = new FileInputStream(file);
			BufferedInputStream bufIS = new BufferedInputStream(fileIS);
			byte[] buf = new byte[4];
			int len = bufIS.read(buf);
			// After the marker, the 18 bytes read are the 4-byte metadata block header and the
			// start of STREAMINFO, where the sample rate is 20 bits from byte 14 and bits per
			// sample minus one is 5 bits spanning bytes 16 and 17.
			if (len == 4 && buf[0] == 'f' && buf[1] == 'L' && buf[2] == 'a' && buf[3] == 'C') {
				buf = new byte[18];
				len = bufIS.read(buf);
				if (len == 18) {
					// Example: a 24-bit file stores 23 (10111 in binary); the low bit of byte 16
					// gives 1 << 4 = 16, the high nibble of byte 17 gives 7, and 16 + 7 + 1 = 24,
					// so the file is rejected.
					int bps = ((buf[16] & 0x01) << 4) + ((buf[17] & 0xF0) >> 4) + 1;
					isIrregular = bps > 16;
					LogUtil.e(CATEGORY, "FLAC bits=" + bps);
					// Example: 96000 Hz is stored as 0x17, 0x70 and a high nibble of 0, giving
					// 0x17 << 12 = 94208 plus 0x70 << 4 = 1792, which is 96000 and above the 48000
					// limit.
					int sampl =
							((buf[14] & 0xFF) << 12) +
									((buf[15] & 0xFF) << 4) +
									((buf[16] & 0xF0) >> 4);
					isIrregular = sampl > 48000 || bps > 16;
				}
			} else if (len == 4 && buf[0] == 'R' && buf[1] == 'I' && buf[2] == 'F' && buf[3] == 'F') {
				// header of RIFF
				byte[] chunkDummy = new byte[4];
				// Skips the 4-byte RIFF size so the WAVE id is read next.
				bufIS.read(chunkDummy);
				// Type id
				len = bufIS.read(buf);
				if (len == 4 && buf[0] == 'W' && buf[1] == 'A' && buf[2] == 'V' && buf[3] == 'E') {
					// The byte rate used for the duration comes from the fmt chunk; the duration
					// is written only once both fmt and data chunks are seen.
					int bytePerSec = 176400;
					int dataLength = 0;
					boolean chcFmt = false, chcData = false;
					boolean hasNextChunk;
					// search fmt / data chunk
					do {
						hasNextChunk = false;
						// Each chunk starts with a 4-byte id, read into buf, and a 4-byte
						// little-endian length, read into chunkDummy.
						bufIS.read(buf);
						len = bufIS.read(chunkDummy);
						if (len < 4) break;
						int chLen = ((chunkDummy[3] & 0xff) << 24) + ((chunkDummy[2] & 0xff) << 16) + ((chunkDummy[1] & 0xff) << 8) + (chunkDummy[0] & 0xff);
						int restChLen = chLen;
						// fmt chunk
						if (buf[0] == 'f' && buf[1] == 'm' && buf[2] == 't' && buf[3] == ' ') {
							chcFmt = true;
							byte[] fmtChunkDat = new byte[16];
							len = bufIS.read(fmtChunkDat);
							if (len < 16) break;
							// In the 16-byte fmt body the byte rate is the little-endian int at
							// offset 8 and bits per sample the little-endian short at offset 14.
							int bps = ((fmtChunkDat[15] & 0xFF) << 8) + (fmtChunkDat[14] & 0xFF);
							isIrregular = bps > 16;
							LogUtil.e(CATEGORY, "WAV bits=" + bps);
							bytePerSec =
									((fmtChunkDat[11] & 0xFF) << 24) +
											((fmtChunkDat[10] & 0xFF) << 16) +
											((fmtChunkDat[9] & 0xFF) << 8) +
											((fmtChunkDat[8] & 0xFF) << 0);
							restChLen -= 16;
							// A fmt chunk of exactly 16 bytes has nothing left to skip, so the
							// search goes straight on to the next chunk.
							if (restChLen == 0) hasNextChunk = true;
						} else if (buf[0] == 'd' && buf[1] == 'a' && buf[2] == 't' && buf[3] == 'a') {
							chcData = true;
							// Only the data chunk's length is kept; if fmt has not been seen yet,
							// its body is skipped below.
							dataLength = chLen;
						}
						if (chcFmt && chcData) {
							// Example: 1764000 data bytes at a byte rate of 176400 give 1000 *
							// 1764000 / 176400 = 10000 ms.
							song.mDuration = (int) (1000f * (float) dataLength / (float) bytePerSec);
							break;
						}

						// skip the rest of the chunk
						while (restChLen > 0) {
							// Skips in pieces of at most 1024 bytes; a short read ends the skip
							// without setting hasNextChunk, which also ends the search.
							int maxRead = Math.min(restChLen, 1024);
							byte[] chunkDat = new byte[maxRead];
							int lenRead = bufIS.read(chunkDat);
							if (lenRead < maxRead) break;
							restChLen -= lenRead;
							if (restChLen == 0) hasNextChunk = true;
						}
					} while (hasNextChunk);
				}
			}
			bufIS.close();
		} catch (Exception e) {
			// nothing
		}
		return isIrregular;
	}

	@Override
	public void setSongItem(SongItem song) {
		// Ignored while playing, including during a resume, since isPlaying() then returns true.
		if (isPlaying()) {
			return;
		}

		mCurrentSong = song;
		mIsPrepared = false;
		// A pending seek, and the resume point, belong to the previous song.
		mNextSeekPosition = -1;
		mKeepPlayingPosition = 0;
	}

	@Override
	public void start() {
		// Without a successful prepareToPlay the player is not started and listeners get ERROR
		// with an IllegalStateException.
		if (mIsPrepared) {
			mStartMusicTime = System.currentTimeMillis();
			mPlayer.start();
		} else {
			notifyPlaybackStateChange(new IllegalStateException("not prepared"), GMixMusicPlayerListener.Reason.ERROR);
		}
	}

	@Override
	public void pause() {
		mKeepPlaying = false;
		mPlayer.pause();
	}

	@Override
	public void stop() {
		// Cleared so that the resulting STOP is reported rather than turned into a resume, even
		// within KEEP_PLAYING_DELAY of start().
		mKeepPlaying = false;
		mStartMusicTime = 0;
		mPlayer.stop();
		mContext.getContentResolver().unregisterContentObserver(mFileObserver);

		// Polls every 10 ms for the STOP callback to set the state; every 50 polls (500 ms) it
		// stops again if the player still plays or forces the state to STOP, and at poll 201,
		// after roughly 2 s, it gives up.
		int counter = 0;
		while (getPlaybackState() != PlaybackState.STOP) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// do nothing
			}

			counter++;
			final int THRESHOLD = 50;  // 50 * 10 = 500msec
			if (counter % THRESHOLD == 0) {
				if (mPlayer.isPlaying()) {
					// still playing, try stopping again
					mPlayer.stop();
				} else {
					setPlaybackState(PlaybackState.STOP);
				}
			} else if (counter > THRESHOLD * 4) {
				// give up
				LogUtil.e(CATEGORY, "could not stop music player!");
				break;
			}
		}
	}

	@Override
	public synchronized boolean prepareToPlay() {
		boolean isCorrect = false;
		// False is returned while playing, without a song, or when the song's Uri no longer
		// resolves to a row.
		if (!isPlaying() && mCurrentSong != null && currentMusicFileExists()) {
			// check header for not to play unexpected wav file
			if (checkMedia(mCurrentSong)) {
				LogUtil.d(CATEGORY, "media is irregular");
				// This early return leaves mIsPrepared as it was, which is false after
				// setSongItem.
				return false;
			}
			CrMediaTrack musicTrack = new CrMediaTrack();
			isCorrect = musicTrack.initWithMediaUrl(mCurrentSong.mUri, mContext);
			if (isCorrect) {
				mPlayer.setMusicTrack(musicTrack);
				isCorrect = true;
				LogUtil.d(CATEGORY, "prepared: " + mCurrentSong.mUri);
			}

			if (isCorrect) {
				// The observer watches the song's Uri and its descendants until stop() unregisters
				// it, and stops playback if the file disappears.
				mContext.getContentResolver().registerContentObserver(mCurrentSong.mUri, true, mFileObserver);
			}

			if (isCorrect && mNextSeekPosition >= 0f) {
				// Example: a pending 0.25 on a 200000 ms song seeks to 50000 ms.
				int songPos = (int) ((float) mCurrentSong.mDuration * mNextSeekPosition);
				mNextSeekPosition = -1;
				LogUtil.i(CATEGORY, "seek music inner");
				mPlayer.seekTo(songPos);
			}
		}
		mIsPrepared = isCorrect;
		return isCorrect;
	}

	@Override
	public boolean isPrepared() {
		return mIsPrepared;
	}

	@Override
	public boolean isPlaying() {
		boolean isPlaying = mPlayer.isPlaying();
		// Brings the stored state back to PLAY when the player reports playing but no PLAY
		// callback has set it.
		if (isPlaying && getPlaybackState() != PlaybackState.PLAY) {
			LogUtil.w(CATEGORY, "Music player is playing, but playback state does not indicates " + getPlaybackState());
			setPlaybackState(PlaybackState.PLAY);
		}

		return isPlaying || mKeepPlaying;
	}

	@Override
	public int getPosition() {
		int position = 0;
		// While a seek is pending, reports its target in milliseconds instead of the player's
		// position.
		if (mNextSeekPosition < 0f) {
			position = mPlayer.getCurrentPosition();
		} else if (mCurrentSong != null) {
			position = (int) ((float) mCurrentSong.mDuration * mNextSeekPosition);
		}
		return position;
	}

	@Override
	public void seekTo(float position) {
		if (mCurrentSong != null) {
			int songPos = (int) ((float) mCurrentSong.mDuration * position);
			if (mIsPrepared) {
				// Remembered so a resume after an unexpected stop restarts here; before
				// preparation the fraction is stored for prepareToPlay instead.
				mKeepPlayingPosition = songPos;
				mPlayer.seekTo(songPos);
			} else {
				mNextSeekPosition = position;
			}
		}
	}

	private boolean currentMusicFileExists() {
		boolean exists = false;
		if (mCurrentSong != null && mCurrentSong.mUri != null) {
			Cursor cursor = mContext.getContentResolver().query(mCurrentSong.mUri, null, null, null, null);
			if (cursor != null) {
				// A null cursor or zero rows counts as missing.
				exists = cursor.getCount() > 0;
				cursor.close();
			}
		}
		return exists;
	}

	private static boolean isGalaxyS4() {
		// The manufacturer is compared ignoring case; models checked with startsWith match any
		// model id beginning with that prefix.
		return MANUFACTURER_SAMSUNG.equalsIgnoreCase(android.os.Build.MANUFACTURER) &&
				android.os.Build.MODEL != null && (
				android.os.Build.MODEL.equals("GT-I9500") ||
						android.os.Build.MODEL.equals("GT-I9502") ||
						android.os.Build.MODEL.startsWith("GT-I9505") ||
						android.os.Build.MODEL.equals("GT-I9508") ||
						android.os.Build.MODEL.equals("SC-04E") ||
						android.os.Build.MODEL.equals("SCH-I545") ||
						android.os.Build.MODEL.equals("SCH-I959") ||
						android.os.Build.MODEL.equals("SCH-R970") ||
						android.os.Build.MODEL.equals("SGH-I337") ||
						android.os.Build.MODEL.equals("SGH-M919") ||
						android.os.Build.MODEL.startsWith("SHV-E300") ||
						android.os.Build.MODEL.startsWith("SHV-E330") ||
						android.os.Build.MODEL.equals("SPH-L720")
		);
	}

	private static boolean isGalaxyS5() {
		return MANUFACTURER_SAMSUNG.equalsIgnoreCase(android.os.Build.MANUFACTURER) &&
				android.os.Build.MODEL != null && (
				android.os.Build.MODEL.startsWith("SM-G900") ||
						android.os.Build.MODEL.equals("SC-04F") ||
						android.os.Build.MODEL.equals("SCL23") ||
						android.os.Build.MODEL.equals("SC-02G")
		);
	}

	private static boolean isGalaxyS6() {
		return MANUFACTURER_SAMSUNG.equalsIgnoreCase(android.os.Build.MANUFACTURER) &&
				android.os.Build.MODEL != null && (
				android.os.Build.MODEL.startsWith("SM-G920") ||
						android.os.Build.MODEL.startsWith("SM-G925") ||
						android.os.Build.MODEL.equals("SC-04G") ||
						android.os.Build.MODEL.equals("SC-05G") ||
						android.os.Build.MODEL.equals("SCV31") ||
						android.os.Build.MODEL.equals("404SC")
		);
	}

	private class MusicFileObserver extends ContentObserver {
		private MusicFileObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Each change notification, delivered through mHandler, triggers a fresh query, so
			// only a change that leaves the Uri without a row stops playback.
			if (!currentMusicFileExists()) {
				LogUtil.i(CATEGORY, "music file looks to be deleted");
				stop();
			}
		}
	}

	private static String getPath(Context context, Uri uri) {
		// Reads the "_data" column of the first row; a null cursor gives null, and checkMedia then
		// returns false without checking the header.
		String result = null;
		ContentResolver resolver = context.getContentResolver();
		String[] columns = { "_data" };
		Cursor cursor = resolver.query(uri, columns, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			result = cursor.getString(0);
			cursor.close();
		}

		return result;
	}
}
