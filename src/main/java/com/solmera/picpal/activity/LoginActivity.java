/*
 * Collects a country, phone number and profile name, checks and normalizes them, asks the user to
 * confirm the number, and posts it to the login endpoint before moving on to VerificationActivity.
 * On creation it fetches the country list from the server, or uses the built-in list when offline
 * or when the reply cannot be parsed. The chosen entry is kept only as the text of mCountry, and
 * login() parses it back into a dialling code. The flow is login(), then showDialogue(), then
 * sendNumberToServer(), then one of the two Volley listeners; fields set earlier in that chain are
 * read by the later steps.
 */
package com.solmera.picpal.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraFacebookUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener{

    // *****************************Common Members*****************************
    private static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
    private static final String FACEBOOK_PERMISSION = "publish_stream";
    /**
     * Static and filled from the invite_msg string resource in onCreate, so it is null until an
     * instance has been created.
     */
    private static String MSG;
    PicpalApplication globalContext;
    SharedPreferences mAppInfo;
    private static String TAG = "LoginActivity";
    /**
     * Delay in milliseconds that showLogo waits before hiding the splash layout; 3000 means three
     * seconds.
     */
    public static long SPLASH_DELAY = 3000;
    SharedPreferences profileFile;
    SharedPreferences mProfileFile;
    EditText mProfileName, mPhoneNumber;
    ImageView mButton;
    ArrayList<String> mCountriesList;
    LoginActivity myThis = this;
    TextView mCountry;
    RelativeLayout mMainLayout;
    String mSelectedCountry=null;
    /**
     * Filled in sendNumberToServer: mDiallingCode holds the digits after the plus sign, and
     * mEnteredNumber holds those digits followed by the phone number. The request parameters and
     * the success listener both read them.
     */
    String mDiallingCode, mEnteredNumber, mAccountName = null;
    String APP_INFO = "AppInfo";

    /**
     * Reset on every login() attempt, so a country chosen earlier does not keep the ten-digit rule
     * in force.
     */
    private boolean mIsAmericanCountriesSelected = false;

    String APP_NAME;
    Dialog mCountryCodeDialog=null;
    Dialog phoneNumberConfirmationDialog=null;
        TextView mTerms;
        CheckBox mCheckAgreed;
        ProgressBar mProgress;
        ImageView mFirstIndicator, mSecondIndicator, mThirdIndicator;

    ProgressDialog mCountriesListProgress;

    /**
     * Maps a dialling code without its plus sign (for example "91") to the region code that
     * PhoneNumberUtil.parse expects.
     */
    private HashMap<String, String> mIsoCodeMap;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContext=(PicpalApplication)this.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE; mProfileFile below opens the same "UserProfile" file.
        profileFile=this.getSharedPreferences("UserProfile", 0);
        mAppInfo=this.getSharedPreferences(APP_INFO,0);
        APP_NAME = getResources().getString(R.string.app_name);
    setContentView(R.layout.activity_login);

    // *****************************Preference bundle and UI Members init*****************************
    RelativeLayout layout=(RelativeLayout)findViewById(R.id.splash_layout_parent);
    mFirstIndicator = (ImageView)findViewById(R.id.login_countrycode_indicator);
    mSecondIndicator = (ImageView)findViewById(R.id.login_phone_number_indicator);
    mThirdIndicator = (ImageView)findViewById(R.id.login_username_indicator); 
    mCountry= (TextView)findViewById(R.id.country_code);
    mPhoneNumber= (EditText)findViewById(R.id.phone_number);
    mButton=(ImageView)findViewById(R.id.continue_button);
    mProfileName=(EditText)findViewById(R.id.login_profile_name);
    mProgress=(ProgressBar)findViewById(R.id.premain_progress);
    mTerms= (TextView)findViewById(R.id.terms);
    mCheckAgreed=(CheckBox)findViewById(R.id.agree_check);
    mProfileFile=this.getSharedPreferences("UserProfile",0);
    mMainLayout = (RelativeLayout)findViewById(R.id.login_layout);
    // Must be loaded before login() runs, because login() looks up the region for the selected
    // dialling code here.
    mIsoCodeMap = solmeraGenericUtils.getCountryCodeToIsoList(this);
    
    // *****************************Preference bundle and UI Members init ends here*****************************

    // *****************************Get the user-profile name from google account*****************************
    String AccountName=getProfileName();
    // Prefills the name only when a Google account exists and its name yields a part before the
    // "@".
    if (AccountName!=null){
        mProfileName.setText(AccountName);
    }
    // *****************************User-profile name from google account ends here*****************************

    // *****************************Show keyboard for the number field and show the countries list*****************************
    mPhoneNumber.requestFocus();
    showKeyboard(mPhoneNumber);
        
    // The progress dialog stays up until the country list is ready, whether it arrives from the
    // network, from the fallback or after a failed request.
    showLoadingCountriesProgressBar();
    getCountriesCode();
    // When the request goes out, getCountriesCode returns before any reply, so mCountriesList is
    // still null and the listeners sort it and close the dialog later. Only the offline path fills
    // the list at once, and then it is sorted and the dialog closed here.
    if (mCountriesList != null) {
        solmeraGenericUtils.sortCountriesList(mCountriesList);
        dismissCoutriesListProgressBar();
    }
    
    // The three touch listeners only move the field indicators; mCountry also gets a click
    // listener that opens the country dialog.
    mPhoneNumber.setOnTouchListener(this);
    mProfileName.setOnTouchListener(this);
        mTerms.setOnClickListener(this);
        mCheckAgreed.setOnCheckedChangeListener(this);
    mCountry.setOnTouchListener(this);
    mCountry.setOnClickListener(this);
    mButton.setOnClickListener(this);
    mMainLayout.setOnClickListener(this);
    MSG  = getResources().getString(R.string.invite_msg);
        // *****************************Hooks created and launched*****************************
}

    // *****************************Country dropdown and selection listener*****************************
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Only logs the choice; the country used by login() comes from the list dialog's item
         // click, not from this callback.
         String selectedCountry = (String) parent.getItemAtPosition(position);
         if (selectedCountry==null){
             Logger.e(TAG, "Couldn't get the selected country");
         }
         else {
             Logger.i(TAG, "Selected county is "+selectedCountry);
         }
    }
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // *****************************onClick overriden method*****************************
    public void onClick(View v) {
        // One handler serves the activity's own views and the close icon inside the country
        // dialog, which registers this activity as its listener.
        switch (v.getId()) {
        case R.id.login_layout:
                hideKeyboard(mMainLayout);
                break;
        case R.id.country_code:
            hideKeyboard(mMainLayout);
            showCountriesListDialog();
                break;
        case R.id.terms:
            startAboutUsActivity();
                break;
        case R.id.continue_button:
            login();
                break;
        // This id belongs to the country dialog's close icon, so mCountryCodeDialog is not null
        // when this case is reached.
        case R.id.login_countries_list_close:
            mCountryCodeDialog.dismiss();
        break;
            default:
                    break;
        }

    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touched field makes its own indicator visible and hides the other two.
        switch (v.getId()) {
        case R.id.country_code:
            Logger.d("Login", "country code selection field touched");
            showIndicator(mFirstIndicator, mSecondIndicator, mThirdIndicator);
            break;
        case R.id.phone_number:
            Logger.d("Login", "Phone number field touched");
            showIndicator(mSecondIndicator, mThirdIndicator,mFirstIndicator);
            break;
        case R.id.login_profile_name:
            Logger.d("Login", "profile name field touched");
            showIndicator(mThirdIndicator, mSecondIndicator,mFirstIndicator);
            break;
        default:
            break;
        }
        // Returning false leaves the event unconsumed, so focus changes, typing and mCountry's
        // click listener still work after the indicator is updated.
        return false;
    }
    /**
     * Shows the indicator of the currently active field and hides the other two
     * */
    private void showIndicator(ImageView firstIndicator, ImageView secondIndicator, ImageView thirdIndicator) {
            // Only the first argument is made visible; the order of the second and third does not
            // matter.
            firstIndicator.setVisibility(View.VISIBLE);
            secondIndicator.setVisibility(View.INVISIBLE);
            thirdIndicator.setVisibility(View.INVISIBLE);
    }
    private void showCountriesListDialog(){
        // A dialog that is already open is closed first, so only one country dialog is on screen
        // and the field points at the current one.
        if(mCountryCodeDialog!=null && mCountryCodeDialog.isShowing()){
            mCountryCodeDialog.dismiss();
        }
        Logger.d("Login", "Countries list dialog is showing");
        mCountryCodeDialog = new Dialog(this,R.style.DialogSlideUpAnimation);
        mCountryCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCountryCodeDialog.setContentView(R.layout.country_code_dialog);
        ImageView dialogClose=(ImageView)mCountryCodeDialog.findViewById(R.id.login_countries_list_close);
        dialogClose.setOnClickListener(this);
        ListView countriesList = (ListView)mCountryCodeDialog.findViewById(R.id.login_countries_list);
        // The adapter wraps mCountriesList itself, so the dialog shows whatever list the network
        // reply or the fallback has put there by the time it opens.
        countriesList.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.userlist_item, mCountriesList));
        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The full entry text, such as "India(+91)", becomes mCountry's text, and login()
				// later parses the dialling code out of it.
				mCountry.setText(mCountriesList.get(arg2));
                if (mCountryCodeDialog != null) {
                    mCountryCodeDialog.dismiss();
                }
			}
        });
        mCountryCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mCountryCodeDialog.show();
        // Copies the window's current attributes so that only width and height change when they
        // are written back below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();    
        Window window = mCountryCodeDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
    /**
     * Moves the dialog's window to the bottom of the screen and clears the dim-behind flag, so the
     * content behind it stays undimmed.
     */
    private void putDialogAtBottom(Dialog dlg) {
        Window window = dlg.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }
    private void goToVerificationActivity(){
        // Starts VerificationActivity without the phoneNumber extra that the success listener
        // adds.
        Intent verificationIntent = new Intent(this, VerificationActivity.class);
        startActivity(verificationIntent);
    }
    private void login() {
        // The terms checkbox must be ticked before any field is checked; it can be ticked by hand
        // or by TnCActivity returning RESULT_OK.
        if(!mCheckAgreed.isChecked()){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.agreement_accept), Toast.LENGTH_SHORT).show();
            hideKeyboard(mMainLayout);
        return;
        }
        String ProfileName = mProfileName.getText().toString();
            // Both the phone and name fields must be non-empty; when either is empty, both hints
            // are tinted and the toast is shown.
            if(mPhoneNumber.getText().toString().isEmpty()||ProfileName.isEmpty()){
                mPhoneNumber.setHintTextColor(Color.parseColor("#30FF0000"));
                mProfileName.setHintTextColor(Color.parseColor("#30FF0000"));
            Toast.makeText(getApplicationContext(), R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            }
            else{
            if(mCountry.getText().length()==0){
                Toast.makeText(getApplicationContext(), R.string.no_countries_selected, Toast.LENGTH_SHORT).show();
            }
            else{
                mSelectedCountry = mCountry.getText().toString();
                mIsAmericanCountriesSelected = false;
                // Matching is a substring test on the entry text, so any entry containing "USA" or
                // "Canada" turns on the ten-digit rule below.
                if(mSelectedCountry.contains("USA")||mSelectedCountry.contains("Canada")){
                    Logger.d(TAG, "Either USA or Canada is selected"); 
                    mIsAmericanCountriesSelected = true;
                }
                int slDgt;
                int fnDgt;
                String isoCode;
                try{
                	// Takes the text between the plus sign and the last character. For
                	// "India(+91)", indexOf("+") is 6 and the length minus one is 9, so
                	// substring(7, 9) gives "91", which is the key used in mIsoCodeMap.
                	slDgt = mSelectedCountry.indexOf("+");
                	fnDgt = mSelectedCountry.length()-1;
                	isoCode = mSelectedCountry.substring(slDgt+1, fnDgt);
                }catch(Exception abc){
                	abc.printStackTrace();
                	Logger.e("Login", "iso code index exception");
                	Toast.makeText(getApplicationContext(), R.string.no_countries_selected, Toast.LENGTH_SHORT).show();
                	return;
                }
                
                String CountryCode;
                try{
                	// Takes everything from the opening parenthesis, for example "(+91)". With no
                	// parenthesis indexOf returns -1, substring throws, and the catch shows the
                	// toast and stops.
                	slDgt = mSelectedCountry.indexOf("(");
                	CountryCode = mSelectedCountry.substring(slDgt);
                }catch(Exception abc){
                	abc.printStackTrace();
                	Logger.e("Login", "country code index exception");
                	Toast.makeText(getApplicationContext(), R.string.no_countries_selected, Toast.LENGTH_SHORT).show(); 
                	return;
                }
                String phone = mPhoneNumber.getText().toString();
                // Counts characters as typed, so for these countries exactly ten characters are
                // needed before the number reaches the parser.
                if(mIsAmericanCountriesSelected && phone.length()!=10){
                    Logger.d(TAG, "Entered digit is not equal to 10");
                    // 10 digit is must for USA phone number. Inform the user to enter 10 digit number
                    Toast.makeText(this, R.string.enter_valid_number,
                            Toast.LENGTH_SHORT).show();
                } else{
                    //show confirmation dialog            
                    String iso = mIsoCodeMap.get(isoCode);
                    // This one fixed number is not run through the parser and is passed on exactly
                    // as entered.
                    if (!phone.equals("0000000001")) {
                     // Obtain an instance of a Phone number utility class
                     PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                     try {
                    	 // to parse iso code to get compatible phone number
                          Phonenumber.PhoneNumber phoneNum = phoneUtil.parse(phone, iso);
                          // getNationalNumber returns a long, so the rebuilt string drops the
                          // country prefix and any leading zeros the user typed.
                          phone = "" + phoneNum.getNationalNumber();
                      } catch (NumberParseException e) {
                    	  // invalid phone number. Further exception handling can be done here
                        Toast.makeText(getApplicationContext(), R.string.invalid_number,
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        return;
                     }
                  }
                    // The first argument pairs the parenthesised code with the number; the second,
                    // the bare national number, is the one later sent to the server.
                    showDialogue(CountryCode+" "+phone, phone);
                }
            }
        }
    }
    private void showDialogue(String phoneNumberWithCountryCode, final String phoneNumber) {
        // custom dialog
        phoneNumberConfirmationDialog = new Dialog(this);
        phoneNumberConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        phoneNumberConfirmationDialog.setContentView(R.layout.login_phone_number_alert);
        TextView selectedPhoneNumber = (TextView) phoneNumberConfirmationDialog.findViewById(R.id.invite_all_friends_body);
        // The message shows only the national number, without the country code.
        selectedPhoneNumber.setText(getResources().getString(R.string.login_phone_number_alert_body)+" "+phoneNumber+" via SMS");
        // set the custom dialog components - text, image and button
        TextView btnChange = (TextView) phoneNumberConfirmationDialog.findViewById(R.id.login_alert_change);
        btnChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Change only closes the dialog, leaving the fields as they were so the user can
				// edit and tap continue again.
				phoneNumberConfirmationDialog.cancel();	
			}
        });
        TextView btnYes = (TextView) phoneNumberConfirmationDialog.findViewById(R.id.login_alert_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed before the request is queued; the visible mProgress bar is
				// the only sign that a request is in flight.
				phoneNumberConfirmationDialog.cancel();
                sendNumberToServer(phoneNumber);
                hideKeyboard(mMainLayout);
			}
        });
        phoneNumberConfirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        phoneNumberConfirmationDialog.show();
    }
    private void sendNumberToServer(String phoneNumber) {
        // When offline, nothing is queued and only a toast is shown; the progress bar stays as it
        // was.
        if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext())){
            mProgress.setVisibility(View.VISIBLE);
            RequestQueue lQueue = solmeraVolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
            // Re-derives the dialling code from mSelectedCountry, which login() set just before
            // the dialog. For "India(+91)" and phone "9876543210", mDiallingCode is "91" and
            // mEnteredNumber is "919876543210".
            mDiallingCode = mSelectedCountry.substring(mSelectedCountry.indexOf("+") + 1,mSelectedCountry.length() - 1);
            mEnteredNumber = mDiallingCode+phoneNumber;
            Logger.i("Phone", mEnteredNumber);
            Logger.d(TAG,"Just forming a request");
            StringRequest myReq = new StringRequest(Request.Method.POST,FeedConfig.getLoginUrl(), createMyReqSuccessListener(), createMyReqErrorListener()) {
                @Override
                public Map<String,String> getParams() throws AuthFailureError {
                    Map<String,String> params = new HashMap<String, String>();
                        if(mEnteredNumber !=null){
                        params.put("mobile", mEnteredNumber );
                        // user_id carries the same string as mobile, and user_id_hash is
                        // solmeraGenericUtils.sha1Hash of that string.
                        params.put("user_id", mEnteredNumber);
                        params.put("user_id_hash", solmeraGenericUtils.sha1Hash(mEnteredNumber));
                    }
                    return params;
                }     
            };
            Logger.d(TAG, "Adding the request to Verifyqueue");
            // Timeout of 20000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            myReq.setRetryPolicy(new DefaultRetryPolicy(20000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            lQueue.add(myReq);
            }
        else{
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
    }
    public Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that is not a JSON object is only logged; the success path below runs no
                // matter what the body holds.
                try {
                    new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("Response", response.toString());
                Logger.d(TAG, "Response with No Error");
                // Stores the name, the full number with its code, and the dialling code in
                // "UserProfile" before leaving this screen.
                mProfileFile.edit().putString("ProfileName", mProfileName.getText().toString()).commit();
                mProfileFile.edit().putString("PhoneNumber", mEnteredNumber).commit();
                mProfileFile.edit().putString("CountryCode", mDiallingCode).commit();
				if(mAccountName!=null){
	                mProfileFile.edit().putString("UserAccount", mAccountName).commit();
				}
                Toast.makeText(getApplicationContext(), R.string.wait_for_sms, Toast.LENGTH_SHORT).show();
                Intent moveIntent = new Intent(LoginActivity.this, VerificationActivity.class);
                moveIntent.putExtra("phoneNumber", mEnteredNumber);
                // The phoneNumber extra carries mEnteredNumber, with the dialling code first and
                // no plus sign.
                startActivity(moveIntent);
                // Finishing removes this screen, so Back from the verification screen does not
                // return to it.
                finish();
                
            }
        };
    }
    public Response.ErrorListener createMyReqErrorListener() {
    return new Response.ErrorListener() { 
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.d("Error.Response", error.toString());
            Logger.d(TAG, "Response with Error");
            // Hides the progress bar and shows a toast, so the user can retry from the same
            // filled-in form.
            mProgress.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.unable_to_reach_server, Toast.LENGTH_SHORT).show();
        }
    }; 
    }
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag 0 means no special options; the keyboard is hidden for whichever window holds
        // the given view's token.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method to show for this view; mPhoneNumber is focused just before each
        // call so it receives the input.
        imm.showSoftInput(v, 0);
    }
    
    private String getProfileName(){
        AccountManager am=(AccountManager) AccountManager.get(getApplicationContext());
        // Only the first Google account is used; with no such account the method returns null.
        Account[] accountsList=am.getAccountsByType("com.google");
        if(accountsList!=null && accountsList.length>0){ 
            String AccountName=accountsList[0].name;
            Logger.i("Login", "the account mail name is "+AccountName);
            try{
            // Keeps the part before the first "@". If the split yields no element, the exception
            // is caught and the method falls through to return null.
            String []extractName= accountsList[0].name.split("@");
            return extractName[0];
            }catch(Exception outOfBounds){
                System.out.print("Out of bounds! ");
                }
            }
        return null;
    }
    private void showLogo(RelativeLayout splashLayout){
        Logger.d(TAG, "Hiding actionbar and showing splash");
        splashLayout.setVisibility(View.VISIBLE);

        final RelativeLayout sLayout = splashLayout; 
        // Handler() binds to the current thread's looper, so the Runnable runs on the UI thread
        // after SPLASH_DELAY milliseconds.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {            
                Logger.d(TAG, "delaying");
                sLayout.setVisibility(View.INVISIBLE);
                // After the splash is hidden, focus and the keyboard go back to the phone field.
                mPhoneNumber.requestFocus();
                showKeyboard(mPhoneNumber);
            }
        }, SPLASH_DELAY);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
    private void startAboutUsActivity() {
    Intent webIntent = new Intent(this, TnCActivity.class);
        webIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 200 is not checked in onActivityResult, which reacts to the result code
        // alone.
        startActivityForResult(webIntent,200);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK ticks the terms box and RESULT_CANCELED clears it; leaving TnCActivity with
        // Back gives RESULT_CANCELED by default, so the box is cleared then too.
        switch (resultCode) {
        case RESULT_OK:
            mCheckAgreed.setChecked(true);
            break;
        case RESULT_CANCELED:
            mCheckAgreed.setChecked(false);
            break;
        default:
            break;
        }
    }
    private void getCountriesCode() {
        // The GET is asynchronous and its listeners fill and sort the list. The offline branch
        // fills it at once, which is the case onCreate's null check handles.
        if (solmeraNetworkUtils.checkInternetConnection(getApplicationContext())) {
            RequestQueue lQueue = solmeraVolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
            Logger.d(TAG, "Just forming a request");
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    FeedConfig.getCountriesCodeListUrl(),
                    countriesCodeSuccessListener(), countriesCodeErrorListener());
            myReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            lQueue.add(myReq);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            loadHardCodedCountriesList();
        }
    }
    public Response.Listener<String> countriesCodeSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null body skips parsing but still closes the progress dialog, so the screen
                // never stays blocked.
                if (response != null) {
                    Logger.d(TAG,
                            "response from countries list " + response);
                    parseReceivedCountriesList(response);
                    // The list is sorted after parsing, so the dialog shows it in the order
                    // sortCountriesList gives it.
                    solmeraGenericUtils.sortCountriesList(mCountriesList);
                } 
                dismissCoutriesListProgressBar();
            }
        };
    }

    public Response.ErrorListener countriesCodeErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e(
                        TAG,
                        "Error occurred while downloading countries list form server");
                // Any network failure falls back to the built-in list, sorted and with the
                // progress dialog closed, just like the success path.
                loadHardCodedCountriesList();
                solmeraGenericUtils.sortCountriesList(mCountriesList);
                dismissCoutriesListProgressBar();
            }
        };
    }
    
    private void showLoadingCountriesProgressBar(){
        // Blocks the screen with a modal ProgressDialog; the field is kept so
        // dismissCoutriesListProgressBar can close it.
        mCountriesListProgress = ProgressDialog.show(this,
                "Loading coutries", "Please wait...");
    }
    
    private void dismissCoutriesListProgressBar(){
        // Setting the field to null after dismissing makes later calls do nothing; this method is
        // reached from the listeners, from onCreate and from onDestroy.
        if(mCountriesListProgress!=null){
            Logger.d(TAG, "mCountriesListProgress bar is not null. Dismissing");
            mCountriesListProgress.dismiss();
            mCountriesListProgress = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still open, so it does not outlive the activity's
        // window.
        dismissCoutriesListProgressBar();
        super.onDestroy();
    }
    
    private void parseReceivedCountriesList(String aResponse) {
        try {
            String countryString;
            String countryName;
            String countryCode;
            // A fresh list replaces the old one. If the array or an element is malformed, the
            // catch swaps in the built-in list, so a half-built list is not kept.
            mCountriesList = new ArrayList<String>();
            Logger.d(TAG, "Getting coutries from response string");
            JSONArray coutriesListArray = new JSONArray(aResponse);
            // An empty JSON array leaves an empty list, which the country dialog would show with
            // no entries.
            for (int i = 0; i < coutriesListArray.length(); i++) {
                JSONObject countryObject = coutriesListArray.getJSONObject(i);
                countryName = countryObject
                        .getString(HuddleJSONInfo.KEY_COUTRY);
                countryCode = countryObject
                        .getString(HuddleJSONInfo.KEY_COUNTRY_CODE);
                // Builds entries such as "India(+91)" when the code field carries a plus sign;
                // login() relies on the "(", the "+" and the closing character to take the code
                // apart.
                countryString = countryName + "(" + countryCode + ")";
                mCountriesList.add(countryString);
            }
            Logger.d(
                    TAG,
                    "Loaded countries code list from server is "
                            + mCountriesList.toString());

        } catch (JSONException e) {
            Logger.e(TAG, "Exception while parsing aResponse");
            e.printStackTrace();
            loadHardCodedCountriesList();
        }
    }
    
    private void loadHardCodedCountriesList(){
        // Replaces mCountriesList with solmeraGenericUtils.getSupportedCountriesList; callers sort
        // it afterwards.
        mCountriesList = solmeraGenericUtils.getSupportedCountriesList(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Activation on resume is matched by deactivation in onPause, both through
        // solmeraFacebookUtils.
        solmeraFacebookUtils.activateApp(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        solmeraFacebookUtils.deactivateApp(this);
    }
}
