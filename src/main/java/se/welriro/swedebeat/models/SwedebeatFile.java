/*
 * Builds a file entry from JSON with a name, a "file" URL and an optional cover, and leaves the
 * sub, link and icon ids null.
 */
package se.welriro.swedebeat.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SwedebeatFile extends SwedebeatListItem {

    public SwedebeatFile(String name, String url, String cover) {
        super(name, url, cover, null, null, null);
    }

    public static SwedebeatFile parseJsonObject(JSONObject jsonObject) {
        try {
            // getString throws when name or file is missing, so the method logs the error and
            // returns null; a cover whose text is "null" counts as absent.
            SwedebeatFile videoFile = new SwedebeatFile(
                    jsonObject.getString("name"),
                    jsonObject.getString("file"),
                    jsonObject.has("cover") && !jsonObject.getString("cover").equals("null") ? jsonObject.getString("cover") : null
            );

            return videoFile;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
