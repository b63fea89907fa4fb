package com.dradania.gmixapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Xml;

import com.miderio.android.sdk.v1.AudioRecordFactory;
import com.miderio.android.sdk.v1.MusicSearch;
import com.miderio.android.sdk.v1.MusicSearchException;
import com.miderio.android.sdk.v1.MusicSearchFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for controlling search process.
 */
class MusicSearcher {
    private static final String CATEGORY = "SEARCH";
    
    // state
    /** current processes are canceled. */
    public static final int STATE_STAND_BY = 0;
    /** recording and waiting for server result. */
    public static final int STATE_RECORDING = 1;
    /** waiting for server result. */
    public static final int STATE_SEARCHING = 2;
    /** search finished successfully. */
    public static final int STATE_FINISHED = 3;
    /** some error occurred during search. */
    public static final int STATE_ERROR = 4;
    
    // error
    /** successful. */
    public static final int ERR_NONE = 0;
    /** search canceled. */
    public static final int ERR_CANCEL = -1;
    /** unable to connect server or failed to record wave. */
    public static final int ERR_NETWORK = -2;
    /** server returned no result. */
    public static final int ERR_NO_RESULT = -3;
    /** timed out. */
    public static final int ERR_TIMED_OUT = -4;
    
    /** Listener interface for receiving searcher results. */
    public interface MusicSearcherListener {
        /**
         * Called when the music searcher initialized and ready to start.
         */
        void onReady();
        /**
         * Called when the music searcher started recording.
         */
        void onRecordStart();
        /** Called when the music searcher started searching. */
        void onSearchStart();
        /** Called when the music searching process completed successfully. */
        void onComplete(String result);
        /** 
         * Called when the music search failed.
         * @param error error code. see values of ERR_ flag.
         */
        void onError(int error);
    }
    
    
    /**
     * This stays null if the URI cannot be built; the factory in the constructor then receives
     * that null.
     */
    private static final URI MUSIC_SEARCH_ENDPOINT;
    static {
        URI u = null;
        try {
            u = new URI("http", null, "search.midomi.com", 443, "/v2/", "method=search&type=identify", null);
        } catch(URISyntaxException e) {
            LogUtil.assertDebug(false, "failed to build endpoint URI");
        }
        MUSIC_SEARCH_ENDPOINT = u;
    }
    
    private static final String SOUND_HOUND_APP_NUMBER = "YOUR_MIDERIO_APP_NUMBER";
    private static final String MUSIC_SEARCH_USER_AGENT_FORMAT = "AppNumber=%s AppVerison=%s COUNTRY=%s LANG=%s DEV=%s UID=%s PLATFORM=android";
    private static final String MUSIC_SEARCH_USER_AGENT_TMP = "AppNumber=500 AppVersion=1.0.0 COUNTRY=us UID=0000000000000000 LANG=en_US";
    /**
     * 20 * 1000 = 20000 ms, so 20 seconds. It is counted from the start of recording.
     */
    private static final long TIMEOUT_DELAY = 20 * 1000;
    
    private static final String PURCHASE_LINK_TAG = "buy_link";
    private static final String PURCHASE_LINK_ATTR = "url";
    
    private static final String XML_TAG_TRACK = "track";
    private static final String XML_ATTR_SONG_TITLE = "track_name";
    private static final String XML_ATTR_ALBUM = "album_name";
    private static final String XML_ATTR_ARTIST = "artist_name";
    private static final String XML_ATTR_PURCHASE_URL = "purchase_url";
    
    /** MusicSearcherListener listener */
    private MusicSearcherListener mListener;
    
    private final Context mContext;
    private int mSearchState = STATE_STAND_BY;
    private int mLastErr;
    private String mLastResult;
    private MusicSearchFactory mMusicSearchFactory;
    private MusicSearch mMusicSearch;
    private AudioRecord mAudioRecord;
    private final String mCountry;
    private final String mLang;
    private Timer mTimeoutTimer;
    
    /**
     * Results and errors are kept only while a search is in progress. One that arrives after
     * cancel, timeout or reset finds the state already ERROR or STAND_BY and is dropped. The state
     * is checked under the lock that cancel and reset hold, so one arriving during them waits.
     */
    private final MusicSearch.MusicSearchListener mMusicSearchListener = new MusicSearch.MusicSearchListener() {

        @Override
        public void onSearchComplete(String searchResultXml) {
            synchronized (MusicSearcher.this) {
                if (mSearchState == STATE_RECORDING || mSearchState == STATE_SEARCHING) {
                    LogUtil.v(CATEGORY, "*** search result ***");
                    LogUtil.v(CATEGORY, searchResultXml);
                    LogUtil.v(CATEGORY, "*********************");
                    mLastResult = searchResultXml;
                    changeSearchState(STATE_FINISHED);
                }
            }
        }
        
        @Override
        public void onSearchError(Exception e) {
            LogUtil.w(CATEGORY, "failed to search", e);
            synchronized (MusicSearcher.this) {
                if (mSearchState == STATE_RECORDING || mSearchState == STATE_SEARCHING) {
                    mLastErr = ERR_NETWORK;
                    changeSearchState(STATE_ERROR);
                }
            }
        }
    };
    
    /** Initialize MusicSearcher. */
    public MusicSearcher(Context context) {
        // Country and language are read from the default locale once, here. A locale change
        // afterwards is not picked up by this object. For en_US, mCountry is "us" and mLang is
        // "en_US".
        mContext = context;
        Locale loc = Locale.getDefault();
        mCountry = loc.getCountry().toLowerCase();
        mLang = loc.getLanguage() + "_" + loc.getCountry();
        String userAgent = getUserAgent(mContext);
        LogUtil.d(CATEGORY, "initialize MusicSearchFactory user agent: " + userAgent);
        mMusicSearchFactory = new MusicSearchFactory(MUSIC_SEARCH_ENDPOINT, userAgent);
    }
    
    /** Set MusicSearcherListener listener */
    public void setMusicSearcherListener(MusicSearcherListener listener) {
        mListener = listener;
    }
    
    /** 
     * Destroy this object.
     * Call this method when you want to discard the object or end the application.
     */
    public void destroy() {
        // Stopping the timer first means it cannot fire into a state that is being torn down.
        // cancel() then aborts any running search before the recorder is released.
        cancelTimeout();
        cancel();
        if (mMusicSearch != null) {
            mAudioRecord.release();
            mMusicSearch = null;
            mAudioRecord = null;
            LogUtil.d(CATEGORY, "music search aborted");
        }
    }
    
    /**
     * Start recording and searching.
     * The search result will be notified to the listener when search is completed.
     */
    public synchronized void start() {
        // Calls made while RECORDING or SEARCHING are ignored. After FINISHED or ERROR, the detour
        // through STAND_BY releases the previous MusicSearch and AudioRecord. startRecordingState
        // expects both to be null.
        switch (mSearchState) {
        case STATE_STAND_BY:
            changeSearchState(STATE_RECORDING);
            break;
        case STATE_FINISHED:
        case STATE_ERROR:
            changeSearchState(STATE_STAND_BY);
            changeSearchState(STATE_RECORDING);
            break;
        }
    }
    
    /** 
     * Stop recording.
     * This effective only when the searching state is STATE_RECORDING.
     */
    public synchronized void stop() {
        // Entering SEARCHING cancels the timeout, so the 20 s limit applies only to the recording
        // phase. If stopRecording fails, the state goes back to STAND_BY.
        if (mSearchState == STATE_RECORDING) {
            try {
                mMusicSearch.stopRecording();
                changeSearchState(STATE_SEARCHING);
            } catch (MusicSearchException e) {
                reset();
            }
        }
    }
    
    /** Get the current state. */
    public synchronized int getSearchState() {
        return mSearchState;
    }
    
    /** Cancel if in search. */
    public synchronized void cancel() {
        // Only an active search is aborted. The listener then gets onError(ERR_CANCEL), and in any
        // other state nothing happens.
        if (mSearchState == STATE_RECORDING || mSearchState == STATE_SEARCHING) {
            // A recorder that failed to open leaves no search to abort.
            if (mMusicSearch != null) {
                mMusicSearch.abort();
            }
            mLastErr = ERR_CANCEL;
            changeSearchState(STATE_ERROR);
        }
    }

    /** Reset the state into initial state. */
    public synchronized void reset() {
        // When a search is active, the listener sees onError(ERR_CANCEL) followed by onReady.
        cancel();
        changeSearchState(STATE_STAND_BY);
    }
    
    /** 
     * Get country code to specify the search parameter. 
     */
    public String getSearchCountry() {
        return mCountry;
    }
    
    /** 
     * Get language to specify the search parameter. 
     */

    public String getSearchLang() {
        return mLang;
    }
    
    /** 
     * Returns user agent used for api connection 
     * @param context Context
     * @return String final user agent
     */
    public static String getUserAgent(Context context) {
        String country;
        String lang;
        String appVersion;
        String dev;
        String uid;

        Locale loc = Locale.getDefault();
        country = loc.getCountry().toLowerCase();
        lang = loc.getLanguage() + "_" + loc.getCountry();

        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(CATEGORY, "failed to retrieve package info", e);
        }
        appVersion = packageinfo.versionName;
        
        dev = Build.MODEL;
        uid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        LogUtil.d(CATEGORY, "uid: " + uid);
        // The arguments fill the placeholders in order: app number, app version, country,
        // language, device model, ANDROID_ID.
        return String.format(MUSIC_SEARCH_USER_AGENT_FORMAT, SOUND_HOUND_APP_NUMBER, appVersion, country,lang, dev, uid);
    }
    
    /**
     * A Timer cannot be rescheduled after cancel(), so every run creates a fresh one and discards
     * the previous one.
     */
    private synchronized void startTimeoutTimer() {
        cancelTimeout();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(CATEGORY, "music search timed out");
                // This runs on the Timer's own thread, so listener callbacks raised by a timeout
                // arrive on that thread. The state is checked and changed under the lock that
                // stop, cancel and reset hold.
                synchronized (MusicSearcher.this) {
                    if (mSearchState == STATE_RECORDING
                            || mSearchState == STATE_SEARCHING) {
                        mMusicSearch.abort();
                        mLastErr = ERR_TIMED_OUT;
                        changeSearchState(STATE_ERROR);
                    }
                }
            }
        };
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(task, TIMEOUT_DELAY);
    }
    
    private synchronized void cancelTimeout() {
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer = null;
        }
    }
    
    /**
     * The lock is held while the listener runs. Java monitors are reentrant, so a transition
     * started from inside a state handler, such as reset() on a recording failure, does not
     * deadlock.
     */
    private synchronized void changeSearchState(int newState) {
        mSearchState = newState;
        startState();
    }
    
    /**
     * The state's own setup runs before the listener is told, so the listener always sees
     * resources already acquired or released.
     */
    private void startState() {
        switch (mSearchState) {
        case STATE_STAND_BY:
            startStandByState();
            if(mListener!=null) mListener.onReady();
            break;
        case STATE_RECORDING:
            startRecordingState();
            // A recorder that failed to start has already gone back to STAND_BY through reset().
            if(mListener!=null && mSearchState == STATE_RECORDING) mListener.onRecordStart();
            break;
        case STATE_SEARCHING:
            startSearchState();
            if(mListener!=null) mListener.onSearchStart();
            break;
        case STATE_FINISHED:
            startFinishState();
            if(mListener!=null) mListener.onComplete(mLastResult);
            break;
        case STATE_ERROR:
            startErrorState();
            if(mListener!=null) mListener.onError(mLastErr);
            break;
        default:
             break;
        }
    }
    
    private void startStandByState() {
        // Abort comes before release, so the search stops using the recorder before the recorder
        // is freed. The last error and result are cleared so a new run starts empty.
        if (mMusicSearch != null) {
            mMusicSearch.abort();
            mAudioRecord.release();
            mMusicSearch = null;
            mAudioRecord = null;
        }
        mLastErr = ERR_NONE;
        mLastResult = null;
    }
    
    private void startRecordingState() {
        LogUtil.assertDebug(mMusicSearch == null, "MusicSearch is non null");
        LogUtil.assertDebug(mAudioRecord == null, "AudioRecord is non null");
        // The timer is started only after search() succeeds. A failure to create the recorder or
        // the search falls back to STAND_BY through reset().
        cancelTimeout();
        try {
            mAudioRecord = AudioRecordFactory.newInstance();
            mMusicSearch = mMusicSearchFactory.newMusicSearch(mContext, mAudioRecord);
            mMusicSearch.setMusicSearchListener(mMusicSearchListener);
            mMusicSearch.search();
            startTimeoutTimer();
        } catch (AudioRecordFactory.AudioRecordException e) {
            LogUtil.w(CATEGORY, "failed to start recording", e);
            reset();
        } catch (MusicSearchException e) {
            LogUtil.w(CATEGORY, "failed to start recording", e);
            reset();
        }
        
    }
    
    private void startSearchState() {
        cancelTimeout();
    }
    
    private void startFinishState() {
        cancelTimeout();
    }
    
    private void startErrorState() {
        cancelTimeout();   
    }
    
    
    /**
     * Parse program's purchasing url out of an XML search result.
     *
     * @return the returned URL for purchasing the song, or null if this wasn't
     *      parsable.
     */
    public static String parsePurchaseUrlXml(String resultXml) {
        // Returns the url attribute of the first buy_link element that has one. A buy_link without
        // url is passed over and the scan goes on. Matching of the tag name is case-sensitive
        // here, unlike "track". Null input, no match and parse errors all return null.
        if (resultXml != null) {
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(resultXml));

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG
                            && PURCHASE_LINK_TAG.equals(parser.getName())) {

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (PURCHASE_LINK_ATTR.equals(parser.getAttributeName(i))) {
                                return parser.getAttributeValue(i);
                            }
                        }
                    }

                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                LogUtil.w(CATEGORY, "failed to parse result XML", e);
            } catch (IOException e) {
                LogUtil.w(CATEGORY, "failed to parse result XML", e);
            }
        }

        return null;
    }
    
    /**
     * Parse an XML search result into a List of SearchResultItem objects.
     *
     * @param resultXml The XML returned from MusicSearch
     * @param dst The list to add the results to
     * @return True if successfully parsed results; false otherwise
     */
    public static boolean parseSearchResultXml(String resultXml,
            List<AppDb.SearchResultItem> dst, long searchDate, String searchCountry, String searchLang) {
        boolean success = false;

        // dst is cleared before parsing. If parsing fails halfway, dst keeps the tracks read so
        // far and false is returned. A document with no tracks still returns true with dst empty.
        if (resultXml != null && dst != null) {
            dst.clear();
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new StringReader(resultXml));
                while (findNextTrack(parser)) {
                    AppDb.SearchResultItem item = parseOneTrack(parser);
                    // Tracks without a track_name are skipped. Every kept item is stamped with the
                    // same date, country and language.
                    if(item != null) {
                        item.mSearchDate = searchDate;
                        item.mSearchCountry = searchCountry;
                        item.mSearchLang = searchLang;
                        dst.add(item);
                    }
                    // This moves past the current track START_TAG. Without it, findNextTrack would
                    // stop on the same tag again and the loop would never end.
                    parser.next();
                }

                success = true;
            } catch (XmlPullParserException e) {
                LogUtil.w(CATEGORY, "failed to parse result XML", e);
            } catch (IOException e) {
                LogUtil.w(CATEGORY, "failed to parse result XML", e);
            }
        }

        return success;
    }

    /**
     * Move parser until a START_TAG for a new track is located. This will return
     * when a START_TAG is found *and* it's a new specific track. All new
     * tracks are found with this gets called repeatedly.
     *
     * @return true if a new track was found, false if no more were found and this just
     *      hit the end of the document
     */
    private static boolean findNextTrack(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Leaves the parser on the matching START_TAG without consuming it, so parseOneTrack can
        // read its attributes. The tag name is compared case-insensitively.
        boolean foundTrack = false;
        int event = parser.getEventType();
        while (!foundTrack && event != XmlPullParser.END_DOCUMENT) {

            if (event == XmlPullParser.START_TAG) {
                foundTrack = parser.getName().equalsIgnoreCase(XML_TAG_TRACK);
            }

            if (!foundTrack) {
                parser.next();
                event = parser.getEventType();
            }
        }
        return foundTrack;
    }

    /**
     * Parse the next track from the XML
     *
     * @param parser A XmlPullParser that has already been found to be at a track
     * @return the track parsed or null if there was an error
     * @throws XmlPullParserException
     */
    private static AppDb.SearchResultItem parseOneTrack(XmlPullParser parser) throws XmlPullParserException {
        AppDb.SearchResultItem item = null;
        if (parser.getEventType() == XmlPullParser.START_TAG
                && parser.getName().equalsIgnoreCase(XML_TAG_TRACK)) {
            // Only attributes are read; child elements are not. A repeated attribute name keeps
            // its last value.
            LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();

            int count = parser.getAttributeCount();
            for (int i = 0; i < count; i++) {
                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }

            String trackName = attrs.get(XML_ATTR_SONG_TITLE);
            // An empty or missing track_name yields null. A missing album, artist or purchase URL
            // leaves that field null.
            if(trackName != null && trackName.length() > 0) {
                item = new AppDb.SearchResultItem();
                item.mSongTitle = trackName; 
                item.mAlbum = attrs.get(XML_ATTR_ALBUM);
                item.mArtist = attrs.get(XML_ATTR_ARTIST);
                item.mPurchaseUrl = attrs.get(XML_ATTR_PURCHASE_URL);
            }
        }

        return item;

    }
    
    
}
