/*
 * Shows the "docs" list from the shared SwedeBeatContentProvider data map in a recycler view,
 * narrows it by name on request, and opens a tapped file through the fragment callback.
 * filesOriginal keeps the last full set and is only read by searches, while files is the list
 * handed to the adapter and rewritten in place by searches and refreshes. A refresh only asks the
 * provider to reload, and handleMessage later replaces both lists or, on a failed login, logs the
 * user out and empties the adapter.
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
import se.welriro.swedebeat.adapters.SwedebeatFilesAdapter;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.SwedebeatFile;
import se.welriro.swedebeat.util.Utils;

public class SwedebeatFiles extends BaseRecyclerView {
    private static final String TAG = SwedebeatMixes.class.getName();
    private Context context;
    private SwedebeatFilesAdapter filesAdapter;

    ArrayList<SwedebeatFile> files = new ArrayList<SwedebeatFile>();
    ArrayList<SwedebeatFile> filesOriginal = new ArrayList<SwedebeatFile>();

    /**
     * initializeViews runs right after super, so the provider's data map must already hold a
     * "docs" list when this view is built; the callback passed here is the one onItemClick uses.
     */
    public SwedebeatFiles(@NonNull Context context, SwedebeatFragment.SwedebeatCallback callback) {
        super(context, R.layout.swedebeat_mixes, SwedeBeatContentProvider.getInstance(), callback);
        this.context = context;
        initializeViews();
    }

    private void initializeViews() {

        // Two separate lists are filled from the provider's list, so a search that clears files
        // leaves filesOriginal and the provider's own list intact.
        files.addAll((ArrayList<SwedebeatFile>)SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("docs"));
        filesOriginal.addAll((ArrayList<SwedebeatFile>)SwedeBeatContentProvider.getInstance().getSwedeBeatData().get("docs"));

        filesAdapter = new SwedebeatFilesAdapter(getContext(), files, this);
        setRecyclerViewAdapter(filesAdapter);

    }

    /**
     * Matches the trimmed, lowercased query as a substring of each lowercased name in
     * filesOriginal; selected must not be null, since trim is called on it. Example: " MIX "
     * becomes "mix", which keeps "Summer Mix" and drops "Intro". A blank query restores the full
     * list, restoreOldList restores it even when names match, and a query that matches nothing
     * leaves the list empty.
     */
    public void getSwedebeatFiles(String selected, boolean restoreOldList) {
        List<SwedebeatFile> file=new ArrayList<>();
        String search = (selected.trim()).toLowerCase();
        if (!TextUtils.isEmpty(search)) {
            for (SwedebeatFile fl : filesOriginal) {
                // Files with a null or empty name never match a non-empty query.
                if (!TextUtils.isEmpty(fl.name) &&
                        fl.name.toLowerCase()
                                .contains(search))
                    file.add(fl);
            }
            if (restoreOldList) {
                files.clear();
                files.addAll(filesOriginal);
            } else if (file.size() > 0) {
                files.clear();
                files.addAll(file);
            } else {
                files.clear();
            }
        } else {
            files.clear();
            files.addAll(filesOriginal);
        }

        // One full-data notification follows every branch, because any branch may change the row
        // count.
        filesAdapter.notifyDataSetChanged();

    }

    @Override
    void refreshItems() {
        SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(null, null, "verify");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles every message first; this override acts only on
        // GET_SWEDEBEAT_MIXES and returns true for every type.
        super.handleMessage(msg);
        APIResult result = (APIResult) msg.obj;
        // A refresh reports as GET_SWEDEBEAT_MIXES, and the payload map holds the documents under
        // "docs". They fill files, which the adapter shows and searches change, and
        // filesOriginal, which searches run over.
        switch (result.apiType) {
            case GET_SWEDEBEAT_MIXES:
                if (result.object != null) {
                    HashMap<String, Object> results = (HashMap<String, Object>) result.object;
                    files.clear();
                    files.addAll((ArrayList<SwedebeatFile>) results.get("docs"));
                    filesAdapter.setObjects(files);
                    filesOriginal.clear();
                    filesOriginal.addAll((ArrayList<SwedebeatFile>) results.get("docs"));
                } else {
                    // A null payload with a good login status changes nothing.
                    if (!result.loginStatus) {
                        // The dialog and fragment cleanup happen only when logOut reports success,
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

                        filesAdapter.setObjects(null);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(int position, Object mixes) {
        super.onItemClick(position, mixes);
        // The exact-class test means only SwedebeatFile items, not subclasses or other types,
        // reach the callback, which receives the file's url.
        if (callback != null && mixes.getClass().equals(SwedebeatFile.class)) {
            SwedebeatFile file = (SwedebeatFile) mixes;
            callback.onOpenFile(file.url);
        }
    }
}
