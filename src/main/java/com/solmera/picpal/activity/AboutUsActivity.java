/*
 * Shows an about page in a WebView under a custom action bar whose back image closes the screen.
 * onCreate builds the page address from the number FeedConfig returns, opens an analytics session,
 * wires the views and starts loading. The nested client keeps followed links inside the same
 * WebView and reports navigation and load errors to the two analytics helpers. The back key first
 * walks the WebView's history before leaving, and onDestroy closes the session opened in onCreate.
 */
package com.solmera.picpal.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraServices.SocketConnectionService;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

public class AboutUsActivity extends GroupieBaseActivity implements View.OnClickListener{

    private static String TAG = AboutUsActivity.class.getSimpleName();
    AboutUsActivity myThis;
    RelativeLayout mActionbarLayout;
    ImageView mBackButton;
    TextView mActionbarTitle;
    public SocketConnectionService mService;
    SocketConnectionService.LocalBinder mSocketBinder;

    private WebView webView;
    private String about_url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThis = this;
        // The file name ends with the value of FeedConfig.getAboutVersionNumber, so a different
        // number loads a different page from the same folder.
        about_url = "https://photo-app.example/about/android/about_" + FeedConfig.getAboutVersionNumber(AboutUsActivity.this)+".html";

        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"started");
        setContentView(R.layout.activity_about_us);
        
        webView = (WebView) findViewById(R.id.about_view);
        mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);

        mActionbarTitle.setText(R.string.about);
        mBackButton.setImageResource(R.drawable.back);

        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, a tapped link would be handed to an outside browser; this client keeps
        // navigation in this view and adds the analytics hooks.
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(about_url);

        mBackButton.setOnClickListener(this);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"AboutView viewed");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AboutView viewed"),null);
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"AboutView load error");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":AboutView load error"),null);
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A toast appears for every error the WebView reports, so a page with several failing
            // resources can show it more than once.
            Toast.makeText(getApplicationContext(), "Error in loading the webpage", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action Bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.d(TAG,"Back home up is clicked");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages opened inside the WebView and only finishes the activity once
        // no history is left.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Only the action bar back image is registered with this listener, so other ids fall
        // through doing nothing.
        switch(v.getId())
        {
            case R.id.actionbar_menu:
            {
                Logger.d(TAG,"Backbutton clicked. finishing activity");
                finish();
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The end event is logged before the session is closed so that it is still recorded within
        // it.
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":" +"ended");
        solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }
}
