/*
 * Builds a downloadable playlist entry from JSON and asks PlaylistsDatabase whether a playlist
 * with the same name is already stored. The downloading and progress fields start at false and 0.
 */
package se.welriro.swedebeat.models;

import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.db.PlaylistsDatabase;

public class SwedebeatPlaylist extends SwedebeatListItem {

    public boolean downloading;
    public boolean exists;
    public int progress;

    public SwedebeatPlaylist(String name, String url, String cover, Integer sub_id, Integer linkId, Integer flatIcon_id) {
        super(name, url, cover, sub_id, linkId, flatIcon_id);
        this.downloading = false;
        this.exists = false;
        this.progress = 0;
    }

    public static SwedebeatPlaylist parseJsonObject(JSONObject jsonObject) {
        try {
            // sub_id falls back to 0 when it is missing or its text is "null", and link_id falls
            // back to 0 when missing. flatIcon_id is 1 only when the file URL contains "mygdl". A
            // missing name or file throws a JSONException, which makes the method return null.
            SwedebeatPlaylist playlist = new SwedebeatPlaylist(
                    jsonObject.getString("name"),
                    jsonObject.getString("file"),
                    jsonObject.has("cover") && !jsonObject.getString("cover").equals("null") ? jsonObject.getString("cover") : null,
                    jsonObject.has("sub_id") && !jsonObject.getString("sub_id").equals("null") ? jsonObject.getInt("sub_id") : 0,
                    jsonObject.optInt("link_id"),
                    jsonObject.getString("file").contains("mygdl") ? 1 : 0
            );
            playlist.exists = PlaylistsDatabase.getInstance().playlistExists(playlist.name);

            return playlist;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
