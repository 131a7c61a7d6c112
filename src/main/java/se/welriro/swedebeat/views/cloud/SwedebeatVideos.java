/*
 * Shows the "videos" list from the shared SwedeBeatContentProvider data map in a recycler view,
 * narrows it by name on request, and plays a tapped video through the fragment callback.
 * videosOriginal keeps the last full set for searches to scan, while videos is the list given to
 * the adapter and rewritten in place. refreshItems asks the provider to reload, and handleMessage
 * later refills both lists or, when the login has failed, logs out and empties the adapter.
 */
package se.welriro.swedebeat.views.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.adapters.SwedebeatVideosAdapter;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.SwedebeatVideo;
import se.welriro.swedebeat.util.Utils;

public class SwedebeatVideos extends BaseRecyclerView {
    private static final String TAG = SwedebeatMixes.class.getName();
    private Context context;
    private SwedebeatVideosAdapter videosAdapter;

    ArrayList<SwedebeatVideo> videos = new ArrayList<SwedebeatVideo>();
    ArrayList<SwedebeatVideo> videosOriginal = new ArrayList<SwedebeatVideo>();

    /**
     * initializeViews runs right after super, so the provider's data map must already hold a
     * "videos" list; the callback given here is the one onItemClick uses.
     */
    public SwedebeatVideos(@NonNull Context context, SwedebeatFragment.SwedebeatCallback callback) {
        super(context, R.layout.swedebeat_mixes, SwedeBeatContentProvider.getInstance(), callback);
        this.context = context;
        initializeViews();
    }

    private void initializeViews() {

        // Separate copies are filled, so clearing videos during a search leaves videosOriginal and
        // the provider's list unchanged.
        videos.addAll((ArrayList<SwedebeatVideo>)SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("videos"));
        videosOriginal.addAll((ArrayList<SwedebeatVideo>)SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("videos"));

        // The adapter receives videos itself, so the clear and addAll calls on that list followed
        // by notifyDataSetChanged change the rows shown.
        videosAdapter = new SwedebeatVideosAdapter(getContext(), videos, this);
        setRecyclerViewAdapter(videosAdapter);

    }

    /**
     * Keeps videos whose lowercased name contains the trimmed, lowercased query; selected must not
     * be null. Example: "live " becomes "live", keeping "Live Set" but not "Studio". A blank query
     * restores all videos, restoreOldList restores them even when names match, and a query with no
     * match leaves the list empty.
     */
    public void getSwedebeatVideos(String selected, boolean restoreOldList) {
        List<SwedebeatVideo> videosList=new ArrayList<>();
        String search = (selected.trim()).toLowerCase();
        if (!TextUtils.isEmpty(search)) {
            for (SwedebeatVideo mx : videosOriginal) {
                // Videos with a null or empty name never match a non-empty query.
                if (!TextUtils.isEmpty(mx.name) &&
                        mx.name.toLowerCase()
                                .contains(search))
                    videosList.add(mx);
            }
            if (restoreOldList) {
                videos.clear();
                videos.addAll(videosOriginal);
            } else if (videosList.size() > 0) {
                videos.clear();
                videos.addAll(videosList);
            } else {
                videos.clear();
            }
        } else {
            videos.clear();
            videos.addAll(videosOriginal);
        }

        videosAdapter.notifyDataSetChanged();
    }

    @Override
    void refreshItems() {
        // Only starts the reload; the new data comes back later through handleMessage.
        SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(null, null, "verify");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees every message first; this override returns true for every message
        // type.
        super.handleMessage(msg);
        APIResult result = (APIResult) msg.obj;
        switch (result.apiType) {
            // Refresh results arrive as GET_SWEDEBEAT_MIXES, with videos under "videos".
            // They fill videos, which the adapter shows and searches change, and videosOriginal,
            // which searches run over.
            case GET_SWEDEBEAT_MIXES:
                // Both lists are refilled from the same payload entry, so a later search starts
                // from the refreshed set.
                if (result.object != null) {
                    HashMap<String, Object> results = (HashMap<String, Object>) result.object;
                    videos.clear();
                    videos.addAll((ArrayList<SwedebeatVideo>) results.get("videos"));
                    videosAdapter.setObjects(videos);
                    videosOriginal.clear();
                    videosOriginal.addAll((ArrayList<SwedebeatVideo>) results.get("videos"));
                } else {
                    if (!result.loginStatus) {
                        // The dialog and fragment cleanup run only when logOut reports success,
                        // but the adapter is emptied either way.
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

                        videosAdapter.setObjects(null);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(int position, Object mixes) {
        super.onItemClick(position, mixes);
        // Only items whose class is exactly SwedebeatVideo reach the callback, which gets the
        // video's url.
        if (callback != null && mixes.getClass().equals(SwedebeatVideo.class)) {
            SwedebeatVideo video = (SwedebeatVideo) mixes;
            callback.onPlayVideo(video.url);
        }
    }
}
