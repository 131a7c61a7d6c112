/*
 * Runs a structured track search from six text fields and shows the results in the list it
 * inherits from BaseRecyclerView. Each field's text is debounced by 860 ms and stored in a filter
 * field. doSearch then builds one query from all filters, fetches up to SIZE tracks on an IO
 * thread and hands them to handleMessage on the main thread as a SEARCH_CLOUD_MIXES result.
 * handleMessage also receives provider messages through the inherited Handler, such as signed
 * download links. It fills the adapter and cross-fades between the search prompt, the no-results
 * view and the list. onBroadCastMessage applies download and playback broadcasts to row progress
 * bars and play or pause icons.
 */
package se.welriro.swedebeat.views.cloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.adapters.CloudMixesAdapter;
import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.api.APIType;
import se.welriro.swedebeat.api.ApiService;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.download.TrackDownloader;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.views.FontTextView;

import timber.log.Timber;

public class CloudMixes extends BaseRecyclerView {

    private static final String TAG = CloudMixes.class.getName();
    /**
     * Set in the constructor, and set again lazily by getService if it is still null.
     */
    private ApiService service;

    LinearLayout searchCloudView;
    LinearLayout noResultsView;
    FontTextView txtNoResults;
    CloudMixesAdapter mixesAdapter;

    private Integer start;
    private Integer size = 15;

    /**
     * Number of tracks requested by every doSearch call, whatever page the scroll listener
     * reports.
     */
    public static final int SIZE = 200;

    EditText searchArtistView;
    private EditText searchSongView;
    private EditText searchAlbumView;
    private EditText searchGenreView;
    private EditText searchYearView;
    private EditText searchBpmView;

    /**
     * Filters that doSearch reads together, so a change in any one field re-runs the search with
     * all the others as last set.
     */
    private String artist;
    private String songtitle;
    private String album;
    private String genre;
    /**
     * Range bounds parsed from the BPM and year fields. Each is null when that end was not given
     * or did not parse.
     */
    private Integer minBpm;
    private Integer maxBpm;
    private Integer minYear;
    private Integer maxYear;


    public ApiService getService() {
        if (service == null) {
            service = APIHelper.getRetrofitService();
        }
        return service;
    }

    /**
     * Posts to the view's queue, so callers on other threads, such as the debounced text
     * observers, change the spinner on the UI thread.
     */
    private void setRefreshing(final boolean refreshing) {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }

    private void doSearch() {
        Timber.d("doSearch");

        APIHelper.ExtendedSearchBuilder searchBuilder = new APIHelper.ExtendedSearchBuilder()
                .withArtist(artist)
                .withSongTitle(songtitle)
                .withAlbum(album)
                .withMinBpm(minBpm)
                .withMaxBpm(maxBpm)
                .withGenre(genre)
                .withMinYear(minYear)
                .withMaxYear(maxYear);

        String qbuilder = searchBuilder.buildQValue();

        // The spinner is turned off again by onComplete, by onError, or by the base handleMessage.
        setRefreshing(true);
        Observable<List<Track>> list = getService().extendedSearch(qbuilder, "structured",
                SIZE);


        // The request runs on the IO scheduler. Results come back on the main thread because
        // handleMessage touches views and the adapter.
        list.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> value) {
                        // The list is wrapped like a provider message and passed straight to
                        // handleMessage, not through the Handler, so search results and provider
                        // results share one code path.
                        APIResult result = new APIResult();
                        result.apiType = APIType.SEARCH_CLOUD_MIXES;
                        result.responseCode = "200";
                        result.object = value;
                        Message message = new Message();
                        message.obj = result;
                        handleMessage(message);
                    }


                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "onError");
                        setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        Timber.d("complete");
                        setRefreshing(false);
                    }
                });

    }

    /**
     * The view that is currently faded in: searchCloudView, noResultsView or recyclerView.
     */
    View currentView;

    public CloudMixes(Context context, SwedebeatFragment.SwedebeatCallback callback) {
        super(context, R.layout.cloud_mixes, CloudContentProvider.getInstance(),  callback);

        // Views can be looked up only after super has inflated R.layout.cloud_mixes into this
        // view.
        initializeViews();

        service = APIHelper.getRetrofitService();
    }

    private void initializeViews() {
        searchCloudView = findViewById(R.id.search_cloud);
        noResultsView = findViewById(R.id.no_results_view);
        txtNoResults = findViewById(R.id.txt_no_results);

        // The adapter starts empty; search results replace its contents later.
        ArrayList<Track> items = new ArrayList<Track>();
        mixesAdapter = new CloudMixesAdapter(getContext(), items, this);
        setRecyclerViewAdapter(mixesAdapter);

        searchArtistView = findViewById(R.id.searchArtist);
        searchSongView = findViewById(R.id.searchSong);
        searchAlbumView = findViewById(R.id.searchAlbum);
        searchGenreView = findViewById(R.id.searchGenre);
        searchBpmView = findViewById(R.id.searchBpm);
        searchYearView = findViewById(R.id.searchYear);

        // textChanges also emits the field's current text on subscribe. debounce passes a value
        // only after 860 ms with no newer one, so typing "abc" quickly gives one emission, and
        // each field emits its initial text shortly after construction.
        Observable<CharSequence> artistChanges = RxTextView.textChanges(searchArtistView).debounce(860, TimeUnit.MILLISECONDS);
        Observable<CharSequence> songChanges = RxTextView.textChanges(searchSongView).debounce(860, TimeUnit.MILLISECONDS);
        Observable<CharSequence> albumChanges = RxTextView.textChanges(searchAlbumView).debounce(860, TimeUnit.MILLISECONDS);
        Observable<CharSequence> bpmChanges = RxTextView.textChanges(searchBpmView).debounce(860, TimeUnit.MILLISECONDS);
        Observable<CharSequence> yearChanges = RxTextView.textChanges(searchYearView).debounce(860, TimeUnit.MILLISECONDS);
        Observable<CharSequence> genreChanges = RxTextView.textChanges(searchGenreView).debounce(860, TimeUnit.MILLISECONDS);

        // The artist, song, album and genre observers store the raw text, empty string included,
        // and search at once. debounce delivers on RxJava's computation scheduler, so these calls
        // run off the main thread.
        artistChanges.subscribe(new DisposableObserver<CharSequence>() {
            @Override public void onNext(CharSequence t) {Log.e("Artist Search : ",t+"");
                Timber.d("artistChanges onNext " + t);
                artist = t.toString();
                doSearch();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                // onError ends the stream, so this field stops driving searches and its filter is
                // dropped.
                artist = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        songChanges.subscribe(new DisposableObserver<CharSequence>() {
            @Override public void onNext(CharSequence t) {
                Timber.d("onNext " + t);
                songtitle = t.toString();
                doSearch();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                songtitle = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        albumChanges.subscribe(new DisposableObserver<CharSequence>() {
            @Override public void onNext(CharSequence t) {
                Timber.d("onNext " + t);
                album = t.toString();
                doSearch();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                album = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        bpmChanges.subscribe(new DisposableObserver<CharSequence>() {
            @Override public void onNext(CharSequence t) {
                Timber.d("onNext " + t);
                // Accepts one number or a dashed range. "120" gives 120 to 120 and "100-130" gives
                // 100 to 130. "100-" gives min 100 and no max, and "-130" splits into "" and
                // "130", so min is null and max is 130. For "1-2-3" only the first two parts are
                // used, and "abc" clears both bounds.
                try {
                    if (t.toString().isEmpty()) {
                        minBpm = null;
                        maxBpm = null;
                    } else {
                        String bpmTotal = t.toString();
                        if (bpmTotal.contains("-")) {
                            // The -1 limit keeps trailing empty parts, so "100-" splits into two
                            // parts and max is cleared rather than left from earlier input.
                            String[] split = bpmTotal.split("-", -1);
                            try {
                                if (split.length == 1 && bpmTotal.startsWith("-")) {
                                    maxBpm = (split[0] != null && !split[0].isEmpty()) ? Integer.valueOf(split[0]) : null;
                                    minBpm = null;
                                }
                                else {
                                    minBpm = (split[0] != null && !split[0].isEmpty()) ? Integer.valueOf(split[0]) : null;
                                }
                            }
                            catch (NumberFormatException nfe) {
                                Timber.w(nfe, nfe.getMessage());
                                // A bad lower part, as in "x-130", clears only min; the upper part
                                // is still parsed below.
                                minBpm = null;
                            }
                            if (split.length > 1) {
                                try {
                                    maxBpm = (split[1] != null && !split[1].isEmpty()) ? Integer.valueOf(split[1]) : null;
                                }
                                catch (NumberFormatException nfe) {
                                    Timber.w(nfe, nfe.getMessage());
                                    maxBpm = null;
                                }
                            }
                        }
                        else {
                            try {
                                // A single value is an exact match, so min and max both take it.
                                minBpm = Integer.valueOf(bpmTotal);
                                maxBpm = minBpm;
                            }
                            catch (NumberFormatException nfe) {
                                Timber.w(nfe, nfe.getMessage());
                                minBpm = null;
                                maxBpm = null;
                            }
                        }
                    }
                }
                catch (NumberFormatException nfe) {
                    Timber.w(nfe, nfe.getMessage());
                }

                // Just searching for min or max?
                if (minBpm != null || maxBpm != null) {
                    // Reached only when at least one bound parsed. Clearing the field or typing
                    // "-" leaves both null and sends no search, so the earlier results stay on
                    // screen.
                    doSearch();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                // Only minBpm is reset here; maxBpm keeps its last value.
                minBpm = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        yearChanges.subscribe(new DisposableObserver<CharSequence>() {
            // Same parsing as the BPM field. "1990-1999" gives 1990 to 1999, "2005" gives 2005 to
            // 2005, and "-1980" gives no min and max 1980.
            @Override public void onNext(CharSequence t) {
                Timber.d("onNext " + t);
                try {
                    if (t.toString().isEmpty()) {
                        minYear = null;
                        maxYear = null;
                    } else {
                        String yearTotal = t.toString();
                        if (yearTotal.contains("-")) {
                            String[] split = yearTotal.split("-", -1);
                            try {
                                if (split.length == 1 && yearTotal.startsWith("-")) {
                                    maxYear = (split[0] != null && !split[0].isEmpty()) ? Integer.valueOf(split[0]) : null;
                                    minYear = null;
                                }
                                else {
                                    minYear = (split[0] != null && !split[0].isEmpty()) ? Integer.valueOf(split[0]) : null;
                                }
                            }
                            catch (NumberFormatException nfe) {
                                Timber.w(nfe, nfe.getMessage());
                                minYear = null;
                            }
                            if (split.length > 1) {
                                try {
                                    maxYear = (split[1] != null && !split[1].isEmpty()) ? Integer.valueOf(split[1]) : null;
                                }
                                catch (NumberFormatException nfe) {
                                    Timber.w(nfe, nfe.getMessage());
                                    maxYear = null;
                                }
                            }
                        }
                        else {
                            try {
                                minYear = Integer.valueOf(yearTotal);
                                maxYear = minYear;
                            }
                            catch (NumberFormatException nfe) {
                                Timber.w(nfe, nfe.getMessage());
                                minYear = null;
                                maxYear = null;
                            }
                        }
                    }
                }
                catch (NumberFormatException nfe) {
                    Timber.w(nfe, nfe.getMessage());
                }

                // Just searching for min or max?
                if (minYear != null || maxYear != null) {
                    // As with BPM, an empty or unparsable year field sends no search.
                    doSearch();
                }

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                // Unlike the BPM observer, this clears both year bounds on error.
                minYear = null;
                maxYear = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        genreChanges.subscribe(new DisposableObserver<CharSequence>() {
            @Override public void onNext(CharSequence t) {
                Timber.d("onNext " + t);
                try {
                    // Genre is stored as typed and searched at once, like the artist field.
                    genre = t.toString();
                    doSearch();
                }
                catch (NumberFormatException nfe) {
                    Timber.w(nfe, nfe.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "onError");
                genre = null;
            }

            @Override
            public void onComplete() {
                Timber.d("onComplete");
            }
        });

        // The view starts on the search prompt. Only the prompt is opaque; the list and the
        // no-results view stay transparent until replaceCurrentViewWithView fades one in.
        currentView = searchCloudView;
        currentView.setAlpha(1);
        recyclerView.setAlpha(0);
        noResultsView.setAlpha(0);
    }


    @Override
    void loadMoreItems(int current_page) {
        Log.d("Load", "more items " + current_page);
        // Offset of the requested page, for example page 3 gives 50 * 3 = 150. doSearch sends no
        // offset.
        startIndex = resultSize * current_page;
        loadItems(true);
    }
    @Override
    void refreshItems() {
        // Restores the default no-results text before reloading.
        txtNoResults.setText(SwedebeatApp.getInstance().getString(R.string.no_result_found));
        Log.d("Refresh", "items");
        // Refresh starts over at offset 0 and page 0.
        startIndex = 0;
        recyclerOnScrollListener.resetPagination();
        loadItems(false);
    }

    /**
     * Whatever the flag, the load runs doSearch. Its result arrives as SEARCH_CLOUD_MIXES, so it
     * replaces the adapter's items rather than appending.
     */
    void loadItems(final boolean appendNewItems) {
        setRefreshing(true);
        doSearch();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base call stops the spinner first. msg.obj must be an APIResult, or the cast fails.
        super.handleMessage(msg);
        APIResult result = (APIResult)msg.obj;
        int count = 0;
        switch (result.apiType) {

            // Each track that has a downloadUrl is merged into the adapter's copy, then downloaded
            // or streamed depending on result.download. Tracks without a link are skipped, and the
            // list is redrawn once after the loop.
            case GET_SIGNED_URLS: {
                if (result.object != null) {
                    ArrayList<Track> tracks = (ArrayList)result.object;
                    for (Track t : tracks) {
                        if (t.downloadUrl != null) {
                            Track updatedTrack = mixesAdapter.updateTrackWithDownloadLink(t);
                            if (result.download) {
                                TrackDownloader.download(updatedTrack);
                            }
                            else {
                                SwedebeatApp.getInstance().playStream(updatedTrack);
                            }
                        }
                    }
                    mixesAdapter.notifyDataSetChanged();
                }
            }
            break;
            case LOAD_MORE_CLOUD_MIXES:
            case SEARCH_CLOUD_MIXES:
                if (result.object != null) {
                    List<Track> items = (List<Track>)result.object;
                    CloudMixesAdapter adapter = (CloudMixesAdapter)recyclerView.getAdapter();
                    // LOAD_MORE_CLOUD_MIXES passes true to setObjects and SEARCH_CLOUD_MIXES
                    // passes false. The returned count picks which view is shown.
                    count =  result.apiType == APIType.LOAD_MORE_CLOUD_MIXES ? adapter.setObjects(items, true) : adapter.setObjects(items, false);
                    // Handling the views here
                    if (count < 1) {
                        // A count below 1 shows the no-results view; anything else shows the list.
                        replaceCurrentViewWithView(noResultsView);
                    }
                    else {
                        replaceCurrentViewWithView(recyclerView);
                    }
                }
                else {
                    // Check if we have entered search values
                    if (!searchArtistView.getText().toString().isEmpty()) {
                        // Only the artist field is checked, so text in the other fields alone
                        // still brings back the search prompt.
                        replaceCurrentViewWithView(noResultsView);
                    }
                    else {
                        replaceCurrentViewWithView(searchCloudView);
                    }
                }
                // The spinner stops for both search outcomes. The signed-link case leaves it to
                // the base call.
                setRefreshing(false);
                break;
            default:
                break;
        }
        // Returning true marks the message handled, so the Handler skips its own handleMessage.
        return true;
    }


    /**
     * Cross-fades with scaling over 1000 ms: the old view shrinks to zero and becomes INVISIBLE at
     * the end, while the new one grows to full size. currentView changes only when the incoming
     * animation ends, so a second call during that second still compares against the old view.
     */
    private void replaceCurrentViewWithView(final View moveIn) {
        if (currentView == moveIn) return;

        moveIn.setVisibility(VISIBLE);
        final View moveOut = currentView;

        if (moveOut != null) {
            moveOut.animate().alpha(0).scaleX(0).scaleY(0)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            moveOut.setVisibility(INVISIBLE);
                        }
                    });
        }
        moveIn.animate().alpha(1).scaleX(1).scaleY(1)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        currentView = moveIn;
                    }
                });

    }

    public void updateProgressOfMixesRow(int trackPosition, int progress) {
        // Clamps to at least 1, so 0 or a negative value shows as 1.
        progress = progress < 1 ? 1 : progress;
        Log.d("UpdateProgress", "Progress = " + progress);
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Converts an adapter position to a child index among laid-out rows, for example track 12
        // with first visible 9 is child 3. A row that is not laid out gives null and is skipped.
        int pos = trackPosition - layoutManager.findFirstVisibleItemPosition();
        View mixesRow = recyclerView.getChildAt(pos);
        if (mixesRow != null) {
            final ProgressBar pb = mixesRow.findViewById(R.id.list_download);
            pb.setProgress(progress);
        }
    }

    /**
     * Handles only the download action with type "track". Action 2 updates progress, action 3
     * reports a failed download. Actions 4 and 5 set the play and pause icons from the player
     * state.
     */
    public void onBroadCastMessage(final Intent intent) {
        // The intent action and its OBJECT_TYPE extra must be non-null, since equals is called on
        // both.
        if (intent.getAction().equals(SwedebeatApp.INTENT_ACTION)) {
            String type = intent.getStringExtra(SwedebeatApp.OBJECT_TYPE);
            if (type.equals(SwedebeatApp.TRACK)) {
                int action = intent.getIntExtra(SwedebeatApp.ACTION, -1);
                switch (action) {
                    case SwedebeatApp.ACTION_DOWNLOAD_STARTED: {
                        Log.d(TAG, "Download started");
                    }
                    break;
                    case SwedebeatApp.ACTION_PROGRESS: {
                        Log.d(TAG, "Download progress");
                        // Posted to the observer Handler, so the adapter and rows are updated on
                        // that Handler's looper thread, whatever thread delivered the broadcast.
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                int progress = intent.getIntExtra(SwedebeatApp.EXTRA_PROGRESS, 1);
                                final String reference = intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE);
                                int trackPosition = mixesAdapter.getTrackPositionByReference(reference);
                                Track track = mixesAdapter.getItemAt(trackPosition);
                                if (track != null) {
                                    // 360 counts as finished. Below it, only this row's bar is
                                    // updated in place. At or above it, the track is marked as
                                    // existing and not downloading, with progress capped at 360.
                                    if (progress < 360) {
                                        track.progress = progress;
                                        updateProgressOfMixesRow(trackPosition, progress);
                                    } else {
                                        track.progress = 360;
                                        track.exists = true;
                                        track.downloading = false;
                                        // Refresh the mixes row view since the content will be different now
                                        mixesAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                    break;
                    case SwedebeatApp.ACTION_ERROR: {
                        // A failed download returns the track to the not-downloaded state.
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                // EXTRA_ERROR is read as a string resource id, with
                                // download_failed as the fallback.
                                Toast.makeText(getContext(), intent.getIntExtra(SwedebeatApp.EXTRA_ERROR, R.string.download_failed), Toast.LENGTH_SHORT).show();
                                Track track = mixesAdapter.getItemAt(mixesAdapter.getTrackPositionByReference(intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE)));
                                if (track != null) {
                                    track.progress = 0;
                                    track.downloading = false;
                                    mixesAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;
                    case SwedebeatApp.PLAYBACK_STARTED:
                    case SwedebeatApp.PLAYBACK_ENDED: {
                        // Unlike the download cases, this runs on the delivering thread, not
                        // through the Handler. Started and ended share one branch because the
                        // icons simply follow isPlaying for the track.
                        final String reference = intent.getStringExtra(SwedebeatApp.OBJECT_REFERENCE);
                        int trackPosition = mixesAdapter.getTrackPositionByReference(reference);
                        final Track track = mixesAdapter.getItemAt(trackPosition);
                        if (track != null) {
                            final LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                            // Same position-to-child conversion as updateProgressOfMixesRow; rows
                            // that are not laid out are left alone.
                            int pos = trackPosition - layoutManager.findFirstVisibleItemPosition();
                            View mixesRow = recyclerView.getChildAt(pos);
                            if (mixesRow != null) {
                                ImageView img_play = mixesRow.findViewById(R.id.img_play);
                                ImageView img_pause = mixesRow.findViewById(R.id.img_pause);
                                if (SwedebeatApp.getInstance().isPlaying(track)) {
                                    img_play.setVisibility(INVISIBLE);
                                    img_pause.setVisibility(VISIBLE);
                                }
                                else {
                                    img_play.setVisibility(VISIBLE);
                                    img_pause.setVisibility(INVISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
