/*
 * Hosts a tabbed ViewPager of mix, video, optional file and cloud pages, and keeps one shared
 * instance. OAuth results reach handleMessage through a Handler registered with OAuthProvider, and
 * each one refreshes the pager so its page count follows the login state. Between onResume and
 * onPause the fragment listens for app broadcasts, which it forwards to the mix and cloud pages.
 * In the same window it starts and binds DownloadService, and the bound service is handed to the
 * mix page. The search menu item opens the activity's search box, and callSearch sends the query
 * to the mix, video and file pages.
 */
package se.welriro.swedebeat.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import se.welriro.swedebeat.Feature;
import se.welriro.swedebeat.FlavorCustomizations;
import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.download.DownloadService;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.views.PagerSlidingTabStrip;
import se.welriro.swedebeat.views.cloud.CloudMixes;
import se.welriro.swedebeat.views.cloud.SwedebeatFiles;
import se.welriro.swedebeat.views.cloud.SwedebeatMixes;
import se.welriro.swedebeat.views.cloud.SwedebeatVideos;

public class SwedebeatFragment extends BaseFragment implements Handler.Callback {

    private static final String TAG = "se.welriro.swedebeat.fragments.SwedebeatFragment";
    /**
     * Created lazily by sharedInstance; cleanInstance and logOut set it to null, so the next
     * sharedInstance call builds a new fragment.
     */
    private static SwedebeatFragment instance;

    /**
     * Uses this fragment as its callback and carries APIResult objects in Message.obj. It is
     * registered with OAuthProvider in onViewCreated and unregistered in onDestroy.
     */
    protected Handler observer;

    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private SwedebeatPagerAdapter pagerAdapter;
    /**
     * Stays null until the service binds, and becomes null again after it disconnects.
     */
    private DownloadService service;

    /**
     * The page views are built once per view in onViewCreated. The adapter reuses these same
     * objects rather than creating new ones per position.
     */
    private SwedebeatMixes swedebeatMixes;
    private CloudMixes cloudMixes;
    private SwedebeatVideos swedebeatVideos;
    private SwedebeatFiles swedebeatFiles;

    /**
     * True while the search box is open. onPrepareOptionsMenu reads it, and closing the search or
     * onDetach resets it.
     */
    private boolean isSearchClicked = false;
    private boolean renderOlderList;
    private MenuItem menuClose;
    private MenuItem menuSearch;
    /**
     * Set in onAttach only when the host implements SwedebeatCallback, otherwise it stays null. It
     * is passed to every page and used by logOut.
     */
    private SwedebeatCallback callback;
    /**
     * Non-null exactly while a bind is in place, so connectToService does not bind twice and
     * onPause does not unbind twice.
     */
    private DownloadServiceConnection serviceConnection;

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this flag guards the call in onPause.
     */
    private boolean receiversRegistered;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (!isAdded()){
                return;
            }

            // Only the mix and cloud pages are told about broadcasts; the video and file pages are
            // not.
            swedebeatMixes.onBroadCastMessage(intent);
            cloudMixes.onBroadCastMessage(intent);
        }
    };

    public static SwedebeatFragment sharedInstance() {
        if (instance == null) {
            instance = new SwedebeatFragment();
        }
        return instance;
    }

    /**
     * Unlike sharedInstance, this never creates one and returns null before the first creation or
     * after the instance is cleared.
     */
    public static SwedebeatFragment getInstance(){
        return instance;
    }

    public static void cleanInstance(){
        instance = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is expected to be an APIResult, and API types not listed here are ignored.
        // Returning false lets the Handler's own handleMessage run as well.
        APIResult result = (APIResult) msg.obj;
        Log.d(TAG, " api result" + result.apiType);
        switch (result.apiType){
            case GET_OAUTH:
            case REFRESH_OAUTH:
            case SEARCH_CLOUD_MIXES:
                // The tab count depends on the OAuth state, so refresh the pager
                try{
                    if (pagerAdapter != null){
                        pagerAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e){

                }

                break;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler(Callback) binds to the Looper of the calling thread. Here that is the thread
        // running onCreate, which is where OAuth events will be handled.
        observer = new Handler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OAuthProvider.getInstance().unregisterEventObserver(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_swedebeat, container, false);
        viewPager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A limit of 3 keeps up to three pages alive on each side of the current one. With at most
        // four pages, none is destroyed once it has been created.
        viewPager.setOffscreenPageLimit(3);
        // onAttach runs before this, so callback is already set here, or null if the host does not
        // implement the interface.
        cloudMixes = new CloudMixes(getActivity(),callback);
        swedebeatMixes = new SwedebeatMixes(getActivity(),callback);
        swedebeatVideos = new SwedebeatVideos(getActivity(),callback);
        swedebeatFiles = new SwedebeatFiles(getActivity(),callback);

        pagerAdapter = new SwedebeatPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabs.setViewPager(viewPager);

        // Registering only after pagerAdapter exists lets handleMessage refresh it; the null check
        // there covers any earlier message.
        OAuthProvider.getInstance().registerEventObserver(observer);


    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(SwedebeatApp.INTENT_ACTION);

        // Registered on every resume and paired with the unregister in onPause.
        getActivity().registerReceiver(mIntentReceiver, filter);
        receiversRegistered = true;
        connectToService();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiversRegistered) {
            getActivity().unregisterReceiver(mIntentReceiver);
            receiversRegistered = false;
        }
        if (serviceConnection != null) {
            // Clearing the connection lets the next onResume bind again.
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void connectToService() {
        if (serviceConnection != null || !isAdded()) {
            return;
        }
        // On API 26 and above a service started this way must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            getActivity().startForegroundService(new Intent(getActivity(), DownloadService.class));
        } else {
            getActivity().startService(new Intent(getActivity(), DownloadService.class));
        }
        // The service is started before it is bound, so it keeps running after onPause unbinds it,
        // until it is stopped.
        serviceConnection = new DownloadServiceConnection();
        if (!getActivity().bindService(new Intent(getActivity(), DownloadService.class),
                serviceConnection, Context.BIND_AUTO_CREATE)) {
            // A failed bind throws, which ends onResume with an exception.
            throw new RuntimeException("Unable to bind with service.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by others, so only this menu plus the flavor's items
        // are shown.
        menu.clear();
        inflater.inflate(R.menu.swedebeat, menu);
        FlavorCustomizations.onCreateOptionsMenu(this, menu);
        menuClose = menu.findItem(R.id.closeSearch);
        menuSearch = menu.findItem(R.id.searchSong);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isAdded()) {
            // Only the open-search state is applied here. invalidateOptionsMenu rebuilds the menu
            // through onCreateOptionsMenu, so the closed state is whatever the inflated menu
            // defines.
            if (isSearchClicked) {
                if (menuClose != null){
                    menuClose.setVisible(true);
                }
                if (menuSearch != null){
                    menuSearch.setVisible(false);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.searchSong:
                // Swipe refresh is turned off on the three searchable pages while the search box
                // is open; the cloud page is left unchanged.
                swedebeatMixes.disableSwipeRefresh();
                swedebeatVideos.disableSwipeRefresh();
                swedebeatFiles.disableSwipeRefresh();
                ((MainActivity)getActivity()).enableSearchBox(this);
                isSearchClicked = true;
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.closeSearch:
                swedebeatMixes.enableSwipeRefresh();
                // Each page is reloaded with an empty query and renderOlderList set to true,
                // returning it to its unfiltered list.
                swedebeatMixes.getSwedebeatPlaylist("", true);
                swedebeatVideos.enableSwipeRefresh();
                swedebeatVideos.getSwedebeatVideos("", true);
                swedebeatFiles.enableSwipeRefresh();
                swedebeatFiles.getSwedebeatFiles("", true);
                ((MainActivity)getActivity()).disableSearchBox();
                isSearchClicked = false;
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.log_out:
                logOut();
                return true;
        }
        return false;
    }

    private void logOut()
    {
        if (isAdded()){
            // Clearing instance makes the next sharedInstance call return a new fragment after the
            // host handles onLogOut.
            SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(null, null, "logout");
            Utils.logOut(getActivity(),true);
            Log.e("Logging out","Yes");
            instance = null;
            callback.onLogOut();
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Without this, the options-menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.enableBackNavigation(false);
            mainActivity.disableSearchBox();
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (activity instanceof SwedebeatCallback){
            callback = (SwedebeatCallback) activity;
        }

    }

    /**
     * Sends the same query to the mix, video and file pages but not the cloud page. Any exception
     * is logged and swallowed, including the NullPointerException thrown if this is called before
     * onViewCreated has built the pages.
     */
    public void callSearch(String chars, boolean renderOlderList) {

        try {
            swedebeatMixes.getSwedebeatPlaylist(chars, renderOlderList);
            swedebeatVideos.getSwedebeatVideos(chars, renderOlderList);
            swedebeatFiles.getSwedebeatFiles(chars, renderOlderList);
        }catch (Exception e)
        {
            Log.e("call search exception", ""+e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because the fragment is a shared instance, resetting here means a later attach starts
        // with search closed.
        isSearchClicked = false;
        renderOlderList = false;
    }

    protected class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected DownloadService");
            // Only the mix page receives the service.
            service = ((DownloadService.LocalBinder) binder).getService();
            swedebeatMixes.setService(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "onServiceDisconnected PlaybackService");
            service = null;
            swedebeatMixes.setService(service);
        }
    }

    private class SwedebeatPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, " position Binding:" + position);
            switch (position) {
                case 0:
                    if (swedebeatMixes.getParent() == null) {
                        container.addView(swedebeatMixes);
                    }
                    return swedebeatMixes;
                case 1:
                    if (swedebeatVideos.getParent() == null) {
                        container.addView(swedebeatVideos);
                    }
                    return swedebeatVideos;
                case 2:
                    // Without the files feature, the third page is the cloud page.
                    if (Feature.hasFiles()) {
                        if (swedebeatFiles.getParent() == null) {
                            container.addView(swedebeatFiles);
                        }
                        return swedebeatFiles;
                    }
                case 3:
                    if (cloudMixes.getParent() == null) {
                        container.addView(cloudMixes);
                    }
                     return cloudMixes;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Two base pages, plus one for files, plus one for cloud when an OAuth token exists.
            // For example, files with no token gives 3 pages (mixes, videos, files), while no
            // files with a token also gives 3, with cloud at position 2.
            if (Feature.hasFiles()){
                if (OAuthProvider.getInstance().getAuthAccessToken() != null) {
                    return 4;
                }
                else {
                    return 3;
                }
            }
            else{
                if (OAuthProvider.getInstance().getAuthAccessToken() != null) {
                    return 3;
                }
                else {
                    return 2;
                }

            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // getString needs the fragment to be attached, so a literal fallback is used
                    // otherwise. The position mapping mirrors instantiateItem.
                    return (isAdded() ? getString(R.string.mixes_title) : "MIXES");
                case 1:
                    return (isAdded() ? getString(R.string.videos_title) : "VIDEOS");
                case 2:
                    if (Feature.hasFiles()) {
                        return (isAdded() ? getString(R.string.files_title) : "FILES");
                    }
                    else {
                        return (isAdded() ? getString(R.string.cloud_title) : "CLOUD");
                    }
                case 3:
                    return (isAdded() ? getString(R.string.cloud_title) : "CLOUD");
            }
            return null;
        }
    }

    /**
     * Implemented by the host activity. The fragment calls onLogOut itself, and the callback
     * object is also handed to every page.
     */
    public interface SwedebeatCallback {
        void onOpenFile(String filePath);
        void onPlayVideo(String videoUrl);
        void onLogOut();
    }
}
