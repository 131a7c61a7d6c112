/*
 * Shows a list of SwedebeatFile items in a RecyclerView, one row per file, each built from the
 * shared swedebeat_list_item layout with its download and delete controls hidden. Binding sets the
 * name and loads the cover through the image loader, working out a remote cover URL on first bind
 * and storing it on the model. A row click passes the row's position and file to the callback
 * given at construction.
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
import se.welriro.swedebeat.models.SwedebeatFile;
import se.welriro.swedebeat.util.Utils;

public class SwedebeatFilesAdapter extends RecyclerView.Adapter<SwedebeatFilesAdapter.ViewHolder> {
    private final static String TAG = SwedebeatFilesAdapter.class.getName();

    private ArrayList<SwedebeatFile> files;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private RecyclerViewCallback listener;

    /**
     * Swaps in a new list reference and redraws every row; a null list is accepted and shows as
     * empty.
     */
    public void setObjects(ArrayList<SwedebeatFile> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    public SwedebeatFilesAdapter(Context context, ArrayList<SwedebeatFile> files, RecyclerViewCallback listener) {
        super();
        this.files = files;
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
                // The position is read when the click happens, not when the row was bound, so a
                // moved row reports its current index; with no callback the click does nothing.
                if (listener != null)
                    listener.onItemClick(vh.getLayoutPosition(), files.get(vh.getLayoutPosition()));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        SwedebeatFile file = files.get(position);
        String name = file.name != null ? file.name : "";
        holder.textView.setText(name);
        // Selecting the text lets a marquee ellipsis scroll, if the layout sets one.
        holder.textView.setSelected(true);

        // The remote URL is worked out once per file and kept on the model; a file with no cover
        // keeps a null URL, and that null is what the loader receives.
        if (file.coverRemoteUrl == null && file.cover != null)
            file.coverRemoteUrl = Utils.getRemoteFile(file.cover, context);

        imageLoader.displayImage(file.coverRemoteUrl, holder.imageView, options);
    }


    @Override
    public int getItemCount() {
        if (files != null)
            return files.size();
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
            // Rows here only open an item, so the shared layout's download and delete controls are
            // hidden once when the holder is made, and binding never shows them again.
            v.findViewById(R.id.list_download).setVisibility(View.GONE);
            v.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

}
