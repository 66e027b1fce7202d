/*
 * Shows the terms and conditions page from AppConstant.URL_TERM_CONDITION in a WebView, with a
 * spinner until the page finishes. An "isBackPress" argument decides whether the left header
 * button goes back or opens the sliding menu. The WebView is paused, resumed and destroyed along
 * with the fragment.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.util.ConnectionDetector;

@EFragment(R.layout.screen_about)
public class ConditionScreen extends FragmentScreen {
    @ViewById(R.id.webView)
    WebView webView;
    @ViewById(R.id.imvHeaderLeft)
    ImageView imvHeaderLeft;
    @ViewById(R.id.imvHeaderRight)
    ImageView imvHeaderRight;
    @ViewById
    ProgressBar progressBar;

    boolean isBackPress;

    @AfterViews
    void setupUI() {
        startWebView(AppConstant.URL_TERM_CONDITION);
        // With no arguments or no "isBackPress" key, the screen stays in menu mode.
        if (getArguments() != null && getArguments().containsKey("isBackPress")) {
            isBackPress = getArguments().getBoolean("isBackPress");
        } else {
            isBackPress = false;
        }
        // Back mode swaps in the back icon and hides the search button. INVISIBLE keeps its space
        // in the header layout.
        if (isBackPress) {
            imvHeaderLeft.setImageResource(R.drawable.ic_back);
            imvHeaderRight.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Each resume marks the condition entry as focused in the slide menu.
        mContext.slideMenuScreen.setFocusMenu(getString(R.string.menu_condition));
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    private void startWebView(String url) {
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {}

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden once loading ends. If the device then reports no internet
                // connection, the WebView itself is hidden.
                progressBar.setVisibility(View.GONE);
                ConnectionDetector connection = new ConnectionDetector(mContext);
                if (!connection.isConnectingToInternet()) {
                    webView.setVisibility(View.GONE);
                }
            }
        });
        // JavaScript is enabled before loadUrl so the page's scripts can run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Click(R.id.imvHeaderLeft)
    void doMenu() {
        if (isBackPress) {
            onBackPress();
        } else {
            mContext.onOpenSlidingMenu();
        }
    }

    @Click(R.id.imvHeaderRight)
    void doSearch() {
        mContext.pushFragment(new SearchScreen_(), true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the WebView when the fragment is destroyed, guarded against a null view.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView along with the fragment, and onResume resumes it.
        if (webView != null) {
            webView.onPause();
        }
    }
}
