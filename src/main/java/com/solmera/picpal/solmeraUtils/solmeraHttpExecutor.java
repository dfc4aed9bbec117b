/*
 * Runs one form-encoded request on the shared Volley queue and hands the outcome to the subclass
 * through onHttpRequestComplete. execute builds the request. Its params are the URL param map
 * followed by the top-level keys of a JSON body string, so body keys win on a clash. Each request
 * gets a 30-second timeout, no retries and no caching. The listeners clear iRequest when a reply
 * arrives, and cancelExecutor clears it as well, which is the state that isCancelled reports.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.StringRequest;
import com.solmera.picpal.solmeraCommon.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 *  Class use to send http requests
 */
public abstract class solmeraHttpExecutor {

    private Context iContext;
    private int iRequestMethod;
    private String iURL;
    private HashMap<String,String> iParams;
    private String iBody;
    /**
     * This holds the request in flight. It is null before execute, after any reply, and after
     * cancelExecutor.
     */
    private StringRequest iRequest;

    private static final String  TAG = "solmeraHttpExecutor";

    public solmeraHttpExecutor(Context aContext, int aRequestMethod, String aURL, HashMap<String,String> aURLParams, String aBody) {
        iContext = aContext;
        iRequestMethod = aRequestMethod;
        iURL = aURL;
        iParams = aURLParams;
        iBody = aBody;
    }

    public void execute () {

        if ((iURL == null) || iURL.isEmpty()) {
            Logger.e(TAG, "iURL is either null or empty. Return");
            return;
        }

        Logger.d(TAG, "Sending info to server");

        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(iContext);
        RequestQueue lQueue = volley.getRequestQueue();
        final solmeraHttpExecutor executor = this;

        StringRequest myReq = new StringRequest(iRequestMethod, iURL, createMyReqSuccessListener(),
                createMyReqErrorListener()){
            public Map<String, String> getParams() throws AuthFailureError {
                Logger.d(TAG, "getParams called");
                Map<String, String>  params = new HashMap<String, String>();
                if (iParams != null) {
                    // Only the executor object is logged here, not the params.
                    Logger.d(TAG, "iPayload is not null. payload is " + executor);
                    params.putAll(iParams);
                }
                // The body is a JSON object whose keys go out as form fields, e.g. "query".
                if (iBody != null) {
                    try {
                        // Malformed JSON throws here, so no body keys are added, but the request
                        // still goes out with the URL params. getString turns numeric values into
                        // text, for example 5 becomes "5".
                        JSONObject lBody = new JSONObject(iBody);
                        Iterator<String> lKeys = lBody.keys();
                        while (lKeys.hasNext()) {
                            String lKey = lKeys.next();
                            params.put(lKey, lBody.getString(lKey));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.d(TAG, "My param format is " + params.toString());
                return params;
            }

        };

        Logger.d(TAG, "Request created");
        // This allows a single attempt that times out after 30000 ms. With zero retries, the
        // backoff multiplier has no effect.
        myReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        myReq.setShouldCache(false);   //Don't cache

        iRequest = myReq;
        // The executor itself is the tag, so a Volley cancel by tag can target this executor's
        // request.
        iRequest.setTag(this);

        lQueue.add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener() {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // iRequest is cleared before the callback so that isCancelled returns true inside
                // onHttpRequestComplete as well.
                iRequest = null;
                Logger.d(TAG, response);
                onHttpRequestComplete(null, response);
            }
        };
    }


    private Response.ErrorListener createMyReqErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                Logger.d(TAG, error.toString());
                Logger.d(TAG, "Response with Error");
                iRequest = null;
                // The failure is reported as the status code in text. For example, a 500 reply
                // gives "500", and a timeout with no HTTP response gives "-1". The response
                // argument is null.
                onHttpRequestComplete("" + solmeraHTTPUtils.getErrorStatus(error), null);

            }
        };
    }

    public static void clearCache(Context aContext) {
        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(aContext);
        RequestQueue lQueue = volley.getRequestQueue();
        // The clear request goes through the queue with no completion callback.
        lQueue.add(new ClearCacheRequest(lQueue.getCache(), null));

    }

    public static void clearAllRequests(Context aContext) {
        solmeraVolleySingleton volley = solmeraVolleySingleton.getInstance(aContext);
        final RequestQueue lQueue = volley.getRequestQueue();

        // The filter accepts every request, so every request in the queue is cancelled, including
        // other executors'. Volley delivers no reply for a cancelled request, so those executors'
        // onHttpRequestComplete is not called.
        lQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
            //lQueue  compares this to the request obj to decide which
            //to keep and which to discard.
            return true;
            }
            });
    }

    /**
     * Exactly one argument is non-null. A failure passes the status as text, and a success passes
     * the body.
     */
    public abstract void onHttpRequestComplete(String aErrorStatus, String aResponse);

    public void cancelExecutor(Context aContext) {
        if (iRequest != null) {
            iRequest.cancel();
            iRequest = null;
        }

    }

    /**
     * This builds and queues a new request every time. Calling it after a reply, or while a
     * request is still pending, sends the request again.
     */
    public void resumeExecutor(Context aContext) {
        execute();
    }

    public boolean isCancelled() {
        // A null iRequest counts as cancelled, so this returns true before execute and after a
        // reply, as well as after a cancel.
        return iRequest == null ? true : iRequest.isCanceled();
    }

    @Override
    protected void finalize()
            throws Throwable {
        super.finalize();
        if (iRequest != null) {
            iRequest.cancel();
            iRequest = null;
        }

    }

}
