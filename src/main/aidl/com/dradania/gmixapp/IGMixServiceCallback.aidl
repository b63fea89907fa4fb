package com.dradania.gmixapp;

/**
 * Calls from GMixService to the bound screens. Not oneway: onButtonClick answers whether the
 * screen handled the watch button.
 */
interface IGMixServiceCallback {
    boolean onButtonClick(int button);
    void onMusicPlayerStateChanged();
    void onMusicSearchRecordingStarted();
    void onMusicSearchStarted();
    void onMusicSearchCompleted(long date);
    void onMusicSearchError(int err);
    void onMusicSearchReady();
    void onRotarySwFunctionChanged(int function);
    void onSoundPlayCompleted(int err);
    void onMusicPlayerError();
    void onLaunchMusicSearch();
    void onSoundPlayStarted();
}
