/*
 * Hosts a RecyclerView with swipe-to-refresh and scroll-driven paging inside a LinearLayout, and
 * gives subclasses hooks to fill it. The constructor inflates the given layout into this view,
 * which must contain recycler_view and swipeRefreshLayout, then wires a LinearLayoutManager, a
 * scroll listener that calls loadMoreItems with a rising page number, and a swipe handler that
 * resets paging and calls refreshItems. While the view is attached, the provider can post to a
 * Handler whose callback is this view, and the default handleMessage only stops the spinner.
 */
package se.welriro.swedebeat.views.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.adapters.RecyclerViewCallback;
import se.welriro.swedebeat.dataproviders.BaseContentProvider;
import se.welriro.swedebeat.fragments.SwedebeatFragment;

public class BaseRecyclerView extends LinearLayout implements Handler.Callback, RecyclerViewCallback {

    protected Handler observer;
    protected BaseContentProvider contentProvider;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected EndlessRecyclerOnScrollListener recyclerOnScrollListener;
    protected LinearLayoutManager layoutManager;
    protected SwedebeatFragment.SwedebeatCallback callback;
    /**
     * Page size that subclasses use to turn a page number into startIndex; for example, page 2
     * gives 100.
     */
    int resultSize = 50;
    int startIndex = 0;

    public BaseRecyclerView(Context context, int layoutId, BaseContentProvider provider,
                            SwedebeatFragment.SwedebeatCallback callback) {
        super(context);
        contentProvider = provider;
        observer = new Handler(this);
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(inflater);
        vi.inflate(layoutId, this, true);

        recyclerView = findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        this.callback = callback;

        // Pagination with scroll listener of the recyclerview
        recyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreItems(current_page);
            }
        };

        recyclerOnScrollListener.resetPagination();

        // Swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting sets the page back to 0 and makes the listener wait for the reloaded
                // list to grow before it asks for page 1.
                recyclerOnScrollListener.resetPagination();
                refreshItems();
            }
        });

        recyclerView.addOnScrollListener(recyclerOnScrollListener);
    }


    /**
     * The default hooks fetch nothing and only stop the refresh spinner.
     */
    void loadMoreItems(int current_page) {
        onItemsLoadComplete();
    }

    void refreshItems() {
        onItemsLoadComplete();
    }

    void onItemsLoadComplete() {
        Log.d("Loading", "Completed");
        mSwipeRefreshLayout.setRefreshing(false);
    }

    protected void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }


    @Override
    public boolean handleMessage(Message msg) {
        onItemsLoadComplete();
        // Returning false lets the Handler go on to its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment, so provider messages reach handleMessage only while
        // the view is on a window. A null provider leaves the view without events.
        if (contentProvider != null) contentProvider.registerEventObserver(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (contentProvider != null) contentProvider.unregisterEventObserver(observer);
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(int position, Object itemAtPosition) {
        // itemAtPosition must be non-null, because toString is called on it.
        Log.d("Item click", "Position = (" + position + ") and item = " + itemAtPosition.toString());
    }

    public void disableSwipeRefresh() {
        mSwipeRefreshLayout.setEnabled(false);
    }

    public void enableSwipeRefresh() {
        mSwipeRefreshLayout.setEnabled(true);
    }
}
