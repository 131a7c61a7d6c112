/*
 * Maps an OAuth token JSON object onto string fields. parseJsonObject returns null when
 * access_token is missing or empty.
 */
package se.welriro.swedebeat.models;

import org.json.JSONObject;

public class OAuth {

    public String access_token;
    public String token_type;
    public String refresh_token;
    public String expires_in;
    public String scope;

    /**
     * Missing fields become empty strings, and numeric values such as expires_in are kept as their
     * text.
     */
    public static OAuth parseJsonObject(JSONObject oAuthObject) {
        if (oAuthObject.optString("access_token").isEmpty())
            return null;

        OAuth result = new OAuth();
        result.access_token = oAuthObject.optString("access_token");
        result.token_type = oAuthObject.optString("token_type");
        result.refresh_token = oAuthObject.optString("refresh_token");
        result.expires_in = oAuthObject.optString("expires_in");
        result.scope = oAuthObject.optString("scope");

        return result;
    }
}
