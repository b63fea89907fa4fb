package com.dradania.gmixapp.music;

/**
 * listener of GMixMusicPlayer
 */
public interface GMixMusicPlayerListener {
	/**
	 * listener method, called when the playback state changes
	 * @param player player whose state changed
	 * @param error error, or null
	 * @param reason reason of callback
	 */
	void onPlayerStateChanged(GMixMusicPlayer player, Exception error, Reason reason);

	/**
	 * listener method, callback for prepareToPlay
	 * @param player player that was prepared
	 * @param error error, or null
	 */
	void onPrepareToPlayFinished(GMixMusicPlayer player, Exception error);

	/**
	 * ERROR is sent when start is called before the player is prepared.
	 */
	enum Reason {
		STARTED,
		PAUSED,
		END_OF_TRACK,
		STOPPED,
		ERROR
	}
}
