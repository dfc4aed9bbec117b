/*
 * Shows a feedback web page inside a WebView, with an action-bar image used as a back button.
 * onCreate builds the page URL from FeedConfig.getFeedbackUrl plus the user's ID, access token and
 * refresh token, taken from PicpalApplication's profile. It then enables JavaScript and loads the
 * page. MyWebViewClient keeps followed links inside the WebView and logs navigation and load
 * errors. The back image hides the keyboard and then finishes, and a solmeraFlurryUtils session
 * runs from onCreate to onDestroy.
 */
package com.solmera.picpal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;

/**
 * FeedbackActivity shows the feedback page in a web view. The activity has only one button which is backbutton.
 */

public class FeedbackActivity extends Activity implements View.OnClickListener
{

    private static final String TAG = "FeedbackActivity";

    /**
     * Reference to this activity, used inside inner classes to build event names from the class's
     * simple name.
     */
    FeedbackActivity myThis;
    RelativeLayout mActionbarLayout;
    ImageView mBackButton;
    public ImageView mActionbarMenu;
    public TextView mActionbarTitle;
    solmeraProfile iUserProfile;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myThis = this;

        // The session opened here is closed in onDestroy, after the ended event is logged.
        solmeraFlurryUtils.startSession(this);
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");

        setContentView(R.layout.activity_feedback);

        webView = (WebView) findViewById(R.id.feedback_view);
        // The action bar's menu image is reused as the back button; onClick matches on its id,
        // actionbar_menu.
        mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
        mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);

        mActionbarTitle.setText(R.string.feedback);
        mBackButton.setImageResource(R.drawable.back);
        mBackButton.setOnClickListener(this);

        // The profile comes from the application object and is assumed non-null, because the next
        // line dereferences it.
        iUserProfile = ((PicpalApplication)getApplicationContext()).getProfileUser();

        Logger.d(TAG, "USer iD " + iUserProfile.getmUserID());
        // Only whether each token is set is logged, not its value.
        Logger.d(TAG, "AccessToken " + (iUserProfile.getAccessToken() != null ? "set" : "null"));
        Logger.d(TAG, "Refresh Token" + (iUserProfile.getRefreshToken() != null ? "set" : "null"));

        // The query is appended to the base URL as written. For example, base B and ID 42 give
        // B?&user_id=42&access_token=<token>&refresh_token=<token>. A null token is concatenated
        // as the text null.
        String feedback_url = FeedConfig.getFeedbackUrl() + "?&user_id=" + iUserProfile.getmUserID() + "&access_token=" + iUserProfile.getAccessToken() + "&refresh_token=" + iUserProfile.getRefreshToken();

        //Open feedback page in webview
        webView.getSettings().setJavaScriptEnabled(true);

        // Set before loadUrl, so the first page's link clicks and errors already go through
        // MyWebViewClient.
        webView.setWebViewClient(new MyWebViewClient());

        webView.loadUrl(feedback_url);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
        solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean lreturn;
        switch(item.getItemId()){
            // The home/up item finishes the activity, just as the back image does.
            case android.R.id.home:
                Logger.d("BackButton", "Back home up is clicked");

                finish();
                lreturn = true;
                break;
            default:
                lreturn = super.onOptionsItemSelected(item);
        }
        return lreturn;
    }

    @Override
    public void onClick(View v)
    {
        // Only the back image is handled; clicks on any other view do nothing.
        switch (v.getId())
        {
            case R.id.actionbar_menu:
                Logger.d(TAG, "Backbutton clicked. finishing activity");
                // Both steps are posted to the main looper in this order, and the looper runs them
                // first-in first-out, so the keyboard is hidden before finish.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        HideKeyBoard();
                    }
                });

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                });
        }

    }

    /**
     * Hides the soft keyboard for this window after checking the window and decor view. Any
     * exception is logged and swallowed, so the separately posted finish still runs.
     */
    private void HideKeyBoard()
    {
        Logger.d(TAG, "HideKeyBoard called");
        try
        {
            if (getWindow() == null)
            {
                Logger.e(TAG, "getWindow is null. Return");
            }
            else if(getWindow().getDecorView() == null)
            {
                Logger.e(TAG, "getDecorView is null");
            }
            else
            {
                // Marks the soft input state as hidden, then asks InputMethodManager to hide input
                // for the decor view's window token. A null token skips the call.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                InputMethodManager lManager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));

                IBinder lBinder = getWindow().getDecorView().getWindowToken();
                if (lManager != null && lBinder != null) {
                    Logger.d(TAG, "lManager is not ");
                    lManager.hideSoftInputFromWindow(lBinder, 0);
                }
            }

        }
        catch(Exception e)
        {
            Logger.e(TAG, "Exception in hidekeyboard()");
            e.printStackTrace();
        }
    }

    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Loading the URL in the same view and returning true keeps each navigation inside the
         * WebView instead of passing it to another app. Each call logs a Feedback URL Loading
         * event.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Logger.d(TAG, "my web view is called");
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Feedback URL Loading");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Feedback URL Loading"), null);

            view.loadUrl(url);
            return true;
        }

        /**
         * On a load error, logs failure events, lets the base class handle the error, and then
         * shows a short toast.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,String failingUrl)
        {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Feedback URL failed to load");
            solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Feedback URL failed to load"), null);

            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(getApplicationContext(), "Error in loading the webpage", Toast.LENGTH_SHORT).show();
        }
    }


}
