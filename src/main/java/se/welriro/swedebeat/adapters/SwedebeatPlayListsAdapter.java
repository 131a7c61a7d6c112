/*
 * Shows playlists in a RecyclerView and drives their download, cancel and delete actions. A new
 * list is merged row by row into the current one, so surviving rows keep their objects and
 * download state, and removed rows that are downloading get cancelled through the DownloadService.
 * Each full bind reads progress from that service, which may be attached after construction, while
 * a payload bind refreshes only the progress bar. Deleting runs a database removal and file
 * cleanup in the background behind a progress dialog, then redraws all rows.
 */
package se.welriro.swedebeat.adapters;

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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.download.DownloadService;
import se.welriro.swedebeat.models.SwedebeatPlaylist;
import se.welriro.swedebeat.util.Utils;

public class SwedebeatPlayListsAdapter extends RecyclerView.Adapter<SwedebeatPlayListsAdapter.ViewHolder> {
    private final static String TAG = SwedebeatPlayListsAdapter.class.getName();

    /**
     * Meant as a rebind payload; the payload bind reacts to any String payload, not only this
     * value.
     */
    public final static String PAYLOAD_PROGRESS_TYPE = "progress";

    private ArrayList<SwedebeatPlaylist> playlists;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private RecyclerViewCallback listener;
    /**
     * May be null until setService is called; binds and clicks check it before use.
     */
    private DownloadService service;
    private ProgressDialog progressDialog;

    // Syncs the current list with the new one using item-level change notifications
    public void setObjects(ArrayList<SwedebeatPlaylist> playlists) {
        // A null new list leaves the current rows untouched. The sizes alone pick which one of the
        // three branches below runs.
        int oldSize = 0;
        if(this.playlists != null) {
            oldSize = this.playlists.size();
        }
        int newSize = 0;
        if(playlists != null)
            newSize = playlists.size();

        if(playlists == null)
            return;
        // An adapter that started with no list gets an empty one here, so the branches below can
        // add to it.
        if(this.playlists == null)
            this.playlists = new ArrayList<>();

        // Same size: a row is replaced only when its name, ignoring case, or its exists flag
        // differs; otherwise the current object and its download progress stay.
        if (newSize == oldSize) {
            for (int i = 0; i < oldSize; i++) {
                if (!getItemAt(i).name.equalsIgnoreCase(playlists.get(i).name) || getItemAt(i).exists != playlists.get(i).exists) {
                    this.playlists.set(i, playlists.get(i));
                    notifyItemChanged(i);
                }
            }
        }
        // Shrinking removes rows and cancels any download they hold. Example: current [A, B, C],
        // new [A, C]: at index 1, B differs from C, so B is removed and index 1 is checked again;
        // it now holds C, which matches, and the loop ends with [A, C].
        if (newSize < oldSize) {
            // After a removal the same index is checked again, as it now holds the next row.
            for (int i = 0; i < this.playlists.size(); i++) {
                if (i >= newSize) {
                    if (this.playlists.size() != playlists.size()) {
                        if(this.playlists.get(i).downloading)
                            service.cancelDownload(this.playlists.get(i));

                        this.playlists.remove(i);
                        notifyItemRemoved(i--);
                    }
                } else if (!getItemAt(i).name.equalsIgnoreCase(playlists.get(i).name)) {
                    if(this.playlists.get(i).downloading)
                        service.cancelDownload(this.playlists.get(i));

                    this.playlists.remove(i);
                    notifyItemRemoved(i--);
                }
            }
        }
        // Growing: rows past the current size are appended. Where the name at index i differs, the new
        // item is inserted at i, which shifts the current rows down.
        if (newSize > oldSize) {
            // Example: current [A, C], new [A, B, C]: at index 1, C differs from B, so B is
            // inserted there giving [A, B, C], and at index 2 C matches. Current [A], new [A, B]:
            // index 1 is past the end, so B is appended and then matches itself. Matching rows
            // keep their current objects, so their exists flag is not refreshed here.
            for (int i = 0; i < newSize; i++) {
                if (i >= this.playlists.size()) {
                    this.playlists.add(playlists.get(i));
                    notifyItemInserted(i);
                }
                if (!getItemAt(i).name.equalsIgnoreCase(playlists.get(i).name)) {
                    this.playlists.add(i, playlists.get(i));
                    notifyItemInserted(i);
                }
            }
        }
    }

    public SwedebeatPlayListsAdapter(Context context, ArrayList<SwedebeatPlaylist> playlists, DownloadService service, RecyclerViewCallback listener) {
        super();
        this.playlists = playlists;
        this.context = context;
        this.imageLoader = Utils.getImageLoader(context);
        this.options = Utils.getImageLoaderDisplayOptions();
        this.service = service;
        this.listener = listener;
    }

    /**
     * Matches names exactly, with case, unlike the case-insensitive merge in setObjects; returns
     * null when no row matches.
     */
    public SwedebeatPlaylist getPlaylistByName(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            SwedebeatPlaylist playlist = getItemAt(i);
            if (playlist.name != null && playlist.name.equals(name))
                return playlist;
        }
        Log.d(TAG, "Playlist not found: " + name);
        return null;
    }

    /**
     * Returns 0 when no row matches, the same value as a match on the first row.
     */
    public int getPlaylistPositionByName(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            SwedebeatPlaylist playlist = getItemAt(i);
            if (playlist.name != null && playlist.name.equals(name))
                return i;
        }
        Log.d(TAG, "Playlist position not found: " + name);
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.swedebeat_list_item, parent, false);

        final ViewHolder vh = new ViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at click time; with no callback the click does nothing.
                if (listener != null)
                    listener.onItemClick(vh.getLayoutPosition(), playlists.get(vh.getLayoutPosition()));
            }
        });

        return vh;
    }

    /**
     * Lets the service be attached after construction; until then binds, clicks and payload
     * updates skip all service work.
     */
    public void setService(DownloadService service) {

        this.service = service;
    }

    /**
     * Counts rows that are downloaded, downloading or show any progress, and reports whether that
     * count has reached the active_limit resource. With a limit of 3, for example, two downloaded
     * rows plus one in progress give 3 and return true.
     */
    public boolean isCrossedLimit() {
        int count = 0;
        for (int i = 0; i < playlists.size(); i++) {
            SwedebeatPlaylist item = playlists.get(i);
            if (item.exists || item.downloading || item.progress > 0)
                count++;

        }
        return count >= context.getResources().getInteger(R.integer.active_limit);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position, List<Object> payloads) {

        final SwedebeatPlaylist pl = playlists.get(position);
        // With no payload the default path runs the full two-argument bind. With a String payload
        // first, only the progress bar is refreshed from the service, leaving name, cover and
        // listeners alone; any other payload leaves the row unchanged.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (payloads.get(0) instanceof String) {
                if (service != null) {
                    pl.progress = service.getDownloadProgress(pl);
                    holder.downloadView.setProgress(pl.progress);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final SwedebeatPlaylist pl = playlists.get(position);
        String name = pl.name != null ? pl.name : "";
        holder.textView.setText(name);
        Log.d(TAG, "Position: " + position + ", item url: " + pl.url);
        Log.d(TAG, "Position: " + position + ", item mixListName: " + pl.flatIcon_id);

        Log.d(TAG, "Position: " + position + ", item: " + pl.name);
        holder.textView.setSelected(true);

        // The remote cover URL is computed once and kept on the playlist, so later binds skip the
        // lookup.
        if (pl.coverRemoteUrl == null && pl.cover != null)
            pl.coverRemoteUrl = Utils.getRemoteFile(pl.cover, context);

        imageLoader.displayImage(pl.coverRemoteUrl, holder.imageView, options);

        Log.d(TAG, "Position: " + position + ", Downloading: " + pl.downloading + ", Progress: " + pl.progress);
        // The download bar and the delete button are never shown together; one test on exists and
        // progress drives both.
        holder.downloadView.setVisibility(pl.exists || pl.progress==360 ? View.GONE : View.VISIBLE);
        holder.deleteView.setVisibility(pl.exists || pl.progress==360 ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because holders are recycled; each branch clears
        // the listeners it doesn't use, so a reused row can't act on an earlier playlist.
        if (!pl.exists) {
            holder.downloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Trying to download playlist at position: " + holder.getAdapterPosition());
                    // A download starts only for a playlist that is neither present nor
                    // downloading, and only with a service; a false return is reported as already
                    // downloading, while success marks the playlist downloading locally.
                    if (!pl.downloading && !pl.exists && service != null) {
                        if (!service.downloadPlaylist(pl)) {
                            Toast.makeText(context, R.string.already_downloading, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.playlist_downloading, pl.name), Toast.LENGTH_SHORT).show();
                            pl.downloading = true;
                        }
                    }
                }
            });

            holder.downloadView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press is consumed only for a downloading playlist with a service, and
                    // then opens the cancel dialog; returning false leaves the press unhandled.
                    if (!pl.downloading)
                        return false;
                    else {
                        if (service != null) {
                            showDialogToCancelDownload(pl, holder.getAdapterPosition());
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
            });

            // Progress read here is also stored on the model, which isCrossedLimit counts.
            if (service != null) {
                pl.progress = service.getDownloadProgress(pl);
                holder.downloadView.setProgress(pl.progress);
            }

            holder.deleteView.setOnClickListener(null);

        } else {
            holder.downloadView.setOnClickListener(null);
            holder.downloadView.setOnLongClickListener(null);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Trying to download playlist at position: " + holder.getAdapterPosition());
                    // The delete is confirmed first; the dialog names the playlist found at the
                    // holder's current position.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.confirm_delete_playlist_title)
                            .setMessage(context.getString(R.string.confirm_delete_playlist, playlists.get(holder.getAdapterPosition()).name))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new AsyncTask<Void, Void, Void>() {
                                        private SwedebeatPlaylist playlist;
                                        private boolean removed;

                                        @Override
                                        protected void onPreExecute() {
                                            if (progressDialog == null)
                                                progressDialog = Utils.createEmptyProgressDialog(context);
                                            progressDialog.show();
                                            // The playlist is taken from the holder's current
                                            // position when the task starts, not from the item
                                            // bound earlier, so it is whatever now sits in that
                                            // row.
                                            playlist = playlists.get(holder.getAdapterPosition());
                                        }

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // Files are removed only after the database removal
                                            // succeeds: the cover and a folder named after the
                                            // playlist, both under the music folder.
                                            removed = PlaylistsDatabase.getInstance().removePlaylist(playlist.name);
                                            if (removed) {
                                                if (playlist.cover != null) {
                                                    File file = new File(Utils.getMusicFolder(context), playlist.cover);
                                                    if (file.exists())
                                                        Utils.deleteRecursive(file);
                                                }
                                                File file = new File(Utils.getMusicFolder(context), playlist.name);
                                                if (file.exists())
                                                    Utils.deleteRecursive(file);

                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // Toasts must be shown on the UI thread
                                            if (!removed)
                                                Toast.makeText(context, R.string.could_not_delete_playlist, Toast.LENGTH_SHORT).show();
                                            // The flags are cleared and every row redrawn whether
                                            // or not the removal succeeded; the dialog is
                                            // dismissed afterwards.
                                            playlist.exists = false;
                                            playlist.downloading = false;
                                            playlist.progress = 0;
                                            notifyDataSetChanged();
                                            progressDialog.dismiss();
                                        }
                                    }.execute();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            });
        }

        // Hidden on every bind so a recycled row doesn't keep it; shown only for a positive sub_id
        // whose provider flag is "1" or "true", with the icon picked by whether the URL contains
        // "mygdl".
        holder.imageViewFlat.setVisibility(View.GONE);
        String IsSubscrptionEncrypted = FlatSubKeyProvider.getInstance().getIsSubscrptionEncrypted(pl.sub_id);
        Log.d(TAG, "pl.sub_id :" + pl.sub_id + ": IsSubscrptionEncrypted :" + IsSubscrptionEncrypted + ": " + pl.url + " : " + pl.url.contains("mygdl") );
        if (pl.sub_id > 0 && IsSubscrptionEncrypted != null && (IsSubscrptionEncrypted.equals("1") || IsSubscrptionEncrypted.equals("true"))) {
            holder.imageViewFlat.setVisibility(View.VISIBLE);
            if(pl.url.contains("mygdl"))
                holder.imageViewFlat.setImageResource(R.drawable.f_icon);
            else
                holder.imageViewFlat.setImageResource(R.drawable.icon_flat);

        }


    }

    @Override
    public int getItemCount() {
        if (playlists != null)
            return playlists.size();
        else
            return 0;
    }

    /**
     * Returns null for a position at or past the end; a negative position still throws from the
     * list.
     */
    public SwedebeatPlaylist getItemAt(int position) {
        if (position < playlists.size())
            return playlists.get(position);
        else
            return null;
    }


    /**
     * Unlike the holders of the other list adapters, this one keeps the download and delete
     * controls so each bind can toggle them, plus the extra badge image.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView deleteView;
        ProgressBar downloadView;
        ImageView imageView;

        ImageView imageViewFlat;

        public int viewId;


        ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.list_name);
            imageView = v.findViewById(R.id.list_cover);
            imageViewFlat = v.findViewById(R.id.list_cover_flat);
            downloadView = v.findViewById(R.id.list_download);
            deleteView = v.findViewById(R.id.delete);
        }
    }

    /**
     * Reached only from the long-click handler after its service check. The row is reset and all
     * rows redrawn only when the service confirms the cancel; the position is used just for
     * logging.
     */
    private void showDialogToCancelDownload(final SwedebeatPlaylist pl, final int position) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_cancel_download_title)
                .setMessage(context.getString(R.string.confirm_cancel_download, pl.name))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Cancel download position:" + position);
                        if (service.cancelDownload(pl)) {
                            Log.d(TAG, "Download cancelled position:" + position);
                            Toast.makeText(context, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
                            pl.progress = 0;
                            pl.downloading = false;
                            notifyDataSetChanged();
                        }
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
