/*
 * Shows one promotion, either inside an embedded web view or by handing a link to another app.
 * onCreate reads two intent extras. A non-empty "promotion_id" builds a promotion page address
 * carrying the profile's user ID and tokens, and loads it in the WebView with JavaScript on.
 * Otherwise "Url" is opened with an ACTION_VIEW intent and the activity finishes. The inner client
 * reports in-page navigations and load errors through the event utilities, back presses walk the
 * WebView history first, and the lifecycle methods open and close the logging session and notify
 * solmeraFacebookUtils.
 */
package com.solmera.picpal.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;

import java.util.HashMap;

import org.json.JSONArray;

public class IndividualPromoActivity extends Activity implements
		View.OnClickListener {
	private WebView webView;
	/**
	 * Set first thing in onCreate, so the inner client and onDestroy can use it for event names.
	 */
	IndividualPromoActivity myThis;
	ImageView mBackButton;
	public ImageView mActionbarMenu;
	public TextView mActionbarTitle;
	solmeraPicpalEngine iEngine;
	private static final String TAG = "IndividualPromotionActivity";
	solmeraProfile iUserProfile;
	RelativeLayout mActionbarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myThis = this;
		solmeraFlurryUtils.startSession(this);
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
				+ ":started");
		setContentView(R.layout.activity_indivisual_promo);
		this.webView = (WebView) findViewById(R.id.promo_view);
		// The view with id actionbar_menu acts as the back button; onClick matches this id.
		mBackButton = (ImageView) findViewById(R.id.actionbar_menu);
		mActionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		mActionbarLayout = (RelativeLayout) findViewById(R.id.actionbar_layout);

		mActionbarTitle.setText(R.string.promo);

		String lPromotionID = getIntent().getStringExtra("promotion_id");
		String lUrl = getIntent().getStringExtra("Url");
		mBackButton.setImageResource(R.drawable.back);
		mBackButton.setOnClickListener(this);

		iEngine = solmeraPicpalEngine.getInstance(this);
		iUserProfile = ((PicpalApplication) this.getApplicationContext())
				.getProfileUser();

		String lPromotionUrl;

		if ((lPromotionID == null || lPromotionID.isEmpty()) && lUrl == null) {
			Logger.d(TAG, "Both lPromotionID and lUrl are null. Return");
			return;
		} else if (lPromotionID != null && !lPromotionID.isEmpty()) {
			Logger.d(TAG,
					"lPromotionID is not emtpry. Assinging url to promotioniD");
			// Uri.encode keeps the ID as a single path segment, so "a b/c" becomes "a%20b%2Fc".
			lPromotionUrl = FeedConfig.getPromotionUrl() + "/" + Uri.encode(lPromotionID)
					+ "?&user_id=" + iUserProfile.getmUserID()
					+ "&access_token=" + iUserProfile.getAccessToken()
					+ "&refresh_token=" + iUserProfile.getRefreshToken();
			
			webView.getSettings().setJavaScriptEnabled(true);
			// The client is attached before loading, so later link taps and load errors on this
			// page reach MyWebViewClient.
			MyWebViewClient lWebClient = new MyWebViewClient();
			webView.setWebViewClient(lWebClient);
			webView.loadUrl(lPromotionUrl);
		} else {
			Logger.d(TAG, "ID is empty. Directly assigning url");
			try {
				// lUrl is non-null here, because a null Url with an empty ID already returned
				// above.
				Intent lBrowserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(lUrl));
				startActivity(lBrowserIntent);
				// Finishing means returning from the other app skips this otherwise empty screen.
				this.finish();
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"Error in loading the webpage", Toast.LENGTH_SHORT)
						.show();
				this.finish();
				
			}

		}
	}

	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d(TAG, "my web view is called");
			// Reflective onResume call; any failure is ignored
			try {
				WebView.class.getMethod("onResume").invoke(view);
			} catch (Exception e) {
			}
			HashMap<String, String> lPromoParams = new HashMap<String, String>();
			lPromoParams.put("URL", url);
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
					+ ":IndividualPromo started", lPromoParams);
			// The map holds one pair, "URL" to the link, and is converted to JSON for addEvent.
			JSONArray lEventArray = solmeraGenericUtils.generateJSONArrayFromHashmap(lPromoParams);
			Logger.d(TAG, "lEventArray: " + lEventArray.toString());
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":IndividualPromo started"), lEventArray);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName()
					+ ":IndividualPromo failed to load");
			solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":IndividualPromo failed to load"), null);

			super.onReceivedError(view, errorCode, description, failingUrl);
			// Posting to the main looper makes sure the toast is shown on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Error in loading the webpage", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_menu:
                Logger.d(TAG, "Backbutton clicked. finishing activity");
                this.finish();
                break;
            default:
                break;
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
		// The end event is logged before endSession, matching the startSession call in onCreate.
		solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_indivisual_promo, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up item closes the activity like the action bar back button.
            case android.R.id.home:
                Logger.d("BackButton", "Back home up is clicked");
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed() {
		// Steps back through pages visited inside the web view before leaving the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so each resume has a matching pause.
        solmeraFacebookUtils.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        solmeraFacebookUtils.deactivateApp(this);
    }
    
}
