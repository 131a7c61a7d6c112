/*
 * Builds a trim screen in code for one playlist item, found in the database by playlist name and
 * index. Two seek bars hold the start and end in whole seconds, from 0 to the song's length.
 * setBounds turns them into sample bounds on the in-memory item: preview uses these directly, and
 * save writes them to the database with the whole playlist. The shared SuperPoweredPlayer plays
 * the preview, and onStop ends it.
 */
package se.welriro.swedebeat.trim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.UpNavFragment;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayer;
import se.welriro.swedebeat.util.Utils;

/**
 * Sets where a playlist song starts and ends. Done saves the bounds, in samples at 44100 Hz, on
 * the playlist item; a song played whole keeps (0, 0). Play / Stop previews the song between them.
 */
public class TrimFragment extends UpNavFragment {

    private static final String ARG_PLAYLIST = "playlist";
    private static final String ARG_POSITION = "position";

    private Playlist playlist;
    private PlaylistItem item;
    private SeekBar startBar;
    private SeekBar endBar;

    /**
     * The arguments keep the playlist name and position, so a recreated screen reloads its item
     * from the database.
     */
    public static TrimFragment newInstance(String songPath, String playlistName, int position) {
        TrimFragment fragment = new TrimFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLAYLIST, playlistName);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The name must match a stored playlist, and the position must lie inside its item list.
        playlist = PlaylistsDatabase.getInstance().getPlaylist(getArguments().getString(ARG_PLAYLIST));
        item = playlist.getPlaylistItems().get(getArguments().getInt(ARG_POSITION));
        int length = item.getSong().length;

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(item.getSong().name);
        layout.addView(title);
        final TextView startText = new TextView(getActivity());
        // Stored samples show as whole seconds, truncated: a start of 441000 samples shows 10. An
        // untrimmed item shows the full span from 0 to the song's length.
        startBar = bar(length, item.isTrimmed() ? (int) (item.getTrimStartSamples() / PlaylistItem.SAMPLE_RATE) : 0, startText, R.string.trim_start);
        final TextView endText = new TextView(getActivity());
        endBar = bar(length, item.isTrimmed() ? (int) (item.getTrimEndSamples() / PlaylistItem.SAMPLE_RATE) : length, endText, R.string.trim_end);
        layout.addView(startText);
        layout.addView(startBar);
        layout.addView(endText);
        layout.addView(endBar);
        Button done = new Button(getActivity());
        done.setId(R.id.done);
        done.setText(R.string.menu_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
                // Only Done saves; leaving any other way leaves the database as it was.
                getActivity().onBackPressed();
            }
        });
        layout.addView(done);
        Button play = new Button(getActivity());
        play.setId(R.id.play);
        play.setText(R.string.trim_preview);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        layout.addView(play);
        return layout;
    }

    private SeekBar bar(int max, int value, final TextView label, final int labelRes) {
        SeekBar bar = new SeekBar(getActivity());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Labels follow every change, whether from the user or from setProgress.
                label.setText(getString(labelRes, Utils.secondsToString(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bar.setProgress(value);
        // Set here as well because setProgress(0) on a new bar, whose progress is already 0, does
        // not call the listener, which would leave the label empty.
        label.setText(getString(labelRes, Utils.secondsToString(value)));
        return bar;
    }

    /** Plays the song between the bounds now set, as the crossfade editor previews; a second tap stops it. */
    private void playPause() {
        SuperPoweredPlayer player = SuperPoweredPlayer.getInstance(getActivity());
        // A preview already running is stopped instead of restarted.
        if (player.isEditorPlaying()) {
            player.stopTrim();
        } else {
            // Normal playback is paused so it does not play over the preview.
            if (player.isPlaying()) {
                player.pause();
            }
            // The bounds go onto the item before it is opened, so the preview uses the bars'
            // current values even if Done is never pressed; only save stores them.
            setBounds();
            player.openSong(item);
            player.playTrim();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SuperPoweredPlayer player = SuperPoweredPlayer.getInstance(getActivity());
        // Leaving the screen ends a preview that is still playing.
        if (player.isEditorPlaying()) {
            player.stopTrim();
        }
    }

    void save() {
        setBounds();
        PlaylistsDatabase.getInstance().updatePlaylist(playlist);
    }

    /** The end is kept after the start; the whole song is untrimmed. */
    private void setBounds() {
        int start = startBar.getProgress();
        // When the bars cross, the end is pushed to one second past the start: start 30 with the
        // end bar at 20 gives 30 to 31 seconds.
        int end = Math.max(endBar.getProgress(), start + 1);
        // For a 200-second song, 0 and 200 give (0, 0), while 0 and 199 give (0, 8775900).
        if (start == 0 && end >= item.getSong().length) {
            item.setTrimStartSamples(0);
            item.setTrimEndSamples(0);
        } else {
            // The cast to long comes before the multiply; in int, seconds times 44100 would
            // overflow past 48695 seconds.
            item.setTrimStartSamples((long) start * PlaylistItem.SAMPLE_RATE);
            item.setTrimEndSamples((long) end * PlaylistItem.SAMPLE_RATE);
        }
    }
}
