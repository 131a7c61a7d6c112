/*
 * Shows one playlist as a reorderable, swipeable list with a running-time summary, a tempo control
 * and a publish control, and it drives publishing through a bound PublishService.
 * PlaylistDataProvider loads the rows in onStart and calls onPlaylistChanged, which refreshes the
 * adapter, the menu and the length text. Publish progress reaches the observer Handler in two
 * ways: broadcasts received while the fragment is resumed post UI work and then forward their
 * action code as a Message, and APIResult messages come from PublishProvider. handleMessage uses
 * both kinds of message to open or close a progress dialog. Editing songs, crossfades, tempo or
 * the item count clears the published mark, so the menu offers Publish again.
 */
package se.welriro.swedebeat.playlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import se.welriro.swedebeat.FlavorCustomizations;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.PublishProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.download.PublishService;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.fragments.UpNavFragment;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.views.ValuePicker;

public class PlaylistFragment extends UpNavFragment implements PlaylistAdapter.EventListener, View.OnClickListener,
        PlaylistDataProvider.OnPlaylistChangedListener, Handler.Callback {
    /**
     * The tag comes from SwedebeatFragment's class name, so this fragment logs under that tag
     * rather than its own.
     */
    private static final String TAG = SwedebeatFragment.class.getName();

    /**
     * Bundle key that newInstance writes and onCreate reads. A missing value makes onCreate throw.
     */
    private static final String ARG_PLAYLIST_NAME = "arg_playlist_name";

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The unwrapped PlaylistAdapter. onPlaylistChanged notifies this adapter, while the
     * RecyclerView holds the wrapped one below.
     */
    private RecyclerView.Adapter adapter;
    /**
     * The drag-and-drop wrapper nested inside the swipe wrapper. This is the only adapter set on
     * the RecyclerView, and onDestroyView releases it through WrapperAdapterUtils.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerViewTouchActionGuardManager touchActionGuardManager;
    private TextView playlistLengthText;
    private TextView tempoText;
    private TextView pubText;
    private String playlistName;
    private PlaylistCallback callback;
    private PlaylistDataProvider dataProvider;
    /**
     * True while the tempo picker is open, so onPrepareOptionsMenu shows the "select bpm" label
     * instead of the current tempo.
     */
    private boolean isShowingTempoDialog;
    /**
     * Set only by PublishServiceConnection once the bind completes. While it is null, both publish
     * paths do nothing.
     */
    private PublishService service;
    private PublishServiceConnection serviceConnection;
    /**
     * Tracks whether mIntentReceiver is registered, so onPause never unregisters a receiver that
     * is not registered; Android throws in that case.
     */
    private boolean receiversRegistered = false;
    /**
     * Created in onCreate with this fragment as its Callback, so the receiver's posted Runnables
     * and all forwarded Messages run on the thread that created it.
     */
    protected Handler observer;

    /**
     * Created lazily by showProgressDialog and set back to null by hideProgress after dismissal,
     * so the next show builds a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Item count from the previous onPlaylistChanged. Zero means nothing has loaded yet, so the
     * first load cannot clear the published mark.
     */
    private int playlistItemsCount = 0;

    /**
     * The playlist name travels in the arguments Bundle, so it survives fragment recreation.
     * onCreate reads it back and rejects null.
     */
    public static PlaylistFragment newInstance(String playlistName) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a one-button dialog with the no-publish title and message. The OK button only
     * dismisses it.
     */
    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_publish_title)
                .setMessage(R.string.no_publish_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Locks the host activity to portrait while this fragment is attached.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The callback is set only when the host implements PlaylistCallback. Otherwise it stays
        // null and every callback-driven action below does nothing.
        if (context instanceof PlaylistCallback) {
            callback = (PlaylistCallback) context;
        }

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public void setService(PublishService service) { this.service = service; }

    /**
     * Returns early while a connection exists or the fragment is not added, so repeated onResume
     * calls do not bind twice. The service is started before binding, so it keeps running after
     * onPause unbinds. The service field is filled asynchronously in onServiceConnected, not on
     * return from this method.
     */
    private void connectToService() {
        if(serviceConnection!=null || !this.isAdded()) {
            return;
        }
        // From Android O onward, startForegroundService is used, which requires the started
        // service to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().startForegroundService(new Intent(getActivity(), PublishService.class));
        } else {
            getActivity().startService(new Intent(getActivity(), PublishService.class));
        }
        serviceConnection = new PublishServiceConnection();
        // A false return from bindService ends in a RuntimeException rather than a silent failure.
        if(!getActivity().bindService(new Intent(getActivity(), PublishService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Unable to bind with service.");
        }
    }

    /**
     * Hides the navigation drawer's menu while publishing. It then reuses the existing dialog or
     * creates an indeterminate one. Exceptions from creating or showing it are logged and
     * swallowed.
     */
    public void showProgressDialog() {
        MainActivity.getInstance().mNavigationDrawerFragment.setMenuVisibility(false);

        try {
            if (progressDialog == null && getActivity() != null) {
                progressDialog = Utils.createProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
            }
            progressDialog.show();
        } catch (Exception e) {
            Log.e("Problem in dialog", "Yes");
        }
    }

    /**
     * The title is always set to the publishing title, and ProgressText goes only into the body.
     * When the body equals the "uploaded" string, hideProgress is scheduled 2000 ms later on the
     * observer Handler. Each view update has its own try block, so a failure in one does not skip
     * the other.
     */
    public void updateDialogText(String ProgressText) {

        try {
            TextView tv = progressDialog.findViewById(R.id.progressBartitle);
            tv.setText(getString(R.string.notif_publishing_title));
        } catch (Exception e) {
            Log.e("Problem in dialog", "Yes");
        }

        try {
            TextView tv = progressDialog.findViewById(R.id.progressBarText);
            tv.setText(ProgressText);
            if (getResources().getString(R.string.notif_publishing_uploaded).equals(ProgressText)) {
                observer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                }, 2000);
            }
        } catch (Exception e) {
            Log.e("Problem in dialog", "Yes");
        }

    }

    /**
     * While the service reports work in progress, the dialog is shown again instead of closed.
     * Otherwise it is dismissed and set to null. The drawer menu is made visible after either
     * branch.
     */
    private void hideProgress(){
        try{
            if(service!=null && service.isProcessWorking()){
                showProgressDialog();
            }else {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Log.e("Problem in dialog", "Yes");
        }
        MainActivity.getInstance().mNavigationDrawerFragment.setMenuVisibility(true);
    }

    /**
     * Handles two kinds of message. The first is an APIResult from PublishProvider. The second is
     * an Integer action code sent by mIntentReceiver. Returning false also lets the Handler's own
     * handleMessage run, which does nothing for a plain Handler.
     */
    @Override
    public boolean handleMessage(Message message) {
        // Matches only the exact APIResult class, not subclasses. Any other obj is assumed to be a
        // boxed action code.
        if (message.obj.getClass().equals(APIResult.class)) {
            APIResult apiResult = (APIResult) message.obj;
            Log.d(TAG, " api result" + apiResult.apiType);
            switch (apiResult.apiType) {
                case PUBLISH_PLAYLIST:
                    // The response code is compared as the string "200". Any other value shows the
                    // publish error toast and leaves the dialog as it is.
                    if (apiResult.responseCode.equals("200")) {

                        try {
                            hideProgress();
                            showMessage(R.string.notif_publishing_uploaded);


                        } catch (Exception e) {
                        }
                    } else {
                        showMessage(R.string.error_publish_post);
                    }
                    break;
            }

        }
        else {
            // These codes match the broadcast "action" extra: progress and backup open the dialog,
            // and error and backup ended (uploaded) close it.
            switch ((int) message.obj) { // action code
                // The cast unboxes the Integer from Message.obtain. The value -1 from a missing
                // extra, and any other code, matches no case and is ignored.
                case SwedebeatApp.ACTION_PROGRESS:
                case SwedebeatApp.BACKUP_STARTED:
                    showProgressDialog();
                    break;
                case SwedebeatApp.ACTION_ERROR:
                    hideProgress();
                    break;
                case SwedebeatApp.BACKUP_ENDED: // uploaded
                    hideProgress();
                    break;
            }
        }
        return false;
    }


    /**
     * While the fragment is added, each publish broadcast first posts its UI work for its action
     * to the observer. It then sends the same action code as a Message. Both go to the same
     * Handler, so the posted Runnable runs before handleMessage sees the code.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if(!isAdded()) return;
            if (intent.getAction().equals(SwedebeatApp.INTENT_ACTION_PUBLISH)) {
                switch (intent.getIntExtra(SwedebeatApp.ACTION, -1)) {
                    case SwedebeatApp.ACTION_PROGRESS: {
                        // The progress text is read from the EXTRA_ERROR_MESSAGE extra.
                        // updateDialogText writes it into the dialog body.
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDialogText(intent.getStringExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE));
                            }
                        });
                        break;
                    }
                    case SwedebeatApp.ACTION_ERROR: {
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                // A message that is not blank is shown as is. Otherwise the
                                // EXTRA_ERROR string resource is shown, which defaults to the
                                // publishing-failed title when the extra is absent.
                                if(!intent.getStringExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE).trim().isEmpty())
                                    showMessage(intent.getStringExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE));
                                else showMessage(getString(intent.getIntExtra(SwedebeatApp.EXTRA_ERROR, R.string.notif_publishing_failed_title)));
                                hideProgress();
                            }
                        });
                        break;
                    }
                    case SwedebeatApp.BACKUP_ENDED: { // uploaded
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(getString(R.string.notif_publishing_uploaded));
                                hideProgress();
                            }
                        });
                        break;
                    }
                    // Only shows a toast here. The dialog is opened when handleMessage receives
                    // the forwarded BACKUP_STARTED code.
                    case SwedebeatApp.BACKUP_STARTED: {
                        Log.d(TAG, "BACKUP started");
                        observer.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(R.string.backup_updated);
                            }
                        });
                        break;
                    }
                }
                // The action code is autoboxed into obj. The else branch of handleMessage depends
                // on it not being an APIResult.
                Message msg = Message.obtain(observer, 0, intent.getIntExtra(SwedebeatApp.ACTION, -1));
                msg.sendToTarget();
            }

        }
    };

    /**
     * The observer is created first, because onCreateView registers it with PublishProvider.
     * Without arguments the data provider is never created; newInstance always supplies them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observer = new Handler(this);
        if (getArguments() != null) {
            playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
            if (playlistName == null)
                throw new IllegalStateException("playlistName cannot be null");

            // Passing this fragment as the listener is how loadPlaylistFromDb and later edits
            // reach onPlaylistChanged.
            dataProvider = new PlaylistDataProvider(playlistName, PlaylistsDatabase.getInstance(), this);
        }
    }

    /**
     * Registers the observer each time the view is created. onDestroyView unregisters it, which
     * ties APIResult delivery to the view's lifetime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        TextView title = view.findViewById(R.id.list_heading);

        PublishProvider.getInstance().registerEventObserver(observer);

        if (title != null) {
            title.setText(playlistName);
        }

        return view;
    }

    /**
     * Builds the list stack: a touch guard, a drag manager and a swipe manager. It wraps the
     * PlaylistAdapter for dragging and then for swiping, sets the outer wrapper on the
     * RecyclerView, and attaches all three managers to it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playlistLengthText = view.findViewById(R.id.playlist_length_text);
        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuardManager.setEnabled(true);

        // drag & drop manager
        dragDropManager = new RecyclerViewDragDropManager();
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3));
        // Dragging starts only on a long press, never on a plain move. setCheckCanDropEnabled lets
        // the adapter reject drop targets.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setCheckCanDropEnabled(true);
        // In swap mode, the dragged row exchanges places with the target row instead of shifting
        // the rows in between.
        dragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);

        // swipe manager
        swipeManager = new RecyclerViewSwipeManager();

        PlaylistAdapter myItemAdapter = new PlaylistAdapter(dataProvider);
        myItemAdapter.setEventListener(this);
        adapter = myItemAdapter;

        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);      // wrap for dragging
        wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);      // wrap for swiping

        final GeneralItemAnimator animator = new DraggableItemAnimator();
        // Change animations are turned off, so notifyDataSetChanged does not cross-fade rows.
        animator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        recyclerView.setItemAnimator(animator);


        recyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_h), true));

        touchActionGuardManager.attachRecyclerView(recyclerView);
        swipeManager.attachRecyclerView(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads from the database each time the fragment starts, so edits made on other screens
        // show up after returning. The provider then calls onPlaylistChanged.
        dataProvider.loadPlaylistFromDb();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables back navigation only when the host is MainActivity. Any exception from this is
        // swallowed.
        try {
            if(getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).enableBackNavigation(true);
            }
        }
        catch (Exception e){}
        IntentFilter f = new IntentFilter();
        f.addAction(SwedebeatApp.INTENT_ACTION_PUBLISH);
        // The receiver is registered only between onResume and onPause, so publish broadcasts sent
        // while paused never reach this fragment.
        getActivity().registerReceiver(mIntentReceiver, f);
        receiversRegistered = true;
        connectToService();
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress before pausing, so no row is left mid-drag.
        dragDropManager.cancelDrag();
        super.onPause();
        if(receiversRegistered) {
            getActivity().unregisterReceiver(mIntentReceiver);
            receiversRegistered = false;
        }
        // Unbinding and setting the connection to null lets the next onResume bind again through
        // connectToService. The service field keeps its last value, because onServiceDisconnected
        // is not called for a deliberate unbind.
        if (this.serviceConnection != null) {
            getActivity().unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }

        if (touchActionGuardManager != null) {
            touchActionGuardManager.release();
            touchActionGuardManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        adapter = null;
        layoutManager = null;

        super.onDestroyView();
        PublishProvider.getInstance().unregisterEventObserver(observer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items that were inflated earlier from appearing twice.
        menu.clear();
        inflater.inflate(R.menu.playlist, menu);
        FlavorCustomizations.onCreateOptionsMenu(this, menu);
        // The tempo action view exists only for playlists that are not of the Swedebeat type.
        // Otherwise tempoText stays null, and onPrepareOptionsMenu skips the label.
        if (!dataProvider.isSwedebeatType()) {
            menu.findItem(R.id.select_bpm).setActionView(R.layout.playlist_tempo_text);
            tempoText = (TextView) menu.findItem(R.id.select_bpm).getActionView();
            tempoText.setOnClickListener(this);
        }
        MenuItem item = menu.findItem(R.id.publish);
            Log.i(TAG,"checkPublished playlistName :"+playlistName);
        // A published playlist gets a non-clickable label. An unpublished one gets a clickable
        // Publish label, whose listener repeats the publish case of onOptionsItemSelected because
        // clicks on an action view do not reach that method.
        if(Utils.checkPublished(getActivity(),playlistName)) {
            item.setActionView(R.layout.playlist_published);
            pubText = (TextView) menu.findItem(R.id.publish).getActionView();
            pubText.setText(getText(R.string.menu_published));
            pubText.setOnClickListener(null);
            pubText.setClickable(false);
        }else {
            item.setActionView(R.layout.playlist_tempo_text);
            pubText = (TextView) menu.findItem(R.id.publish).getActionView();
            pubText.setText(getText(R.string.menu_publish));
            pubText.setClickable(true);
            pubText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String awsKey = Utils.getAwsKey(getActivity());
                    // Publishing requires a non-empty AWS key and a non-null element 1 in the
                    // stored credentials. Otherwise a login toast is shown and nothing is
                    // published.
                    if (awsKey == null || awsKey.isEmpty() || Utils.getCredentials(getActivity())[1] == null) {
                        showMessage(R.string.notif_publish_login);
                        return;
                    }
                    if (callback != null && service != null) {
                        // After the user has once confirmed the info dialog, getCyclingUsers
                        // returns true and publishing starts at once. Proceeding saves that flag
                        // before publishing.
                        if (Utils.getCyclingUsers(getActivity()))
                            service.publishPlaylist(dataProvider.getPlaylist());
                        else {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.info_publish_text))
                                    .setPositiveButton(getString(R.string.btn_proceed),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Utils.saveCyclingUsers(getActivity(),true);
                                                    service.publishPlaylist(dataProvider.getPlaylist());
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.btn_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            }).show();
                        }
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (dataProvider.isPlaylistEmpty()) {
            menu.findItem(R.id.select_bpm).setVisible(false);
            menu.findItem(R.id.play).setVisible(false);
            return;
        }

        if (dataProvider.isSwedebeatType()) {
            menu.findItem(R.id.select_bpm).setVisible(false);
            menu.findItem(R.id.add).setVisible(false);
            menu.findItem(R.id.publish).setVisible(false);
        } else {
            if (tempoText != null) {
                if (isShowingTempoDialog) {
                    tempoText.setText(R.string.select_bpm);
                    tempoText.setSelected(true);
                } else if (dataProvider.isPlaylistTempoEnabled()) {
                    tempoText.setText(getString(R.string.tempo_current, dataProvider.getPlaylistTempo()));
                    tempoText.setSelected(true);
                } else {
                    tempoText.setText(R.string.original_bpm);
                    tempoText.setSelected(false);
                }
            }
        }

        menu.findItem(R.id.play).setVisible(dataProvider.getPlaylist().getIsSubscrptionActive());
    }

    @Override
    public void onClick(View v) {
        if (dataProvider.isPlaylistTempoEnabled()) {
            changePlaylistBpm(null);
        } else {
            showPlaylistTempoDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case R.id.add:
                if (callback != null)
                    callback.onAddMultipleSongsFromLibrary(dataProvider.getPlaylist());
                result = true;
                break;
            case R.id.play: {
                if (callback != null)
                    callback.onShowPlaylistDetailEnableNavigation(dataProvider.getPlaylist(), 0, true);

                result = true;
                break;
            }
            case R.id.publish:
                String awsKey = Utils.getAwsKey(getActivity());
                // The same login gate as the publish label. It returns at once, so no dialog or
                // service call follows.
                if (awsKey == null || awsKey.isEmpty() || Utils.getCredentials(getActivity())[1] == null) {
                    showMessage(R.string.notif_publish_login);

                    return true;
                }
                // Publishing is gated on the host callback and waits for the bound service.
                if (callback != null && service != null) {
                    if (Utils.getCyclingUsers(getActivity()))
                        service.publishPlaylist(dataProvider.getPlaylist());
                    else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.info_publish_text))
                                .setPositiveButton(getString(R.string.btn_proceed),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utils.saveCyclingUsers(getActivity(), true);
                                                service.publishPlaylist(dataProvider.getPlaylist());
                                            }
                                        })
                                .setNegativeButton(getString(R.string.btn_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        }).show();
                    }
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCrossfadeClicked(Mixpoint mixpoint) {
        if (callback != null) {
            callback.onCrossfadeEdit(mixpoint);
            Utils.deletePublished(getActivity(),playlistName);
            Log.i(TAG,"deletePublished playlistName :"+playlistName);
        }
    }

    @Override
    public void onSongClicked(Playlist playlist, int position) {
        if (callback != null) {
            callback.onShowPlaylistDetailEnableNavigation(playlist, position, true);
        }
    }

    @Override
    public void onSongEdit(String songId, String playlistName, int listPos) {
        if (callback != null) {
            callback.onSongEdit(songId, playlistName, listPos);
            Utils.deletePublished(getActivity(),playlistName);
            Log.i(TAG,"deletePublished playlistName :"+playlistName);
        }
    }

    @Override
    public void onPlaylistChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        Log.d(TAG,"playlistItemsCount: "+playlistItemsCount+", size:"+dataProvider.getPlaylist().getPlaylistItems().size());
        int itemsCount = dataProvider.getPlaylist().getPlaylistItems().size();
        // the first load only records the count; later size changes unpublish the playlist
        if(playlistItemsCount>0 && playlistItemsCount!=itemsCount) {
            Utils.deletePublished(getActivity(),playlistName);
        }
        playlistItemsCount = itemsCount;
        invalidateOptionsMenu();
        // Each enabled crossfade subtracts (fadeOutEnd - fadeInStart) * durationSeconds. For
        // example, a mixpoint of 10 s with fadeInStart 0.2 and fadeOutEnd 0.8 subtracts 6 s. The
        // summed float is truncated to int before the subtraction.
        int playlistLength = dataProvider.getPlaylist().getPlaylistLength();
        float crossFadeLength = 0.f;
        for (int i = 0; i < dataProvider.getCount(); i++) {
            PlaylistDataProvider.Item item = dataProvider.getItem(i);
            if (item.isCrossfadeEnabled() && item.getMixpoint() != null) {
                float itemFadeLength = -item.getMixpoint().fadeInStart() * item.getMixpoint().durationSeconds()
                        + item.getMixpoint().fadeOutEnd() * item.getMixpoint().durationSeconds();
                crossFadeLength += itemFadeLength;
                Log.e("crossFadeLength",itemFadeLength+"  durationSeconds:"+item.getMixpoint().durationSeconds()+"  fadeInStart:"+item.getMixpoint().fadeInStart() + "  fadeOutEnd:"+item.getMixpoint().fadeOutEnd() );
            }
        }
        int length = playlistLength - (int) crossFadeLength;
        // The length is treated as seconds. For example, 754 formats as 12 and 34 through
        // song_time.
        playlistLengthText.setText(getString(R.string.song_time, (int) Math.floor(length / 60f), length % 60));
    }

    /**
     * Skipped when detached, so provider callbacks or dialog listeners arriving late do not fail.
     */
    private void invalidateOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Setting the flag and refreshing the menu makes the tempo label read "select bpm" while the
     * picker is open. The dismiss listener resets the flag however the dialog closes.
     */
    private void showPlaylistTempoDialog() {
        isShowingTempoDialog = true;
        invalidateOptionsMenu();
        View rootView = getLayoutInflater().inflate(R.layout.value_picker_dialog, null);
        final ValuePicker valuePicker = rootView.findViewById(R.id.value_picker);
        // The picker offers 90 to 190, with the bpm label.
        valuePicker.setValues(90, 190, R.string.tempo_picker_bpm);

        // The auto tempo is the first item's song bpm. This needs at least one item, and the tempo
        // item is hidden when the playlist is empty. For example, a first song at 128 gives an
        // auto button labeled 128 that applies 128.
        final int AutoBPM = dataProvider.getPlaylist().getPlaylistItems().get(0).getSong().bpm;

        new AlertDialog.Builder(getActivity(), R.style.ValuePickerDialog)
                .setView(rootView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both choices that change the tempo clear the published mark first.
                        // Cancel leaves it.
                        Utils.deletePublished(getActivity(),playlistName);
                        changePlaylistBpm(valuePicker.getSelectedValue());
                    }
                })
                .setNeutralButton(getResources().getString(R.string.auto_picker_bpm, AutoBPM), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.deletePublished(getActivity(),playlistName);
                        changePlaylistBpm(AutoBPM);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowingTempoDialog = false;
                        invalidateOptionsMenu();
                    }
                })
                .show();
    }

    /**
     * Passes the value straight to the provider, including null from onClick.
     */
    private void changePlaylistBpm(Integer bpm) {
        dataProvider.changePlaylistBpm(bpm);
    }

    private void showMessage(String str) {
        Toast toast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showMessage(int id) {
        Toast toast = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Implemented by the host activity and picked up in onAttach. This fragment calls
     * onCrossfadeEdit, onSongEdit, onShowPlaylistDetailEnableNavigation and
     * onAddMultipleSongsFromLibrary.
     */
    public interface PlaylistCallback {
        void onCrossfadeEdit(Mixpoint mixpoint);

        void onSongEdit(String songId, String playlistName, int listPos);

        void onShowPlaylistDetailEnableNavigation(Playlist playlist, int currentTrack, boolean enableNavigation);

        void onPlayPlaylist(Playlist playlist, int currentTrack);

        void onPublishPlayList(Playlist playlist);

        void onAddSongsFromLibrary(Playlist playlist);

        void onAddMultipleSongsFromLibrary(Playlist playlist);
    }

    /**
     * The binder must be PublishService.LocalBinder, so this cast works only for an in-process
     * binding. onServiceDisconnected sets service to null, so publish taps are ignored until the
     * next bind.
     */
    protected class PublishServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "onServiceConnected PublishService");
            service = ((PublishService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected PublishService");
            service = null;
        }
    }
}
