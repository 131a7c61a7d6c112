/*
 * Parses the image entries of a track from JSON. The url falls back to the "filename" key when
 * "url" is missing or empty.
 */
package se.welriro.swedebeat.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Visual {

    String id;
    String reference;
    String url;

    public static Visual parseJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        Visual visual = new Visual();
        visual.reference = jsonObject.optString("reference");
        visual.id = jsonObject.optString("id");
        visual.url = jsonObject.optString("url");
        if (visual.url.isEmpty()) {
            visual.url = jsonObject.optString("filename");
        }

        return visual;
    }

    public static ArrayList<Visual> parseJsonArray(JSONArray jsonArray) {
        ArrayList<Visual> items = new ArrayList<>();

        // A null array gives an empty list, and elements that are not objects give null entries.
        if (jsonArray == null) return items;

        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(Visual.parseJsonObject(jsonArray.optJSONObject(i)));
        }

        return items;
    }
}
