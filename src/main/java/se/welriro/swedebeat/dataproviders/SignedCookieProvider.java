/*
 * Singleton that requests a signed cookie through APIHelper and, for GET_SIGNED_COOKIE responses,
 * hands back the raw response body as its parsed result.
 */
package se.welriro.swedebeat.dataproviders;

import android.util.Log;

import org.json.JSONObject;

import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIType;

public class SignedCookieProvider extends BaseContentProvider {

    private static final String TAG = SignedCookieProvider.class.getName();

    private JSONObject jsonObject;
    private static SignedCookieProvider instance = new SignedCookieProvider();

    public static SignedCookieProvider getInstance() {
        return instance;
    }

    public JSONObject GetSignedCookie() {

        APIHelper.getSignedCookie(this);


        return jsonObject;
    }

    @Override
    public Object parseJsonString(APIType apitype, String jsonString) {

        try {

            switch (apitype) {
                case GET_SIGNED_COOKIE:
                    // The text is returned unparsed; a null body or any other API type gives null.
                    if (jsonString!=null){
                        Log.i("GET_SIGNED_COOKIE", "GET_SIGNED_COOKIE response received");
                        return jsonString;
                    }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
