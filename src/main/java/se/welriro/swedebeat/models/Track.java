/*
 * Maps a track JSON object, including its nested album, artist and visuals, onto a Track and asks
 * PlaylistsDatabase whether the song is already stored. parseJsonArray applies this to each array
 * element. The download state fields start cleared and are never read from JSON.
 */
package se.welriro.swedebeat.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.welriro.swedebeat.db.PlaylistsDatabase;

public class Track {

    /**
     * The Gson names match the keys that parseJsonObject reads by hand.
     */
    @SerializedName("reference")
    public String reference;

    @SerializedName("id")
    public String id;

    @SerializedName("title")
    public String title;

    public Integer beatsPerMinute;
    public Integer duration;

    public Album album;
    public Artist artist;
    public String cover;

    public ArrayList<Visual> visuals;
    public String downloadUrl;

    public boolean downloading;
    public boolean exists;
    public int progress;

    public Track() {
        downloading = false;
        exists = false;
        progress = 0;
    }

    public static Track parseJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        Track track = new Track();
        track.reference = jsonObject.optString("reference");
        track.id = jsonObject.optString("id");
        track.title = jsonObject.optString("title");

        track.beatsPerMinute = jsonObject.optInt("beatsPerMinute", 0);
        track.duration = jsonObject.optInt("duration", 0);

        track.album = Album.parseJsonObject(jsonObject.optJSONObject("album"));
        track.artist = Artist.parseJsonObject(jsonObject.optJSONObject("artist"));

        track.visuals = Visual.parseJsonArray(jsonObject.optJSONArray("visuals"));
        // The cover is the first visual's URL; with no visuals it stays null.
        if (track.visuals.size() > 0) {
            track.cover = track.visuals.get(0).url;
        }

        track.downloadUrl = jsonObject.optString("downloadUrl");

        // The lookup matches on both title and reference, and keys missing from the JSON give
        // empty strings here.
        track.exists = PlaylistsDatabase.getInstance().songExists(track.title, track.reference);

        return track;
    }

    public static ArrayList<Track> parseJsonArray(JSONArray jsonArray) {
        ArrayList<Track> items = new ArrayList<>();

        // A null array yields an empty list, and elements that are not objects become null entries
        // because parseJsonObject returns null for them.
        if (jsonArray == null) return items;

        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(Track.parseJsonObject(jsonArray.optJSONObject(i)));
        }

        return items;
    }
}
