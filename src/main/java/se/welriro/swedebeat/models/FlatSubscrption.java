/*
 * Holds a subscription record (id, name, expiry text, key and encryption flag), built either from
 * a JSON "items" response or from the " - " joined text that toString writes. isValid reports
 * whether the expiry, plus a day of grace, has passed.
 */
package se.welriro.swedebeat.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlatSubscrption {
    public Integer id;
    public String name;
    public String expiry;
    public String key;
    public boolean isEncrypted;

    public FlatSubscrption(Integer id, String name, String expiry, String key) {
        this.id = id;
        this.name = name;
        this.expiry = expiry;
        this.key = key;
    }

    public FlatSubscrption(Integer id, String name, String expiry, String key, boolean isEncrypted) {
        this.id = id;
        this.name = name;
        this.expiry = expiry;
        this.key = key;
        this.isEncrypted = isEncrypted;
    }

    /**
     * Parses expiry as "yyyy-MM-dd HH:mm:ss" and adds one extra day, so an expiry at noon stays
     * valid until noon the next day. A null or unparsable expiry counts as valid.
     */
    public boolean isValid(){
        boolean valid = true;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(expiry));
            calendar.add(Calendar.DATE, 1);
            if(System.currentTimeMillis() > calendar.getTimeInMillis())
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Reads the parts in the order toString writes them: id, key, expiry, flag, name. If a part is
     * missing or the id isn't a number, the error is caught and the later fields stay unset. A
     * null field written by toString comes back as the text "null".
     */
    public FlatSubscrption(String strFlat) {
        String[] s = strFlat.split(" - ");
        try {
            this.id = Integer.parseInt(s[0]);
            this.key = s[1];
            this.expiry = s[2];
            this.isEncrypted = Boolean.parseBoolean(s[3]);
            this.name = s[4];
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * sub_id and exp_date are required, and without them null is returned. name and token become
     * null when absent or equal to "null". is_encrypted is true for any present value other than
     * "null" or "0".
     */
    public static FlatSubscrption parseJsonObject(JSONObject json) {
        try {
            return new FlatSubscrption (json.getInt("sub_id"),
                    json.has("name") && !json.getString("name").equals("null") ? json.getString("name") :  null,
                    json.getString("exp_date"),
                    json.has("token") && !json.getString("token").equals("null") ? json.getString("token") :  null,
                    json.has("is_encrypted") && !json.getString("is_encrypted").equals("null") && !json.getString("is_encrypted").equals("0") ? true :  false);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Returns null when "items" is missing or blank. An empty array still gives an empty list,
     * because optString renders it as "[]". Entries that parse to null are skipped, but an element
     * that isn't an object makes the whole call return null.
     */
    public static ArrayList<FlatSubscrption> parseJsonObjects(String jsonObjectString) {
        try {
            JSONObject rootObject = new JSONObject(jsonObjectString);
            if (rootObject.optString("items").isEmpty()) return null;

            ArrayList<FlatSubscrption> result = new ArrayList<>();
            JSONArray jSongs = rootObject.optJSONArray("items");
            int size = jSongs.length();

            for (int i = 0; i < size; i++) {
                JSONObject song = jSongs.getJSONObject(i);
                FlatSubscrption ft = parseJsonObject(song);
                if(ft != null) result.add(ft);
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return id + " - " + key + " - " + expiry + " - " + isEncrypted + " - "+ name;
    }


}
