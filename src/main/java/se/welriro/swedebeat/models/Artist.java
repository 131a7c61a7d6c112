/*
 * Turns a JSON object into an Artist with string fields and album and visual lists parsed by Album
 * and Visual.
 */
package se.welriro.swedebeat.models;

import java.util.ArrayList;

import org.json.JSONObject;

public class Artist {

    public String reference;
    public String id;
    public String title;
    public ArrayList<Album> albums;
    public ArrayList<Visual> visuals;

    /**
     * json must be non-null, because it is dereferenced right away with no guard. Absent keys give
     * "" or empty lists.
     */
    public static Artist parseJsonObject(final JSONObject json) {
        final Artist result = new Artist();
        result.reference = json.optString("reference");
        result.id = json.optString("id");
        result.title = json.optString("title");
        result.albums = Album.parseJsonArray(json.optJSONArray("albums"));
        result.visuals = Visual.parseJsonArray(json.optJSONArray("visuals"));
        return result;
    }
}
