/*
 * Runs phone-number verification: a five-minute countdown starts alongside a background task that
 * polls the SMS inbox for a new message from a matching sender, and the code, either read from
 * that message or typed and sent with the send button, is checked with a GET request to the
 * verification URL. A reply carrying both tokens stores the number and tokens in the "UserProfile"
 * preferences and opens the profile photo screen. A failed or unparsable reply restores the send
 * button and shows a toast so the user can retry. If the countdown runs out first, polling stops
 * and the login screen opens with the phone number. The timer and polling task are shared fields,
 * cancelled from several of these paths and from onDestroy.
 */
package com.solmera.picpal.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.FeedConfig;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.solmeraUtils.solmeraVolleySingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VerificationActivity";
    final int DELAY_TIME = 3 * 1000; //3 secs
    /**
     * Timer and Progressbar
     */
    final int mCountDown = 5 * 60 * 1000; //5 minutes
    final int interval = 1 * 1000; //1 sec
    ProgressBar mProgress;
    /**
     * EditViews
     */
    EditText mVcode;
    RelativeLayout VerificationCodeLayout;
    /**
     * Values
     */
    String PhoneNumber;
    String AccessToken;
    String RefreshToken;
    /**
     * ImageView Buttons
     */
    ImageView mSend;
    ImageView verifiedImage;
    TextView minLeft;
    TextView secLeft;
    CountDownTimer countdownTimer;
    SharedPreferences profileFile;
    RelativeLayout mainLayout;
    PicpalApplication mGlobalContext;
    /**
     * Shared by onCreate, onDestroy, the timer's onFinish and the success listener, and read by
     * the task itself to decide when its polling loop ends.
     */
    getSMS mGetSmsTask;
    LinearLayout progressBarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        mGlobalContext = (PicpalApplication) getApplicationContext();
        profileFile = getSharedPreferences("UserProfile", Context.MODE_PRIVATE);

        mainLayout = (RelativeLayout) findViewById(R.id.verification_layout);
        progressBarLayout = (LinearLayout) findViewById(R.id.verification_wait_layout);
        minLeft = (TextView) findViewById(R.id.verify_min_text);
        secLeft = (TextView) findViewById(R.id.verify_sec_text);
        mVcode = (EditText) findViewById(R.id.code);
        mSend = (ImageView) findViewById(R.id.send_button);
        verifiedImage = (ImageView) findViewById(R.id.verification_verified);

        startCountDownTimer();
        mProgress = (ProgressBar) findViewById(R.id.verify_act_progress);

        // Used as both the mobile and user_id request parameters and, after a successful
        // verification, saved to preferences.
        PhoneNumber = getIntent().getStringExtra("phoneNumber");
        mSend.setOnClickListener(this);

        // Starts polling at once; onPostExecute fills in and submits whatever code the task
        // returns.
        mGetSmsTask = new getSMS();
        mGetSmsTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen stops the countdown, which would open the login screen, and the
        // inbox polling.
        countdownTimer.cancel();
        mGetSmsTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_button:
                addingQueue();
                break;
            default:
                break;
        }
    }

    //CountdownTimer and viewing the remaining minutes and seconds
    private void startCountDownTimer() {
        countdownTimer = new CountDownTimer(mCountDown, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With 125000 ms left, min is 125000 / 60000 = 2 and sec is (125000 % 60000) /
                // 1000 = 5, shown as "2" and "5".
                int min = (int) millisUntilFinished / 60000;
                int sec = (int) (millisUntilFinished % 60000) / 1000;
                minLeft.setText(String.valueOf(min));
                secLeft.setText(String.valueOf(sec));
            }

            @Override
            public void onFinish() {
                mGetSmsTask.cancel(true);
                Toast.makeText(getApplicationContext(), R.string.please_check_phone_number, Toast.LENGTH_SHORT).show();

                // The stored country code is removed from the number passed to the login screen,
                // so that screen gets the number without it.
                String countryCode = profileFile.getString("CountryCode", null);

                Intent moveIntent = new Intent(VerificationActivity.this, LoginActivity.class);
                // With no number from the launching intent, the login screen opens without the
                // extra.
                if (PhoneNumber != null) {
                    Logger.d("PhoneNumber", PhoneNumber);
                    if (countryCode != null)
                        moveIntent.putExtra("PhoneNumber", PhoneNumber.replaceFirst(countryCode.substring(0), ""));
                    else
                        moveIntent.putExtra("PhoneNumber", PhoneNumber);
                }
                startActivity(moveIntent);
                finish();
            }
        }.start();
    }

    /**
     * True only when the message arrived strictly after polling started, so messages already in
     * the inbox are ignored.
     */
    private boolean isNewSMS(long currentTime, long smsDeliveredTime) {
        Logger.d("Values", String.valueOf(currentTime) + " " + String.valueOf(smsDeliveredTime));

        if (smsDeliveredTime > currentTime)
            return true;
        else
            return false;
    }

    private void addingQueue() {
        // Hides the waiting layout whether the code was typed or read from an SMS.
        progressBarLayout.setVisibility(View.GONE);

        // An empty field sends nothing and only shows a toast.
        if (mVcode.getText().toString().isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.enter_before_proceed, Toast.LENGTH_SHORT).show();
        } else {

            mProgress.setVisibility(View.VISIBLE);

            RequestQueue lQueue = solmeraVolleySingleton.getInstance(getApplicationContext()).getRequestQueue();
            String lEnteredCode = mVcode.getText().toString();
            String lMobile = PhoneNumber;
            // The user id sent is the phone number itself.
            String lUserID = PhoneNumber;

            Logger.d("Verify", "Just Sending a request");


            try {
                String lUrlEncodedMobile = URLEncoder.encode(lMobile, "UTF-8");

                String lUrlEncodedUserID = URLEncoder.encode(lUserID, "UTF-8");

                String LUrlEncodedEnteredCode = URLEncoder.encode(lEnteredCode, "UTF-8");

                Logger.d("VerificationActivity", lUrlEncodedMobile);
                // For code "48213" and mobile "+123" the query is
                // "sms_code=48213&mobile=%2B123&user_id=%2B123"; encoding keeps characters such as
                // "+" from being read as URL syntax.
                String lQueryString = String.format("sms_code=%s&mobile=%s&user_id=%s", LUrlEncodedEnteredCode, lUrlEncodedMobile, lUrlEncodedUserID);
                String lUrl = FeedConfig.getVerificationUrl() + "?" + lQueryString;

                StringRequest myReq = new StringRequest(Request.Method.GET, lUrl, createMyReqSuccessListener(),
                        createMyReqErrorListener());

                Logger.d("VerificationActivity", "Adding the request to queue");

                // Each attempt waits up to 20 seconds, with Volley's default retry count and
                // backoff multiplier.
                myReq.setRetryPolicy(new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                lQueue.add(myReq);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    public Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stopping the timer first keeps it from opening the login screen while the reply
                // is handled.
                countdownTimer.cancel();
                mProgress.setVisibility(View.GONE);
                verifiedImage.setVisibility(View.VISIBLE);
                Logger.d("Response", "Verification response received");

                // A reply that cannot be parsed, or lacks a token, is handled as a failed
                // verification and stores nothing.
                try {
                    JSONObject jRet = new JSONObject(response);
                    JSONObject jToken = jRet.getJSONObject("iResult");
                    AccessToken = jToken.getString("iAccessToken");
                    RefreshToken = jToken.getString("iRefreshToken");

                    Logger.i("Tokens", "Tokens received");
                } catch (JSONException e) {
                    e.printStackTrace();
                    verifiedImage.setVisibility(View.GONE);
                    // Routes a parse failure through the same error handling as a network error,
                    // so the send button and toast are shown.
                    createMyReqErrorListener().onErrorResponse(new VolleyError(e));
                    return;
                }

                Logger.d("verify", "Response with No Error");

                // Each value is written by its own editor and committed synchronously before the
                // next screen starts.
                profileFile.edit().putString("PhoneNumber", PhoneNumber).commit();
                profileFile.edit().putString("AccessToken", AccessToken).commit();
                profileFile.edit().putString("RefreshToken", RefreshToken).commit();

                // cancel the getSMS asynctask
                if (mGetSmsTask.isProcessing) {
                    mGetSmsTask.cancel(true);
                    Logger.d("Verification", "Async cancelled");
                }

                Intent moveIntent = new Intent(VerificationActivity.this, ProfilePhotoCreateActivity.class);
                startActivity(moveIntent);
                // Records that the photo screen is in the back stack when verification was.
                if (mGlobalContext.isVerficationInBack())
                    mGlobalContext.setPhotoCreateActivityInBack(true);
                finish();
            }
        };
    }

    public Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Makes the send button available again so the user can resend the code.
                mSend.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.INVISIBLE);

                Toast.makeText(getApplicationContext(), R.string.problem_in_verification, Toast.LENGTH_SHORT).show();

                Logger.d("Error.Response", error.toString());
                Logger.d("Verifiy", "Response with Error");
            }
        };
    }

    class getSMS extends AsyncTask<Void, Void, String> {

        boolean isProcessing = true;
        String VerificationCode = null;

        @Override
        protected String doInBackground(Void... params) {
            // Current time
            long currentTime = new Date().getTime();
            Logger.i("Current time", String.valueOf(currentTime));

            // Ends only once the shared task is cancelled or a matching message is found;
            // wait(300) spaces inbox queries about 300 ms apart.
            while (!mGetSmsTask.isCancelled()) {
                synchronized (this) {
                    try {
                        wait(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Queries every column of the whole inbox on each pass, so columns are located by
                // name below rather than by index.
                Cursor cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                            // A row counts only if its address column matches one of the two
                            // patterns, then its date column is newer than the start time, then
                            // its body is read.
                            if (cursor.getColumnName(idx).equals("address")
                                    && (cursor.getString(idx).toLowerCase().contains("switch") || cursor.getString(idx).contains("5550123456"))) {

                                Logger.d("address", cursor.getString(idx));

                                for (int idxj = 0; idxj < cursor.getColumnCount(); idxj++) {
                                    // The date column is parsed as milliseconds and compared with
                                    // the time polling began.
                                    if (cursor.getColumnName(idxj).equals("date")
                                            && isNewSMS(currentTime,
                                            Long.valueOf(cursor.getString(idxj)))) {

                                        for (int idxk = 0; idxk < cursor.getColumnCount(); idxk++) {
                                            if (cursor.getColumnName(idxk).equals("body")) {
                                                // the code is taken from the last five characters of the message body
                                                String mBody = cursor.getString(idxk) + "\n";
                                                String lBody = null;
                                                try {
                                                    // A body shorter than five characters gives a
                                                    // negative start index and throws.
                                                    lBody = mBody.substring(mBody.length() - 6, mBody.length() - 1);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // A toast needs the main thread's looper.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(VerificationActivity.this, R.string.sms_retrive_failed, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    // Returning an empty string ends polling, and
                                                    // onPostExecute still receives it as a non-null
                                                    // result.
                                                    return "";
                                                }

                                                Logger.i("body", lBody);

                                                VerificationCode = lBody;
                                                return VerificationCode;
                                            }
                                        }

                                        Logger.i("date", "Got new SMS");
                                    }
                                }

                            }
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // Reached only after cancellation, when VerificationCode is still null.
            return VerificationCode;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Null means no code was found, so the screen is left as it is.
            if (result != null) {
                progressBarLayout.setVisibility(View.GONE);
                mVcode.setText(result);
                // The countdown stops before sending so it cannot switch to the login screen
                // during the request.
                countdownTimer.cancel();
                // Without a connection the code stays in the field, and the send button can submit
                // it later.
                if(solmeraNetworkUtils.checkInternetConnection(getApplicationContext()))
                    addingQueue();
                else
                    Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }


}
