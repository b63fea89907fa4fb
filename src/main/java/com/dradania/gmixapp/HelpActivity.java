/*
 * Shows bundled HTML help from the app's assets in a WebView, starting at index.html in the folder
 * named by help_asset_dir_name. Links under the asset help folder stay in the WebView, and any
 * other URL is handed to an external viewer. Back first walks the WebView history and leaves the
 * screen only when there is none, with the slide_out_l_to_r animation.
 */
package com.dradania.gmixapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class HelpActivity extends GMixActivity {
    private final static String BASE_URL = "file:///android_asset/help/";

    private Button mBackButton;
    private Button mWatchButton;
    private WebView mHelpView;

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private final View.OnClickListener mWatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRotarySwSettingsActivity();
        }
    };

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret;
            // Only URLs under BASE_URL are left to the WebView. Any other URL, such as an http
            // link, opens in whichever app handles ACTION_VIEW, and returning true stops the
            // WebView from loading it.
            if (url != null && url.startsWith(BASE_URL)) {
                ret = super.shouldOverrideUrlLoading(view, url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                ret = true;
            }
            return ret;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mBackButton = (Button)findViewById(R.id.button_help_back);
        mWatchButton = (Button)findViewById(R.id.button_help_watch);
        mHelpView = (WebView)findViewById(R.id.webview_help);

        // A wide viewport with overview mode and an initial scale of 1 fits the page to the screen
        // width, and zooming is turned off.
        WebSettings settings = mHelpView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        mHelpView.setInitialScale(1);
        mHelpView.setWebViewClient(mWebViewClient);
        String url = BASE_URL + getString(R.string.help_asset_dir_name) + "/index.html";
        mHelpView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are reattached on each resume because disableUi clears them before navigation.
        mBackButton.setOnClickListener(mBackClickListener);
        mWatchButton.setOnClickListener(mWatchClickListener);
    }

    @Override
    protected void disableUi() {
        mBackButton.setOnClickListener(null);
        mWatchButton.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the help pages first. The base onBackPressed, with its disableUi
        // call, runs only when there is no page history left.
        if (mHelpView.canGoBack()) {
            mHelpView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_l_to_r);
        }
    }
}
