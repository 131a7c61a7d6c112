/*
 * Holds one song's metadata and builds it from JSON in two ways: parseJsonObject reads only the
 * name, while parseJsonObjectPlaylistItem restores a full playlist entry and moves its stored song
 * and cover paths onto new root folders. All fields are public and mutable, and empty strings or
 * -1 mark values that were never set.
 */
package se.welriro.swedebeat.models;

import java.util.List;

import org.json.JSONObject;

public class Song {

    public String name;
    public String reference = "";
    public String path;
    public String pathTmp;
    public String type = "";
    public String albumCover;
    public String playlist = "";
    public String artist = "";
    public int id = -1;
    public int index = -1;
    public int bpm;
    public int length;
    public int encoderPadding;
    public int encoderDelay;
    public boolean selected = false;
    /**
     * These are boxed, so a Song built by a constructor without them keeps null; the playlist
     * parser stores 0 instead when the key is missing.
     */
    public Integer sub_id;
    public Integer flatIcon_id;

    public Song() {
    }

    public Song(String name) {
        this.name = name;
    }

    public Song(String name, String path, int bpm) {
        this.name = name;
        this.path = path;
        this.bpm = bpm;
    }

    public Song(String name, String path, int bpm, Integer sub_id) {
        this.name = name;
        this.path = path;
        this.bpm = bpm;
        this.sub_id = sub_id;
    }

    public Song(String name, String path, int bpm, Integer sub_id, Integer flatIcon_id) {
        this.name = name;
        this.path = path;
        this.bpm = bpm;
        this.sub_id = sub_id;
        this.flatIcon_id = flatIcon_id;
    }

    public static Song parseJsonObject(JSONObject jsonObject) {
        Song song = new Song();

        song.name = jsonObject.optString("name");

        return song;
    }

    /**
     * optString returns an empty string for a missing key, so absent text fields end up empty
     * rather than null.
     */
    public static Song parseJsonObjectPlaylistItem(JSONObject jsonObject, List<BackupItem> allBackupItems, String parentPath, String parentPathMusic) {
        Song song = new Song();

        song.reference = jsonObject.optString("reference");
        song.name = jsonObject.optString("name");
        // A non-empty path has every occurrence of parentPath removed. It is then prefixed with
        // parentPathMusic when BackupItem.getIsExternal reports the raw path, and with parentPath
        // otherwise. For example, parentPath "/a/" and a non-external "/a/s.mp3" give "/a/" +
        // "s.mp3".
        song.path = jsonObject.optString("path").equals("") ? "" :
                ((BackupItem.getIsExternal(allBackupItems, jsonObject.optString("path")) ? parentPathMusic : parentPath) +
                        jsonObject.optString("path").replace(parentPath, ""));
        song.bpm = jsonObject.optInt("bpm", 0);
        song.type = jsonObject.optString("type");
        // The album cover is rebased in the same way as the path and stays empty when absent.
        song.albumCover = !jsonObject.optString("albumCover").equals("") ? ((BackupItem.getIsExternal(allBackupItems, jsonObject.optString("albumCover")) ? parentPathMusic : parentPath) + jsonObject.optString("albumCover").replace(parentPath, "")) : "";
        song.playlist = jsonObject.optString("playlist");
        song.artist = jsonObject.optString("artist");
        song.index = jsonObject.optInt("index", -1);
        song.id = 0;
        song.length = jsonObject.optInt("length");
        song.encoderDelay = jsonObject.optInt("encoderDelay");
        song.encoderPadding = jsonObject.optInt("encoderPadding");
        song.sub_id = jsonObject.optInt("sub_id");
        try {
            song.flatIcon_id = jsonObject.optInt("flatIcon_id");
        } catch (Exception e){
            song.flatIcon_id = 0;
            e.printStackTrace();
        }

        return song;
    }

    @Override
    public String toString() {
        return "Song{" +
                "name='" + name + '\'' +
                '}';
    }
}
