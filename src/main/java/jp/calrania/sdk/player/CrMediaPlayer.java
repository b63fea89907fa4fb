/*
 * Wraps a native audio engine for karaoke-style playback: a music track and a karaoke track,
 * microphone input with effects, key, speed, recording and pitch scoring. Most public methods
 * forward straight to static native methods that carry no instance handle, so the Java object
 * mainly keeps tracks, recording settings and audio-focus flags. The constructor must succeed in
 * createSDK before anything else is called, and destroy or finalize tears it down. Native events
 * are queued under a callback id and polled by a background thread that runs while a listener is
 * set, so listener methods run on that thread. When a recording finishes, the cached WAV file is
 * moved, or encoded to AAC, at the chosen path and then registered with the media scanner.
 */
package jp.calrania.sdk.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import jp.calrania.sdk.player.utility.AACEncoder;

/**
 * Holds no handle of its own: each native call acts on the engine that createSDK set up, and
 * sdkCreated records whether this object must tear it down.
 */
public class CrMediaPlayer {
    private final String TAG = "CrMediaPlayer";

    static {
        System.loadLibrary("KaraokeSDKWithOpenSL");
    }

    /**
     * The order of the constants must match the integers the native side reports, because
     * getPlaybackState and the polling thread index values() with them (0 STOP, 1 PLAY, 2 PAUSE).
     */
    public static enum PlaybackState {
        STOP,
        PLAY,
        PAUSE,
    }

    /**
     * setReverbType sends the ordinal and getReverbType indexes values(), so OFF=0, BATHROOM=1,
     * ROOM=2, HALL=3 must keep this order to match the native side.
     */
    public enum ReverbType {
        OFF,         /* リバーブなし */
        BATHROOM,
        ROOM,
        HALL
    }

    /**
     * standbyRecording passes the ordinal to the native side, so OFF=0 through MIX=3 must keep
     * this order.
     */
    public enum RecTrackType {
        OFF,           /* 録音なし */
        MIC,           /* マイク音声 */
        MUSIC,         /* 音楽トラック */
        MIX            /* ミックス音声 */
    }

    /**
     * Chooses how the recording-finished event finishes the cached WAV: WAVE renames it to the
     * target path, AAC encodes it there and then deletes the cache.
     */
    public enum RecTrackFormat {
        WAVE,
        AAC;
    }

    public final static int CrMediaPlayerEqBands = 10;

    /**
     * Filled by fillScoringDisplayInfo. Only the first validMusicScaleCount entries of
     * musicScaleIndexes hold data from the latest fill.
     */
    public static class ScoringDisplayInfo {
        private final int CrMediaPlayerMaxMusicIndexes = 4;
        public short[] musicScaleIndexes = new short[CrMediaPlayerMaxMusicIndexes];
        public short   micScaleIndex = 0;
        public short   micCentOffset = 0;
        public short   isValid = 0;
        public short   isHit = 0;
        public short   validMusicScaleCount = 0;

        public ScoringDisplayInfo()
        {
            for (int i=0; i<CrMediaPlayerMaxMusicIndexes; i++)
            {
                musicScaleIndexes[i] = 0;
            }
        }
    }
    
    /**
     * The polling thread calls every method here, not the thread that built the player, so UI work
     * must be handed over by the implementer.
     */
    public interface Listener {
        void onPlayStateChanged(PlaybackState state, boolean complete, CrMediaError err);
        void onPrepareToPlayFinished(CrMediaError err);
        void onRecordingFinished(CrMediaError err);
        void onStartFinalizationOfRecording();
    }

    // 以下はオブジェクトごとに保持しているデータ
    private Context context;
    private boolean sdkCreated = false;
    private Handler handler = new Handler();
    private CrMediaTrack musicMediaTrack;
    /**
     * Only stored for debugGetNextMusicTrack. Playback reads the path that debugSetNextMusicTrack
     * sends to the native side.
     */
    private CrMediaTrack nextMusicMediaTrack;
    private CrMediaTrack karaokeMediaTrack;
    private RecTrackType recTrackType;
    private RecTrackFormat recTrackFormat;
    private String recordingFilePath;
    /**
     * The mic state the caller last asked for through setMicOn. setActive(false) turns the native
     * mic off without clearing it, so setActive(true) can switch the mic back on.
     */
    private boolean outerMicState;

    /**
     * While bAFHandled is false, _setAudioFocus only records the request in bAFRequested and never
     * calls AudioManager.
     */
    private boolean bAFHandled = false;
    private boolean bAFRequested = false;

    private Thread thRun;
    /**
     * Queue id from assignCBItemIdJNI, set before the polling thread starts, because run() reads
     * it on every pass.
     */
    private int mcbid;
    // ネイティブ側のコールバック項目をポーリングしてリスナに通知する。
    // 種別 0:再生状態の変化 1:録音の終了 2:再生準備の終了 3:トラック数 その他:デコード数
    private Runnable callbackChecker = new Runnable() {
        public void run() {
            Log.d("CrMediaPlayer","listener thread start()");
            int[] ret = new int[4];
            // Keeps going while a listener is set and the native queue reports a count of zero or
            // more. A negative count ends the thread even if a listener is still set. Each item
            // fills ret with event type, action, completion flag and error code.
            while(listener != null && getCBItemCountJNI(mcbid) >= 0)
            {   while (getCBItemJNI(mcbid, ret))
                {   // Read once per item: setListener(null) may clear the field meanwhile.
                    final Listener listener = CrMediaPlayer.this.listener;
                    if (listener == null) break;
                    int eventtype = ret[0];
                    int actiontype = ret[1];
                    int iscompleteval = ret[2];
                    int errorcode = ret[3];
                    if (eventtype == 0) {
                        CrMediaError error = (errorcode != 0) ? new CrMediaError(errorcode) : null;
                        // A stop (action 0) releases audio focus only when the mic is off, so a
                        // live mic keeps focus between songs.
                        if (actiontype == 0 && !getMicStateJNI()){
                            _setAudioFocus(false);
                        }
                        // The action is used as a PlaybackState ordinal, and a nonzero completion
                        // value becomes true. For example, ret {0,0,1,0} reports STOP, complete,
                        // with no error.
                        listener.onPlayStateChanged(CrMediaPlayer.PlaybackState.values()[actiontype], iscompleteval != 0, error);
                    }
                    else if (eventtype == 1) {
                        File file = new File(recordingCachePath());
                        // A canceled recording is still finalized like a successful one, and only
                        // other errors discard the cached file.
                        if (errorcode != 0 && errorcode != CrMediaError.CANCELED){
                            CrMediaError error = new CrMediaError(errorcode);
                            file.delete();
                            listener.onRecordingFinished(error);
                        } else {
                            if (recTrackFormat == RecTrackFormat.AAC){
                                if (listener != null){
                                    listener.onStartFinalizationOfRecording();
                                }
                                // 一時ファイルのwavをAACにエンコードする
                                AACEncoder enc = new AACEncoder();
                                AACEncoder.Listener lis = new AACEncoder.Listener() {
                                    public void onProgress(float p) {
                                    }
                                    public void onFinished(CrMediaError sperror) {
                                        file.delete();
                                        String[] paths = new String[] { recordingFilePath };
                                        MediaScannerConnection.scanFile(context, paths, null, null);
                                        // Here errorcode is either 0 or CANCELED, so a cancel is
                                        // reported even when encoding succeeded. Otherwise the
                                        // encoder's own result, which may be null, is passed on.
                                        if (errorcode != 0){
                                            listener.onRecordingFinished(new CrMediaError(errorcode));
                                        } else {
                                            listener.onRecordingFinished(sperror);
                                        }
                                    }
                                };
                                enc.setListener(lis);
                                // The cached WAV stays in place until onFinished deletes it, so it
                                // must not be removed while encoding is running.
                                enc.encodeWavFile(recordingCachePath(),recordingFilePath,AACEncoder.DefaultBitRate);
                            } else {
                                CrMediaError error = (errorcode != 0) ? new CrMediaError(errorcode) : null;
                                // 一時ファイルを録音先に移動し、メディアDBに登録する
                                if (!file.renameTo(new File(recordingFilePath)) && error == null) {
                                    error = new CrMediaError(CrMediaError.RECORDER_WRITE_FAILED);
                                }
                                String[] paths = new String[] { recordingFilePath };
                                MediaScannerConnection.scanFile(context, paths, null, null);
                                listener.onRecordingFinished(error);
                            }
                        }
                    }
                    else if (eventtype == 2) {
                        CrMediaError error = (errorcode != 0) ? new CrMediaError(errorcode) : null;
                        listener.onPrepareToPlayFinished(error);
                    }
                    else if (eventtype == 3) {
                        Log.d(TAG, "TrackCount="+actiontype);
                    }
                    else {
                        Log.d(TAG, "DecodeCount="+actiontype);
                    }
                }
                // Sleeps 10 ms after draining the queue, so new events wait at most about that
                // long before they are delivered.
                try {Thread.sleep(10);}catch(Exception e){}
            }
            // Java側のリスナをリセットする。
            listener = null;
            Log.d("CrMediaPlayer","listener thread exit()");
        }
    };

    /**
     * Does the same as destroy, but only when the constructor succeeded and destroy has not run,
     * so the native engine is never destroyed twice by this object.
     */
    protected void finalize() throws Throwable {
        Log.d(TAG,"CrMediaPlayer finalize()");
        try {
            super.finalize();
        } finally {
            // リソース解放
            if (sdkCreated) {
                setListener(null);
                musicMediaTrack = null;
                karaokeMediaTrack = null;
                destroySDK();
            }
        }
    }

    /** SDKインスタンスを構築する。
     */
    public CrMediaPlayer(Context context) throws CrMediaError
    {   this(context,-1,-1);
    }

    /**
     * Same as the full constructor with bufferSamples -1, which is passed to createSDK as it is.
     */
    public CrMediaPlayer(Context context, int samplingRate) throws CrMediaError
    {   this(context,samplingRate,-1);
    }

    /** SDKインスタンスを構築する。
     */
    public CrMediaPlayer(Context context, int samplingRate, int bufferSamples) throws CrMediaError
    {
        // context is stored first because recording paths and audio focus resolve through it
        // later.
        this.context = context;
        // APKのSignatureのHashCodeを引数に渡す。
        int keyhash_int = 0;
        // Any failure while reading the signature leaves keyhash_int at 0, and that value is
        // passed to createSDK as it is.
        try{
            // 本パッケージのSignatureをGET_SIGNATURESフラグで取得。
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES
            );
            if (packageInfo.signatures.length > 0){
                keyhash_int = packageInfo.signatures[0].hashCode();
            }
        }catch (Exception e){
            // do nothing.
        }

        int nativeSR = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

        recordingFilePath = "";
        recTrackType = RecTrackType.OFF;
        musicMediaTrack = null;
        karaokeMediaTrack = null;
        nextMusicMediaTrack = null;
        thRun = null;
        listener = null;

        Log.d(TAG, String.format("create SDK as version %d, native sampling rate = %d", Build.VERSION.SDK_INT, nativeSR));

        // -1 はネイティブのサンプリングレート、-2 はその1/2を指定。
        if (samplingRate == -1) {
            // For example, with a native rate of 48000, -1 gives 48000 and -2 gives 24000. Any
            // other value is used as given.
            samplingRate = nativeSR;
        } else if (samplingRate == -2){
            samplingRate = nativeSR/2;
        }
        Log.d(TAG, String.format("create SDK as version %d",Build.VERSION.SDK_INT));
        int error = createSDK(Build.VERSION.SDK_INT, Build.MODEL, samplingRate, bufferSamples, keyhash_int);
        // Throws before sdkCreated is set, so finalize will not call destroySDK for an engine that
        // was never created.
        if (error != 0) {
            CrMediaError e = new CrMediaError(error);
            Log.d(TAG, e.getMessage());
            throw e;
        }
        sdkCreated = true;

        // 再生するトラックなどをリセット
        setMusicTrack(null);
        setKaraokeTrack(null);

        // 各種調整項目を全部デフォルトにする
        resetAllJNI();
    }

   /* 再生設定と関するメソッド */
    /**
     * 現在のプレイバックステートを取得します
     * @return {@link PlaybackState} の値
     */
    public CrMediaPlayer.PlaybackState getPlaybackState()
    {   int state = getStateJNI();
        // Relies on the native state being 0, 1 or 2. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return CrMediaPlayer.PlaybackState.values()[state];
    }

    public int getSamplingRate() { return getSampleRateJNI(); }
    public boolean setSamplingRate(int samplingrate) {
        return setSampleRateJNI(samplingrate);
    }

    public float getMasterVolume() { return getMasterVolumeJNI(); }
    public void setMasterVolume(float volume) { setMasterVolumeJNI(volume); }

    public float getMusicVolume() { return getMusicVolumeJNI(); }
    public void setMusicVolume(float volume) { setMusicVolumeJNI(volume); }

    public void setMute(boolean mute) { setMuteJNI(mute); }

    public float getVocalMixLevel() { return getVocalMixLevelJNI();	}
    public void setVocalMixLevel(float level) { setVocalMixLevelJNI(level); }

    public float getMicVolume() { return getMicVolumeJNI(); }
    public void setMicVolume(float volume) { setMicVolumeJNI(volume); }

    public boolean isVocalCanceling() { return getVocalCancelingJNI(); }
    public void setVocalCanceling(boolean enable) { setVocalCancelingJNI(enable); }

    public boolean isMicOn() { return getMicStateJNI(); }

    /**
     * Returns whether focus is considered held. A request that is refused leaves bAFRequested
     * false and returns false, so callers such as start and setMicOn skip their action. A release
     * always returns true.
     */
    private boolean _setAudioFocus(boolean get){
        boolean result = true;
        if (!bAFHandled){
            bAFRequested = get;
        } else {
            if (get){
                if (!bAFRequested){
                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    int r = am.requestAudioFocus(afChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
                    if (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                        bAFRequested = true;
                    } else {
                        Log.d(TAG,"Couldn't request AudioFocus.");
                    }
                }
                result = bAFRequested;
            } else {
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(afChangeListener);
                bAFRequested = false;
            }
        }
        return result;
    }
    /**
     * Reacts only to permanent loss, by releasing focus, stopping playback and turning the mic
     * off. Transient losses are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange){
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
                _setAudioFocus(false);
                stop();
                setMicOn(false);
            }
        }
    };

    /**
     * Turning the mic on needs audio focus first, and outerMicState takes the native result, so a
     * refused native request is remembered as off. Turning it off always succeeds.
     */
    public boolean setMicOn(boolean s) {
        boolean result = false;
        if( s ) {
            if (_setAudioFocus(true))
            {   outerMicState = setMicStateJNI(true);
                result = outerMicState;
            }
        } else {
            outerMicState = false;
            setMicStateJNI(false);
            _setAudioFocus(false);
            result = true;
        }
        return result;
    }

    public ReverbType getReverbType() {
        int r = getReverbTypeJNI();
        return ReverbType.values()[r];
    }
    public void setReverbType(ReverbType r) {
        setReverbTypeJNI(r.ordinal());
    }

    public float getMicReverbLevel() { return getMicReverbLevelJNI(); }
    public void setMicReverbLevel(float level) { setMicReverbLevelJNI(level); }

    public float getMusicReverbLevel() { return getMusicReverbLevelJNI(); }
    public void setMusicReverbLevel(float level) { setMusicReverbLevelJNI(level); }

    public void setReverb(float size, float time, float damp, float erGain, float reverbGain, float level) { setReverbJNI(size, time, damp, erGain, reverbGain, level); }

    public void setEqualizer(float[] band) { setEqualizerJNI(band); }
    public void setEqVolSuppress(float suppress) { setEqVolSuppressJNI(suppress); }

    public int getKeyOffset() { return getKeyOffsetJNI(); }
    public void setKeyOffset(int offset) { setKeyOffsetJNI(offset); }

    /**
     * The native value is a speed factor and the public API uses percent. For example, 1.25 reads
     * as 125 and setting 80 sends 0.8. The cast truncates, so 0.999 reads as 99.
     */
    public int getPlaybackSpeed() { return (int)(getPlaybackSpeedJNI()*100f); } // JNI側はFloat
    public void setPlaybackSpeed(int speed) { setPlaybackSpeedJNI(speed/100f); }

    public void setIndicator(boolean mode) { setIndicatorJNI(mode); }

    public boolean isRecording() { return getRecordingStateJNI(); }
    public String getRecordingFilePath() { return recordingFilePath; }
    public RecTrackType getRecTrackType() { return recTrackType; }

    public boolean isScoring() { return getScoringStateJNI(); }
    public float getScore() { return getScoreJNI(); }
    /**
     * Native layout in ret: [0] mic scale index, [1] cent offset, [2] valid flag, [3] hit flag,
     * [4] music index count, then the music indexes from [5]. If the native call returns false, d
     * is left unchanged.
     */
    public void fillScoringDisplayInfo(ScoringDisplayInfo d)
    {   short[] ret = new short[10];
        if (fillScoringDisplayInfoJNI(ret)){
            d.micScaleIndex = ret[0];
            d.micCentOffset = ret[1];
            d.isValid = ret[2];
            d.isHit = ret[3];
            d.validMusicScaleCount = ret[4];
            for(int i = 0; i < d.validMusicScaleCount; i++){
                d.musicScaleIndexes[i] = ret[5+i];
            }
        }
    }

    public float getUnscorableInterval() { return getUnscorableIntervalJNI(); }

    /* トラックの設定 */
    /**
     * 本体トラックを設定します
     *  @param track 本体となる {@link CrMediaTrack}。null で解除します。
     */
    public void setMusicTrack(CrMediaTrack track){
        // The Java reference is kept for getDuration and start, and only the path reaches the
        // native side. A null track clears the native URI, after which start does nothing.
        musicMediaTrack = track;
        if (track == null) {
            setMusicURIJNI(null);
        } else {
            setMusicURIJNI(track.getPath());
        }
    }
    public CrMediaTrack getMusicTrack(){ return musicMediaTrack;}

    /**
     * Like setMusicTrack, but for the karaoke track. start does not need this track.
     */
    public void setKaraokeTrack(CrMediaTrack track){
        karaokeMediaTrack = track;
        if (track == null) {
            setKaraokeURIJNI(null);
        } else {
            setKaraokeURIJNI(track.getPath());
        }
    }
    public CrMediaTrack getKaraokeTrack() { return karaokeMediaTrack; }

    /**
     * volatile because the polling thread reads the field on every item while callers may replace
     * or clear it from another thread.
     */
    private volatile Listener listener;
    /**
     * 状態を通知する {@link Listener} を設定します
     * @param l {@link Listener} のインスタンス
     */
    public void setListener(Listener l){
        // Repeating the current listener, null included, does nothing. Replacing one non-null
        // listener with another keeps the running thread, which picks up the new one on its next
        // item.
        if(l == listener) return;
        listener = l;
        if (l == null){
            try{
                // From a callback the polling thread itself clears it, and ends after the callback.
                if (thRun != Thread.currentThread()) thRun.join();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            // A later listener gets a new polling thread.
            thRun = null;
        }else if (this.thRun == null){
            this.thRun = new Thread(callbackChecker);
            // The queue id must be assigned before start() so that run() sees it.
            mcbid = assignCBItemIdJNI();
            this.thRun.start();
        }
    }

    public boolean canPause(){
        return true;
    }
    public boolean canSeekBackward(){
        return true;
    }
    public boolean canSeekForward(){
        return true;
    }
    public int getAudioSessionId(){
        return 0;
    }
    public int getBufferPercentage(){
        return 0;
    }
    public int getCurrentPosition(){
        return (int)getCurrentTimeJNI();
    }
    /**
     * Returns the longer of the two tracks' durations. For example, 180000 and 182500 give 182500,
     * and 0 is returned when no track is set.
     */
    public int getDuration(){
        long md = 0, kd = 0;
        if (musicMediaTrack != null) { md = musicMediaTrack.getDuration(); }
        if (karaokeMediaTrack != null) { kd = karaokeMediaTrack.getDuration(); }
        return(int)((md > kd)?md:kd);
    }
    public float getMicIndicatorLevel()
    { return getMicIndicatorLevelJNI(); }
    public float getMicHoldIndicatorLevel()
    { return getMicHoldIndicatorLevelJNI(); }
    public int getMicHoldIndicatorTime()
    { return getMicHoldIndicatorTimeJNI(); }
    public float getMusicIndicatorLevelL()
    { return getMusicIndicatorLevelLJNI(); }
    public float getMusicIndicatorLevelR()
    { return getMusicIndicatorLevelRJNI(); }
    public boolean isPlaying()
    { return isPlayingJNI(); }

    public void pause() {
        debugLog("pause()");
        pauseAllJNI();
    }
    public void seekTo(int msec) {
        debugLog("seekTo("+msec+")");
        seekAllJNI(msec);
    }
    public void start() {
        debugLog("start()");
        // Returns silently when no music track is set, and plays only if audio focus is considered
        // held.
        if (musicMediaTrack == null) return;
        if (_setAudioFocus(true))
        {   playAllJNI();
        }
    }
    public void stop() {
        debugLog("stop()");
        stopAllJNI();
    }

   /* その他のアクタ */
    public void standbyRecording(RecTrackType mode, String filepath, RecTrackFormat format)
    {
        // These fields are read later by the polling thread when the recording-finished event
        // arrives, so changing them before that event changes where and how the file is finished.
        recTrackType = mode;
        recordingFilePath = filepath;
        recTrackFormat = format;
        // キャッシュ側のクリア
        String outpath = recordingCachePath();
        // Deletes any stale cache file so that a leftover from an earlier recording cannot be
        // taken for the new one. The native side always records to this cache path, never directly
        // to filepath.
        File file = new File(outpath);
        file.delete();
        standbyRecordingJNI(mode.ordinal(), outpath);
    }
    public void standbyScoring(boolean mode)
    {   standbyScoringJNI(mode);
    }
    public void prepareToPlay() { prepareToPlayJNI(); }
    public void cancelPrepareToPlay() { cancelPrepareToPlayJNI(); }

    public float getMicVolumeWhileRecording() { return getMicVolumeWhileRecordingJNI(); }
    public void setMicVolumeWhileRecording(float level) { setMicVolumeWhileRecordingJNI(level); }

    /**
     * SDKのエンジンをactiveあるいはdeactiveにします。
     * deactiveにするとマイクをオフにし、オーディオフォーカスを解放し、再生を停止します。
     * @param act active 解除の場合は false
     */
    public void setActive(boolean act){
        // Activation restores the mic state last asked for through setMicOn, so it may request
        // audio focus again.
        if (act) {
            setMicOn(outerMicState);
            setEngineStateJNI(true);
        } else {
            // Turns only the native mic off and leaves outerMicState as it is, so a later
            // setActive(true) turns the mic back on. Steps run in order: mic off, focus released,
            // playback stopped, engine off.
            setMicStateJNI(false);
            _setAudioFocus(false);
            stop();
            setEngineStateJNI(false);
        }
    }

    public void setLatencyOffset(int offset){ setLatencyOffsetJNI(offset); }
    public int getLatencyOffset(){ return getLatencyOffsetJNI(); }

    /**
     * プレイヤーのインスタンスを破棄する
     */
    public void destroy(){
        // Removing the listener first joins the polling thread, unless destroy is called from a
        // callback, so in that case polling has ended before the native engine is destroyed.
        setListener(null);
        musicMediaTrack = null;
        karaokeMediaTrack = null;
        destroySDK();
        // Cleared so that finalize does not destroy the native engine a second time.
        sdkCreated = false;
    }

    /* JNIの設定のインターフェース */
    private static native int createSDK(  int version
                                        , String SDKParam_MODEL
                                        , int samplingRate
                                        , int bufferSamples
                                        , int keyHash);

    /** 解放処理を行います。*/
    private static native void destroySDK();

    /** エンジンを動作させるか否かを設定します。*/
    private static native void setEngineStateJNI(boolean enable);
    /** エンジンの起動状態。  */
    private static native boolean getEngineStateJNI();

    private static native boolean setMusicURIJNI(String path);

    private static native boolean setKaraokeURIJNI(String path);

    private static native boolean setNextMusicURIJNI(String path);

    /** 再生 */
    private static native void playAllJNI();

    /** 一時停止 */
    private static native void pauseAllJNI();

    /** 停止 */
    private static native void stopAllJNI();

    private static native boolean seekAllJNI(long msec);
    private static native boolean resetAllJNI();

    private static native void setEqualizerJNI(float[] eqresp);
    private static native void setEqVolSuppressJNI(float maxvol);

    private static native boolean setMicSampleRateJNI(int samplingRate);

    /**
     * マイクのチャンネル数を設定します
     * @param ch チャンネル数
     */
    private static native boolean setMicChJNI(int ch);

    private static native boolean setOutBufferBlockSizeJNI(int samplesPerBlock);

    private static native boolean setSampleRateJNI(int samplingRate);

    /*マイクOn,Off*/
    private static native boolean setMicStateJNI(boolean s);
    private static native boolean getMicStateJNI();

    /*マスター系*/
    private static native void setMasterVolumeJNI(float vol);
    /*マイクボリューム*/
    private static native void setMicVolumeJNI(float vol);
    /*ミュージックボリューム*/
    private static native void setMusicVolumeJNI(float vol);

    private static native void setMuteJNI(boolean mute);
    private static native void setVocalCancelingJNI(boolean enabled);

    private static native void setVocalMixLevelJNI(float level);

    /*リバーブ*/
    private static native void setReverbJNI(float size,float time,float damp,float erGain,float reverbGain,float level);
    private static native void setReverbTypeJNI(int reverbtype);
    private static native void setMicReverbLevelJNI(float vol);
    private static native void setMusicReverbLevelJNI(float vol);

    private static native float getMasterVolumeJNI();
    private static native float getMicVolumeJNI();
    private static native float getMusicVolumeJNI();
    private static native int getSampleRateJNI();
    private static native float getVocalMixLevelJNI();

    private static native boolean getVocalCancelingJNI();
    private static native int getReverbTypeJNI();
    private static native float getMicReverbLevelJNI();

    private static native float getMusicReverbLevelJNI();

    private static native void setKeyOffsetJNI(int keyoffset);

    private static native int getKeyOffsetJNI();

    private static native void setPlaybackSpeedJNI(float speed);

    private static native float getPlaybackSpeedJNI();

    private static native void setIndicatorJNI(boolean on);

    /* 再生位置 */
    private static native long getCurrentTimeJNI();

    /* レイテンシ補正値 */
    private static native void setLatencyOffsetJNI(int offset);
    private static native int getLatencyOffsetJNI();

    /* 再生状態 */
    private static native boolean isPlayingJNI();

    private static native void standbyRecordingJNI(int recordingtype,String filepath);

    private static native void setTempFilePathJNI(String micropath, String rootpath);

    /* 録音状態 */
    private static native boolean getRecordingStateJNI();

    private static native float getMicVolumeWhileRecordingJNI();
    private static native void setMicVolumeWhileRecordingJNI(float vol);
    private static native float getMicIndicatorLevelJNI();
    private static native float getMicHoldIndicatorLevelJNI();
    private static native int getMicHoldIndicatorTimeJNI();
    private static native float getMusicIndicatorLevelLJNI();
    private static native float getMusicIndicatorLevelRJNI();
    private static native void standbyScoringJNI(boolean on);
    private static native boolean getScoringStateJNI();
    private static native float getScoreJNI();
    private static native float getUnscorableIntervalJNI();

    private static native void prepareToPlayJNI(); 
    private static native void cancelPrepareToPlayJNI();


    /** コールバック項目の取得 */
    private static native int assignCBItemIdJNI();
    private static native int getCBItemCountJNI(int cid);
    private static native boolean getCBItemJNI(int cid, int a[]);


    private static native int getStateJNI();


    private static native int getTrackCountJNI();
    private static native int getDecodeCountJNI();

    private static native boolean fillScoringDisplayInfoJNI(short[] a);

    /**
     * The recording cache sits in the app's external cache directory under a fixed name, so only
     * one recording can be in progress at a time.
     */
    private String recordingCachePath() { return tempFilePath("recordedaudio"); }
    /**
     * Joins with a separator only when neither side has one at the seam. For example, "/cache" +
     * "recordedaudio" gives "/cache/recordedaudio", while "/cache/" gives "/cache/recordedaudio"
     * with no doubled separator.
     */
    private String tempFilePath(String leaf){
        String fss = File.separator; // ファイルパスのディレクトリ区切り文字
        String path = context.getExternalCacheDir().getPath();
        int ln = path.length();
        boolean endsWithSeparator = 0<ln && path.charAt(ln-1) == fss.charAt(0);
        boolean startsWithSeparator = 0<leaf.length() && leaf.charAt(0) == fss.charAt(0);
        path += (endsWithSeparator||startsWithSeparator)? leaf : fss+leaf;
        return path;
    }
    /**
     * Builds the path the same way as tempFilePath, but under the app's external Music files
     * directory.
     */
    private String externalFilePath(String leaf){
        String fss = File.separator; // ファイルパスのディレクトリ区切り文字
        String path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
        int ln = path.length();
        boolean endsWithSeparator = 0<ln && path.charAt(ln-1) == fss.charAt(0);
        boolean startsWithSeparator = 0<leaf.length() && leaf.charAt(0) == fss.charAt(0);
        path += (endsWithSeparator||startsWithSeparator)? leaf : fss+leaf;
        return path;
    }
    // デバッグ出力は無効
    private void debugLog(String s){
    }

    /* Debug用のメソッド */
    /**
     * エンジンの動作状態を設定します
     * @param m boolean 動作状態
     */
    public void debugSetEngineState(boolean m) {
        setEngineStateJNI(m);
    }
    /**
     * エンジンの動作状態を得ます
     * @return boolean 動作状態のフラグ
     */
    public boolean debugGetEngineState() {
        return getEngineStateJNI();
    }

    /**
     * 次に再生する本体トラックを設定します
     * @param s {@link CrMediaTrack}。null で解除します。
     */
    public void debugSetNextMusicTrack(CrMediaTrack s) {
        // Like setMusicTrack, but for the next music track. The reference is kept only so
        // debugGetNextMusicTrack can return it.
        nextMusicMediaTrack = s;
        if (s == null) {
            setNextMusicURIJNI(null);
        } else {
            setNextMusicURIJNI(s.getPath());
        }
    }
    public CrMediaTrack debugGetNextMusicTrack(){
        return nextMusicMediaTrack;
    }

    /**
     *  OutputのBufferブロックサイズを変更します
     * @return boolean 設定の成功、可否フラグ
     */
    public boolean debugSetOutBufferBlockSize(int samplesPerBlock) {
        return setOutBufferBlockSizeJNI(samplesPerBlock);
    }

    /**
     * マイクのサンプリングレートを設定します
     * @return boolean 設定の成功、可否フラグ
     */
    public boolean debugSetMicSampleRate(int sampleRate) {
        return setMicSampleRateJNI(sampleRate);
    }

    /**
     * マイクのチャンネル数を設定します
     * @param ch チャンネル数
     * @return boolean 設定の成功、可否フラグ
     */
    public boolean debugSetMicCh(int ch) {
        return setMicChJNI(ch);
    }

    /**
     * 同期用のオフセットmsecをセットします
     * @param msec
     */
    public void debugSetSyncOffset(long msec)  {
        setSyncOffsetJNI(msec);
    }

    public boolean debugDecodeTrackToPcm(String srcFile, String destFile, int trackIndex)
    {
        return decodeTrackToPcmJNI(srcFile, destFile, trackIndex);
    }

    /**
     * PCMデータのファイルへのキャプチャーを開始します
     * @param fn 生成するファイルのパス
     */
    public void debugStartWriteToFile(String fn, int srcType, int simplePlay){
        startWriteToFileJNI(fn, srcType, simplePlay);
    }

    /**
     * PCMデータのファイルへのキャプチャーを終了します
     */
    public void debugStopWriteToFile(){
        stopWriteToFileJNI();
    }
    /**
     * Passes fixed input and output paths on shared external storage to the native test routine.
     */
    public void debugTestPD(){
        String rawFn, destFn;
        rawFn = "/storage/emulated/0/pd.raw";
        destFn = "/storage/emulated/0/pd.log";
        debugTestPDJNI(rawFn, destFn);
    }

    private static native void setSyncOffsetJNI(long msec);
    private static native boolean decodeTrackToPcmJNI(String srcFile, String destFile, int trackIndex);
    private static native void startWriteToFileJNI(String fn, int srcType, int simplePlay);
    private static native void stopWriteToFileJNI();
    private static native void debugTestPDJNI(String rawFn, String destFn);

}
