/*
 * Binds one playlist row, choosing the layout path from the holder's view type. Crossfade rows
 * show a crossfade duration or gapless text and report taps as onItemClick. Song rows fill in
 * title, artist, bpm, cover and duration, then enable or dim their controls depending on whether
 * the song's subscription is active. Taps are passed to the HolderClickListener set by
 * setOnClickListener, using the adapter position at click time. Holders are reused, so each bind
 * sets colours, typefaces and listeners again rather than relying on defaults.
 */
package se.welriro.swedebeat.playlist;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import se.welriro.swedebeat.Feature;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Utils;

class PlaylistViewHolder extends AbstractDraggableSwipeableItemViewHolder {

    final View dragHandle;
    final ViewGroup container;
    private final ImageView coverImageView;
    private final ImageView playImageView;
    private final ImageView coverFlatImageView;
    private final TextView titleText;
    private final TextView typeText;
    private final TextView bpmText;
    private final CrossfadeButton crossfadeButton;
    private final View editSongButton;
    private final TextView durationText;
    /**
     * Captured from the layout once, so a crossfade row can restore the title style after an
     * earlier bind dimmed it.
     */
    private final ColorStateList titleColors;
    private final Typeface titleTypeface;
    private HolderClickListener listener;

    interface HolderClickListener {
        void onItemClick(final int position);
        void onItemRemove(final int position);
        void onItemEdit(final int position);
    }

    /**
     * Views are looked up once per holder. The edit button is optional in the layout, and when the
     * trim feature is off it is made INVISIBLE, which still keeps its space.
     */
    PlaylistViewHolder(View itemView) {
        super(itemView);

        container = itemView.findViewById(R.id.container);
        dragHandle = itemView.findViewById(R.id.drag_handle);
        coverImageView = itemView.findViewById(R.id.cover_image);
        playImageView = itemView.findViewById(R.id.play_button_image);
        coverFlatImageView = itemView.findViewById(R.id.list_cover_flat);
        titleText = itemView.findViewById(R.id.title_text);
        titleColors = titleText.getTextColors();
        titleTypeface = titleText.getTypeface();
        typeText = itemView.findViewById(R.id.type_text);
        bpmText = itemView.findViewById(R.id.bpm_text);
        crossfadeButton = itemView.findViewById(R.id.crossfade_button);

        editSongButton = itemView.findViewById(R.id.edit_song_button);

        if (editSongButton != null) {
            editSongButton.setVisibility(Feature.hasTrim() ? View.VISIBLE : View.INVISIBLE);
        }

        // Set duration
        durationText = itemView.findViewById(R.id.duration_text);
    }

    @Override
    public View getSwipeableContainerView() {
        return container;
    }

    void setOnClickListener(HolderClickListener listener) {
        this.listener = listener;
    }

    /**
     * The branch is chosen by getItemViewType, so the item must match the view type this holder
     * was created for.
     */
    void bindModel(PlaylistDataProvider.Item item) {

        if (getItemViewType() == PlaylistDataProvider.VIEW_TYPE_CROSSFADE) {
            crossfadeButton.setCrossfadeEnabled(item.isCrossfadeEnabled());
            titleText.setTextColor(titleColors);
            titleText.setTypeface(titleTypeface);

            // Duration text appears only when the crossfade is enabled and a mixpoint exists;
            // otherwise the row reads as gapless.
            if(item.isCrossfadeEnabled() && item.getMixpoint() != null) {
                titleText.setText(itemView.getContext().getString(R.string.crossfade_duration, item.getMixpoint().durationSeconds()));
            } else {
                titleText.setText(R.string.gapless);
            }
            // If either adjoining song's subscription is inactive, the row is forced to a dimmed
            // gapless label and made non-clickable, returning before any click listener is
            // attached.
            if(item.getMixpoint() != null) {
                boolean firstSub = FlatSubKeyProvider.getInstance().getIsSubscrptionActive(item.getOutSubId());
                boolean secondSub = FlatSubKeyProvider.getInstance().getIsSubscrptionActive(item.getInSubId());
                if (!firstSub || !secondSub) {
                    titleText.setText(R.string.gapless);
                    titleText.setTextColor(titleText.getContext().getResources().getColor(R.color.side_menu_gradient_end));
                    titleText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Italic.ttf"));
                    container.setClickable(false);
                    return;
                }
            }
            // getAdapterPosition is read at click time, so a row moved by drag reports its current
            // position.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            return;
        }

        PlaylistItem playlistItem = item.getPlaylistItem();

        if (playlistItem == null) {
            return;
        }

        Song song = playlistItem.getSong();

        // A null name shows as empty text so a reused holder never keeps an earlier title.
        titleText.setText(song.name != null ? song.name : "");

        // Artist is preferred; if it is null or empty the song's playlist name is shown instead,
        // and otherwise empty text.
        if (song.artist != null && song.artist.length() > 0) {
            typeText.setText(song.artist);
        } else {
            typeText.setText(song.playlist != null ? song.playlist : "");
        }

        if (song.bpm != 0) {
            Integer bpm = playlistItem.getCustomBpm();

            // A custom tempo is shown only on plain song rows with a positive custom bpm;
            // Swedebeat rows always show the song's own bpm. A song bpm of 0 leaves the
            // text empty.
            if (getItemViewType() == PlaylistDataProvider.VIEW_TYPE_SONG && bpm != null && bpm > 0) {
                bpmText.setText(itemView.getContext().getString(R.string.tempo_custom, song.bpm, bpm));
            } else {
                bpmText.setText(itemView.getContext().getString(R.string.tempo_current, song.bpm));
            }
        } else {
            bpmText.setText("");
        }

        if (song.albumCover != null) {
            ImageLoader imageLoader = Utils.getImageLoader(itemView.getContext());
            DisplayImageOptions options = Utils.getImageLoaderDisplayOptions();

            // checking if its an url
            if (song.albumCover.contains("http://") || song.albumCover.contains("https://")) {
                imageLoader.displayImage(song.albumCover, coverImageView, options);
            } else {
                imageLoader.displayImage("file:///" + song.albumCover, coverImageView, options);
            }
        } else {
            coverImageView.setImageResource(R.drawable.default_cover);
        }

        // Set duration

        int duration = playlistItem.getSongLength();

        // The length in seconds is split into minutes and seconds: 185 gives 3 and 5.
        durationText.setText(itemView.getResources().getString(R.string.song_time, (int) Math.floor(duration / 60f), duration % 60));

        // Remove on item click
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemRemove(getAdapterPosition());
                }
            }
        });

        // With an active subscription the row uses regular styling, shows the play icon, and wires
        // cover taps to onItemClick and edit taps to onItemEdit. Otherwise it is italic and
        // dimmed, and the play icon and both taps are removed.
        boolean enabled = FlatSubKeyProvider.getInstance().getIsSubscrptionActive(song.sub_id);
        if (enabled) {
            titleText.setTextColor(titleText.getContext().getResources().getColor(R.color.playlist_color));
            typeText.setTextColor(titleText.getContext().getResources().getColor(R.color.playlist_color));
            bpmText.setTextColor(titleText.getContext().getResources().getColor(R.color.playlist_color));
            titleText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Regular.ttf"));
            typeText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Regular.ttf"));
            bpmText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Regular.ttf"));
            container.setBackgroundColor(container.getContext().getResources().getColor(R.color.background_colour));

            playImageView.setVisibility(View.VISIBLE);
            coverImageView.setClickable(true);
            coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            if (editSongButton != null) {

                editSongButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.onItemEdit(getAdapterPosition());
                        }
                    }
                });
            }

        } else {
            titleText.setTextColor(titleText.getContext().getResources().getColor(R.color.side_menu_gradient_end));
            typeText.setTextColor(titleText.getContext().getResources().getColor(R.color.side_menu_gradient_end));
            bpmText.setTextColor(titleText.getContext().getResources().getColor(R.color.side_menu_gradient_end));
            titleText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Italic.ttf"));
            typeText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Italic.ttf"));
            bpmText.setTypeface(Typeface.createFromAsset(titleText.getContext().getAssets(), "fonts/Exo-Italic.ttf"));
            container.setBackgroundColor(container.getContext().getResources().getColor(R.color.background_colour_disabled));

            playImageView.setVisibility(View.GONE);
            coverImageView.setClickable(false);
            coverImageView.setOnClickListener(null);

            if (editSongButton != null) {

                editSongButton.setClickable(false);
                editSongButton.setOnClickListener(null);
            }
        }

        // The flat badge is hidden first, which clears it on reused holders. It is shown only for
        // a positive sub_id whose encrypted flag is "1" or "true"; flatIcon_id 1 picks f_icon, any
        // other value icon_flat.
        coverFlatImageView.setVisibility(View.GONE);
        String isFlat = FlatSubKeyProvider.getInstance().getIsSubscrptionEncrypted(song.sub_id);
        if (song.sub_id != null && song.sub_id > 0 && isFlat != null &&
                (isFlat.equals("1") || isFlat.equals("true"))) {

            coverFlatImageView.setVisibility(View.VISIBLE);

            if (song.flatIcon_id != null && song.flatIcon_id == 1) {

                coverFlatImageView.setImageResource(R.drawable.f_icon);
            } else {
                coverFlatImageView.setImageResource(R.drawable.icon_flat);
            }
        }
    }
}
