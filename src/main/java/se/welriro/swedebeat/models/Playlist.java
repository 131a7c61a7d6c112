/*
 * Keeps an ordered list of PlaylistItems plus the Mixpoints between them, stored in a map keyed by
 * each mixpoint's outIndex, so any change to item order must also move or drop mixpoints.
 * parseJsonObject rebuilds playlists from a backup file and rebases stored paths onto the music or
 * app directory using BackupItem's external flag. The static helpers ask FlatSubKeyProvider about
 * each song's sub_id and then either push inactive songs to the end or remove them. They rely on
 * swapItem, removeMixpointsForPlaylistItem and updateMixpointsPaths to keep the map in step with
 * item positions.
 */
package se.welriro.swedebeat.models;

import android.util.Log;

import androidx.collection.ArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;

import timber.log.Timber;

public final class Playlist {

    public boolean publishing = false;
    public String publishName;
    public int progress = 0;
    public String publishPath;
    public String publishUrl;
    private List<PlaylistItem> playlistItems = new ArrayList<>();
    /**
     * The key is the mixpoint's outIndex; a mixpoint normally joins item outIndex to item outIndex
     * + 1.
     */
    private ArrayMap<Integer, Mixpoint> mixpoints = new ArrayMap<>();
    private String name;
    private String type;
    private String cover;
    private Integer sub_id;
    private boolean isSubscrptionActive;
    private Integer flatIcon_id;

    public Playlist(String name, String type, String cover, Integer sub_id, Integer flatIcon_id) {
        this.name = name;
        this.type = type;
        this.cover = cover;
        this.sub_id = sub_id;
        this.flatIcon_id = flatIcon_id;
    }

    public Integer getFlatIcon_id() {
        return flatIcon_id;
    }

    public void setFlatIcon_id(Integer flatIcon_id) {
        this.flatIcon_id = flatIcon_id;
    }

    /**
     * Builds only the header fields, and parseJsonObject fills items and mixpoints afterwards. A
     * missing sub_id or flatIcon_id reads as 0, so neither is null when built from JSON.
     */
    public Playlist(JSONObject playlistObject, List<BackupItem> allBackupItems, final String parentPath, final String parentPathMusic) {
        this.type = playlistObject.optString("type");
        this.name = playlistObject.optString("name");
        // An empty cover stays empty; otherwise every parentPath is stripped and one base is
        // prefixed. With parentPath "/p/", a non-external cover "/p/c.jpg" becomes "/p/c.jpg"
        // again, while an external one becomes parentPathMusic + "c.jpg".
        this.cover = !playlistObject.optString("cover").equals("") ? ((BackupItem.getIsExternal(allBackupItems, playlistObject.optString("cover")) ? parentPathMusic: parentPath) + playlistObject.optString("cover").replace(parentPath,"")) : "";
        this.sub_id = playlistObject.optInt("sub_id");
        try{
            this.flatIcon_id = playlistObject.optInt("flatIcon_id");
        }catch (Exception ex){
            this.flatIcon_id = 0;
            ex.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSub_id() {
        return sub_id;
    }

    /**
     * The status is looked up in FlatSubKeyProvider on each call, using this playlist's sub_id.
     */
    public boolean getIsSubscrptionActive() {
        return FlatSubKeyProvider.getInstance().getIsSubscrptionActive(this.sub_id);
    }

    public String getType() {
        return type;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public List<PlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    public ArrayMap<Integer, Mixpoint> getMixpoints() {
        return mixpoints;
    }

    /**
     * Songs are matched by path only.
     */
    public boolean containsSong(Song song) {
        for (PlaylistItem playlistItem : playlistItems) {
            if (playlistItem.getSong().path.equals(song.path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first item with a matching path; the mixpoint map is not changed here.
     */
    public void removeSong(Song song) {
        Iterator<PlaylistItem> iterator = playlistItems.iterator();

        while (iterator.hasNext()) {
            PlaylistItem playlistItem = iterator.next();

            if (playlistItem.getSong().path.equals(song.path)) {
                iterator.remove();
                break;
            }
        }
    }


    public boolean isSwedebeatType() {
        return type != null && type.equals("swedebeat");
    }

    public boolean isPlaylistEmpty() {
        return playlistItems.isEmpty();
    }

    /**
     * True only for a non-"swedebeat" playlist that has items, whose first item has a tempo that
     * every other set tempo matches.
     */
    public boolean hasFixedCustomTempo() {
        return !isSwedebeatType() && !isPlaylistEmpty() && getFixedCustomTempo() != null;
    }

    /**
     * iterates over playlist items to check if the playlist has a fixed custom tempo
     */
    public Integer getFixedCustomTempo() {
        if (isPlaylistEmpty())
            return null;

        // Every item is compared with the first item's tempo, and items without a tempo are
        // ignored. [120, null, 120] gives 120, [120, 128] gives null, and a null first tempo
        // always gives null.
        Integer previousCustomBpm = playlistItems.get(0).getCustomBpm();

        Integer result = previousCustomBpm;
        for (PlaylistItem playlistItem : playlistItems) {
            if (playlistItem.getCustomBpm() != null) {
                if (previousCustomBpm != null && !previousCustomBpm.equals(playlistItem.getCustomBpm())) {
                    result = null;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Drops every mixpoint that starts or ends at playlistIndex, which means the ones leading into
     * and out of that item.
     */
    public void removeMixpointsForPlaylistItem(int playlistIndex) {
        Iterator<Mixpoint> mixpointIterator = mixpoints.values().iterator();

        while (mixpointIterator.hasNext()) {
            Mixpoint mixpoint = mixpointIterator.next();
            if (mixpoint.outIndex() == playlistIndex || mixpoint.inIndex() == playlistIndex) {
                Timber.d("removeMixpointForItem index %s: %s", playlistIndex, mixpoint);
                mixpointIterator.remove();
            }
        }
    }

    /**
     * Re-indexes all mixpoints after one item moved from fromPosition to toPosition, treating it
     * as a list move rather than a swap. Each mixpoint is taken out of the map and re-added under
     * its new outIndex, with inIndex set to outIndex + 1.
     */
    public void updateMixpointsPaths(final int fromPosition,
                                     final int toPosition) {
        int maxPosition = 0;
        int minPosition = 0;
        if (fromPosition > toPosition) {
            maxPosition = fromPosition;
        } else {
            maxPosition = toPosition;
        }
        try {
            if (fromPosition > toPosition) {
                minPosition = toPosition;
            } else {
                minPosition = fromPosition;
            }
            ArrayMap<Integer, Mixpoint> newMixpoints = new ArrayMap<>();
            Iterator<Mixpoint> mixpointIterator = mixpoints.values().iterator();

            while (mixpointIterator.hasNext()) {
                Mixpoint mixpoint = mixpointIterator.next();
                mixpointIterator.remove();
                Log.e("Removing ", mixpoint.outIndex() + ":" + mixpoint.outSongPath());
                int newOutIndex = mixpoint.outIndex();
                // Moving up from 3 to 1, outs 1 and 2 shift to 2 and 3 and out 3 becomes 1. Moving
                // down from 1 to 3, outs 2 and 3 shift to 1 and 2 and out 1 becomes 3.
                if (mixpoint.outIndex() >= minPosition && mixpoint.outIndex() < maxPosition && fromPosition > toPosition) {
                    newOutIndex = mixpoint.outIndex() + 1;
                } else if (mixpoint.outIndex() == maxPosition && fromPosition > toPosition) {
                    newOutIndex = minPosition;
                } else if (mixpoint.outIndex() > minPosition && mixpoint.outIndex() <= maxPosition && fromPosition < toPosition) {
                    newOutIndex = mixpoint.outIndex() - 1;
                } else if (mixpoint.outIndex() == minPosition && fromPosition < toPosition) {
                    newOutIndex = maxPosition;
                }
                // The outgoing song path is kept, but the incoming path is re-read from the item
                // now at newInIndex, because that neighbour may have changed.
                int newInIndex = newOutIndex + 1;
                // A mixpoint whose incoming position falls past the last item is dropped. If two
                // mixpoints map to the same outIndex, the later one wins.
                if(newOutIndex > -1 && newInIndex < this.getPlaylistItems().size()){
                    Mixpoint mix = Mixpoint.create(mixpoint.playlistName(),
                            mixpoint.outSongPath(),
                            this.getPlaylistItems().get(newInIndex).getSong().path,
                            newOutIndex,
                            newInIndex,
                            mixpoint.durationSeconds(),
                            mixpoint.fadeOutEnd(),
                            mixpoint.fadeInStart(),
                            mixpoint.fadeOutEndVolume(),
                            mixpoint.fadeInStartVolume()
                    );
                    newMixpoints.put(newOutIndex, mix);
                }
            }
            // New entries are collected separately and put back only here, because the loop above
            // iterates over the map while emptying it.
            for (Mixpoint nm:newMixpoints.values()){
                mixpoints.put(nm.outIndex(), nm);
                Log.e("Adding ", nm.outIndex() + ":" + nm.outSongPath());
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Walks the items from the end, and for each item whose subscription is inactive, groups every
     * item of that sub_id behind the others. The playlist is reordered in place and the same
     * instance is returned.
     */
    public static Playlist MoveInactiveItems(Playlist pl){
        for (int i = pl.getPlaylistItems().size()-1; i >= 0; i--){
            if(!FlatSubKeyProvider.getInstance().getIsSubscrptionActive(pl.getPlaylistItems().get(i).getSong().sub_id)){
                moveSubsToLast(pl, pl.getPlaylistItems().get(i).getSong().sub_id);
            }
        }
        return pl;
    }

    /**
     * Removes inactive items in place. Returns currentTrackIndex shifted down once per removed
     * item before it: index 5 with items 1 and 3 removed gives 3. The removed item's mixpoints are
     * dropped and the later ones move down with their songs.
     */
    public static int GetActiveItemsPlayList(Playlist pl, int currentTrackIndex){
        // Walking from the end keeps the indexes of items not yet visited valid after each
        // removal.
        for (int i = pl.getPlaylistItems().size()-1; i >= 0; i--){
            if(!FlatSubKeyProvider.getInstance().getIsSubscrptionActive(pl.getPlaylistItems().get(i).getSong().sub_id)){
                pl.removeMixpointsForPlaylistItem(i);
                pl.getPlaylistItems().remove(i);
                // Passing the new size as toPosition shifts every mixpoint after i down by one. A
                // mixpoint at i itself would map past the end and be dropped.
                pl.updateMixpointsPaths(i, pl.getPlaylistItems().size());
                // Only removed items before the current track move its index. Removing the current
                // track itself leaves the index pointing at the item that followed it.
                if(currentTrackIndex > i)
                    currentTrackIndex--;
            }
        }
        return currentTrackIndex;
    }

    /**
     * Repeatedly swaps the first item with sub_id and the last item with a different sub_id. Stops
     * once the first match is at or after that item.
     * Subs [A, B, A, C] moving A become [C, B, A, A] after one swap. Returns true if anything
     * moved, and each swap drops the mixpoints at both positions.
     */
    public static boolean moveSubsToLast(Playlist pl, Integer sub_id){
        boolean movedSube = false;
        boolean canContinue = true;
        int fromPosition = 0;
        int toPosition = 0;
        while (canContinue){
            // Each pass finds the earliest item with sub_id, then the latest item without it.
            for(int i = 0; i < pl.getPlaylistItems().size(); i++){
                if(Objects.equals(pl.getPlaylistItems().get(i).getSong().sub_id, sub_id)){
                    fromPosition = i;
                    break;
                }
            }

            for(int i = pl.getPlaylistItems().size()-1; i >= 0; i--){
                if(!Objects.equals(pl.getPlaylistItems().get(i).getSong().sub_id, sub_id)){
                    toPosition = i;
                    break;
                }
            }
            // Stops once the earliest match is not before the latest non-match, meaning all
            // matching items sit together at the end. [C, B, A, A] stops with from 2 and to 1.
            if(fromPosition >= toPosition){
                canContinue = false;
            }else{
                swapItem(pl,fromPosition, toPosition);
                movedSube = true;
            }
        }
        return movedSube;
    }

    /**
     * Exchanges two items without shifting the rest, so only mixpoints touching either position
     * become wrong, and they are removed rather than recomputed.
     */
    public static void swapItem(Playlist pl, final int fromPosition,
                                                 final int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        if (pl.isPlaylistEmpty()) {
            return;
        }

        Collections.swap(pl.getPlaylistItems(), fromPosition, toPosition);
        pl.removeMixpointsForPlaylistItem(fromPosition);
        pl.removeMixpointsForPlaylistItem(toPosition);
    }
    /**
     * Adds up each item's getSongLength in whatever unit that returns; an empty playlist gives 0.
     */
    public int getPlaylistLength() {
        int playlistLength = 0;

        for (PlaylistItem playlistItem : playlistItems) {
            playlistLength += playlistItem.getSongLength();
        }

        return playlistLength;
    }

    /**
     * Returns null when the file can't be read. Each playlist needs "playlistItems" and
     * "mixpoints" arrays. The first failure in any playlist, item or mixpoint stops parsing and
     * returns only the playlists completed before it.
     */
    public static List<Playlist> parseJsonObject(File jsonFile, List<BackupItem> allBackupItems, final String parentPath, final String parentPathMusic) {
        List<Playlist> result = new ArrayList<>();

        String json;

        try {
            FileInputStream fis = new FileInputStream(jsonFile);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            JSONObject mainObject;

            mainObject = new JSONObject(json);
            JSONArray jPlaylists =  mainObject.getJSONArray("PlayLists");

            for (int i = 0; i < jPlaylists.length(); i++) {
                // Each element is re-parsed from its text, so an element that isn't an object
                // fails here.
                JSONObject playlistObject = new JSONObject(jPlaylists.get(i).toString());
                Playlist playlist = new Playlist(playlistObject, allBackupItems, parentPath, parentPathMusic);
                JSONArray jPlaylistItems = playlistObject.getJSONArray("playlistItems");
                for (int j = 0; j < jPlaylistItems.length(); j++) {
                    JSONObject itemObject = new JSONObject(jPlaylistItems.get(j).toString());
                    Song song = Song.parseJsonObjectPlaylistItem(itemObject, allBackupItems, parentPath, parentPathMusic);
                    PlaylistItem pItem = new PlaylistItem(song);
                    // A customBpm that is 0 or missing is stored as null, which
                    // getFixedCustomTempo ignores.
                    pItem.setCustomBpm(itemObject.optInt("customBpm") == 0 ? null : itemObject.optInt("customBpm"));
                    pItem.setTrimStartSamples(itemObject.optLong("trimStartSamples"));
                    pItem.setTrimEndSamples(itemObject.optLong("trimEndSamples"));
                    playlist.getPlaylistItems().add(pItem);
                }
                JSONArray jMixpoints = playlistObject.getJSONArray("mixpoints");
                for (int k = 0; k < jMixpoints.length(); k++) {
                    JSONObject mixpointObject = new JSONObject(jMixpoints.get(k).toString());
                    Mixpoint mix = null;
                    // Entries without durationSeconds get the default timing from
                    // createDefaultMixpoint.
                    if(!mixpointObject.has("durationSeconds"))
                    {
                        // Song paths are stripped of both base directories and then rebased like
                        // the cover. With parentPath "/p/" and parentPathMusic "/m/", "/m/s.mp3"
                        // becomes "/p/s.mp3" unless BackupItem marks it external.
                        mix = Mixpoint.createDefaultMixpoint(
                                mixpointObject.optString("playlistName"),
                                mixpointObject.optString("outSongPath").equals("") ? "" : ((BackupItem.getIsExternal(allBackupItems, mixpointObject.optString("outSongPath")) ? parentPathMusic: parentPath) + mixpointObject.optString("outSongPath").replace(parentPath,"").replace(parentPathMusic,"")),
                                mixpointObject.optString("inSongPath").equals("") ? "" : ((BackupItem.getIsExternal(allBackupItems, mixpointObject.optString("inSongPath")) ? parentPathMusic: parentPath) + mixpointObject.optString("inSongPath").replace(parentPath,"").replace(parentPathMusic,"")),
                                mixpointObject.optInt("outIndex"),
                                mixpointObject.optInt("inIndex"));
                    }else{
                        // create throws on out-of-range stored values, which ends parsing in the
                        // same way as any other failure.
                        mix = Mixpoint.create(
                                mixpointObject.optString("playlistName"),
                                mixpointObject.optString("outSongPath").equals("") ? "" : ((BackupItem.getIsExternal(allBackupItems, mixpointObject.optString("outSongPath")) ? parentPathMusic: parentPath) + mixpointObject.optString("outSongPath").replace(parentPath,"").replace(parentPathMusic,"")),
                                mixpointObject.optString("inSongPath").equals("") ? "" : ((BackupItem.getIsExternal(allBackupItems, mixpointObject.optString("inSongPath")) ? parentPathMusic: parentPath) + mixpointObject.optString("inSongPath").replace(parentPath,"").replace(parentPathMusic,"")),
                                mixpointObject.optInt("outIndex"),
                                mixpointObject.optInt("inIndex"),
                                mixpointObject.optInt("durationSeconds"),
                                (float)mixpointObject.optDouble("fadeOutEnd"),
                                (float)mixpointObject.optDouble("fadeInStart"),
                                (float)mixpointObject.optDouble("fadeOutEndVolume"),
                                (float)mixpointObject.optDouble("fadeInStartVolume")
                        );
                    }
                    // A later mixpoint with the same outIndex replaces the earlier one.
                    playlist.getMixpoints().put(mix.outIndex(), mix);
                }
                result.add(playlist);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        return "Playlist{" +
                "playlistItems=" + playlistItems +
                ", mixpoints=" + mixpoints +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", cover='" + cover + '\'' +
                ", sub_id=" + sub_id +
                ", isSubscrptionActive=" + isSubscrptionActive +
                '}';
    }
}
