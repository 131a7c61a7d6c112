/*
 * Shows a list of SwedebeatVideo items in a RecyclerView, one row per video, using the shared
 * swedebeat_list_item layout with its download and delete controls hidden. Binding sets the name
 * and loads the cover through the image loader, working out the remote cover URL on first bind and
 * caching it on the video. A row click passes the row's position and video to the callback given
 * at construction, but only while the row still has a position.
 */
package se.welriro.swedebeat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.SwedebeatVideo;
import se.welriro.swedebeat.util.Utils;

public class SwedebeatVideosAdapter extends RecyclerView.Adapter<SwedebeatVideosAdapter.ViewHolder> {
    private final static String TAG = SwedebeatVideosAdapter.class.getName();

    private ArrayList<SwedebeatVideo> videos;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private RecyclerViewCallback listener;

    /**
     * Replaces the list reference and redraws every row; a null list is allowed and counts as
     * empty.
     */
    public void setObjects(ArrayList<SwedebeatVideo> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public SwedebeatVideosAdapter(Context context, ArrayList<SwedebeatVideo> videos, RecyclerViewCallback listener) {
        super();
        this.videos = videos;
        this.context = context;
        this.imageLoader = Utils.getImageLoader(context);
        this.options = Utils.getImageLoaderDisplayOptions();
        this.listener = listener;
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
                // A row being removed or laid out again has no position.
                if (listener != null && vh.getLayoutPosition() >= 0)
                    listener.onItemClick(vh.getLayoutPosition(), videos.get(vh.getLayoutPosition()));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        SwedebeatVideo video = videos.get(position);
        String name = video.name != null ? video.name : "";
        holder.textView.setText(name);
        // Selecting the text lets a marquee ellipsis scroll, if the layout sets one.
        holder.textView.setSelected(true);

        // The URL lookup runs once per video and is stored on the model; a video with no cover
        // keeps a null URL, which is passed to the loader as is.
        if (video.coverRemoteUrl == null && video.cover != null)
            video.coverRemoteUrl = Utils.getRemoteFile(video.cover, context);

        imageLoader.displayImage(video.coverRemoteUrl, holder.imageView, options);
    }


    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the view stays empty until setObjects supplies one.
        if (videos != null)
            return videos.size();
        else
            return 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.list_name);
            imageView = v.findViewById(R.id.list_cover);
            // The shared layout's download and delete controls are hidden once when the holder is
            // made; binding never shows them again, so recycled rows stay without them.
            v.findViewById(R.id.list_download).setVisibility(View.GONE);
            v.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

}
