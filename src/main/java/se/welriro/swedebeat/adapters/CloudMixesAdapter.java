/*
 * Lists cloud tracks in a RecyclerView, each row showing title, artist, duration, cover, download
 * progress and play, pause and delete controls. A row's controls follow the Track fields exists,
 * downloading and progress. A track neither on the device nor at progress 360 gets a download bar;
 * any other gets a delete button. Download and play both need a downloadUrl; without one they ask
 * CloudContentProvider for a signed URL. updateTrackWithDownloadLink later copies a returned URL
 * onto the matching entry by reference. Deleting removes the song from PlaylistsDatabase and its
 * file on a background task, then resets the track and redraws the list.
 */
package se.welriro.swedebeat.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.download.TrackDownloader;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.util.Utils;

public class CloudMixesAdapter extends RecyclerView.Adapter<CloudMixesAdapter.ViewHolder> {

    /**
     * Holds the row's views, found once when the row is inflated, so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView trackView;
        public TextView artistView;
        public TextView durationView;
        public ImageView coverView;
        public ImageView deleteView;
        public ImageView playTrack;
        public ImageView pauseTrack;
        public ProgressBar downloadView;

        public ViewHolder(View v) {
            super(v);
            trackView = v.findViewById(R.id.track_name);
            artistView = v.findViewById(R.id.artist_name);
            durationView = v.findViewById(R.id.track_duration);
            coverView = v.findViewById(R.id.list_cover);
            playTrack = v.findViewById(R.id.img_play);
            pauseTrack = v.findViewById(R.id.img_pause);
            downloadView = v.findViewById(R.id.list_download);
            deleteView = v.findViewById(R.id.delete);
        }
    }

    /**
     * The constructor stores the caller's list itself, so setObjects clears and fills that same
     * list object.
     */
    private ArrayList<Track> tracks = new ArrayList<>();
    /**
     * Reference to the context that created this adapter.
     */
    private Context context;
    /**
     * Reference to the default image loader.
     */
    private ImageLoader imageLoader;
    /**
     * Reference to the default rendering options.
     */
    private DisplayImageOptions options;
    /**
     * The custom callback listener for the parent entity - click events.
     */
    private RecyclerViewCallback listener;
    /**
     * Reference to a progress dialog displayed when deleting a song
     */
    private ProgressDialog progressDialog;

    /**
     * Additional tag for debugging.
     */
    private static final String TAG = CloudMixesAdapter.class.getCanonicalName();

    /**
     * data must not be null, because setObjects and onBindViewHolder call size on it without a
     * check.
     */
    public CloudMixesAdapter(Context context, ArrayList<Track> data, RecyclerViewCallback callback) {
        this.tracks = data;
        this.context = context;
        this.listener = callback;

        imageLoader = Utils.getImageLoader(context);
        options = Utils.getImageLoaderDisplayOptions();
    }

    /**
     * With append, the tracks are added after the current ones; otherwise they replace them. Views
     * are notified when tracks are appended or replaced, also by an empty list. Returns the list
     * size after the change.
     */
    public int setObjects(List<Track> tracks, boolean append) {
        // Example: with 10 tracks shown, appending 5 returns 15. Appending an empty list returns
        // 10 and sends no notification. Replacing with an empty list returns 0 and still redraws.
        if (append) {
            int size = this.tracks.size();
            if (tracks.size() > 0) {
                this.tracks.addAll(tracks);
                notifyDataSetChanged();
            }
        } else {
            this.tracks.clear();
            if (tracks.size() > 0) {
                this.tracks.addAll(tracks);
            }
            notifyDataSetChanged();
        }
        return this.tracks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cloud_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The position is read at click time because a recycled row may show a different track
        // than when it was created. The range check drops clicks on rows that have no valid
        // position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && vh.getLayoutPosition() >= 0 && vh.getLayoutPosition() < tracks.size()) {
                    listener.onItemClick(vh.getLayoutPosition(), tracks.get(vh.getLayoutPosition()));
                }

            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Positions past the list leave the row unchanged.
        if (position < tracks.size()) {
            final Track track = tracks.get(position);

            // A missing title or artist shows as empty text rather than null.
            String title = "";
            String artist = "";
            if (track.title != null) {
                title = track.title;
            }
            if (track.artist != null && track.artist.title != null) {
                artist = track.artist.title;
            }
            viewHolder.trackView.setText(title);
            // The selected state is what lets a text view set to marquee scroll long text.
            viewHolder.trackView.setSelected(true);

            viewHolder.artistView.setText(artist);
            viewHolder.artistView.setSelected(true);

            // duration must not be null. It is formatted by Utils.secondsToString.
            viewHolder.durationView.setText(Utils.secondsToString(track.duration.intValue()));
            viewHolder.durationView.setSelected(true);

            imageLoader.displayImage(track.cover, viewHolder.coverView, options);

            // A progress of 360 counts as downloaded even while exists is false. Both lines use
            // the same test, so a row shows either the download bar or the delete button. The
            // hidden download bar keeps its space (INVISIBLE); the hidden delete button takes none
            // (GONE).
            viewHolder.downloadView.setVisibility(!track.exists && track.progress != 360 ? View.VISIBLE : View.INVISIBLE);
            viewHolder.deleteView.setVisibility(!track.exists && track.progress != 360 ? View.GONE : View.VISIBLE);

            if (track.downloading) {
                // While downloading, the bar shows at least 1 so it looks started. Otherwise it is
                // reset to 0, because a recycled row may still carry another track's progress.
                viewHolder.downloadView.setProgress(track.progress >= 1 ? track.progress : 1);
            } else {
                viewHolder.downloadView.setProgress(0);
            }

            // Only a track that is not downloaded and not downloading gets a download click.
            // Downloading rows get none, so the same track cannot be started twice from its row.
            if (!track.exists && track.progress != 360 && !track.downloading) {
                viewHolder.downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The track at the row's current position is marked as downloading. Its
                        // click is removed at once, so repeated taps send no further request.
                        tracks.get(viewHolder.getAdapterPosition()).downloading = true;
                        tracks.get(viewHolder.getAdapterPosition()).progress = 1;
                        viewHolder.downloadView.setProgress(1);

                        viewHolder.downloadView.setOnClickListener(null);
                        // Without a usable download URL a signed one has to be requested first
                        if (track.downloadUrl == null || (track.downloadUrl != null && (track.downloadUrl.isEmpty() || track.downloadUrl.equals("null")))) {
                            ArrayList<Track> track_array = new ArrayList<Track>();
                            track_array.add(track);
                            // The request is sent as a one-track list. The second argument is true
                            // here and false in the play handler below.
                            CloudContentProvider.getInstance().GetSignedURL(track_array, true);

                        } else {
                            // When a URL is already known, TrackDownloader fetches the track
                            // straight away.
                            TrackDownloader.download(track);
                        }
                    }
                });
                // Clears any delete listener left from the track this row showed before.
                viewHolder.deleteView.setOnClickListener(null);
            } else {
                // Likewise clears any download listener left on a recycled row.
                viewHolder.downloadView.setOnClickListener(null);
                viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Trying to delete track at position: " + viewHolder.getAdapterPosition());
                        // A row being laid out again has no position yet.
                        if (viewHolder.getAdapterPosition() < 0) return;

                        // The track is looked up at click time, after the position check, rather
                        // than taken from the bind.
                        final Track trackToDelete = tracks.get(viewHolder.getAdapterPosition());
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.confirm_delete_song_title)
                                .setMessage(context.getString(R.string.confirm_delete_song, trackToDelete.title))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The database and file work run in doInBackground, off
                                        // the main thread. The shared dialog is shown before the
                                        // work starts and dismissed after it ends.
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected void onPreExecute() {
                                                // One dialog is created on first use and reused for
                                                // later deletions.
                                                if (progressDialog == null) {
                                                    progressDialog = Utils.createEmptyProgressDialog(context);
                                                }
                                                progressDialog.show();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                // removeSong receives a Song built from the track's
                                                // title and reference.
                                                Song song = new Song(trackToDelete.title);
                                                song.reference = trackToDelete.reference;
                                                // The file, named by the track reference inside the
                                                // music folder's Cloud folder where TrackDownloader
                                                // saves it, is deleted only if the database
                                                // removal succeeded.
                                                if (PlaylistsDatabase.getInstance().removeSong(song)) {
                                                    File file = new File(Utils.getMusicFolder(context), "Cloud/" + trackToDelete.reference);
                                                    if (file.exists()) {
                                                        Utils.deleteFile(file);
                                                    }
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                // Runs whether or not removeSong succeeded. The
                                                // track is reset to not downloaded, and
                                                // notifyDataSetChanged redraws every row, so this
                                                // one gets its download bar back.
                                                trackToDelete.exists = false;
                                                trackToDelete.downloading = false;
                                                trackToDelete.progress = 0;
                                                notifyDataSetChanged();

                                                progressDialog.dismiss();
                                            }
                                        }.execute();
                                        // The confirm dialog closes at once while the delete task
                                        // goes on.
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }

            viewHolder.pauseTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pause goes to the app's shared player through stopPlayer.
                    SwedebeatApp.getInstance().stopPlayer(true);
                }
            });

            viewHolder.playTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same missing-URL test as for download, where the text "null" also counts as
                    // missing. Without a URL a signed one is requested with false; otherwise the
                    // app streams the track.
                    if (track.downloadUrl == null || (track.downloadUrl != null && (track.downloadUrl.isEmpty() || track.downloadUrl.equals("null")))) {
                        ArrayList<Track> track_array = new ArrayList<Track>();
                        track_array.add(track);
                        CloudContentProvider.getInstance().GetSignedURL(track_array, false);
                    } else {
                        SwedebeatApp.getInstance().playStream(track);
                    }
                }
            });

            // Play and pause swap visibility by whether the app reports this track as playing. The
            // icons change only when the row is bound again.
            if (SwedebeatApp.getInstance().isPlaying(track)){
                viewHolder.playTrack.setVisibility(View.INVISIBLE);
                viewHolder.pauseTrack.setVisibility(View.VISIBLE);
            } else{
                viewHolder.playTrack.setVisibility(View.VISIBLE);
                viewHolder.pauseTrack.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when the list is null.
        return tracks != null ? tracks.size() : 0;
    }

    public Track getItemAt(int index) {
        // Returns null for an index at or past the end of the list.
        if (index < tracks.size()) {
            return tracks.get(index);
        }
        return null;
    }

    public int getTrackPositionByReference(String reference) {
        // Linear search by reference that skips tracks without a title. For references [a, b, c],
        // "b" gives 1. When nothing matches, the method logs and returns 0, the same value as the
        // first row.
        for (int i = 0; i < getItemCount(); i++) {
            Track track = getItemAt(i);
            if (track.title != null && track.reference.equals(reference)) {
                return i;
            }
        }
        Log.d(TAG, "Playlist position not found: " + reference);
        return 0;
    }

    public Track updateTrackWithDownloadLink(Track track) {
        // The first track whose reference matches, ignoring case, receives the new downloadUrl, so
        // later taps on its row use the URL. That list entry is returned, or null if none matches.
        for (Track trackArr : tracks) {
            if (trackArr.reference.equalsIgnoreCase(track.reference)) {
                trackArr.downloadUrl = track.downloadUrl;
                return trackArr;
            }
        }

        return null;
    }
}
