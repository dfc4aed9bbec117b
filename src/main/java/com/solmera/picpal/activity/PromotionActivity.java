/*
 * Shows a promotions web page for the signed-in user inside a WebView with an action-bar back
 * button. onCreate reads the user profile from the application, adds the user ID and tokens to the
 * promotion list URL as query parameters, and loads that URL. MyWebViewClient keeps every link
 * inside the same WebView and reports page starts and load failures as analytics events. The
 * hardware back key steps back through the web history before it closes the screen. A Flurry
 * session opens in onCreate and closes in onDestroy, so those two calls stay paired.
 */
package com.solmera.picpal.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

/**
 * Class to handle the display of promotions in a web view.
 */
public class PromotionActivity extends GroupieBaseActivity implements View.OnClickListener {
    private static final String TAG = "PromotionActivity";
    private WebView webView;
    ImageView mBackButton;
    // Provide access to engine APIs
    solmeraPicpalEngine iEngine;
    // profile details of the user
    solmeraProfile iUserProfile;
    /**
     * Reference to this activity, used by the inner WebViewClient to build event names from the
     * activity's simple class name.
     */
    PromotionActivity myThis;

    public ImageView mActionbarMenu;
    public TextView mActionbarTitle;
    RelativeLayout mActionbarLayout;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        myThis = this;
        // Starts the analytics session that onDestroy ends; the ":started" and ":ended" events
        // bracket the screen's lifetime.
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

        setContentView(R.layout.activity_promotion);
        webView = (WebView) findViewById(R.id.promo_view);

        // The actionbar_menu view is used as a back button: its image becomes the back drawable,
        // and onClick matches the same id to close the screen.
        mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);
        mActionbarTitle.setText(R.string.promo);

        mBackButton.setImageResource(R.drawable.back);
        mBackButton.setOnClickListener(this);

        // Get the engine and the user profile
        iEngine = solmeraPicpalEngine.getInstance(this);
        // The URL below reads three values from this profile, so a profile must already be set on
        // the application when the screen opens.
        iUserProfile = ((PicpalApplication) getApplicationContext()).getProfileUser();
        // create a volley handler for requests
        solmeraVolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
        // build the promotion page url for this user
        String promotion_url = FeedConfig.getPromotionListUrl()  + "?&user_id=" +iUserProfile.getmUserID() + "&access_token="+ iUserProfile.getAccessToken()
                + "&refresh_token="+iUserProfile.getRefreshToken();
        // The URL is the feed base followed by
        // "?&user_id=<id>&access_token=<token>&refresh_token=<token>", and the values are appended
        // as-is.
        Logger.d(TAG,"My user id"+iUserProfile.getmUserID());
        WebSettings lSettings = webView.getSettings();
        lSettings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21 (Lollipop), which is why the method carries
        // @SuppressLint("NewApi"); older devices keep the WebView default.
        if (solmeraGenericUtils.getOSVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            lSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Without this client, link taps could open outside the app; the client loads them in this
        // view instead.
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(promotion_url);
    }

    // Handle the success response
    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d("Response" , response.toString());
            }
        };
    }

    // Handle the error response
    public Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Error from server response", Toast.LENGTH_SHORT).show();
                Logger.d(TAG, "Error.Response" + error.toString());
                Logger.d(TAG, "VerifiyResponse with Error");
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_menu:


                Logger.d(TAG,"Backbutton clicked. finishing activity");

                // finish() is posted to the main looper, so it runs as a later message instead of
                // inside the click callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first undoes in-page navigation; only when the WebView has no history left does the
        // default handling close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {

            super.onBackPressed();
        }
    }
    /**
     * Handles each navigation and load error of the promotion WebView, logging both to Flurry and
     * Adjust under fixed event names.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG,"my web view is called");
            try {
                // Calls WebView.onResume through reflection on every navigation; any exception is
                // swallowed, so a missing or failing method does not stop the load.
                WebView.class.getMethod("onResume").invoke(view);
            } catch (Exception e) {
            }
            // This event fires on each link the user follows, so the "Promo page started" count
            // includes in-page navigations and not only the first load.
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Promo page started");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Promo page started"), null);
            view.loadUrl(url);
            // Returning true after loading the URL here means the system does no further handling
            // of this navigation.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Promo page could not load");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Promo page could not load"), null);
            // The error event is logged before the superclass call, and a toast is shown for every
            // error the WebView reports.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(getApplicationContext(),"Error in loading the webpage",Toast.LENGTH_SHORT).show();
        }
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
        // Closes the analytics session opened in onCreate, after the ":ended" event is logged.
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_promotion, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; Home/Up finishes the activity.
        switch (item.getItemId()) {
            // The Home/Up item finishes at once, unlike the action-bar image button, which posts
            // its finish.
            case android.R.id.home:
                Logger.d("BackButton", "Back home up is clicked");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
