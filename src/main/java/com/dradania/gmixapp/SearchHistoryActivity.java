/*
 * Lists past searches through SearchListAdapter in history mode and reuses SearchActivity's static
 * dialog and purchase-link helpers for row taps, keeping the open dialog in mDialog. The result
 * tells the caller which exit was taken: RESULT_OK, set on every resume, for back, and
 * RESULT_CANCELED for back-to-top, which SearchActivity turns into a search cancel. onResume
 * restores the listeners that disableUi removes.
 */
package com.dradania.gmixapp;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class SearchHistoryActivity extends GMixActivity {
    private Button mBackButton;
    private Button mBackToTopButton;
    private ListView mList;

    private SearchListAdapter mListAdapter;
    private Dialog mDialog;
    private Handler mHandler;

    /**
     * Goes through onBackPressed so the slide animation is applied and the result stays RESULT_OK.
     */
    private final View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * RESULT_CANCELED makes SearchActivity's onActivityResult cancel its search.
     */
    private final View.OnClickListener mBackToTopButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
        }
    };

    /**
     * Same flow as SearchActivity's row handler: close any open dialog, then build and show a new
     * one.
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

                    String url = ((TextView)v).getHint().toString();
                    SearchActivity.visitPurchaseLink(getApplicationContext(), url, mHandler);
                }
            };

            AppDb.SearchResultItem item = (AppDb.SearchResultItem)mListAdapter.getItem(
                    position);
            mDialog = SearchActivity.createSongDetailsDialog(SearchHistoryActivity.this, item,
                    closeListener, visitPurchaseLinkListener);
            mDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_history);
        mHandler = new Handler();
        mBackButton = (Button)findViewById(R.id.button_search_history_back);
        mBackToTopButton = (Button)findViewById(R.id.button_search_history_back_to_top);

        mBackButton.setOnClickListener(mBackButtonClickListener);
        mBackToTopButton.setOnClickListener(mBackToTopButtonClickListener);

        mList = (ListView)findViewById(R.id.list_search_history_list);

        mListAdapter = new SearchListAdapter(getApplicationContext(), mHandler);
        // The display mode is set once here; onResume only refreshes.
        mListAdapter.setDisplayParams(SearchListAdapter.HISTORY_LIST_PARAMS);

        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(mListItemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume, so an ordinary back reports RESULT_OK.
        setResult(RESULT_OK);
        mListAdapter.refresh();
        mBackButton.setOnClickListener(mBackButtonClickListener);
        mBackToTopButton.setOnClickListener(mBackToTopButtonClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No details dialog stays open while the screen is hidden.
        closeDialog();
    }

    @Override
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
        mBackToTopButton.setOnClickListener(null);
    }

    /**
     * The null check makes repeated calls, from the dialog's own listeners and from onPause,
     * harmless.
     */
    private synchronized void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
    }
}
