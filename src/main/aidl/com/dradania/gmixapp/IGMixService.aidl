package com.dradania.gmixapp;

import com.dradania.gmixapp.IGMixServiceCallback;
import android.net.Uri;
import com.dradania.gmixapp.music.SongItem;

/**
 * What the screens ask of GMixService through its binder.
 */
interface IGMixService {
    void unregisterCallback(IGMixServiceCallback cb);
    void registerCallback(IGMixServiceCallback cb);
    void setMusicControlEnabled(boolean enabled);
    int getSongCountInList();
    SongItem getCurrentSong();
    void setSongList(int type, String uri, int index);
    void startMusic();
    void stopMusic();
    void pauseMusic();
    void nextMusic();
    void prevMusic();
    void seekMusic(float pos);
    boolean isPlayingMusic();
    int getCurrentSongPosition();
    int getSongIndex();
    boolean isConnectedToWatch();
    int getMusicSearchState();
    // The spelling "Eneble" is the one every caller uses.
    void setVolumeChangeNotificationEneble(boolean enable);
    void startMusicSearch();
    void stopMusicSearch();
    void cancelMusicSearch();
    SongItem getNextSong();
    void setEqualizerCustom(float x, float y);
    void setReverbCustom(float x, float y);
    void setReverbLevelCustom(float x, float y);
    void playSoundByFile(String filePath);
    void playSoundByUri(in Uri uri);
    void setSounderLoop(boolean loop);
    boolean isPlayingSounder();
    void stopSounder();
    String getSongListName();
    void setABRepeatControlEnable(boolean enabled);
    boolean isShuffle();
    void setShuffle(boolean shuffle);
    void setAlbumSongList(String albumUri, String artistUri, int index);
}
