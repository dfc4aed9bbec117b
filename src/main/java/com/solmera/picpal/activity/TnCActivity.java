/*
 * Displays the terms page from a fixed address in a WebView, with a back arrow in a custom action
 * bar. On Lollipop and newer it turns the status bar black. Links followed on the page load in the
 * same view, and each link or load error is recorded as an analytics event. An analytics session
 * runs from onCreate to onDestroy.
 */
package com.solmera.picpal.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

public class TnCActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "WebActivity";
    Button Accept,Cancel;
    private WebView webView;
    /**
     * Read once in onCreate; because it is public static, a new value takes effect only for
     * activities created after it is set.
     */
    public static String term_url = "http://legal-pages.example/legal.html";
    TnCActivity myThis;
    public ImageView mActionbarMenu;
    public TextView mActionbarTitle;
    ImageView mBackButton;
    RelativeLayout mActionbarLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myThis = this;
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

        setContentView(R.layout.activity_web);

        // Runs after the content view is set but before the page starts loading.
        changeStatusBarColor();

        webView = (WebView) findViewById(R.id.terms_view);

        mBackButton =  (ImageView) findViewById(R.id.actionbar_menu);

        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionbarLayout = (RelativeLayout)findViewById(R.id.actionbar_layout);
        mActionbarTitle.setText(R.string.terms);
        mBackButton.setImageResource(R.drawable.back);

        mBackButton.setOnClickListener(this);

        // The terms page is loaded with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Without this client, tapped links would be handed to an external browser instead of
        // loading in this view.
        webView.setWebViewClient(new MyWebViewClient());

        webView.loadUrl(term_url);

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean lresult = false;
        switch (item.getItemId()) {
            // The Up button closes the screen, like the back arrow handled in onClick.
            case android.R.id.home:
                Logger.d("BackButton","Back home up is clicked");
                finish();
                lresult = true;
                break;
            default:
                lresult =  super.onOptionsItemSelected(item);
                break;
        }

        return lresult;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.actionbar_menu :
                Logger.d(TAG, "Backbutton clicked. finishing activity");
                finish();
                break;
            default :
                break;
        }
    }

    /**
     * The lint suppression covers setStatusBarColor, which runs only behind the SDK check below.
     */
    @SuppressLint("NewApi")
    private void changeStatusBarColor()
    {
        Logger.d(TAG,"changeStatusBarColor()++");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Logger.d(TAG,"android version is greater than Lo");
            Window window = getWindow();
            // setStatusBarColor has an effect only when the window draws system bar backgrounds
            // and the translucent status flag is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.black));
        }
        Logger.d(TAG,"changeStatusBarColor()--");
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":TnC visited");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":TnC visited"),null);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":TnC page could not load");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":TnC page could not load"),null);
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(getApplicationContext(),"Error in loading the webpage",Toast.LENGTH_SHORT).show();
        }
    }
}
