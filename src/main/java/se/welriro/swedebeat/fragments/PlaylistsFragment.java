/*
 * Shows the saved playlists in a draggable list, lets the user create one through a name dialog,
 * delete one by swiping left after a confirmation, filter them by name and open a playlist through
 * the host activity. Playlists are read from the PlaylistsDatabase singleton on a background task
 * and copied into two lists. The first, list, is what the adapter and the list view both display.
 * The second, listOriginal, is the unfiltered copy that callSearch filters from. Changes to list
 * are followed by notifyDataSetChanged on the main thread. The visibility of the search and close
 * menu items follows isSearchClicked, which the menu actions set before invalidating the options
 * menu.
 */
package se.welriro.swedebeat.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.android.listviewdragginganimation.DynamicListView;
import com.example.android.listviewdragginganimation.StableArrayAdapter;
import com.example.android.swipedismiss.SwipeListViewTouchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import se.welriro.swedebeat.FlavorCustomizations;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.views.FontEditTextView;

import timber.log.Timber;

/**
 * Handles row clicks itself. The host context supplies PlaylistsCallback for navigation and, when
 * it is a MainActivity, the search box and back-navigation controls.
 */
public class PlaylistsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Both lists are created in onCreateView. The adapter and DynamicListView hold the list object
     * itself, so it must be refilled in place and never reassigned. listOriginal keeps the full
     * set from getPlaylist, so a search can narrow list and later restore it.
     */
    private List<Playlist> list, listOriginal;
    /**
     * Created in onCreateView, so every method that touches it needs the view to have been built
     * first.
     */
    private StableArrayAdapter<Playlist> adapter;
    /**
     * Stays null when the attached context does not implement PlaylistsCallback.
     */
    private PlaylistsCallback callback;
    private PlaylistsDatabase db;
    /**
     * Created on the first delete and reused for later ones. onPause dismisses it if it is still
     * showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Only getPlaylist runs on this pool of three threads. Delete and save use AsyncTask.execute,
     * which runs them on AsyncTask's default serial executor.
     */
    private Executor executor = Executors.newFixedThreadPool(3);
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Kept from onCreateOptionsMenu so the items can be shown or hidden outside
     * onPrepareOptionsMenu, as onItemClick does.
     */
    private MenuItem menuClose, menuSearch;
    /**
     * When renderOlderList is true, getPlaylist reads from the database. When false, it returns
     * lastSearchResult. callSearch sets it from isOriginalList.
     */
    private boolean isSearchClicked = false,
            renderOlderList = true;

    private List<Playlist> lastSearchResult = new ArrayList<>();


    /**
     * Implemented by the host context. onShowPlaylistDetail is called for a row tap on an active
     * playlist, and onShowPlaylistDetailEnableNavigation is called with true from a cover tap.
     */
    public interface PlaylistsCallback {
        void onShowPlaylistDetail(Playlist playlist);
        void onPlaylistSelected(Playlist playlist);
        void onShowPlaylistDetailEnableNavigation(Playlist playlist, boolean b);
    }

    public static PlaylistsFragment newInstance() {
        return new PlaylistsFragment();
    }

    /**
     * Under MainActivity, locks the screen to portrait, turns back navigation off and hides the
     * search box. setHasOptionsMenu makes the fragment's own add and search items appear.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MainActivity) {
            ((MainActivity) context).enableBackNavigation(false);
            ((MainActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainActivity) context).disableSearchBox();
        }
        if(context instanceof PlaylistsCallback) {
            this.callback = (PlaylistsCallback) context;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getView uses the loader and display options for every cover, so they must exist before
        // the first row is drawn.
        this.imageLoader = Utils.getImageLoader(getActivity());
        this.options = Utils.getImageLoaderDisplayOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_playlists, container, false);
        DynamicListView listView = layout.findViewById(R.id.list);

        // The lists are new for each view, so a rebuilt view starts empty until getPlaylist's
        // result arrives.
        this.db = PlaylistsDatabase.getInstance();
        this.list = new ArrayList<>();
        this.listOriginal = new ArrayList<>();

        // The adapter wraps list, and setItemsList hands DynamicListView the same object, so one
        // change to list plus a notify updates both.
        listView.setAdapter(adapter = new PlaylistAdapter());
        listView.setOnItemClickListener(this);
        listView.setItemsList(list);
        SwipeListViewTouchListener touchListener = new SwipeListViewTouchListener(listView,
                new SwipeListViewTouchListener.OnSwipeCallback() {
                    @Override
                    public void onSwipeLeft(ListView listView, final int[] reverseSortedPositions) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.confirm_delete_playlist_title)
                                .setMessage(getString(R.string.confirm_delete_playlist, adapter.getItem(reverseSortedPositions[0]).getName()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // execute() runs onPreExecute at once on this thread,
                                            // so the row is out of the list before the background
                                            // delete runs. onPostExecute runs later.
                                            new AsyncTask<Void, Void, Boolean>() {
                                                private Context context;
                                                private Playlist playlist;

                                                @Override
                                                protected void onPreExecute() {
                                                    // The application context is kept so that
                                                    // doInBackground and onPostExecute never need
                                                    // getActivity. getActivity returns null once the
                                                    // fragment is detached.
                                                    this.context = getActivity().getApplicationContext();
                                                    if (null == progressDialog){
                                                        progressDialog = Utils.createEmptyProgressDialog(getActivity());
                                                    }
                                                    progressDialog.show();
                                                    // The row leaves both lists here, whatever the
                                                    // outcome. A failed database delete is reported only
                                                    // by the toast in onPostExecute.
                                                    playlist = adapter.getItem(reverseSortedPositions[0]);
                                                    list.remove(playlist);
                                                    listOriginal.remove(playlist);
                                                    adapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                protected Boolean doInBackground(Void... params) {
                                                    // Files are removed only after the database row is
                                                    // gone, and only for playlists whose isSwedebeatType
                                                    // is true. For example, a playlist named Run has its
                                                    // folder Run under the music folder deleted with all
                                                    // its contents.
                                                    if(db.removePlaylist(playlist.getName())) {
                                                        if(playlist.isSwedebeatType()) {
                                                            File playlistFolder = new File(Utils.getMusicFolder(context), playlist.getName());
                                                            if(playlistFolder.exists()) {
                                                                Utils.deleteRecursive(playlistFolder);
                                                            }
                                                            // Also delete the cover if it exists locally.
                                                            if (playlist.getCover() != null) {
                                                                // The cover value is joined under the music folder
                                                                // as a child path. For example, a cover of cover.jpg
                                                                // is deleted from the music folder itself.
                                                                File coverPath = new File(Utils.getMusicFolder(context), playlist.getCover());
                                                                if (coverPath.exists()) {
                                                                    Utils.deleteRecursive(coverPath);
                                                                }
                                                            }
                                                        }
                                                        return true;
                                                    }
                                                    return false;
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean aBoolean) {
                                                    // The toast is skipped once the fragment is no
                                                    // longer added. The progress dialog is dismissed in
                                                    // either case.
                                                    if(!aBoolean && isAdded()) {
                                                        Toast.makeText(context, R.string.could_not_delete_playlist, Toast.LENGTH_SHORT).show();
                                                    }
                                                    progressDialog.dismiss();
                                                }
                                            }.execute();
                                        } catch (Exception e) {
                                            // Any exception thrown while starting the task,
                                            // including one from onPreExecute, which runs inside
                                            // execute(), is printed here. The confirmation dialog
                                            // is still dismissed afterwards.
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                    }
                }, true, false);
        // Touches and scrolls both go to the swipe listener, the scroll events through the
        // listener it makes itself.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        // Rows cannot be dragged to swap places on this screen.
        listView.setAllowSwap(false);
        // A new view starts from the whole list, whatever an earlier view searched.
        renderOlderList = true;
        getPlaylist();
        return layout;
    }

    /**
     * Loads playlists on the fragment's executor, then on the main thread replaces the contents of
     * both list and listOriginal with the result. Any filter applied to list is therefore dropped.
     * If two calls overlap, both finish, and the one whose onPostExecute runs last decides what is
     * shown.
     */
    private void getPlaylist() {
        new AsyncTask<Void, Void, List<Playlist>>() {

            @Override
            protected List<Playlist> doInBackground(Void... params) {


                if(renderOlderList) {

                    // Runs on a pool thread, so the database read stays off the main thread.
                    List<Playlist> allPlayLists = db.getAllPlaylists();

                    return allPlayLists;
                }
                else {
                    return lastSearchResult;
                }
            }



            @Override
            protected void onPostExecute(List<Playlist> playlists) {

                // clear followed by addAll keeps the same list objects that the adapter and
                // DynamicListView hold. Assigning new lists would leave both still showing the old
                // ones.
                list.clear();
                listOriginal.clear();

                list.addAll(playlists);
                listOriginal.addAll(playlists);


                adapter.notifyDataSetChanged();


            }
        }.executeOnExecutor(executor);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a showing dialog is dismissed here. A delete still running will call dismiss again
        // from its onPostExecute.
        if (null != progressDialog && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.playlists, menu);
        // The menu is rebuilt after each invalidateOptionsMenu, so these references always point
        // at the current items.
        menuClose = menu.findItem(R.id.closeSearch);
        menuSearch = menu.findItem(R.id.searchSong);
        // FlavorCustomizations receives this fragment and the menu after the playlists items are
        // inflated.
        FlavorCustomizations.onCreateOptionsMenu(this, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the search-open state is applied here. Otherwise the items keep the visibility the
        // freshly inflated menu gives them, and onItemClick sets them directly.
        if (isAdded() && isSearchClicked){
            if (null != menuClose){
                menuClose.setVisible(true);
            }
            if (null != menuSearch){
                menuSearch.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.add:
                showCreatePlaylistDialog();
                break;
            // Closing the search hides the activity's search box, reloads the full list and swaps
            // the close item back to search.
            case R.id.closeSearch:
                ((MainActivity) getActivity()).disableSearchBox();
                // Forces the reload to read from the database instead of lastSearchResult.
                renderOlderList = true;
                getPlaylist();
                isSearchClicked = false;
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.searchSong:
                ((MainActivity) getActivity()).enableSearchBox(PlaylistsFragment.this);
                // Set before invalidateOptionsMenu so that onPrepareOptionsMenu shows close and
                // hides search on the rebuild.
                isSearchClicked = true;
                getActivity().invalidateOptionsMenu();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showCreatePlaylistDialog() {

        final FontEditTextView editText = new FontEditTextView(getActivity());
        editText.setHint("Name");
        editText.setTextColor(Color.BLACK);
        editText.setMaxLines(1);
        // Names are capped at 50 characters. savePlaylist ignores an empty name, but a name of
        // only spaces is still saved.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        new AlertDialog.Builder(getActivity(), R.style.CreatePlaylistDialog)
                .setTitle(R.string.create_playlist)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePlaylist(editText.getText().toString());
                    }
                }).create().show();
    }

    /**
     * Resets the search state and menu items, then opens the tapped playlist only if its
     * getIsSubscrptionActive is true. That check reads the playlist's own flag, while getView
     * styles the row from FlatSubKeyProvider by sub_id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // A later reload will read from the database rather than lastSearchResult.
        renderOlderList = true;

        isSearchClicked = false;
        ((MainActivity) getActivity()).disableSearchBox();
        if (null != menuClose){
            menuClose.setVisible(false);
        }
        if (null != menuSearch){
            menuSearch.setVisible(true);
        }
        Playlist playlist = adapter.getItem(i);
        if (null != playlist) {
            Timber.d(playlist.getName());
            Boolean isSubscrptionActive = playlist.getIsSubscrptionActive();
            if (isSubscrptionActive) {
                callback.onShowPlaylistDetail(playlist);
            }
        }
    }


    /**
     * Creates a playlist with only a name set. If db.addPlaylist returns false, the user is told
     * the name already exists. On success the playlist goes to the top of list but not into
     * listOriginal, until getPlaylist reloads both.
     */
    private void savePlaylist(String name) {
        if(name != null && !name.isEmpty()) {
            final Playlist playlist = new Playlist(name, null, null, null, null);
            new AsyncTask<Playlist, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Playlist... params) {
                    return db.addPlaylist(playlist);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // Nothing touches the UI once the fragment is detached, whether the save
                    // succeeded or not.
                    if(isAdded()) {
                        if (success) {
                            list.add(0, playlist);
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.playlist_name_exists,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }.execute(playlist);
        }
    }


    /**
     * Holds the six views of one playlist_item row in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
        ImageView playImageView;
        TextView typeView;
        ImageView imageViewFlat;
        ViewGroup container;

        ViewHolder(TextView textView, ImageView imageView, TextView typeView, ImageView imageViewFlat,
                   ImageView playImageView, ViewGroup container) {
            this.textView = textView;

            this.imageView = imageView;
            this.typeView = typeView;
            this.imageViewFlat = imageViewFlat;
            this.container = container;
            this.playImageView = playImageView;
        }
    }


    /**
     * Passes the fragment's list itself to the super constructor, so getItem reads the same
     * objects that the fragment edits.
     */
    private class PlaylistAdapter extends StableArrayAdapter<Playlist> {
        PlaylistAdapter() {
            super(getActivity(), 0, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView textView = null, typeView = null;
            ImageView imageView = null, imageViewFlat = null, playImageView = null;
            ViewGroup container = null;
            // New rows are inflated and their views stored in a ViewHolder, while recycled rows
            // take the views from the tag. Every part of the row is set again below, because a
            // recycled row still carries the previous playlist's colours, fonts, listener and
            // icons.
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.playlist_item, parent, false);
                container = convertView.findViewById(R.id.item);
                playImageView = convertView.findViewById(R.id.list_image);
                textView = convertView.findViewById(R.id.list_name);
                imageView = convertView.findViewById(R.id.list_cover);
                typeView = convertView.findViewById(R.id.list_type);
                imageViewFlat = convertView.findViewById(R.id.list_cover_flat);
                convertView.setTag(new ViewHolder(textView, imageView, typeView, imageViewFlat,
                        playImageView, container));
            } else {
                final ViewHolder tag = (ViewHolder) convertView.getTag();
                container = tag.container;
                playImageView = tag.playImageView;
                textView = tag.textView;
                imageView = tag.imageView;
                typeView = tag.typeView;
                imageViewFlat = tag.imageViewFlat;
            }

            Playlist playlist = getItem(position);
            textView.setText(null != playlist.getName() ? playlist.getName() : "");

            // The label comes from the playlist's type name if it has one. Otherwise it is the
            // first item's custom BPM, formatted through tempo_current, and failing both it is the
            // empty string resource. For example, a playlist with no type whose first item has BPM
            // 140 shows tempo_current filled with 140.
            if (null != playlist.getType()) {
                typeView.setText(Utils.getNameForType(playlist.getType()));
            } else if(null != playlist.getPlaylistItems() && !playlist.getPlaylistItems().isEmpty()
                    && ((PlaylistItem) playlist.getPlaylistItems().get(0)).getCustomBpm() != null) {
                typeView.setText(getString(R.string.tempo_current, ((PlaylistItem) playlist.getPlaylistItems().get(0)).getCustomBpm()));
            } else {
                typeView.setText(R.string.empty);
            }

            // Sets the name again, this time without the null fallback. setSelected(true) is what
            // a TextView needs to marquee-scroll a long name when its layout enables that.
            textView.setText(playlist.getName());
            textView.setSelected(true);

            if (null == playlist.getCover()) {
                imageView.setImageResource(R.drawable.default_cover);
            } else if (playlist.getCover().contains("http://")||playlist.getCover().contains("https://")) {
                imageLoader.displayImage(playlist.getCover(), imageView, options);
            } else {
                imageLoader.displayImage("file:///"+playlist.getCover(), imageView, options);
            }

            Integer sub_id = playlist.getSub_id();

            // The row's styling follows FlatSubKeyProvider's answer for the playlist's sub_id.
            // Active rows get the regular font, normal colours, the play icon and a clickable
            // cover. Other rows are greyed and italic, and their cover has its click listener
            // removed.
            Boolean isSubscrptionActive = FlatSubKeyProvider.getInstance()
                    .getIsSubscrptionActive(sub_id);

            if(isSubscrptionActive) {

                textView.setTextColor(getResources().getColor(R.color.playlist_color));
                typeView.setTextColor(getResources().getColor(R.color.playlist_color));

                Log.i("IsSubscrptionActive", "YESSSSSSSSS");

                textView.setTypeface
                        (Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo-Regular.ttf"));
                typeView.setTypeface
                (Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo-Regular.ttf"));

                container.setBackgroundColor(getResources().getColor(R.color.background_colour));
                playImageView.setVisibility(View.VISIBLE);
                imageView.setEnabled(true);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The playlist is looked up again by position at click time. An empty
                        // playlist shows a toast instead of opening.
                        Playlist playlist = adapter.getItem(position);
                        if (playlist.getPlaylistItems().isEmpty()) {
                            Toast.makeText(getActivity(), R.string.empty_playlist, Toast.LENGTH_SHORT).show();
                        } else if (null != callback) {
                            callback.onShowPlaylistDetailEnableNavigation(playlist, true);
                        }
                    }
                });
            }
            else {

                textView.setTextColor(getResources().getColor(R.color.side_menu_gradient_end));
                typeView.setTextColor(getResources().getColor(R.color.side_menu_gradient_end));

                Log.i("IsSubscrptionActive", "NO");
                textView.setTypeface
                        (Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo-Italic.ttf"));
                typeView.setTypeface
                        (Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo-Italic.ttf"));
                container.setBackgroundColor(getResources().getColor(R.color.background_colour_disabled));
                playImageView.setVisibility(View.GONE);
                imageView.setEnabled(false);
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
            }

            // The flat icon is hidden by default. It is shown only when sub_id is positive and the
            // provider reports the subscription's encrypted value as "1" or "true". A flatIcon_id
            // of 1 picks f_icon, and any other value, or null, picks icon_flat.
            imageViewFlat.setVisibility(View.GONE);

            String isSubscrptionEncrypted = FlatSubKeyProvider.getInstance()
                    .getIsSubscrptionEncrypted(playlist.getSub_id());

            if(playlist.getSub_id() != null && playlist.getSub_id() > 0 &&
                    (isSubscrptionEncrypted != null && ((isSubscrptionEncrypted.equals("1") || isSubscrptionEncrypted.equals("true"))) )) {
                imageViewFlat.setVisibility(View.VISIBLE);

                if(playlist.getFlatIcon_id() != null && playlist.getFlatIcon_id() == 1) {
                    imageViewFlat.setImageResource(R.drawable.f_icon);
                }
                else {
                    imageViewFlat.setImageResource(R.drawable.icon_flat);
                }
            }

            return convertView;
        }
    }


    /**
     * Filters listOriginal by case-insensitive substring match on the trimmed key. The filtered
     * result reaches list only when isOriginalList is false. When isOriginalList is true, or the
     * key is blank, list gets all of listOriginal back. For example, key " Run " over names
     * Running, Chill and rerun, with isOriginalList false, leaves Running and rerun. No match
     * clears list. Any exception, such as a null key failing at trim, is logged and swallowed.
     */
    public void callSearch(String key, boolean isOriginalList) {
        try {

            renderOlderList = isOriginalList;

            List<Playlist> playlistList = new ArrayList<Playlist>();

            key = key.trim().toLowerCase();

            if (!TextUtils.isEmpty(key)) {
                for (Playlist c : listOriginal) {
                    // Playlists with an empty or null name never match.
                    if (!TextUtils.isEmpty(c.getName())) {
                        if (c.getName().toLowerCase().contains(key)) {
                            playlistList.add(c);
                        }
                    }
                }
                if (isOriginalList) {
                    list.clear();
                    list.addAll(listOriginal);
                } else {
                    if (playlistList.size() > 0) {
                        list.clear();
                        list.addAll(playlistList);
                    } else {
                        list.clear();
                    }
                }
            } else {
                list.clear();
                list.addAll(listOriginal);
            }

            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e("call search exception", e + "");
        }
    }

}
