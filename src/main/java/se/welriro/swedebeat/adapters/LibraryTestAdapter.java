package se.welriro.swedebeat.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Utils;

public class LibraryTestAdapter extends RecyclerView.Adapter<LibraryTestAdapter.LibraryHolder> {
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private List<Song> song;

    public LibraryTestAdapter(Context context, List<Song> song) {
        super();
        this.context = context;
        this.song = song;
        this.imageLoader = Utils.getImageLoader(context);
        this.options = Utils.getImageLoaderDisplayOptions();
        // Stable ids need getItemId to return a distinct id for each song.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Song.id serves as the row's stable id.
        return song.get(position).id;
    }

    @Override
    public LibraryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.song_item, parent, false);
        return new LibraryHolder(v);
    }

    @Override
    public void onBindViewHolder(LibraryHolder holder, int position) {

        Song songVal = song.get(position);

        // Every bind logs the song's text form at error level.
        Log.e("songVal", songVal.toString());


        // length is in seconds. For example, 185 gives minutes 3 (185 / 60 = 3.08, floored) and
        // seconds 5 (185 % 60) for the song_time string. A zero or negative length hides the
        // field.
        if (songVal.length > 0) {
            int minutes = (int) Math.floor(songVal.length / 60.0f);
            int seconds = songVal.length % 60;
            holder.song_duration.setText(context.getString(R.string.song_time, minutes, seconds));
            holder.song_duration.setVisibility(View.VISIBLE);
        } else {
            holder.song_duration.setVisibility(View.GONE);
        }

        String albumCover = songVal.albumCover;
        // Without a cover path the row falls back to the bundled default cover.
        if (albumCover == null) {
            holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_cover));
        } else {
            if (albumCover.contains("http://") || albumCover.contains("https://")) {
                imageLoader.displayImage(albumCover, holder.imageView, options);
            } else {
                this.imageLoader.displayImage("file:///" + albumCover, holder.imageView, options);
            }
        }

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Holds the song_item views. onBindViewHolder sets only the duration and cover views.
     */
    public static class LibraryHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView bpmText;
        public TextView albumText;
        public CheckBox checkBox;
        public TextView song_duration;
        public ImageView imageView;
        public ImageView imageViewFlat;
        public RelativeLayout container_element;

        public LibraryHolder(View convertView) {
            super(convertView);
            this.imageView = convertView.findViewById(R.id.list_cover);
            this.imageViewFlat = convertView.findViewById(R.id.list_cover_flat);
            this.song_duration = convertView.findViewById(R.id.song_duration);
            this.container_element = convertView.findViewById(R.id.container_element);
            this.albumText = convertView.findViewById(R.id.list_album);
            this.textView = convertView.findViewById(R.id.list_name);
            this.bpmText = convertView.findViewById(R.id.list_bpm);

            this.checkBox = convertView.findViewById(R.id.list_check);
            // The check listener only logs; checking a box changes no song.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Log.e("Called Checkbox", "yes");
                }
            });

        }
    }
}
