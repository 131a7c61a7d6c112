/*
 * Stores an OAuth token set in a private SharedPreferences file and hands out its access and
 * refresh tokens. GetOAuthToken asks the server through APIHelper. For GET_OAUTH and REFRESH_OAUTH
 * responses, parseJsonString builds an OAuth model and saves all five fields;
 * invalidateAccessToken removes them. The readers rebuild the model from preferences on each call,
 * so they always reflect the last saved token.
 */
package se.welriro.swedebeat.dataproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIType;
import se.welriro.swedebeat.models.OAuth;

public class OAuthProvider extends BaseContentProvider {

    /**
     * Preference keys for the five token fields; saveToken and getSavedToken must use the same
     * strings for a token to round-trip.
     */
    private final static String ACCESS_TOKEN = "access_token";
    private final static String REFRESH_TOKEN = "refresh_token";
    private final static String TOKEN_EXPIRES_IN = "expires_in";
    private final static String TOKEN_TYPE = "token_type";
    private final static String TOKEN_SCOPE = "scope";

    private static OAuthProvider instance = new OAuthProvider();

    public static OAuthProvider getInstance() {
        return instance;
    }

    /**
     * Null when no token is saved or the saved access token is empty.
     */
    public String getAuthAccessToken() {
        OAuth sO = getSavedToken();
        String accessToken = null;
        if (sO != null) {
            accessToken = sO.access_token;
        }
        return accessToken;
    }

    /**
     * Passing null to saveToken removes all five stored fields rather than writing null values.
     */
    public void invalidateAccessToken() {
        this.saveToken(null);
    }

    public String getRefreshToken() {
        OAuth sO = getSavedToken();
        String refreshToken = null;
        if (sO != null) {
            refreshToken = sO.refresh_token;
        }
        return refreshToken;
    }


    public void GetOAuthToken(String username, String password) {
        Log.d("SwedebeatFragment", " GetOAuthToken():");
        APIHelper.GetOAuthToken(this,username, password);

    }

    @Override
    public Object parseJsonString(APIType apitype, String jsonString) {
        JSONObject data;

        try {
            // A body that is not a JSON object is printed and ignored. The parsed token is never
            // returned: this method gives null for every API type.
            data = new JSONObject(jsonString);
            switch (apitype) {
                case REFRESH_OAUTH:
                case GET_OAUTH:
                    Log.d("SwedebeatFragment", " parseJsonString():");
                    OAuth sO = OAuth.parseJsonObject(data);
                    // A null from OAuth.parseJsonObject would clear the saved token, since
                    // saveToken treats null as removal.
                    saveToken(sO);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

    private void saveToken(OAuth sO) {
        SharedPreferences prefs = SwedebeatApp.getInstance().getSharedPreferences("SAVE TOKEN", Context.MODE_PRIVATE);

        if (sO != null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getSavedToken already sees the new values.
            prefs.edit()
                    .putString(ACCESS_TOKEN, sO.access_token)
                    .putString(REFRESH_TOKEN, sO.refresh_token)
                    .putString(TOKEN_EXPIRES_IN, sO.expires_in)
                    .putString(TOKEN_TYPE, sO.token_type)
                    .putString(TOKEN_SCOPE, sO.scope)
                    .apply();
        } else {
            prefs.edit()
                    .remove(ACCESS_TOKEN)
                    .remove(REFRESH_TOKEN)
                    .remove(TOKEN_EXPIRES_IN)
                    .remove(TOKEN_TYPE)
                    .remove(TOKEN_SCOPE)
                    .apply();
        }
    }

    private OAuth getSavedToken() {
        SharedPreferences prefs = SwedebeatApp.getInstance().getSharedPreferences("SAVE TOKEN", Context.MODE_PRIVATE);
        String accessToken = prefs.getString(ACCESS_TOKEN, null);
        String refreshToken = prefs.getString(REFRESH_TOKEN, null);
        String scope = prefs.getString(TOKEN_SCOPE, null);
        String expires_in = prefs.getString(TOKEN_EXPIRES_IN, null);
        String type = prefs.getString(TOKEN_TYPE, null);
        // A token set counts as present only with a non-empty access token; a stored refresh token
        // alone yields null.
        if (accessToken != null && accessToken.length() > 0) {
            OAuth sO = new OAuth();
            sO.access_token = accessToken;
            sO.refresh_token = refreshToken;
            sO.scope = scope;
            sO.expires_in = expires_in;
            sO.token_type = type;
            return sO;
        } else {
            return null;
        }
    }
}
