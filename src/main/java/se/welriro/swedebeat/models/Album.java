/*
 * Turns a JSON object into an Album: reference, id and title strings, plus track and visual lists
 * from Track and Visual.
 */
package se.welriro.swedebeat.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album {

    String reference;
    String id;
    String title;
    ArrayList<Track> tracks;
    ArrayList<Visual> visuals;

    public static Album parseJsonObject(final JSONObject json) {
        // A null object gives a null Album, and absent string keys become "" through optString.
        if(json == null) return null;
        final Album result = new Album();
        result.reference = json.optString("reference");
        result.id = json.optString("id");
        result.title = json.optString("title");
        result.tracks = Track.parseJsonArray(json.optJSONArray("tracks"));
        result.visuals = Visual.parseJsonArray(json.optJSONArray("visuals"));
        return result;
    }

    /**
     * A null array gives an empty list. An element that is not a JSON object gives optJSONObject
     * null, so a null Album is added at that position.
     */
    public static ArrayList<Album> parseJsonArray(final JSONArray json) {
        final ArrayList<Album> result = new ArrayList<>();
        if(json == null) return result;
        for(int i=0; i<json.length(); i++) {
            result.add(parseJsonObject(json.optJSONObject(i)));
        }
        return result;
    }
}
