/*
 * Drives the music-recognition screen. Buttons and the search icon ask mService to start, stop or
 * cancel a search. Every callback from the base activity (onGMixServiceConnected and the
 * onMusicSearch* methods) ends in updateView, which reads the service's current search state and
 * reconfigures the list adapter and top-frame widgets to match. mLastErr keeps the latest error
 * code so a timed-out search is drawn as finished rather than stand-by. Row taps open a details
 * dialog from the static createSongDetailsDialog, and visitPurchaseLink resolves its purchase link
 * on a background thread; SearchHistoryActivity reuses both statics. An intent extra can ask for a
 * search to start on resume, which waits until the service connects.
 */
package com.dradania.gmixapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gmixapp.view.SearchProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.AllClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SearchActivity extends GMixActivity {
    /**
     * Log category passed to every LogUtil call here, including those from the background thread
     * in visitPurchaseLink.
     */
    private static final String CATEGORY_ = "SEARCH";

    /**
     * Intent extra key: when true, a search starts once the service is connected; onResume
     * overwrites it with false so it fires once per intent.
     */
    static final String KEY_START_SEARCH_ON_RESUME = "start_search_on_resume";

    /**
     * Only the back button sets RESULT_CANCEL_SEARCH; onResume sets RESULT_STAY, so leaving
     * through the system back key reports RESULT_STAY.
     */
    static final int RESULT_CANCEL_SEARCH = RESULT_CANCELED;
    static final int RESULT_STAY = RESULT_OK;

    /**
     * Request code for SearchHistoryActivity, matched in onActivityResult.
     */
    private static final int REQUEST_SHOW_HISTORY = 1;

    private Button mButtonTopFrameLong;
    private Button mButtonTopFrameLeft;
    private Button mButtonTopFrameRight;
    private Button mButtonBottom;
    private ListView mList;
    private TextView mListCaption;
    private TextView mTopFrameCaption;
    private Button mButtonBack;
    private ImageView mStartSearchImage;
    private SearchProgressView mProgressView;

    private SearchListAdapter mListAdapter;
    private Dialog mDialog;
    private Handler mHandler;
    /**
     * Pending auto-start, set from the intent extra in onResume and cleared in onPause, in
     * disableUi and in onGMixServiceConnected just before the start is attempted.
     */
    private boolean mStartSearchOnConnected;
    /**
     * Last code from onMusicSearchError, reset to ERR_NONE when a new search starts; updateView
     * reads it only in STATE_ERROR.
     */
    private int mLastErr;
    private Tracker mTracker;

    /**
     * Reports an explicit back-out so the caller can tell it apart from RESULT_STAY, then slides
     * the screen out.
     */
    private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCEL_SEARCH);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out);
        }
    };

    /**
     * The history screen's result comes back to onActivityResult under REQUEST_SHOW_HISTORY.
     */
    private final View.OnClickListener mBottomButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), SearchHistoryActivity.class);
            startActivityForResult(intent, REQUEST_SHOW_HISTORY);
            overridePendingTransition(R.anim.slide_in_r_to_l, R.anim.stay);
        }
    };

    /**
     * One button with two roles: showRecordingView labels it finish and a tap stops recording,
     * while showFinishView labels it next search and a tap starts a new search; in any other state
     * a tap does nothing.
     */
    private final View.OnClickListener mTopFrameLeftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // 1: recording in progress, 3/4: search finished or ended with an error
                switch (mService.getMusicSearchState()) {
                case MusicSearcher.STATE_RECORDING:
                    mService.stopMusicSearch();
                    break;
                case MusicSearcher.STATE_FINISHED:
                case MusicSearcher.STATE_ERROR:
                    mService.startMusicSearch();
                    break;
                }
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY_, "failed to start", e);
            }
        }
    };

    /**
     * Visible only in the recording and finish layouts.
     */
    private final View.OnClickListener mTopFrameRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mService.cancelMusicSearch();
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY_, "failed to cancel search", e);
            }
        }
    };

    /**
     * Shared by the long top button and the search icon, which only the stand-by layout shows.
     */
    private final View.OnClickListener mStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                mService.startMusicSearch();
            } catch (RemoteException e) {
                LogUtil.w(CATEGORY_, "failed to start search", e);
            }
        }
    };

    /**
     * Dismissing any open dialog first keeps at most one details dialog in mDialog before a new
     * one is built for the tapped row.
     */
    private final AdapterView.OnItemClickListener mListItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            closeDialog();

            View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            };
            View.OnClickListener visitPurchaseLinkListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();

                    // v is the purchase TextView, which createSongDetailsDialog passes through; it
                    // attaches that click handler only when the URL is non-null.
                    String url = ((TextView)v).getHint().toString();
                    visitPurchaseLink(getApplicationContext(), url, mHandler);
                }
            };

            AppDb.SearchResultItem item = (AppDb.SearchResultItem)mListAdapter.getItem(
                    position);
            mDialog = createSongDetailsDialog(SearchActivity.this, item, closeListener,
                    visitPurchaseLinkListener);
            mDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        GMixApplication application = (GMixApplication)getApplication();
        // Used in onResume to send a screen-view hit each time the screen is shown.
        mTracker = application.getDefaultTracker();

        ((GMixApplication)getApplication()).setSearchActivityVisible(false);

        // Created on the main thread, so it posts back to the UI thread; the adapter and
        // visitPurchaseLink use it for that.
        mHandler = new Handler();

        mButtonTopFrameLong = (Button)findViewById(R.id.button_search_topframe_longbutton);

        mButtonTopFrameLeft = (Button)findViewById(R.id.button_search_topframe_leftbutton);
        mButtonTopFrameRight = (Button)findViewById(R.id.button_search_topframe_rightbutton);
        mListCaption = (TextView)findViewById(R.id.text_search_list_caption);
        mList = (ListView)findViewById(R.id.list_search_list);
        mButtonBottom = (Button)findViewById(R.id.button_search_bottombutton);
        mTopFrameCaption = (TextView)findViewById(R.id.text_search_topframe_result);
        mButtonBack = (Button)findViewById(R.id.button_search_back);

        // These bindings are repeated in onResume because disableUi sets them to null.
        mButtonTopFrameLong.setOnClickListener(mStartClickListener);
        mButtonTopFrameLeft.setOnClickListener(mTopFrameLeftClickListener);
        mButtonTopFrameRight.setOnClickListener(mTopFrameRightClickListener);
        mButtonBottom.setOnClickListener(mBottomButtonClickListener);

        mListAdapter = new SearchListAdapter(getApplicationContext(), mHandler);
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(mListItemClickListener);

        mButtonBack.setOnClickListener(mBackButtonClickListener);

        mStartSearchImage = (ImageView)findViewById(R.id.image_search_topframe_search);
        mStartSearchImage.setOnClickListener(mStartClickListener);

        mProgressView = (SearchProgressView)findViewById(R.id.progress_search);

        // Black text shadow on the result caption; radius and x/y offsets come from dimension
        // resources.
        mTopFrameCaption.setShadowLayer(getResources().getDimension(
                R.dimen.search_topframe_caption_result_text_shadow_r_width),
                getResources().getDimension(
                R.dimen.search_topframe_caption_result_text_shadow_width),
                getResources().getDimension(
                R.dimen.search_topframe_caption_result_text_shadow_height),
                Color.BLACK);
    }

    /**
     * The flag is read before super.onResume; if mService is still null, updateView does nothing
     * and onGMixServiceConnected refreshes later.
     */
    @Override
    protected void onResume() {
        ((GMixApplication)getApplication()).setSearchActivityVisible(true);

        mTracker.setScreenName("Search");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mStartSearchOnConnected = getIntent().getBooleanExtra(KEY_START_SEARCH_ON_RESUME, false);
        // Consuming the extra on the same intent stops a later resume, such as returning from the
        // history screen, from starting a second search.
        getIntent().putExtra(KEY_START_SEARCH_ON_RESUME, false);
        super.onResume();
        // Reset on every resume, so the default outcome is RESULT_STAY until the back button
        // replaces it.
        setResult(RESULT_STAY);
        updateView();

        // Rebinds each listener that disableUi detached, so the controls work again after being
        // disabled.
        mButtonTopFrameLong.setOnClickListener(mStartClickListener);
        mButtonTopFrameLeft.setOnClickListener(mTopFrameLeftClickListener);
        mButtonTopFrameRight.setOnClickListener(mTopFrameRightClickListener);
        mButtonBottom.setOnClickListener(mBottomButtonClickListener);
        mButtonBack.setOnClickListener(mBackButtonClickListener);
        mStartSearchImage.setOnClickListener(mStartClickListener);
    }

    /**
     * Hiding the screen cancels any search in progress and drops a pending auto-start; mService is
     * checked because it may not be connected yet.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeDialog();
        mStartSearchOnConnected = false;
        if (mService != null) {
            try {
                mService.cancelMusicSearch();
            } catch (RemoteException e) {
                LogUtil.i(CATEGORY_, "failed to stop music search");
            }
        }
        ((GMixApplication)getApplication()).setSearchActivityVisible(false);
    }

    /**
     * Detaches every button and icon listener and drops a pending auto-start; onResume reattaches
     * them. The list's item listener is left in place.
     */
    @Override
    protected void disableUi() {
        mStartSearchOnConnected = false;
        mButtonTopFrameLong.setOnClickListener(null);
        mButtonTopFrameLeft.setOnClickListener(null);
        mButtonTopFrameRight.setOnClickListener(null);
        mButtonBottom.setOnClickListener(null);
        mButtonBack.setOnClickListener(null);
        mStartSearchImage.setOnClickListener(null);
    }

    /**
     * A search started here ignores any extras on the new intent; getIntent() keeps returning the
     * original intent for onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            mService.startMusicSearch();
        } catch (RemoteException e) {
            LogUtil.i(CATEGORY_, "failed to start music search");
        }
    }

    /**
     * Any other request code goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_SHOW_HISTORY:
            // the history screen returns RESULT_CANCELED when going back to the top
            if (resultCode == RESULT_CANCELED) {
                try {
                    mService.cancelMusicSearch();
                } catch (RemoteException e) {
                    LogUtil.w(CATEGORY_, "failed to reset search", e);
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The view is refreshed from the service state before the pending start is used; the flag is
     * cleared before the call, so a failed start is not retried.
     */
    @Override
    protected void onGMixServiceConnected() {
        super.onGMixServiceConnected();
        updateView();
        if (mStartSearchOnConnected) {
            mStartSearchOnConnected = false;
            try {
                mService.startMusicSearch();
            } catch (RemoteException e) {
                LogUtil.i(CATEGORY_, "failed to start music search");
            }
        }
    }

    /**
     * First chooses the adapter mode, then refreshes the adapter and picks the layout. Example:
     * STATE_ERROR with ERR_NETWORK gives the recent list and stand-by layout, while STATE_ERROR
     * with ERR_TIMED_OUT gives the result list and finish layout. It does nothing while mService
     * is null, and a RemoteException leaves the view as it was.
     */
    private void updateView() {
        try {
            if (mService != null) {
                int state = mService.getMusicSearchState();
                // error -4 in state 4 is still shown like a finished search
                if (state == MusicSearcher.STATE_FINISHED) {
                    mListAdapter.setDisplayParams(SearchListAdapter.RESULT_LIST_PARAMS);
                } else if (state == MusicSearcher.STATE_ERROR) {
                    if (mLastErr == MusicSearcher.ERR_TIMED_OUT) {
                        mListAdapter.setDisplayParams(SearchListAdapter.RESULT_LIST_PARAMS);
                    } else {
                        mListAdapter.setDisplayParams(SearchListAdapter.RECENT_LIST_PARAMS);
                    }
                } else {
                    mListAdapter.setDisplayParams(SearchListAdapter.RECENT_LIST_PARAMS);
                }
                // Refresh is issued before showFinishView reads mListAdapter.getCount() to choose
                // its caption.
                mListAdapter.refresh();

                // A state not listed here leaves the layout unchanged.
                switch (state) {
                case MusicSearcher.STATE_STAND_BY:
                    showStandByView();
                    break;
                case MusicSearcher.STATE_RECORDING:
                    showRecordingView();
                    break;
                case MusicSearcher.STATE_SEARCHING:
                    showSearchView();
                    break;
                case MusicSearcher.STATE_FINISHED:
                    showFinishView();
                    break;
                case MusicSearcher.STATE_ERROR:
                    if (mLastErr == MusicSearcher.ERR_TIMED_OUT) {
                        showFinishView();
                    } else {
                        showStandByView();
                    }
                    break;
                }
            }
        } catch (RemoteException e) {

        }
    }

    @Override
    protected void onMusicSearchReady() {
        updateView();
    }

    @Override
    protected void onMusicSearchRecordingStart() {
        updateView();
    }

    @Override
    protected void onMusicSearchStart() {
        // Clearing the error makes an earlier timeout stop steering a later STATE_ERROR toward the
        // finish layout.
        mLastErr = MusicSearcher.ERR_NONE;
        updateView();
    }

    @Override
    protected void onMusicSearchComplete(long date) {
        // The adapter gets the completion date before updateView refreshes it.
        mListAdapter.setLastSearchDate(date);
        updateView();
    }

    @Override
    protected void onMusicSearchError(int err) {
        // Stored before updateView, which reads it to choose the layout; a network error also
        // shows a dialog.
        mLastErr = err;
        updateView();

        if (err == MusicSearcher.ERR_NETWORK) {
            showMessageDialog(DialogType.NETWORK_UNAVAILABLE);
        }
    }

    /**
     * Only the long button and the search icon invite action; the list caption shows history.
     */
    private void showStandByView() {
        mButtonTopFrameLong.setVisibility(View.VISIBLE);
        mButtonTopFrameLeft.setVisibility(View.INVISIBLE);
        mButtonTopFrameRight.setVisibility(View.INVISIBLE);
        mButtonBottom.setText(R.string.search_more);
        mListCaption.setText(R.string.search_history);
        mStartSearchImage.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);

        mListCaption.setTextColor(getResources().getColor(R.color.search_list_caption_history));
        mTopFrameCaption.setVisibility(View.INVISIBLE);
    }

    private void showRecordingView() {
        mButtonTopFrameLong.setVisibility(View.INVISIBLE);
        mButtonTopFrameLeft.setVisibility(View.VISIBLE);
        mButtonTopFrameLeft.setEnabled(true);
        mButtonTopFrameLeft.setText(R.string.common_finish);
        mButtonTopFrameRight.setVisibility(View.VISIBLE);
        mButtonBottom.setText(R.string.search_more);
        mListCaption.setText(R.string.search_history);
        mStartSearchImage.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.VISIBLE);

        mListCaption.setTextColor(getResources().getColor(R.color.search_list_caption_history));
        mTopFrameCaption.setVisibility(View.INVISIBLE);

        // Clears the date that onMusicSearchComplete gave the adapter.
        mListAdapter.setLastSearchDate(SearchListAdapter.CLEAR_LAST_SEARCH_DATE);
    }

    /**
     * Changes only the left button's enabled state and the caption color; every other widget keeps
     * what the previous layout set.
     */
    private void showSearchView() {
        mButtonTopFrameLeft.setEnabled(false);
        mListCaption.setTextColor(getResources().getColor(R.color.title));
    }

    private void showFinishView() {
        mButtonTopFrameLong.setVisibility(View.INVISIBLE);
        mButtonTopFrameLeft.setVisibility(View.VISIBLE);
        mButtonTopFrameLeft.setEnabled(true);
        mButtonTopFrameLeft.setText(R.string.search_next_search);
        mButtonTopFrameRight.setVisibility(View.VISIBLE);
        mButtonBottom.setText(R.string.search_history_list);
        mListCaption.setText(R.string.search_results);
        mStartSearchImage.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);

        mListCaption.setTextColor(getResources().getColor(R.color.search_list_caption_results));
        // With 0 rows the caption reads not-found, and with 1 or more it reads found.
        if (mListAdapter.getCount() > 0) {
            mTopFrameCaption.setText(R.string.search_topframe_result_found);
        } else {
            mTopFrameCaption.setText(R.string.search_topframe_result_not_found);
        }
        mTopFrameCaption.setVisibility(View.VISIBLE);
    }

    /**
     * The null check makes repeat calls harmless. A purchase tap calls closeDialog through
     * onCloseListener and again in the visit listener, and the second call finds mDialog null.
     */
    private synchronized void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Builds but does not show the dialog. The back image, the purchase text and cancelling the
     * dialog all route to onCloseListener, and both listeners may be null. The purchase text is
     * disabled, with no click handler, when the item has no purchase URL.
     */
    static Dialog createSongDetailsDialog(Context context, AppDb.SearchResultItem songItem,
            final View.OnClickListener onCloseListener,
            final View.OnClickListener onVisitPurchaseListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_search_song_details,
                null);

        TextView song = (TextView)dialogView.findViewById(R.id.text_search_details_song);
        song.setText(songItem.mSongTitle);

        TextView album = (TextView)dialogView.findViewById(R.id.text_search_details_album);
        album.setText(songItem.mAlbum);

        TextView artist = (TextView)dialogView.findViewById(R.id.text_search_details_artist);
        artist.setText(songItem.mArtist);

        View view = dialogView.findViewById(R.id.image_search_details_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseListener != null) {
                    // Passes null as the view; the close listeners in both activities ignore their
                    // argument.
                    onCloseListener.onClick(null);
                }
            }
        });

        TextView purchase = (TextView)dialogView.findViewById(R.id.text_search_details_purchase);
        final String url = songItem.mPurchaseUrl;
        purchase.setEnabled(url != null);
        if (url != null) {
            // the purchase URL is carried in the hint and read back by the click listener
            purchase.setHint(url);
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCloseListener != null) {
                        // The close runs first, then the visit listener gets the purchase view so
                        // it can read the URL from its hint.
                        onCloseListener.onClick(null);
                    }
                    if (onVisitPurchaseListener != null) {
                        onVisitPurchaseListener.onClick(v);
                    }
                }
            });
        }

        // Cancelling, for example with the back key, routes to the same close listener as the back
        // image.
        return new AlertDialog.Builder(context).setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCloseListener != null) {
                            onCloseListener.onClick(null);
                        }
                    }
                }).create();
    }

    /**
     * Null or empty URLs are ignored. Otherwise a new thread GETs the URL with the app's user
     * agent. On HTTP 200 it parses the body as purchase XML, and it opens either the parsed URL or
     * the original one with ACTION_VIEW, posted to handler.
     */
    static void visitPurchaseLink(final Context context, final String url, final Handler handler) {
        if (url != null && url.length() > 0) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    String purchaseUrl = null;
                    try {
                        LogUtil.d(CATEGORY_, "retrieving purchase URL");
                        String agent = MusicSearcher.getUserAgent(context);
                        HttpClient http = new DefaultHttpClient();
                        HttpGet method = new HttpGet(url);
                        // Sends the user agent from MusicSearcher.getUserAgent with the request.
                        http.getParams().setParameter(AllClientPNames.USER_AGENT, agent);
                        HttpResponse resp = http.execute(method);
                        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            LogUtil.d(CATEGORY_, "parsing purchase XML");
                            // Reads the whole response body into a string before parsing.
                            String xml = EntityUtils.toString(resp.getEntity());
                            purchaseUrl = MusicSearcher.parsePurchaseUrlXml(xml);
                        } else {
                            LogUtil.i(CATEGORY_, "failed to retrieve purchase URL");
                        }
                        http.getConnectionManager().shutdown();
                    } catch (IOException e) {
                        LogUtil.i(CATEGORY_, "failed to resolve purchase link");
                    }

                    // fall back to the original link if no purchase URL could be resolved
                    final String s = (purchaseUrl != null ? purchaseUrl : url);
                    // The activity is started on the handler's thread rather than the worker
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                            // NEW_TASK is needed because callers pass the application context,
                            // which cannot start an activity without it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                }
            }, SearchActivity.class.getCanonicalName() + "_resolve_purchase_url_"
                    + System.currentTimeMillis());
            th.start();
        }
    }

    /**
     * Only adds the slide-out animation; the result stays RESULT_STAY from onResume.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out);
    }
}
