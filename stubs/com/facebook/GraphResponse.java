/*
 * Stand-in for the Facebook SDK's GraphResponse (the Graph service is not rebuilt here): the
 * answer GraphRequest gives, as a JSON object, or null with an error text.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject iObject;
    private final String iError;

    GraphResponse(JSONObject aObject, String aError) {
        iObject = aObject;
        iError = aError;
    }

    public JSONObject getJSONObject() {
        return iObject;
    }

    @Override
    public String toString() {
        return iError != null ? "GraphResponse error: " + iError : "GraphResponse " + iObject;
    }
}
