/*
 * Shared base for the file, video and playlist entries. It holds a public name, URL, cover and
 * ids, plus an updated flag that is reached only through its getter and setter.
 */
package se.welriro.swedebeat.models;

public abstract class SwedebeatListItem {

    public String name;
    public String url;
    public String cover;
    public Integer sub_id;
    public Integer linkId;
    public String coverRemoteUrl;
    public Integer flatIcon_id;
    private boolean isUpdated;

    public SwedebeatListItem(String name, String url, String cover, Integer sub_id, Integer linkId, Integer flatIcon_id) {
        this.isUpdated = false;
        this.name = name;
        this.url = url;
        this.cover = cover;
        this.sub_id = sub_id;
        this.linkId = linkId;
        // coverRemoteUrl is never taken from the constructor arguments and always starts null.
        this.coverRemoteUrl = null;
        this.flatIcon_id = flatIcon_id;
    }

    public boolean isUpdated() {
        return isUpdated;
    }
    public void setUpdated(boolean isUpdated) { this.isUpdated = isUpdated; }

    @Override
    public String toString() {
        return this.name + " - " + this.url + " - " + this.cover + " - " + this.sub_id + " - " + this.flatIcon_id + " - " + this.linkId;
    }
}
