/*
 * Shows the song library as sorted rows with group headers, and lets the user check songs into a
 * generated custom playlist to play or delete, or, after setPlaylist, merge into an existing
 * playlist and save it. sortItems loads songs from the database, or reuses the last search result,
 * on a background executor, then sorts them, inserts SongHeader rows into the shared list and
 * refreshes or rebuilds the adapter. Row checkboxes only set Song.selected; selectedSongs later
 * replays those flags through checkSong to bring toPlay in line. ShowMenuItems derives the visible
 * actions from playlist, toPlay, search and mode flags.
 */
package se.welriro.swedebeat.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import se.welriro.swedebeat.FlavorCustomizations;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.comparators.AlphaComparator;
import se.welriro.swedebeat.comparators.BPMComparator;
import se.welriro.swedebeat.comparators.LibraryComparator;
import se.welriro.swedebeat.comparators.SourceComparator;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Utils;

/**
 * Hosts the library screen; the menu actions cast getActivity() to MainActivity, so the host must
 * be one for them to work.
 */
public class LibraryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = LibraryFragment.class.getName();

	/**
	 * When true, checkSong removes any unchecked song without checking membership, and with toPlay
	 * empty the menu shows Add, Delete and Play together.
	 */
	private boolean addMultipleSongs;

	private ArrayAdapter<Song> adapter;

	/**
	 * Set in onAttach only when the host implements LibraryCallback; every menu action that
	 * reaches the host goes through it.
	 */
	private LibraryCallback callback;
	/**
	 * Tempo given to each new PlaylistItem: a fixed custom tempo if one exists, otherwise the BPM
	 * of the first song added to an empty toPlay. For example, a first song at 120 makes every
	 * later item 120, even one whose own BPM is 95.
	 */
	private Integer customBpm;

	private PlaylistsDatabase db;
	private AlphaComparator alphaComparator;
	private SourceComparator sourceComparator;
	private BPMComparator bpmComparator;

	ListView listView;

	private Drawable defaultCover;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ProgressDialog progressDialog;
	/**
	 * Background pool for sortItems; up to three sorts can run at once, and their results are
	 * applied in the order they finish.
	 */
	private Executor executor = Executors.newFixedThreadPool(3);
	/**
	 * Adapter contents after sorting, songs plus SongHeader rows; setLibraryAdapter hands this
	 * same instance to the adapter, so in-place changes show after a notify.
	 */
	private List<Song> list;
	/**
	 * Target playlist set by setPlaylist; non-null means import mode, where Done merges checked
	 * songs into it, and playlistImportDone clears it again.
	 */
	private Playlist playlist;
	/**
	 * Only ever assigned toPlay, inside checkSong; null means no check has added or removed a song
	 * yet, and Done then skips the merge.
	 */
	private Playlist referenceCheckPlaylist;
	/**
	 * Custom playlist that collects checked songs; created once per fragment and emptied after a
	 * confirmed delete.
	 */
	private Playlist toPlay;
	private LibraryComparator selectedComparator;
	private TextView sortAlpha;
	private TextView sortSource;
	private TextView sortBPM;
	private MenuItem menuCloseSearch;
	private MenuItem menuDelete;
	private MenuItem menuSearch;
	private MenuItem menuPlay;
	private MenuItem menuAdd;
	private MenuItem menuDone;

	/**
	 * True while the search box is open; makes ShowMenuItems show Close instead of Search.
	 */
	private boolean isSearchClicked;
	/**
	 * Holds the latest non-library search matches; sortItems re-sorts this when renderOlderList is
	 * false.
	 */
	private List<Song> lastSearchResult = new ArrayList<Song>();

	private RecyclerView recyclerView;
	private boolean isPlaySongsClicked;
	/**
	 * True makes sortItems reload every song from the database; callSearch sets it false for plain
	 * searches so later sorts reuse lastSearchResult.
	 */
	private boolean renderOlderList = true;
	/**
	 * Replaced on each setLibraryAdapter call, so notifies go to whichever adapter is currently on
	 * recyclerView.
	 */
	private LibraryItemAdapter libraryItemAdapter;

	public static LibraryFragment newInstance() {
		LibraryFragment libraryFragment = new LibraryFragment();
		return libraryFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cover shown for songs whose albumCover is null.
		defaultCover = getResources().getDrawable(R.drawable.default_cover);
		// The name is the custom_playlist string plus a rounded random suffix; for example a draw
		// of 0.12345 gives 12345, and the suffix stays within 0 to 100000.
		toPlay = new Playlist(getResources().getString(R.string.custom_playlist) + Math.round((float) Math.random() * 100000.0F), null, null, null, null);

		// Fragment-level loader and options; the adapter fetches its own copies from Utils.
		imageLoader = Utils.getImageLoader(getActivity());
		options = Utils.getImageLoaderDisplayOptions();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		setHasOptionsMenu(true);
		Log.d(TAG, "onResume: ");
	}

	@Override
	public void onAttach(Activity activity) {
		setHasOptionsMenu(true);
		super.onAttach(activity);
		// Locks the screen to portrait while attached and turns off back navigation when hosted by
		// MainActivity.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (activity instanceof MainActivity) {
			((MainActivity) activity).enableBackNavigation(false);
		}

		if (activity instanceof LibraryCallback) {
			callback = (LibraryCallback) activity;
		}

		Log.d(TAG, "onAttach activity: ");
	}

	@Override
	public void onAttach(Context context) {
		setHasOptionsMenu(true);
		super.onAttach(context);
		if (context instanceof MainActivity) {
			MainActivity mActivity = (MainActivity) context;
			// Same host setup as the Activity overload, plus disabling the search box.
			mActivity.disableSearchBox();
			mActivity.enableBackNavigation(false);
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		if (context instanceof LibraryCallback) {
			callback = (LibraryCallback) context;
		}

		Log.d(TAG, "onAttach context: ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView must run before sortItems or setLibraryAdapter, since both use
		// recyclerView, and sortItems also uses list, db and the comparators created here.
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.fragment_library, container, false);

		listView = view.findViewById(R.id.list);
		recyclerView = view.findViewById(R.id.recycler_view);

		// Draws the onepixel drawable as the separator between rows.
		DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
		itemDecoration.setDrawable(getActivity().getResources().getDrawable(R.drawable.onepixel));
		recyclerView.addItemDecoration(itemDecoration);

		db = PlaylistsDatabase.getInstance();
		list = new ArrayList<Song>();
		alphaComparator = new AlphaComparator();
		sourceComparator = new SourceComparator();
		bpmComparator = new BPMComparator();
		// Attaches an adapter over the still-empty list so libraryItemAdapter is non-null before
		// the first sort finishes.
		setLibraryAdapter(list);
		listView.setOnItemClickListener(this);

		View.OnClickListener selectListener = new View.OnClickListener() {

			@Override
			public void onClick(View selected) {
				// Highlights the tapped tab and resets the other two to the unselected colours.
				TextView[] textViews = new TextView[]{sortAlpha, sortSource, sortBPM};

				for (TextView textView : textViews){
					if (textView == selected){
						textView.setTextColor(getResources().getColor(R.color.tab_selected_text_color));
						textView.setBackgroundColor(getResources().getColor(R.color.tab_selected_bg_color));
					} else {
						textView.setTextColor(getResources().getColor(R.color.tab_un_selected_text_color));
						textView.setBackgroundColor(getResources().getColor(R.color.tab_un_selected_bg_color));
					}
				}

				LibraryComparator comparator = null;
				if (selected == sortAlpha) {
					comparator = alphaComparator;


				} else if (selected == sortSource) {
					comparator = sourceComparator;

				} else if (selected == sortBPM) {
					comparator = bpmComparator;

				}
				Log.d(TAG, " selectListener: " + comparator);

				// A tab tap discards any search and reloads all songs from the database.
				renderOlderList = true;
				if (comparator != null) {
					selectedComparator = comparator;
					((MainActivity) getActivity()).disableSearchBox();
					// sortItems(true) rebuilds the adapter on list once the reload finishes; the
					// notify below only refreshes what is already shown.
					sortItems(true);
					libraryItemAdapter.notifyDataSetChanged();


				}
				// Clearing the flags and invalidating the menu makes onPrepareOptionsMenu
				// recompute the visible actions.
				isSearchClicked = false;
				isPlaySongsClicked = false;
				getActivity().invalidateOptionsMenu();
			}
		};

		sortAlpha = view.findViewById(R.id.list_sort_alpha);
		sortAlpha.setOnClickListener(selectListener);
		sortSource = view.findViewById(R.id.list_sort_source);
		sortSource.setOnClickListener(selectListener);
		sortBPM = view.findViewById(R.id.list_sort_bpm);
		sortBPM.setOnClickListener(selectListener);

		// Alphabetical is the initial sort; the first load passes isSearchResult false, so it only
		// notifies the adapter attached above.
		selectedComparator = alphaComparator;

		sortItems(false);

		return view;
	}

	private void sortItems(final boolean isSearchResult) {
		// Falls back to alphabetical so the task never receives a null comparator.
		if (selectedComparator == null) {
			selectedComparator = alphaComparator;
		}
		new AsyncTask<LibraryComparator, Void, List<Song>>() {
			// Kept from params so onPostExecute sorts with the comparator chosen when the task
			// started, even if the tab changes meanwhile.
			private LibraryComparator comparator;

			@Override
			protected List<Song> doInBackground(LibraryComparator... params) {
				comparator = params[0];
				List<Song> songs = null;
				// renderOlderList picks between reloading every song from the database and
				// re-sorting the last search result held in lastSearchResult.
				if (renderOlderList) {
					songs = db.getAllSongs();
				} else {
					songs = lastSearchResult;
				}
				return songs;
			}

			@Override
			protected void onPostExecute(List<Song> result) {
				// Stops if the fragment was detached while loading, since getResources() below
				// throws on a detached fragment.
				if (!isAdded()) {
					return;
				}

				// Clearing and refilling the same list instance keeps the adapter that wraps it in
				// sync.
				list.clear();
				list.addAll(result);
				Collections.sort(list, comparator);

				// insert headers
				SongHeader header = new SongHeader(null);
				// Where getHeader returns true, the filled-in header goes in before row i, and i
				// is bumped past the song, which now sits at i+1. The next header carries the
				// previous name forward and takes the inserted header's id plus 100000, so header
				// ids run 100000, 200000, 300000 in order.
				for (int i = 0; i < list.size(); i++) {
					if (comparator.getHeader(list.get(i), header, getResources())) {
						list.add(i, header);
						header = new SongHeader(header.name, list.get(i).id);
						i++;
					}
				}

				// Callers passing isSearchResult rebuild the adapter on list, since a search may
				// have left lastSearchResult attached. Other callers only notify the current
				// adapter.
				if (renderOlderList) {
					libraryItemAdapter.notifyDataSetChanged();
					if (isSearchResult) {
						setLibraryAdapter(list);
					}
				} else {
					setLibraryAdapter(list);

				}
			}
		}.executeOnExecutor(executor, selectedComparator);
	}

	/**
	 * Shows each row as a header or a song view, depending on whether it is a SongHeader; it wraps
	 * the caller's list by reference.
	 */
	public class LibraryItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int TYPE_VIEW_HEADER = 0;
		private static final int TYPE_VIEW_SONGS = 1;
		private List<Song> songList;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		private Context context;

		public LibraryItemAdapter(Context context, List<Song> songs) {
			this.context = context;
			songList = songs;
			imageLoader = Utils.getImageLoader(context);
			options = Utils.getImageLoaderDisplayOptions();

			// Stable ids come from Song.id; header ids are the 100000 steps assigned in sortItems.
			setHasStableIds(true);
		}

		@Override
		public long getItemId(int position) {
			return songList.get(position).id;
		}

		public class LibrarySongHeaderHolder extends RecyclerView.ViewHolder {
			public TextView headerText;
			public CheckBox cbSource;

			public LibrarySongHeaderHolder(View v) {
				super(v);
				headerText = v.findViewById(R.id.list_name);
				cbSource = v.findViewById(R.id.cb_source);

			}
		}

		public class LibrarySongItemHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public ImageView imageViewFlat;
			public TextView song_duration;
			public RelativeLayout container_element;
			public TextView albumText;
			public TextView textView;
			public TextView bpmText;
			public CheckBox checkBox;

			public LibrarySongItemHolder(View v) {
				super(v);
				imageView = v.findViewById(R.id.list_cover);
				imageViewFlat = v.findViewById(R.id.list_cover_flat);
				container_element = v.findViewById(R.id.container_element);
				albumText = v.findViewById(R.id.list_album);
				song_duration = v.findViewById(R.id.song_duration);
				textView = v.findViewById(R.id.list_name);
				bpmText = v.findViewById(R.id.list_bpm);
				checkBox = v.findViewById(R.id.list_check);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_VIEW_HEADER) {
				View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
				return new LibrarySongHeaderHolder(convertView);
			} else {
				View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false);
				return new LibrarySongItemHolder(convertView);
			}
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			Song song;
			if (holder instanceof LibrarySongHeaderHolder) {

				final LibrarySongHeaderHolder itemHeaderView = (LibrarySongHeaderHolder) holder;

				FlavorCustomizations.customizeLibraryCheckboxColor(LibraryFragment.this, itemHeaderView.cbSource);


				song = songList.get(position);
				String headerTxt = song != null && song.name != null ? song.name : "";
				itemHeaderView.headerText.setText(headerTxt);

				// The header checkbox is hidden for every header, so it changes only through
				// setChecked calls.
				itemHeaderView.cbSource.setVisibility(View.GONE);

				// Only rows without a path copy their selected flag into the box.
				if (TextUtils.isEmpty(song.path)) {
					itemHeaderView.cbSource.setChecked(song.selected);
				}


				itemHeaderView.cbSource.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Starting at the header itself, this marks the rows that follow while
						// they belong to it: songs whose playlist equals the header name, or
						// headers with that same name, both trimmed and case-insensitive. The
						// first other row ends the walk; under header Rock, songs from playlist
						// "rock " are set, and the next header Jazz stops it.
						Song hSong = songList.get(position);
						// select the songs and headers that belong to this header
						for(int index = position; index < songList.size(); index++){
							if (!TextUtils.isEmpty(songList.get(index).path) &&
									hSong.name.trim().equalsIgnoreCase(songList.get(index).playlist.trim())) {
								songList.get(index).selected = isChecked;
							} else if (TextUtils.isEmpty(songList.get(index).path) &&
									hSong.name.trim().equalsIgnoreCase(songList.get(index).name.trim())) {
								songList.get(index).selected = isChecked;
							} else {
								break;
							}
						}
						// notifyDataSetChanged throws while RecyclerView is computing layout, so
						// the refresh is skipped then and while the list is scrolling.
						if(!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
							notifyDataSetChanged();
						}
					}
				});

			} else if (holder instanceof LibrarySongItemHolder) {

				final LibrarySongItemHolder itemView = (LibrarySongItemHolder) holder;

				song = songList.get(position);

				String songNameTxt = song != null && song.name != null ? song.name : "";
				itemView.textView.setText(songNameTxt);
				itemView.textView.setSelected(true);

				// The subtitle prefers the artist and falls back to the playlist name.
				if (song.artist != null && !song.artist.isEmpty()) {
					itemView.albumText.setText(song.artist);
				} else if (song.playlist != null && !song.playlist.isEmpty()) {
					itemView.albumText.setText(song.playlist);
				} else {
					itemView.albumText.setText("");
				}
				itemView.albumText.setSelected(true);

				// The BPM and duration views are hidden when their value is zero or less.
				if (song.bpm > 0) {
					itemView.bpmText.setText(context.getResources().getString(R.string.tempo_current, song.bpm));
					itemView.bpmText.setVisibility(View.VISIBLE);
				} else {
					itemView.bpmText.setVisibility(View.GONE);
				}

				if (song.length > 0) {
					// For example, length 205 gives 3 and 25 to the song_time format:
					// floor(205/60) and 205 % 60.
					itemView.song_duration.setText(context.getResources().getString(R.string.song_time, (int) Math.floor(song.length / 60f), (song.length % 60)));
					itemView.song_duration.setVisibility(View.VISIBLE);
				} else {
					itemView.song_duration.setVisibility(View.GONE);
				}


				// Detaching the old listener first keeps setChecked below from firing the handler
				// of whichever row this recycled holder showed before.
				itemView.checkBox.setOnCheckedChangeListener(null);


				if (songList.get(position).selected) {
					itemView.checkBox.setChecked(true);
				} else {
					itemView.checkBox.setChecked(false);
				}


				FlavorCustomizations.customizeLibraryCheckboxColor(LibraryFragment.this, itemView.checkBox);


				boolean isSelected = false;
				// Scans only rows with a path, so selected headers don't count.
				for (int index = 0; index < songList.size(); index++) {
					if (!TextUtils.isEmpty(songList.get(index).path) && songList.get(index).selected) {
						isSelected = true;
						break;
					}
				}

				Log.d(TAG, "isPlaylistItemSelected: " + isSelected + ", addMultipleSongs: " + addMultipleSongs);
				// Play and Delete stay while any song is checked.
				ShowMenuItems(false, isSelected, isSelected);

				// Remote covers load by URL; any other value is treated as a local path and given
				// a file scheme for the image loader.
				if (song.albumCover == null) {
					itemView.imageView.setImageDrawable(defaultCover);
				} else if (!song.albumCover.contains("http://") && !song.albumCover.contains("https://")) {
					imageLoader.displayImage("file:///" + song.albumCover, itemView.imageView, options);
				} else {
					imageLoader.displayImage(song.albumCover, itemView.imageView, options);
				}

				FlavorCustomizations.customizeLibraryCheckboxColor(LibraryFragment.this, itemView.checkBox);

				itemView.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Only the row's selected flag changes here; toPlay is brought in line
						// later, when selectedSongs runs before play, delete or done.
						final Song mSong = songList.get(position);

						songList.get(position).selected = isChecked;

						boolean isItemSelected = false;
						// Unlike the scan in onBindViewHolder, this one includes header rows.
						for(Song song : songList){
							if(song.selected){
								isItemSelected = true;
								break;
							}
						}

						// The result goes in as showPlay, so Delete and Play track whether
						// anything is checked.
						ShowMenuItems(false, false, isItemSelected);


					}
				});


			}
		}

		@Override
		public int getItemCount() {
			return songList.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (songList.get(position) instanceof SongHeader) {
				return TYPE_VIEW_HEADER;
			}
			return TYPE_VIEW_SONGS;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles the tapped row's checkbox and applies the new state through checkSong; header
		// rows are ignored.
		Song song = adapter.getItem(position);
		if (song != null) {
			Log.d(TAG, "Clicked on " + song.name);
			if (!(song instanceof SongHeader)) {
				CheckBox checkBox = view.findViewById(R.id.list_check);
				checkBox.toggle();
				checkSong(checkBox.isChecked(), song);
			}
		}
	}

	private void checkSong(boolean isChecked, Song song) {
		isPlaySongsClicked = false;
		// mPlaylist is toPlay itself; in import mode it takes the target playlist's name.
		Playlist mPlaylist = toPlay;
		if (playlist != null) {
			mPlaylist.setName(playlist.getName());
		}
		// customBpm keeps its earlier value unless a fixed tempo is set or toPlay is empty.
		if (mPlaylist.hasFixedCustomTempo()) {
			customBpm = mPlaylist.getFixedCustomTempo();
		} else if (mPlaylist.getPlaylistLength() == 0) {
			customBpm = song.bpm;
		}
		// canRemove is just whether toPlay already holds this song.
		boolean canRemove = mPlaylist.containsSong(song);

		// In multiple-song mode, checks append songs not yet in toPlay and unchecks remove without
		// consulting canRemove.
		if (addMultipleSongs) {
			if (isChecked && !canRemove) {
				PlaylistItem item = new PlaylistItem(song);
				item.setCustomBpm(customBpm);
				mPlaylist.getPlaylistItems().add(item);
				Utils.deletePublished(getActivity(), mPlaylist.getName());
				song.selected = true;
				referenceCheckPlaylist = mPlaylist;
			} else if (!isChecked) {
				Log.i("removeSong", isChecked + "");
				mPlaylist.removeSong(song);
				Utils.deletePublished(getActivity(), mPlaylist.getName());
				song.selected = false;
				referenceCheckPlaylist = mPlaylist;
			}
		} else {
			// Single mode adds only a checked song not yet present and removes only an unchecked
			// song that is present; other combinations leave toPlay alone.
			if (isChecked && !canRemove) {

				song.selected = true;

				PlaylistItem item = new PlaylistItem(song);
				item.setCustomBpm(customBpm);
				mPlaylist.getPlaylistItems().add(item);
				Utils.deletePublished(getActivity(), mPlaylist.getName());
				Log.e("Check Selected " + song.id, "" + song.selected);
				referenceCheckPlaylist = mPlaylist;

			} else if (!isChecked && canRemove) {
				song.selected = false;

				mPlaylist.removeSong(song);
				Utils.deletePublished(getActivity(), mPlaylist.getName());
				referenceCheckPlaylist = mPlaylist;

				Log.e("Check Selected " + song.id, "" + song.selected);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps repeated calls from stacking duplicate items.
		menu.clear();
		inflater.inflate(R.menu.library, menu);

		menuCloseSearch = menu.findItem(R.id.closeSearch);
		menuSearch = menu.findItem(R.id.searchSong);
		menuDelete = menu.findItem(R.id.delete);
		menuPlay = menu.findItem(R.id.play);
		menuAdd = menu.findItem(R.id.add);
		menuDone = menu.findItem(R.id.done);

		// reset true hides every action until onPrepareOptionsMenu computes the real set.
		ShowMenuItems(true, false, false);

		FlavorCustomizations.onCreateOptionsMenu(this, menu);

		Log.d(TAG, "onCreateOptionsMenu menu: ");

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * reset hides all six actions. With playlist set: Search and Done, with Close replacing Search
	 * while searching. Otherwise, while searching: Close, plus Delete and Play if showPlay, else
	 * Add. Not searching with toPlay non-empty: Search, Delete, Play. With toPlay empty, multiple
	 * mode shows Search, Add, Delete and Play; single mode shows Search plus Delete and Play if
	 * showPlay, else Add. isPlaylistItemSelected is only logged, and the menu fields from
	 * onCreateOptionsMenu must already be set.
	 */
	private void ShowMenuItems(boolean reset, boolean isPlaylistItemSelected, boolean showPlay) {
		boolean optSearch = false;
		boolean optClose = false;
		boolean optDelete = false;
		boolean optPlay = false;
		boolean optAdd = false;
		boolean optDone = false;

		if (!reset) {
			if (playlist != null) {
				Log.d(TAG, "playlist != null reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
				optSearch = true;
				if (isSearchClicked) {
					Log.d(TAG, "isSearchClicked reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
					optClose = true;
					optSearch = false;
				}
				optDone = true;
			} else {
				if (!isSearchClicked) {

					if (toPlay != null && toPlay.getPlaylistItems().size() > 0) {
						Log.d(TAG, "toPlay != null && toPlay.getPlaylistItems().size() reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
						optSearch = true;
						optAdd = false;
						optDelete = true;
						optPlay = true;
					} else {

						if (!addMultipleSongs) {
							Log.d(TAG, "else reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
							optSearch = true;
							optDelete = showPlay;
							optPlay = showPlay;
							optAdd = !showPlay;
						} else {
							Log.d(TAG, "addMultipleSongs reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
							optSearch = true;
							optAdd = true;
							optDelete = true;
							optPlay = true;
						}
					}
				} else {
					Log.d(TAG, "isSearchClicked reset: " + reset + ", isPlaylistItemSelected: " + isPlaylistItemSelected + ", showPlay: " + showPlay);
					optSearch = false;
					optAdd = !showPlay;
					optDelete = showPlay;
					optPlay = showPlay;
					optClose = true;
				}
			}
		}

		Log.d(TAG, "optSearch: " + optSearch + ", optCloseSearch: " + optClose + ", optDelete: " + optDelete + ", optPlay: " + optPlay + ", optAdd: " + optAdd + ", optDone: " + optDone);

		menuSearch.setVisible(optSearch);
		menuCloseSearch.setVisible(optClose);
		menuDelete.setVisible(optDelete);
		menuPlay.setVisible(optPlay);
		menuAdd.setVisible(optAdd);
		menuDone.setVisible(optDone);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Items are re-read from the menu passed in, then recomputed with showPlay false; with
		// toPlay empty, single mode and no search, only Search and Add show.
		if (isAdded()) {

			menuCloseSearch = menu.findItem(R.id.closeSearch);
			menuSearch = menu.findItem(R.id.searchSong);
			menuDelete = menu.findItem(R.id.delete);
			menuPlay = menu.findItem(R.id.play);
			menuAdd = menu.findItem(R.id.add);
			menuDone = menu.findItem(R.id.done);

			ShowMenuItems(false, false, false);
		}
		Log.d(TAG, "onPrepareOptionsMenu, isAdded(): " + isAdded() + ", isPlaySongsClicked: " + isPlaySongsClicked + ", isSearchClicked: " + isSearchClicked);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Closing search reloads every song and rebuilds the adapter on list, dropping the
			// filtered one.
			case R.id.closeSearch:
				((MainActivity) getActivity()).disableSearchBox();
				renderOlderList = true;
				sortItems(true);
				isSearchClicked = false;
				isPlaySongsClicked = false;
				getActivity().invalidateOptionsMenu();
				return true;
			case R.id.play:
				((MainActivity) getActivity()).disableSearchBox();
				isSearchClicked = false;
				isPlaySongsClicked = true;
				getActivity().invalidateOptionsMenu();
				// selectedSongs must run first so toPlay matches the checkboxes before it is
				// handed to the host.
				selectedSongs();
				playSelected();
				return true;
			case R.id.delete:
				((MainActivity) getActivity()).disableSearchBox();
				isSearchClicked = false;
				isPlaySongsClicked = false;
				deleteSelected();
				return true;
			case R.id.add:
				((MainActivity) getActivity()).disableSearchBox();
				isSearchClicked = false;
				isPlaySongsClicked = false;
				getActivity().invalidateOptionsMenu();
				addNewSongs();
				return true;
			// Done shows only when playlist is set, so playlist is non-null here.
			case R.id.done:
				((MainActivity) getActivity()).disableSearchBox();
				selectedSongs();
				if (referenceCheckPlaylist != null) {
					// referenceCheckPlaylist is toPlay, so this appends all checked items to the
					// target playlist before it is saved.
					playlist.getPlaylistItems().addAll(referenceCheckPlaylist.getPlaylistItems());
				}
				playlistImportDone();
				return true;
			case R.id.searchSong:
				((MainActivity) getActivity()).enableSearchBox(this, list);
				isSearchClicked = true;
				isPlaySongsClicked = false;
				getActivity().invalidateOptionsMenu();
				return true;
		}
		// Unhandled ids return false so other handlers can process them.
		return false;
	}

	private void addNewSongs() {
		callback.onImportFromSwedebeat();
	}

	private void playSelected() {
		callback.playPlaylistNavigation(toPlay);
	}

	private void deleteSelected() {
		// Nothing changes unless the user confirms.
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete)).setMessage(getString(R.string.confirm_delete_songs))
				.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Syncs toPlay with the checkboxes, asks the host to delete it, empties it,
				// refreshes the menu and reloads the library.
				selectedSongs();
				callback.deletePlaylist(toPlay);
				toPlay.getPlaylistItems().clear();
				getActivity().invalidateOptionsMenu();
				renderOlderList = true;
				sortItems(true);

			}
		}).setNegativeButton(getString(R.string.no), null).show();

	}

	private void playlistImportDone() {
		new AsyncTask<Playlist, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// The dialog is created once and reused across imports.
				if (progressDialog == null) {
					progressDialog = Utils.createEmptyProgressDialog(getActivity());
				}
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Playlist... params) {
				// Saves off the main thread; params[0] is the playlist as it was when execute was
				// called.
				db.updatePlaylist(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Notifies the host only if still attached; clearing playlist leaves import mode,
				// so Done disappears on the next menu update.
				if (isAdded()) {
					callback.onPlaylistImportDone(playlist);
					playlist = null;
				}
				// Dismissed whether or not the fragment is still attached.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}.execute(playlist);
	}

	static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
		public TextView albumText;
		public TextView bpmText;
		public CheckedListener checkedListener;
		public CheckBox checkBox;
		public ImageView imageViewFlat;
		public TextView song_duration;
		public RelativeLayout container_element;

		public ViewHolder(TextView textView, ImageView imageView, TextView albumText, TextView bpmText, CheckedListener checkedListener, CheckBox checkBox, ImageView imageViewFlat, RelativeLayout container_element, TextView song_duration) {
			this.textView = textView;
			this.imageView = imageView;
			this.albumText = albumText;
			this.bpmText = bpmText;
			this.checkedListener = checkedListener;
			this.checkBox = checkBox;
			this.imageViewFlat = imageViewFlat;
			this.song_duration = song_duration;
			this.container_element = container_element;
		}
	}

	static class HeaderViewHolder {
		public CheckBox checkBox;
		public TextView tvHeader;

		public HeaderViewHolder(CheckBox checkBox, TextView tvHeader) {
			this.checkBox = checkBox;
			this.tvHeader = tvHeader;
		}
	}

	/**
	 * A checked-change listener that carries the Song its row was bound to.
	 */
	abstract static class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		public Song item;
	}

	/**
	 * Enters import mode: the menu shows Done, and checkSong names toPlay after this playlist. A
	 * fixed custom tempo is adopted as customBpm; playlist must be non-null.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist.hasFixedCustomTempo()) {
			customBpm = playlist.getFixedCustomTempo();
		}
	}

	/**
	 * Switches checkSong and ShowMenuItems between single-song and multiple-song behaviour.
	 */
	public void selectMultipleSongsOrNot(boolean multipleSongs) {
		addMultipleSongs = multipleSongs;
	}

	/**
	 * Matches name, artist or playlist case-insensitively against the trimmed query. With
	 * libraryListSearch true, the matches are discarded and the full list is reloaded. Otherwise
	 * the matches, unsorted, become the adapter contents; an empty result shows an empty list, and
	 * renderOlderList stays false, so later sorts use lastSearchResult. Any exception, such as
	 * from a null query, is only logged.
	 */
	public void callSearch(String read, boolean libraryListSearch) {
		try {
			renderOlderList = libraryListSearch;
			List<Song> searchResult = new ArrayList<Song>();
			// Lower-casing both sides makes the match case-insensitive; for example " BEAT"
			// matches a song named Night Beat.
			read = read.trim().toLowerCase();
			// After a sort, list includes SongHeader rows, so header names can match too.
			for (Song song : list) {
				if ((!TextUtils.isEmpty(song.name) && song.name.toLowerCase().contains(read)) || (!TextUtils.isEmpty(song.artist) && song.artist.toLowerCase().contains(read)) || (!TextUtils.isEmpty(song.playlist) && song.playlist.toLowerCase().contains(read))) {
					searchResult.add(song);
				}
			}

			if (libraryListSearch) {
				sortItems(true);
			} else {
				if (searchResult.size() > 0) {
					if (lastSearchResult.size() > 0) {
						lastSearchResult.clear();
					}
					lastSearchResult.addAll(searchResult);
					setLibraryAdapter(lastSearchResult);

				} else {
					lastSearchResult.clear();
					setLibraryAdapter(lastSearchResult);
				}
			}


		} catch (Exception e) {
			Log.e("call search exception", "" + e);
		}
	}

	/**
	 * Implemented by the host activity; onAttach stores it only when the host implements this
	 * interface.
	 */
	public interface LibraryCallback {

		public void deletePlaylist(Playlist playlist);

		public void onImportFromSwedebeat();

		public void onPlaylistImportDone(Playlist toPlay);

		public void playPlaylist(Playlist toPlay);

		public void playPlaylistNavigation(Playlist toPlay);

	}

	/**
	 * Header row in list; name holds the group label and id the value sortItems assigns.
	 */
	public static class SongHeader extends Song {
		public SongHeader(String mLetter) {
			name = mLetter;
			id = 100000;
		}

		public SongHeader(String mLetter, int Increment) {
			name = mLetter;
			id = Increment + 100000;
		}
	}

	/**
	 * Each call installs a new vertical LinearLayoutManager and a new LibraryItemAdapter wrapping
	 * items by reference, so later in-place changes to items show after a notify.
	 */
	public void setLibraryAdapter(List<Song> items) {
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		libraryItemAdapter = new LibraryItemAdapter(getActivity(), items);
		recyclerView.setAdapter(libraryItemAdapter);
	}

	/**
	 * True when referenceCheckPlaylist holds a song with this id; false when it is null.
	 */
	private boolean checkIfSelected(int songId) {
		boolean isExist = false;
		if (referenceCheckPlaylist != null) {
			for (PlaylistItem playlistItem : referenceCheckPlaylist.getPlaylistItems()) {
				if (playlistItem.getSong().id == songId) {
					isExist = true;
					break;
				}
			}
		}

		return isExist;
	}

	/**
	 * Re-applies checkSong to every selected row with a path, and to every unchecked one still in
	 * toPlay, so toPlay holds just the checked songs before it is played, deleted or merged.
	 */
	private void selectedSongs() {
		for (int i = 0; i < list.size(); i++) {
			// Header rows lack a path and are skipped.
			if (!TextUtils.isEmpty(list.get(i).path)) {
				if (list.get(i).selected || toPlay.containsSong(list.get(i))) {
					checkSong(list.get(i).selected, list.get(i));
				}
			}
		}
	}
}
