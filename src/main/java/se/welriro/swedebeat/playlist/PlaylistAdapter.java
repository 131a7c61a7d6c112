/*
 * Feeds the rows of a PlaylistDataProvider into a RecyclerView and handles drag reordering,
 * swiping and clicks for them. Row data, ids and view types all come from the provider, and moves
 * and removals are applied to it directly. The adapter is also the click listener for every
 * holder: it forwards song clicks, crossfade clicks and song edits to an optional EventListener.
 * Starting a drag or a swipe redraws the whole list.
 */
package se.welriro.swedebeat.playlist;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;

import timber.log.Timber;

/**
 * Row view types are PlaylistDataProvider's song, crossfade and swedebeat types. Only song rows
 * can be dragged, swiped, edited or removed.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder>
        implements DraggableItemAdapter<PlaylistViewHolder>, SwipeableItemAdapter<PlaylistViewHolder>,
        PlaylistViewHolder.HolderClickListener {

    /**
     * This may be null, in which case click and edit events are dropped.
     */
    private EventListener eventListener;
    private PlaylistDataProvider provider;

    PlaylistAdapter(PlaylistDataProvider provider) {
        // Stable ids taken from the provider items let rows be tracked while they move.
        setHasStableIds(true);

        this.provider = provider;
    }

    @Override
    public long getItemId(int position) {
        return provider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return provider.getItem(position).getViewType();
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case PlaylistDataProvider.VIEW_TYPE_CROSSFADE:
                view = inflater.inflate(R.layout.playlist_item_crossfade, parent, false);
                break;
            case PlaylistDataProvider.VIEW_TYPE_SWEDEBEAT:
                view = inflater.inflate(R.layout.playlist_item_swedebeat, parent, false);
                break;
            case PlaylistDataProvider.VIEW_TYPE_SONG:
                view = inflater.inflate(R.layout.playlist_item_song, parent, false);
                break;
            default:
                // Any view type other than the three provider types fails at once.
                throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
        }
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder playlistViewHolder, int position) {
        // Each bound holder reports its clicks back to this adapter.
        playlistViewHolder.setOnClickListener(this);

        final PlaylistDataProvider.Item item = provider.getItem(position);
        playlistViewHolder.bindModel(item);

        if (playlistViewHolder.getItemViewType() == PlaylistDataProvider.VIEW_TYPE_SONG) {
            // A song can slide left by at most 20% of the row width and cannot slide right. A
            // pinned song is kept slid 20% to the left, and an unpinned one rests at 0.
            playlistViewHolder.setMaxLeftSwipeAmount(-0.2f);
            playlistViewHolder.setMaxRightSwipeAmount(0);
            playlistViewHolder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? -0.2f : 0);
        }
    }

    @Override
    public int getItemCount() {
        return provider.getCount();
    }

    // Required for DraggableItem

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Timber.d("onMoveItem(fromPosition = %s, toPosition = %s)", fromPosition, toPosition);

        // A move that ends where it started leaves the provider untouched.
        if (fromPosition == toPosition) {
            return;
        }

        provider.swapItem(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanStartDrag(PlaylistViewHolder holder, int position, int x, int y) {
        Log.d("onCheckCanStartDrag", "holder getItemViewType: " + holder.getItemViewType());
        if (holder.getItemViewType() != PlaylistDataProvider.VIEW_TYPE_SONG) {
            return false;
        }

        // x, y --- relative from the itemView's top-left
        final View containerView = holder.container;
        final View dragHandleView = holder.dragHandle;

        // The touch coordinates are relative to the row, so the container's position plus its
        // translation, rounded to the nearest pixel, is subtracted before hit-testing the handle.
        // For a container at left 16 with translationX 10.4, the offset is 16 + 10 = 26, so a
        // touch at x 40 tests x 14.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(PlaylistViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Dropping is allowed only onto song rows.
        PlaylistDataProvider.Item dropTarget = provider.getItem(dropPosition);

        return dropTarget.isSong();
    }

    @Override
    public void onItemDragStarted(int position) {
        // Every row is redrawn when a drag begins and again when it ends.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    // Required for SwipeableItem

    @Override
    public int onGetSwipeReactionType(PlaylistViewHolder holder, int position, int x, int y) {
        if (holder.getItemViewType() != PlaylistDataProvider.VIEW_TYPE_SONG) {
            return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
        }

        // A touch on the drag handle is kept for dragging, so swiping is refused there; anywhere
        // else on a song, only a left swipe is allowed.
        if (onCheckCanStartDrag(holder, position, x, y)) {
            return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
        } else {
            return Swipeable.REACTION_CAN_SWIPE_LEFT;
        }
    }

    @Override
    public void onSwipeItemStarted(PlaylistViewHolder holder, int position) {
        notifyDataSetChanged();
    }

    @Override
    public void onSetSwipeBackground(PlaylistViewHolder holder, int position, int type) {
        // Any type other than the neutral and left backgrounds leaves bgResId at 0, which clears
        // the row background.
        int bgResId = 0;
        switch (type) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.drawable.bg_swipe_item_left;
                break;
        }
        holder.itemView.setBackgroundResource(bgResId);
    }

    @Override
    public SwipeResultAction onSwipeItem(PlaylistViewHolder holder, final int position, int result) {
        Timber.d("onSwipeItem(position = %s, result = %s)", position, result);

        // A left swipe maps to SwipeLeftResultAction. A right swipe unpins a pinned row and is
        // otherwise treated as a left swipe. A cancelled or unknown result unpins the row, unless
        // its position is NO_POSITION, in which case no action runs.
        switch (result) {
            // swipe left
            case Swipeable.RESULT_SWIPED_LEFT: {
                return new SwipeLeftResultAction(this, position);
            }
            // swipe right --- unpin a pinned item
            case Swipeable.RESULT_SWIPED_RIGHT: {
                if (provider.getItem(position).isPinned()) {
                    return new UnpinResultAction(this, position);
                }
                return new SwipeLeftResultAction(this, position);
            }
            // other --- do nothing
            case Swipeable.RESULT_CANCELED:
            default: {
                if (position != RecyclerView.NO_POSITION) {
                    return new UnpinResultAction(this, position);
                } else {
                    return null;
                }
            }
        }
    }

    void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    PlaylistDataProvider getProvider() {
        return provider;
    }

    @Override
    public void onItemClick(int position) {
        if (eventListener != null) {
            final Playlist playlist = provider.getPlaylist();
            final PlaylistDataProvider.Item item = provider.getItem(position);
            if (item.isCrossfade()) {
                final Mixpoint mixpoint = provider.getItem(position).getMixpoint();
                eventListener.onCrossfadeClicked(mixpoint);
            } else {
                PlaylistItem playlistItem = item.getPlaylistItem();
                // songPosition is the item's index in the playlist's own item list, which differs
                // from the adapter position whenever crossfade or other rows come before it;
                // indexOf gives -1 if the item is not in that list.
                final int songPosition = playlist.getPlaylistItems().indexOf(playlistItem);
                eventListener.onSongClicked(playlist, songPosition);
            }
        }
    }

    @Override
    public void onItemEdit(int position) {
        // Edit and remove throw on non-song rows instead of ignoring them.
        if (!provider.getItem(position).isSong()) {
            throw new IllegalStateException("Only songs can be edited");
        }

        if (eventListener != null) {
            final Playlist playlist = provider.getPlaylist();
            PlaylistItem playlistItem = provider.getItem(position).getPlaylistItem();
            // A song row without a playlist item sends no edit event.
            if (playlistItem != null) {
                final int songPosition = playlist.getPlaylistItems().indexOf(playlistItem);
                eventListener.onSongEdit(playlistItem.getSong().path, playlist.getName(), songPosition);
            }
        }
    }

    @Override
    public void onItemRemove(int position) {
        if (!provider.getItem(position).isSong()) {
            throw new IllegalStateException("Only songs can be deleted");
        }

        provider.removeItem(position);
    }

    /**
     * Receives row events; itemPosition and songPosition are indices into the playlist's item
     * list.
     */
    interface EventListener {
        void onSongClicked(Playlist playlist, int itemPosition);
        void onCrossfadeClicked(Mixpoint mixpoint);
        void onSongEdit(String songPath, String playlistName, int songPosition);
    }

    /**
     * This private alias brings the library's swipe constants into scope under the short name
     * Swipeable.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }
}
