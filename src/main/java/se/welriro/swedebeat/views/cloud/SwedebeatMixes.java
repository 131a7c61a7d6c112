/*
 * Lists the "mixes" playlists from the shared SwedeBeatContentProvider data map, filters them by
 * name, tracks download broadcasts per row, and records downloaded playlists in PlaylistsDatabase.
 * Construction and each successful refresh run alreadyDownloadedPlayList, which gathers downloaded
 * playlists not yet marked updated into alreadyDownloadedPlaylists and writes the first of them on
 * an io thread. Each write that completes marks its entry updated on the main thread and then
 * starts writes for every entry still pending, so the set drains through a chain of database
 * callbacks. Download broadcasts change the adapter's playlist objects in place before notifying
 * it.
 */
package se.welriro.swedebeat.views.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.adapters.SwedebeatPlayListsAdapter;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.DownloadTrackProvider;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.download.DownloadService;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.SwedebeatPlaylist;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

public class SwedebeatMixes extends BaseRecyclerView {
    private static final String TAG = SwedebeatMixes.class.getName();
    private SwedebeatPlayListsAdapter mixesAdapter;
    /**
     * Playlists seen as downloaded, at most one per case-insensitive name; scans add to it,
     * completed database writes mark entries updated, and nothing in this view removes entries.
     */
    ArrayList<SwedebeatPlaylist> alreadyDownloadedPlaylists = new ArrayList<SwedebeatPlaylist>();
    ArrayList<SwedebeatPlaylist> playlists = new ArrayList<SwedebeatPlaylist>();
    ArrayList<SwedebeatPlaylist> playlistsOriginal = new ArrayList<SwedebeatPlaylist>();
    /**
     * Holds the subscription of each database write; it is created in initializeViews before the
     * first scan because onSubscribe adds to it.
     */
    private CompositeDisposable disposables;

    public SwedebeatMixes(@NonNull Context context, SwedebeatFragment.SwedebeatCallback callback) {
        super(context, R.layout.swedebeat_mixes, SwedeBeatContentProvider.getInstance(), callback);
        initializeViews();
        // Rows are separated by a vertical-list divider drawn with the onepixel drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
        Drawable mDrawable = context.getResources().getDrawable(R.drawable.onepixel);
        dividerItemDecoration.setDrawable(mDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void initializeViews() {

        // Two separate lists are filled, so search edits to playlists leave playlistsOriginal
        // untouched.
        playlists.addAll((ArrayList<SwedebeatPlaylist>) SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("mixes"));
        playlistsOriginal.addAll((ArrayList<SwedebeatPlaylist>) SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("mixes"));

        mixesAdapter = new SwedebeatPlayListsAdapter(getContext(), playlists, null, this);
        setRecyclerViewAdapter(mixesAdapter);

        disposables = new CompositeDisposable();
        // Scans the initial list once, so playlists already flagged as existing or complete get
        // written to the database soon after construction.
        alreadyDownloadedPlayList(playlists);
    }

    /**
     * A playlist qualifies when it is not updated and either exists or has progress 360, the value
     * a finished download broadcast sets. Example: scanning A (exists), a (exists) and B (progress
     * 200) adds only A, since "a" equals A ignoring case and B is unfinished. Only the entry at
     * index 0 is written here, even if it was already marked updated; the others wait for its
     * onComplete.
     */
    private void alreadyDownloadedPlayList(ArrayList<SwedebeatPlaylist> allPlaylists) {
        if (allPlaylists != null && allPlaylists.size() > 0) {
            for (SwedebeatPlaylist playlist : allPlaylists) {
                if (!playlist.isUpdated()) {
                    if (playlist.exists || playlist.progress == 360) {
                        // If the list is empty just add the playlist
                        if (alreadyDownloadedPlaylists.size() == 0) {
                            alreadyDownloadedPlaylists.add(playlist);
                        } else {
                            boolean addThisPlaylist = true;
                            // Duplicates are judged by name alone, so a second object with a known
                            // name is dropped even when the entry already stored is marked
                            // updated.
                            for (SwedebeatPlaylist playlist1 : alreadyDownloadedPlaylists) {
                                if (playlist.name.equalsIgnoreCase(playlist1.name)) {
                                    addThisPlaylist = false;
                                    break;
                                }
                            }

                            if (addThisPlaylist) {
                                alreadyDownloadedPlaylists.add(playlist);
                            }
                        }
                    }
                }
            }

        }
        if (alreadyDownloadedPlaylists != null && alreadyDownloadedPlaylists.size() > 0)
            updatePlaylistToDb(alreadyDownloadedPlaylists.get(0));
    }

    /**
     * Runs in onComplete on the main thread; it marks the first entry whose name matches, ignoring
     * case, which can be a different object from the one written.
     */
    private void updateStatusForUpdatedIconStateInList(SwedebeatPlaylist playlist) {
        for (int position = 0; position < alreadyDownloadedPlaylists.size(); position++) {
            if (alreadyDownloadedPlaylists.get(position).name.equalsIgnoreCase(playlist.name)) {
                alreadyDownloadedPlaylists.get(position).setUpdated(true);
                break;
            }
        }
        // Check if need to updated More PlayListIcon State
        isNeedToUpdateMorePlayList();
    }

    /**
     * Starts a write for each entry still not updated that still qualifies; an entry reset by an
     * error broadcast (exists false, progress 0) is passed over until a later broadcast completes
     * it.
     */
    private void isNeedToUpdateMorePlayList() {
        if (alreadyDownloadedPlaylists != null && alreadyDownloadedPlaylists.size() > 0) {
            for (SwedebeatPlaylist playlist : alreadyDownloadedPlaylists) {
                if (!playlist.isUpdated()) {
                    if (playlist.exists || playlist.progress == 360) {
                        updatePlaylistToDb(playlist);
                    }
                }
            }
        }
    }

    /**
     * The write runs on Schedulers.io and its callbacks on the main thread, where the lists change.
     * The playlist counts as updated only after onComplete. On error it stays pending and is retried on the next scan.
     */
    private void updatePlaylistToDb(SwedebeatPlaylist playlist) {
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The database row is found by the playlist name and given the playlist's
                // flatIcon_id.
                PlaylistsDatabase.getInstance().updatePlayListByName(playlist.name, playlist.flatIcon_id);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Collecting each disposable in one CompositeDisposable lets all pending
                        // writes be disposed together.
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("updatePlaylistToDb onComplete playlist name: " + playlist.name);
                        Timber.d("updatePlaylistToDb onComplete all play list size: " + alreadyDownloadedPlaylists.size());
                        // The entry is marked updated only here, after a successful write, and
                        // this call also starts writes for the rest of the pending set.
                        updateStatusForUpdatedIconStateInList(playlist);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "savePlaylistToDb onError");
                    }
                });
    }

    /**
     * Same query rules as the file and video views: trimmed, lowercased substring match over
     * playlistsOriginal names, a blank query or restoreOldList restores everything, and no match
     * empties the list. Only playlists changes; playlistsOriginal and alreadyDownloadedPlaylists
     * are left as they are.
     */
    public void getSwedebeatPlaylist(String selected, boolean restoreOldList) {
        List<SwedebeatPlaylist> playList=new ArrayList<>();
        String search = (selected.trim()).toLowerCase();
        if (!TextUtils.isEmpty(search)) {
            for (SwedebeatPlaylist mx : playlistsOriginal) {
                if (!TextUtils.isEmpty(mx.name) &&
                        mx.name.toLowerCase()
                                .contains(search))
                    playList.add(mx);
            }
            if (restoreOldList) {
                playlists.clear();
                playlists.addAll(playlistsOriginal);
            } else if (playList.size() > 0) {
                playlists.clear();
                playlists.addAll(playList);
            } else {
                playlists.clear();
            }
        } else {
            playlists.clear();
            playlists.addAll(playlistsOriginal);

        }
        mixesAdapter.notifyDataSetChanged();
    }

    @Override
    void refreshItems() {
        SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(null, null, "verify");
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        APIResult result = (APIResult) msg.obj;
        switch (result.apiType) {
            case GET_SWEDEBEAT_MIXES:
                if (result.object != null) {
                    HashMap<String, Object> results = (HashMap<String, Object>) result.object;
                    // The new list goes to the adapter and to playlistsOriginal, which searches
                    // use, and then the downloaded set is recomputed from it.
                    ArrayList<SwedebeatPlaylist> mixes = (ArrayList<SwedebeatPlaylist>) results.get("mixes");
                    mixesAdapter.setObjects(mixes);
                    playlistsOriginal.clear();
                    playlistsOriginal.addAll(mixes);

                    // Update Database Download Status
                    alreadyDownloadedPlayList(mixes);
                } else {
                    if (!result.loginStatus) {
                        // The dialog appears only when logOut reports success, but the adapter is
                        // emptied either way.
                        if (Utils.logOut(MainActivity.getInstance())) {
                            SwedebeatFragment.cleanInstance();
                            new AlertDialog.Builder(MainActivity.getInstance())
                                    .setTitle(R.string.error_limit_login_title)
                                    .setMessage(R.string.error_limit_loggedout)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dlgInterface, int i) {
                                            dlgInterface.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dlgInterface) {
                                        }
                                    })
                                    .show();
                        }

                        mixesAdapter.setObjects(null);
                    }
                }
                break;
        }
        return true;
    }


        /**
         * Hands the download service to the adapter; this view keeps no reference to it.
         */
        public void setService(@NonNull DownloadService service){
        if(mixesAdapter != null){
            mixesAdapter.setService(service);
        }
        }

        /**
         * Only intents whose action is INTENT_ACTION and whose OBJECT_TYPE is PLAYLIST are
         * handled, and both must be present because equals is called on them. A missing action
         * extra reads as -1 and matches no case. Each branch posts its work through observer and
         * finds the row by the OBJECT_REFERENCE name, doing nothing when no playlist is found.
         */
        public void onBroadCastMessage(final Intent intent){
        if(intent.getAction().equals(SwedebeatApp.INTENT_ACTION)){
        if(intent.getStringExtra(SwedebeatApp.OBJECT_TYPE).equals(SwedebeatApp.PLAYLIST)){
        // action: 1 = started, 2 = progress, 3 = failed
        switch (intent.getIntExtra(SwedebeatApp.ACTION,-1)){
        case SwedebeatApp.ACTION_DOWNLOAD_STARTED:
            Log.d(TAG, "Download started");
            // Marks the row as downloading and redraws the whole list.
            observer.post(new Runnable() {
                @Override
                public void run() {
                    String reference = intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE);
                    SwedebeatPlaylist playlist = mixesAdapter.getPlaylistByName(reference);
                    if(playlist != null){
                        playlist.downloading = true;
                        mixesAdapter.notifyDataSetChanged();
                    }
                }
            });
            break;
        case SwedebeatApp.ACTION_PROGRESS:
            observer.post(new Runnable() {
                @Override
                public void run() {
                    int progress = intent.getIntExtra(SwedebeatApp.EXTRA_PROGRESS,0);
                    String reference = intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE);
                    // The null check covers a reference that getItemAt cannot resolve to a
                    // playlist.
                    int position = mixesAdapter.getPlaylistPositionByName(reference);
                    SwedebeatPlaylist playlist = mixesAdapter.getItemAt(position);
                    if(playlist != null){
                        // Below 360 progress only moves forward: with the row at 120, a broadcast
                        // of 90 is ignored and 150 is stored and redrawn for that row alone with
                        // the "progress" payload. Any value of 360 or more is stored as 360 and
                        // marks the playlist existing and no longer downloading, which lets the
                        // next alreadyDownloadedPlayList scan pick it up.
                        if(progress < 360 && (progress > playlist.progress)) {
                            Log.i("progress",progress + "");
                            playlist.progress = progress;
                            mixesAdapter.notifyItemChanged(position, "progress");
                        }else if(progress >= 360){
                            playlist.progress = 360;
                            playlist.exists = true;
                            playlist.downloading = false;
                            mixesAdapter.notifyDataSetChanged();

                            if(!TextUtils.isEmpty(""+playlist.sub_id) && playlist.sub_id > 0 && progress > 0 && progress <= 1){
                                String[] credentials = Utils.getCredentials(SwedebeatApp.getInstance());
                                DownloadTrackProvider.getInstance().getDownloadTrack(credentials[0], ""+playlist.sub_id, ""+playlist.linkId, playlist.name);

                            }
                        }
                    }
                }
            });
            break;
        case SwedebeatApp.ACTION_ERROR:
            observer.post(new Runnable() {
                @Override
                public void run() {
                    // EXTRA_ERROR is read as a string resource id, falling back to
                    // download_failed; the row is then reset to not existing, not downloading and
                    // progress 0, so later scans do not count it as downloaded.
                    Toast.makeText(getContext(),intent.getIntExtra(SwedebeatApp.EXTRA_ERROR,R.string.download_failed),Toast.LENGTH_SHORT).show();
                    String reference = intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE);
                    SwedebeatPlaylist playlist = mixesAdapter.getPlaylistByName(reference);
                    if(playlist != null){
                        playlist.progress = 0;
                        playlist.downloading = false;
                        playlist.exists = false;
                        mixesAdapter.notifyDataSetChanged();
                    }
                }
            });
            break;
        }
        }
     }
    }

    @Override
    public void onItemClick(int position, Object mixes) {
        // Only the base behavior runs; unlike the file and video views, tapping a mix sends
        // nothing to the callback.
        super.onItemClick(position, mixes);
    }

}
