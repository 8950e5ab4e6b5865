package org.ixrevan.android.commons;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * The string value of key in the JSON object json.
     */
    public static String parseJsonItem(String json, String key) throws JSONException {
        // Throws JSONException when json is malformed or key is missing.
        return new JSONObject(json).getString(key);
    }
}
