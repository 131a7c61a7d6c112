/*
 * Keeps the user's flat subscriptions and answers lookups by subscription id. LoadFlatSubKeys
 * fetches the list, parseJsonString parses it, and saveSubscrptions stores it in memory and
 * through Utils. Each lookup method first reloads the stored copy, so it sees what was last saved.
 * When a matching subscription is no longer valid, the key and encryption lookups ask the server
 * again.
 */
package se.welriro.swedebeat.dataproviders;

import android.util.Log;

import java.util.ArrayList;

import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIType;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.FlatSubscrption;
import se.welriro.swedebeat.util.Utils;

public class FlatSubKeyProvider extends BaseContentProvider {


    private static final String TAG = FlatSubKeyProvider.class.getCanonicalName();
    private static FlatSubKeyProvider instance = new FlatSubKeyProvider();
    private ArrayList<FlatSubscrption> mySubscrptions = null;

    public static FlatSubKeyProvider getInstance() {
        return instance;
    }


    /**
     * A null username falls back to the first stored credential. Returns whatever mySubscrptions
     * holds when the request call returns; the field changes only in saveSubscrptions and
     * getSubscrptions.
     */
    public ArrayList<FlatSubscrption> LoadFlatSubKeys(String username) {
        String user = username;
        if (user == null) {
            String cred[] = Utils.getCredentials(SwedebeatApp.getInstance());
            user = cred[0];
        }
        APIHelper.GetScriptionKeys(this,user);
        return mySubscrptions;
    }

    @Override
    public Object parseJsonString(APIType apitype, String jsonString) {
        // Any exception from parsing or saving is printed and swallowed, and the method returns
        // null for every API type.
        try {
            switch (apitype) {
                case GET_SWEDEBEAT_SUBSCRIPTIONS:
                    saveSubscrptions(FlatSubscrption.parseJsonObjects(jsonString));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void saveSubscrptions(ArrayList<FlatSubscrption> subscriptions) {
        // Each held subscription that is missing from the new list (compared by id) or no longer
        // valid has its data cleared from PlaylistsDatabase before the list is replaced. Example:
        // held ids 1 and 2 with new list [2] clears 1, and clears 2 only if its old entry is
        // invalid.
        if (mySubscrptions != null && mySubscrptions.size() > 0) {
            for (FlatSubscrption pl : mySubscrptions) {
                boolean isAvailable = false;
                // A null new list counts every held entry as missing.
                if (subscriptions != null) {
                    for (FlatSubscrption fF : subscriptions) {
                        if (pl.id.equals(fF.id)) {
                            isAvailable = true;
                        }
                    }
                }
                if (!isAvailable || !pl.isValid()) {
                    PlaylistsDatabase.getInstance().cleanSubscription(pl.id);
                }
            }
        }
        // The new list, even null or empty, replaces both the in-memory cache and the saved copy.
        mySubscrptions = subscriptions;
        Log.d(TAG, "pl.sub_id :" + subscriptions);
        Utils.saveSubscrptions(SwedebeatApp.getInstance(), subscriptions);
    }

    public ArrayList<FlatSubscrption> getSubscrptions() {
        mySubscrptions = Utils.getSubscrptions(SwedebeatApp.getInstance());
        Log.d(TAG, " getting :" + mySubscrptions);
        return mySubscrptions;
    }

    /**
     * Returns the key's bytes in the platform default charset for a valid subscription with this
     * id. It returns null when nothing matches, when the match has expired, or when no stored
     * password exists.
     */
    public byte[] getSubscrptionKey(Integer sub_id) {
        byte[] res = null;
        // reload the stored subscriptions
        getSubscrptions();
        String cred[] = Utils.getCredentials(SwedebeatApp.getInstance());
        boolean needToReload = false;
        if (mySubscrptions != null && cred[1] != null) {
            for (FlatSubscrption sFF : mySubscrptions) {
                if (sFF.id.equals(sub_id) && sFF.isValid()) {
                    res = sFF.key.getBytes();
                } else if (sFF.id.equals(sub_id) && !sFF.isValid()) {
                    // expired subscription: reload the keys from the server
                    needToReload = true;
                }
            }
        }

        // The reload runs after the result is fixed, so this call still returns null for an
        // expired key.
        if (needToReload) {
            LoadFlatSubKeys(null);
        }
        return res;
    }

    public String getIsSubscrptionEncrypted(Integer sub_id) {
        // Null or 0 means the item has no subscription, and the result is null rather than a flag
        // string.
        if (sub_id == null || sub_id == 0) return null;
        String res = null;
        // reload the stored subscriptions
        getSubscrptions();
        boolean needToReload = false;
        if (mySubscrptions != null) {
            for (FlatSubscrption sFF : mySubscrptions) {
                if (sFF.id.equals(sub_id) && sFF.isValid()) {
                    // The flag comes back through String.valueOf, so callers get text, and null
                    // means no valid match.
                    res = String.valueOf(sFF.isEncrypted);
                } else if (sFF.id.equals(sub_id) && !sFF.isValid()) {
                    // expired subscription: reload the keys from the server
                    needToReload = true;
                }
            }
        }

        if (needToReload) {
            LoadFlatSubKeys(null);
        }
        return res;
    }

    public boolean getIsSubscrptionActive(Integer sub_id) {
        // Items without a subscription (null or 0) count as active, and with no stored password
        // every subscription counts as inactive. Unlike the two lookups above, an expired match
        // only yields false and starts no reload.
        if (sub_id == null || sub_id == 0) return true;
        boolean res = false;
        String cred[] = Utils.getCredentials(SwedebeatApp.getInstance());
        if (cred[1] == null) return false;
        // reload the stored subscriptions
        getSubscrptions();
        if (mySubscrptions != null) {
            for (FlatSubscrption sFF : mySubscrptions) {
                if (sFF.id.equals(sub_id)) {
                    res = sFF.isValid();
                }
            }
        }
        return res;
    }
}
