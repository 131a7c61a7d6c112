/*
 * Builds a video entry from JSON with a name, a "file" URL and an optional cover, and leaves the
 * sub, link and icon ids null.
 */
package se.welriro.swedebeat.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SwedebeatVideo extends SwedebeatListItem {

    public SwedebeatVideo(String name, String url, String cover) {
        super(name, url, cover, null, null, null);
    }

    public static SwedebeatVideo parseJsonObject(JSONObject jsonObject) {
        try {
            // getString throws when name or file is missing, so the method logs the error and
            // returns null; a cover whose text is "null" counts as absent.
            SwedebeatVideo video = new SwedebeatVideo(
                    jsonObject.getString("name"),
                    jsonObject.getString("file"),
                    jsonObject.has("cover") && !jsonObject.getString("cover").equals("null") ? jsonObject.getString("cover") : null
            );

            return video;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
