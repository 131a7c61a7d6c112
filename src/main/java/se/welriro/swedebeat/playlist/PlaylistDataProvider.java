/*
 * Keeps a flat list of adapter rows for one named playlist read from PlaylistsDatabase. Song rows
 * are interleaved with crossfade rows between consecutive songs when the crossfade feature is on
 * and the playlist is not Swedebeat type. loadPlaylistFromDb has to run first: until its callback
 * sets the playlist, the row list stays empty and edits return early. Each edit (tempo change,
 * move, remove) changes the Playlist model and the row list together, re-keys mixpoints by
 * outgoing index, saves on an io thread and tells the listener. Both Rx subscriptions add their
 * Disposable to the shared CompositeDisposable.
 */
package se.welriro.swedebeat.playlist;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.welriro.swedebeat.Feature;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;

import timber.log.Timber;

public class PlaylistDataProvider {

    /**
     * Row view types; Item.isSong, isSwedebeat and isCrossfade compare against these, and
     * PlaylistViewHolder branches on VIEW_TYPE_CROSSFADE.
     */
    static final int VIEW_TYPE_SONG = 1337;
    static final int VIEW_TYPE_CROSSFADE = 1338;
    static final int VIEW_TYPE_SWEDEBEAT = 1339;
    private final PlaylistsDatabase db;
    private final String playlistName;
    private final OnPlaylistChangedListener listener;
    /**
     * Rows in display order, so this can be longer than the playlist: with crossfade rows, 3 songs
     * give 5 rows (S0 C S1 C S2), and songs sit at even positions.
     */
    private final List<Item> items;
    /**
     * Stays null until loadPlaylistFromDb delivers a result, and the null checks below treat that
     * as an empty playlist.
     */
    private Playlist playlist;
    private CompositeDisposable disposables;

    public interface OnPlaylistChangedListener {
        void onPlaylistChanged();
    }

    public PlaylistDataProvider(String playlistName, PlaylistsDatabase db, OnPlaylistChangedListener listener) {
        this.playlistName = playlistName;
        this.db = db;
        this.listener = listener;
        this.items = new LinkedList<>();
        this.disposables = new CompositeDisposable();
    }

    public Playlist getPlaylist () { return playlist;}

    boolean isSwedebeatType() { return playlist != null ? playlist.isSwedebeatType() : false; }

    boolean isPlaylistEmpty() { return (playlist == null || playlist.isPlaylistEmpty()); }

    boolean isPlaylistTempoEnabled() { return (playlist == null ? false : playlist.hasFixedCustomTempo()); }

    Integer getPlaylistTempo() {
        return (playlist == null ? null : playlist.getFixedCustomTempo());
    }

    /**
     * Every row holds a reference to the same PlaylistItem objects, so the rows need no rebuild
     * here; saving and notifying is enough.
     */
    void changePlaylistBpm(Integer playlistBpm) {

        if (isPlaylistEmpty()) { return; }

        for (PlaylistItem item : playlist.getPlaylistItems()) {
            item.setCustomBpm(playlistBpm);
        }

        savePlaylistToDb();
        notifyPlaylistChanged();
    }

    int getCount() {
        return items.size();
    }

    /**
     * Index is a row position, which counts crossfade rows as well as songs.
     */
    Item getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return items.get(index);
    }

    /**
     * Both positions are row positions; each row's PlaylistItem is looked up in the playlist to
     * get its real index, because crossfade rows make the two differ.
     */
    void swapItem(int fromPosition, int toPosition) {

        if (fromPosition == toPosition || fromPosition < 0 || toPosition < 0) {
            return;
        }

        if (isPlaylistEmpty()) { return; }

        // With rows S0 C S1 C S2, row position 4 holds the item at playlist index 2.
        PlaylistItem fromPlaylistItem = items.get(fromPosition).playlistItem;
        PlaylistItem toPlaylistItem = items.get(toPosition).playlistItem;

        final Item item = items.get(fromPosition);

        int indexFrom = playlist.getPlaylistItems().indexOf(fromPlaylistItem);
        int indexTo = playlist.getPlaylistItems().indexOf(toPlaylistItem);

        // Remove then insert gives a move, not an exchange: moving index 0 to 2 in [A,B,C] yields
        // [B,C,A], and moving 2 to 0 yields [C,A,B].
        playlist.getPlaylistItems().remove(indexFrom);
        playlist.getPlaylistItems().add(indexTo, fromPlaylistItem);

        // Rows are moved the same way; the stale crossfade rows around them are rebuilt by
        // reloadCrossfadeAdapterItems below.
        items.remove(fromPosition);
        items.add(toPosition, item);

        playlist.updateMixpointsPaths(indexFrom, indexTo);

        // Stays 0, leaving every custom bpm as it is, unless the first song changed while the
        // fixed tempo matched that song's own bpm.
        int newBpm = 0;

        // The moved item was first, so the tempo follows the new first song: first song 120 bpm
        // with fixed tempo 120 moves down, the new first song is 128, and every item gets 128.
        if (indexFrom == 0 && playlist.hasFixedCustomTempo() && fromPlaylistItem.getCustomBpm() != null && playlist.getFixedCustomTempo().equals(fromPlaylistItem.getSong().bpm)) {

            //If we move that item, it should automatically update the bpm from first song
            newBpm = playlist.getPlaylistItems().get(0).getSong().bpm;
        }

        // The item at the target was first, so the moved item is now first and its bpm becomes the
        // playlist-wide tempo.
        if (indexTo == 0 && playlist.hasFixedCustomTempo() && toPlaylistItem.getCustomBpm() != null && playlist.getFixedCustomTempo().equals(toPlaylistItem.getSong().bpm)) {

            //If move to first place
            newBpm = playlist.getPlaylistItems().get(0).getSong().bpm;
        }
        
        if (newBpm > 0) {
            //update playlist wide bpm

            for (PlaylistItem playlistItem : playlist.getPlaylistItems()) {
                playlistItem.setCustomBpm(newBpm);
            }
        }

        // The model is saved before the crossfade rows are rebuilt; the rebuild only changes rows,
        // not the playlist.
        savePlaylistToDb();

        reloadCrossfadeAdapterItems();
        notifyPlaylistChanged();
    }

    /**
     * Position is a row position; the playlist index comes from the row's PlaylistItem. The item's
     * mixpoints are dropped, then the later ones are shifted down one index so their keys match
     * the shorter list.
     */
    void removeItem(int position) {

        if (isPlaylistEmpty()) { return; }

        PlaylistItem playlistItem = items.get(position).playlistItem;

        int index = playlist.getPlaylistItems().indexOf(playlistItem);

        playlist.getPlaylistItems().remove(playlistItem);
        items.remove(position);

        playlist.removeMixpointsForPlaylistItem(index);

        adjustMixpointIndex(index);

        savePlaylistToDb();
        reloadCrossfadeAdapterItems();
        notifyPlaylistChanged();
    }

    /**
     * Row ids are the song's position at build time, and all song rows share one view type chosen
     * by the playlist type.
     */
    private void reloadSongAdapterItems() {

        if (playlist == null ) { return; }

        items.clear();
        final int adapterViewType = isSwedebeatType() ? VIEW_TYPE_SWEDEBEAT : VIEW_TYPE_SONG;

        for (PlaylistItem playlistItem : playlist.getPlaylistItems()) {

            items.add(Item.createSongItem(items.size(), adapterViewType, playlistItem));
        }
    }

    /**
     * Works on rows already rebuilt by reloadSongAdapterItems or changed by an edit, and needs
     * playlist to be non-null once the feature check passes.
     */
    private void reloadCrossfadeAdapterItems() {

        if (!Feature.hasCrossfade()) {
            return;
        }

        // No crossfade buttons for Swedebeat playlists
        if (isSwedebeatType())  {
            return;
        }

        for (Map.Entry<Integer, Mixpoint> entry : playlist.getMixpoints().entrySet() ) {
            Timber.d("reloadCrossfadeItems %s %s", entry.getKey(), entry.getValue());
        }

        // Existing crossfade rows are stripped first so the pairing loop below sees only song
        // rows.
        for (Iterator<Item> iterator = items.iterator(); iterator.hasNext(); ) {

            Item item = iterator.next();
            if (item.isCrossfade()) {
                iterator.remove();
            }
        }

        // The loop steps by 2 because each insertion at i + 1 pushes the next song from i + 1 to i
        // + 2, where the next pass starts.
        for (int i = 0; i < items.size() - 1; i += 2) {

            Item songItem1 = items.get(i);
            Item songItem2 = items.get(i + 1);

            PlaylistItem playlistItem1 = songItem1.getPlaylistItem();
            PlaylistItem playlistItem2 = songItem2.getPlaylistItem();

            if (playlistItem1 == null || playlistItem2 == null) {
                throw new IllegalStateException("playlist items cannot be null");
            }

            int indexFrom = playlist.getPlaylistItems().indexOf(playlistItem1);
            int indexTo = playlist.getPlaylistItems().indexOf(playlistItem2);

            // A stored mixpoint keyed by the outgoing index is used if present, otherwise a
            // default one; the crossfadeEnabled flag records which case it was. The row id is
            // songItem1.id plus the list size before insertion: with 3 songs the ids are 0 + 3 =
            // 3, then 1 + 4 = 5.
            Mixpoint mixpoint = playlist.getMixpoints().containsKey(indexFrom)
                    ? playlist.getMixpoints().get(indexFrom)
                    : Mixpoint.createDefaultMixpoint(playlistName, playlistItem1.getSong().path, playlistItem2.getSong().path, indexFrom, indexTo);

            // Add the new crossfade item after songItem

            items.add(i + 1, Item.createCrossfadeItem(songItem1.id + items.size(), VIEW_TYPE_CROSSFADE,mixpoint, playlist.getMixpoints().containsKey(indexFrom),playlistItem1.getSong().sub_id,playlistItem2.getSong().sub_id));
        }
    }

    /**
     * Re-keys every mixpoint whose outIndex is at or after the removed index, lowering outIndex
     * and inIndex by one. A copy of the values is sorted ascending so each key is cleared before a
     * later mixpoint moves into it. In descending order, moving 3 to 2 would overwrite the
     * mixpoint still at key 2, and then removing key 2 would delete it.
     */
    private void adjustMixpointIndex(int startPlaylistIndex) {

        // Main reason to rebuild mixpoint like this is to maintain the order.

        ArrayList<Mixpoint> myList = new ArrayList<>(playlist.getMixpoints().values());
        Collections.sort(myList, new Comparator<Mixpoint>() {
            @Override
            public int compare(Mixpoint o1, Mixpoint o2) {
                return Integer.compare(o1.outIndex(), o2.outIndex());
            }
        });

        for (Mixpoint mixpoint : myList) {

            if (mixpoint.outIndex() >= startPlaylistIndex) {
                playlist.getMixpoints().remove(mixpoint.outIndex());

                mixpoint = mixpoint.toBuilder()
                        .outIndex(mixpoint.outIndex() - 1)
                        .inIndex(mixpoint.inIndex() - 1)
                        .build();

                playlist.getMixpoints().put(mixpoint.outIndex(), mixpoint);
            }
        }
    }

    /**
     * The database read runs on the calling thread before the Single is built; the Rx chain only
     * delivers the result on the Android main thread, where the model and rows are replaced. If
     * the name is not found, nothing changes and the listener is not called.
     */
    public void loadPlaylistFromDb() {

        final Playlist pl = db.getPlaylist(playlistName);

        if (pl == null) {
            return;
        }

        Single.just(pl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new SingleObserver<Playlist>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(Playlist pl2) {
                        Timber.d("loadPlaylistFromDb onSuccess");

                        // The playlist kept is the one returned by Playlist.MoveInactiveItems, not
                        // the raw database copy.
                        playlist = Playlist.MoveInactiveItems(pl2);

                        // Order matters: crossfade rows are paired from the song rows built just
                        // before.
                        reloadSongAdapterItems();
                        reloadCrossfadeAdapterItems();
                        notifyPlaylistChanged();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "loadPlaylistFromDb onError");
                    }
                });
    }

    /**
     * Callers reach this after changing the in-memory model, so for a Swedebeat playlist the
     * exception is thrown after that change. The write reads the playlist field when it runs on
     * the io thread, and failures are only logged.
     */
    private void savePlaylistToDb() {

        if (isSwedebeatType()) {
            throw new IllegalStateException("Cannot save Swedebeat playlist");
        }

       Completable.fromRunnable(new Runnable() {
           @Override
           public void run() {
               db.updatePlaylist(playlist);
           }
       })
               .subscribeOn(Schedulers.io())
               .observeOn(Schedulers.io())
               .subscribe(new CompletableObserver() {

                   @Override
                   public void onSubscribe(Disposable d) {
                       disposables.add(d);
                   }


                   @Override
                   public void onComplete() {
                       Timber.d("savePlaylistToDb onComplete");
                   }

                   @Override
                   public void onError(Throwable e) {
                       Timber.e(e, "savePlaylistToDb onError");
                   }
               });
    }

    /**
     * A null listener is allowed and simply gets no notification.
     */
    private void notifyPlaylistChanged() {
        if (listener != null) {
            listener.onPlaylistChanged();
        }
    }

    /**
     * A row is either a song (playlistItem set, mixpoint null, both sub ids 0) or a crossfade
     * (mixpoint set, playlistItem null, sub ids of the outgoing and incoming songs).
     */
    static final class Item {

        private final long id;
        private final int viewType;
        private final PlaylistItem playlistItem;
        private final Mixpoint mixpoint;
        private final boolean crossfadeEnabled;
        /**
         * Used by PlaylistViewHolder to check that both adjoining songs have an active
         * subscription before allowing a crossfade.
         */
        private final Integer outSubId;
        private final Integer inSubId;
        /**
         * The only mutable field; it is not set by the constructor, so it starts false.
         */
        private boolean pinned;

        private Item(long id, int viewType, PlaylistItem playlistItem, Mixpoint mixpoint, boolean crossfadeEnabled, Integer outSubid, Integer inSubid) {
            this.id = id;
            this.viewType = viewType;
            this.playlistItem = playlistItem;
            this.mixpoint = mixpoint;
            this.crossfadeEnabled = crossfadeEnabled;
            this.outSubId = outSubid;
            this.inSubId = inSubid;
        }

        static Item createSongItem(long id, int viewType, PlaylistItem playlistItem) {
            return new Item(id, viewType, playlistItem, null, false, 0, 0);
        }

        static Item createCrossfadeItem(long id, int viewType, Mixpoint mixpoint, boolean crossfadeEnabled, Integer outSubid, Integer inSubid) {
            return new Item(id, viewType, null, mixpoint, crossfadeEnabled, outSubid,inSubid);
        }

        long getId() {
            return id;
        }

        int getViewType() {
            return viewType;
        }

        PlaylistItem getPlaylistItem() {
            return playlistItem;
        }

        Mixpoint getMixpoint() {
            return mixpoint;
        }

        Integer getOutSubId() {
            return outSubId;
        }
        Integer getInSubId() { return inSubId; }

        boolean isPinned() {
            return pinned;
        }

        void setPinned(boolean pinned) {
            this.pinned = pinned;
        }

        boolean isSong() {
            return viewType == VIEW_TYPE_SONG;
        }

        boolean isSwedebeat() {
            return viewType == VIEW_TYPE_SWEDEBEAT;
        }

        boolean isCrossfade() {
            return viewType == VIEW_TYPE_CROSSFADE;
        }

        boolean isCrossfadeEnabled() { return crossfadeEnabled; }

        @Override
        public String toString() {
            return "Item{" +
                    "id=" + id +
                    ", viewType=" + viewType +
                    ", playlistItem=" + playlistItem +
                    ", mixpoint=" + mixpoint +
                    ", pinned=" + pinned +
                    '}';
        }
    }
}
