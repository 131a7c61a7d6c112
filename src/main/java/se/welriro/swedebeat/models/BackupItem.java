/*
 * Describes one entry of a backup listing and loads a list of them from a JSON file whose root
 * holds a "BackupItem" array. Each entry's ext flag marks it as external. getIsExternal looks up a
 * file path in the loaded list to read that flag, and Playlist uses the result to choose which
 * base directory a stored path is rebased onto.
 */
package se.welriro.swedebeat.models;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupItem {
    public String type;
    public String name;
    public String parent;
    public String path;
    public Long size;
    public String pathFull;
    public String googleId;
    public boolean ext;

    /**
     * Without pathFull the item counts as not external.
     */
    public BackupItem(String type, String name, String parent, String path, Long size) {
        this.type = type;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.size = size;
        this.ext = false;
    }
    /**
     * Supplying pathFull marks the item as external; googleId stays null.
     */
    public BackupItem(String type, String name, String parent, String path, Long size, String pathFull) {
        this.type = type;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.size = size;
        this.pathFull = pathFull;
        this.ext = true;
    }
    public BackupItem(String type, String name, String parent, String path, Long size, String pathFull, String googleId) {
        this.type = type;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.size = size;
        this.googleId = googleId;
        this.pathFull = pathFull;
        this.ext = true;
    }
    /**
     * Returns the ext flag of the first item whose name or path equals filePath. It returns false
     * when nothing matches or the list is empty, and filePath must not be null.
     */
    public static boolean getIsExternal(List<BackupItem> allBackupItems, String filePath){
        boolean ext = false;
        for(BackupItem item: allBackupItems) {
            if(filePath.equals(item.name) || filePath.equals(item.path)){
                ext = item.ext;
                break;
            }
        }
        return ext;
    }

    /**
     * Missing keys give empty strings, 0 for size and false for ext. pathFull is not read, so it
     * stays null.
     */
    public BackupItem(JSONObject json) {
        type = json.optString("type");
        name = json.optString("name");
        parent = json.optString("parent");
        path = json.optString("path");
        size = json.optLong("size");
        ext = json.optBoolean("ext");
        try {
            googleId = json.optString("googleId");
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the file can't be read. If the JSON is malformed or lacks the array, the
     * items parsed before the failure are returned, which may be none.
     */
    public static List<BackupItem> parseJsonObject(File jsonFile){
        List<BackupItem> result = new ArrayList<>();
        String json;

        try (FileInputStream fis = new FileInputStream(jsonFile)) {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            JSONObject rootObject;
            rootObject = new JSONObject(json);
            JSONArray jSongs = rootObject.getJSONArray("BackupItem");

            for (int i = 0; i < jSongs.length(); i++) {
                JSONObject song = jSongs.getJSONObject(i);
                BackupItem ft = new BackupItem(song);
                result.add(ft);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return result;
    }
}
