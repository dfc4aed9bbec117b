/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph service is not rebuilt here). It answers
 * the two requests the app makes, on the main thread, without any network:
 * - "me": the signed-in user of the token (the profile a stand-in login set from the properties
 *   facebook.user.id and facebook.user.name) as {"id", "name", "first_name", "last_name"};
 * - "me/friends": the system property facebook.friends, comma-separated id=name pairs
 *   (e.g. "1002=Ann Lee,1003=Bo Chan"), as an array of {"id", "name"}; the response object is
 *   {"data": that array}. Unset means no friends.
 * Without a token, or for a token that is not the current user's, both answer null with an error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken iToken;
    private final GraphJSONObjectCallback iObjectCallback;
    private final GraphJSONArrayCallback iArrayCallback;

    private GraphRequest(AccessToken aToken, GraphJSONObjectCallback aObjectCallback, GraphJSONArrayCallback aArrayCallback) {
        iToken = aToken;
        iObjectCallback = aObjectCallback;
        iArrayCallback = aArrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken aToken, GraphJSONObjectCallback aCallback) {
        return new GraphRequest(aToken, aCallback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken aToken, GraphJSONArrayCallback aCallback) {
        return new GraphRequest(aToken, null, aCallback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Profile lUser = Profile.getCurrentProfile();
                String lError = null;
                if (iToken == null) {
                    lError = "No access token";
                } else if (lUser == null || !lUser.getId().equals(iToken.getUserId())) {
                    lError = "The access token is not the signed-in user's";
                }
                JSONObject lMe = null;
                JSONArray lFriends = null;
                JSONObject lObject = null;
                if (lError == null) {
                    try {
                        if (iObjectCallback != null) {
                            lMe = new JSONObject().put("id", lUser.getId()).put("name", lUser.getName())
                                    .put("first_name", lUser.getFirstName()).put("last_name", lUser.getLastName());
                            lObject = lMe;
                        } else {
                            lFriends = friends();
                            lObject = new JSONObject().put("data", lFriends);
                        }
                    } catch (JSONException e) {
                        lError = e.getMessage();
                    }
                }
                GraphResponse lResponse = new GraphResponse(lObject, lError);
                if (iObjectCallback != null) {
                    iObjectCallback.onCompleted(lError == null ? lMe : null, lResponse);
                } else if (iArrayCallback != null) {
                    iArrayCallback.onCompleted(lError == null ? lFriends : null, lResponse);
                }
            }
        });
    }

    private static JSONArray friends() throws JSONException {
        JSONArray lFriends = new JSONArray();
        String lSetting = System.getProperty("facebook.friends", "");
        for (String lEntry : lSetting.split(",")) {
            lEntry = lEntry.trim();
            int lSplit = lEntry.indexOf('=');
            if (lSplit <= 0) {
                continue;
            }
            lFriends.put(new JSONObject().put("id", lEntry.substring(0, lSplit).trim())
                    .put("name", lEntry.substring(lSplit + 1).trim()));
        }
        return lFriends;
    }
}
