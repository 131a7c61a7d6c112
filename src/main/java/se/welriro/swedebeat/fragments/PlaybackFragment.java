/*
 * Drives the full-screen player: it binds to SuperPoweredPlaybackService, forwards button,
 * seek-bar and tempo input to it, and polls it every 100 ms to redraw song info, times, tempo and
 * button images. A playlist requested before the service is bound is kept in playlistToStart and
 * loaded in onServiceConnected, which also restores a saved position for the same playlist and
 * index. onResume loads prefs and schedules the bind, and onPause cancels the timer tasks and
 * unbinds, so input handlers return early while service is null. The last position is saved on
 * destroy for a later connection to pick up.
 */
package se.welriro.swedebeat.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SuperPoweredPlaybackService;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.BpmButtonTouchListener;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

public class PlaybackFragment extends BaseFragment implements OnClickListener {
    /**
     * Single shared instance handed out by sharedInstance; nothing in this class clears it, so the
     * same fragment and its fields survive across screens.
     */
    private static PlaybackFragment instance;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static PlaybackFragment sharedInstance() {
        if (instance == null)
            instance = new PlaybackFragment();
        return instance;
    }

    /**
     * Bound service reference; null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    private SuperPoweredPlaybackService service;
    /**
     * Non-null once a bind has been requested; connectToService uses it to avoid binding twice,
     * and onPause unbinds and clears it.
     */
    private PlaybackServiceConnection serviceConnection;
    private TextView reset, tempoChange, tempoCurrent, currentTime, endTime,
            bigEndTime, playlistName, songName, artistName, coverHelp,
            playbackTypeText;
    private ImageView continuousPlayImage, playPause, next, previous;
    /**
     * checkPositionTask is the 100 ms UI refresh from doSetup; tempoTask is the pending debounced
     * tempo step from changeTempo. onPause cancels both.
     */
    private TimerTask checkPositionTask, tempoTask;
    private ImageLoader imageLoader;
    /**
     * When true the big time label shows time remaining; when false it copies the elapsed time.
     * Double taps on the cover change it.
     */
    private boolean bigEndTimeShowing = true;
    private SeekBar seekBar;
    private ImageView coverImage, coverImageFlat;
    private DisplayImageOptions options;
    /**
     * Long-lived timer for tempo steps; playPosTimer, by contrast, is replaced on each doSetup
     * call.
     */
    private Timer tempoTimer = new Timer();
    private Timer playPosTimer;
    /**
     * Loaded in onResume, so it stays null until the first resume; saveLastPositionOfSong and
     * onServiceConnected read it.
     */
    private SharedPreferences prefs;

    // Used to save last song position of current song when
    // paused/destructed/stopped, etc.
    private int indexToStart, posToStart;
    /**
     * Playlist waiting for the service to bind, set by startPlaylist and consumed and cleared in
     * onServiceConnected.
     */
    private Playlist playlistToStart;
    /**
     * Song last drawn by showSongInfo, compared by reference to detect a track change.
     */
    private Song playingSong;
    /**
     * previousPressTime starts at Long.MAX_VALUE to mark that the previous button has not been
     * pressed yet; lastPressTime is the time of the last tap on the cover.
     */
    private long previousPressTime = Long.MAX_VALUE, lastPressTime;
    private static final long DOUBLE_PRESS_INTERVAL = 250; // in millis
    /**
     * isPlaying is the start-playing flag kept for a pending playlist; pausedInternally records
     * that pauseCurrentSongInternally, not the user, stopped playback.
     */
    private boolean isPlaying = true, pausedInternally;
    /**
     * Static and public, so its value is shared beyond this instance; set true on start and
     * flipped by the play/pause button only when the service call succeeds.
     */
    public static boolean playPauseButtonState;
    private boolean isResetButtonEnabled = true;
    private boolean mHasDoubleClicked = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mainActivity.enableBackNavigation(false);
            mainActivity.disableSearchBox();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_playback, container, false);
        tempoChange = rootView.findViewById(R.id.tempo_change);
        tempoCurrent = rootView.findViewById(R.id.bpm_current);
        currentTime = rootView.findViewById(R.id.current_time);
        endTime = rootView.findViewById(R.id.total_time);
        bigEndTime = rootView.findViewById(R.id.big_end_time);
        previous = rootView.findViewById(R.id.prev);
        previous.setOnClickListener(this);
        playPause = rootView.findViewById(R.id.play);
        playPause.setOnClickListener(this);
        next = rootView.findViewById(R.id.next);
        next.setOnClickListener(this);
        continuousPlayImage = (ImageView) rootView
                .findViewById(R.id.continuous_playback);
        continuousPlayImage.setOnClickListener(this);
        playbackTypeText = (TextView) rootView
                .findViewById(R.id.text_playback_type);
        playlistName = rootView.findViewById(R.id.playlist_name);
        songName = rootView.findViewById(R.id.song_name);
        artistName = rootView.findViewById(R.id.artist_name);
        coverHelp = rootView.findViewById(R.id.cover_help);
        seekBar = rootView.findViewById(R.id.seek_bar_control);
        // Seeks only when the user lets go of the thumb; the bar's max and progress are in whole
        // seconds, so the progress is passed to seekTo as seconds.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (service != null) {
                    service.seekTo(seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
        coverImage = rootView.findViewById(R.id.cover);
        coverImageFlat = rootView.findViewById(R.id.list_cover_flat);
        // The tag records whether the flat icon applies to the current song; showSongInfo sets it
        // and the cover tap handlers read it back with parseBoolean.
        coverImageFlat.setTag(false);
        coverImageFlat.setVisibility(View.GONE);
        // Tells single from double taps on the cover: a tap within DOUBLE_PRESS_INTERVAL of the
        // last one is a double tap; otherwise a message is posted for 250 ms later and acts as a
        // single tap only if no second tap came. Example: taps at 1000 and 1200 ms are 200 ms
        // apart, so the second is a double tap and the message from the first, firing at 1250 ms,
        // finds mHasDoubleClicked set and does nothing.
        rootView.findViewById(R.id.cover_container).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View view) {
                        long pressTime = System.currentTimeMillis();
                        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                            mHasDoubleClicked = true;
                            // on double touch
                            boolean visible = coverImage.getVisibility() == View.VISIBLE;
                            // With the cover showing, a double tap hides it and the flat icon,
                            // shows the big time label and switches that label to elapsed time.
                            if (visible) {
                                coverImage.setVisibility(visible ? View.GONE
                                        : View.VISIBLE);
                                if (coverImageFlat.getTag() != null) {
                                    coverImageFlat
                                            .setVisibility(!visible
                                                    && Boolean
                                                    .parseBoolean(coverImageFlat
                                                            .getTag()
                                                            .toString()) ? View.VISIBLE
                                                    : View.GONE);
                                }
                                bigEndTime.setVisibility(visible ? View.VISIBLE
                                        : View.GONE);
                                if (coverImage.getDrawable() == null)
                                    coverHelp.setVisibility(visible ? View.GONE
                                            : View.VISIBLE);
                                bigEndTimeShowing = false;
                            } else {
                                // cover already hidden: toggle between end time and elapsed time
                                bigEndTimeShowing = !bigEndTimeShowing;
                            }
                        } else {
                            mHasDoubleClicked = false;
                            // Created inside onClick on the UI thread, so the delayed single-tap
                            // action also runs on the UI thread.
                            new Handler() {
                                public void handleMessage(Message msg) {
                                    if (!mHasDoubleClicked) {
                                        // A single tap toggles the cover; the big time label takes
                                        // the opposite visibility, and the flat icon returns only
                                        // when the cover comes back and the tag is true.
                                        boolean visible = coverImage
                                                .getVisibility() == View.VISIBLE;
                                        coverImage.setVisibility(visible ? View.GONE
                                                : View.VISIBLE);
                                        if (coverImageFlat.getTag() != null) {
                                            coverImageFlat
                                                    .setVisibility(!visible
                                                            && Boolean
                                                            .parseBoolean(coverImageFlat
                                                                    .getTag()
                                                                    .toString()) ? View.VISIBLE
                                                            : View.GONE);
                                        }
                                        bigEndTime
                                                .setVisibility(visible ? View.VISIBLE
                                                        : View.GONE);
                                        // The help text stands in for the cover only when no
                                        // drawable is loaded.
                                        if (coverImage.getDrawable() == null)
                                            coverHelp
                                                    .setVisibility(visible ? View.GONE
                                                            : View.VISIBLE);
                                    }
                                }
                            }.sendMessageDelayed(new Message(),
                                    DOUBLE_PRESS_INTERVAL);
                        }
                        // Stored for every tap, so a third quick tap is measured against the
                        // second.
                        lastPressTime = pressTime;
                    }
                });
        // Steps of +1 and -1 for the plus and minus buttons, run through BpmButtonTouchListener
        // into changeTempo.
        Runnable tempoUp = new Runnable() {
            @Override
            public void run() {
                changeTempo(1);
            }
        };
        Runnable tempoDown = new Runnable() {
            @Override
            public void run() {
                changeTempo(-1);
            }
        };
        rootView.findViewById(R.id.bpm_plus).setOnTouchListener(
                new BpmButtonTouchListener(tempoUp));
        rootView.findViewById(R.id.bpm_minus).setOnTouchListener(
                new BpmButtonTouchListener(tempoDown));
        reset = rootView.findViewById(R.id.reset);
        // Reset is forwarded to the service and ignored until it is bound.
        reset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) {
                    service.resetTempo();
                }
            }
        });
        setResetButtonEnabled();
        options = Utils.getImageLoaderDisplayOptions();
        imageLoader = Utils.getImageLoader(getActivity());
        // The "swedebeat" file holds the one-time notice flags; it is a different file from prefs,
        // which onResume loads.
        final SharedPreferences sp = getActivity().getSharedPreferences(
                "swedebeat", Context.MODE_PRIVATE);

        // The flight-mode notice appears on each view until the user presses OK or cancels it;
        // both paths store SHOWN_FLIGHTMODE as true.
        if (!sp.getBoolean("SHOWN_FLIGHTMODE", false)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.flightmode_title)
                    .setMessage(R.string.flightmode_text)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sp.edit().putBoolean("SHOWN_FLIGHTMODE", true)
                                            .apply();
                                    dialog.dismiss();
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    sp.edit().putBoolean("SHOWN_FLIGHTMODE", true)
                                            .apply();
                                }
                            })
                    .show();
        }

        sp.getBoolean("SHOWN_NOTIF_MANAGE", false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume before binding, since onServiceConnected reads the last played
        // playlist, index and time from it.
        prefs = SwedebeatApp.getInstance().getSharedPreferences("se.welriro.swedebeat", Context.MODE_PRIVATE);
        connectToService();
        // Keeps the screen on while the player is in the foreground; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the 100 ms refresh and any pending tempo step; playPosTimer and tempoTimer
        // themselves are kept and get new tasks later.
        if (tempoTask != null) {
            tempoTask.cancel();
        }
        if (checkPositionTask != null) {
            checkPositionTask.cancel();
        }
        // Unbinds only if a connection was requested, and clears it so the next onResume binds
        // again.
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // The instance is kept: it holds the service, which cloud previews pause and resume
        // from other screens, and sharedInstance hands it out again.
        // Saved before super.onDestroy; the position is 0 if the service was never bound.
        posToStart = getPositionSong();
        saveLastPositionOfSong(posToStart);
        super.onDestroy();
    }

    private void saveLastPositionOfSong(int position) {
        // prefs is null if the fragment is destroyed before its first onResume; then nothing is
        // saved.
        if (prefs != null) {
            prefs.edit().putInt(MainActivity.LAST_PLAYED_SONG_TIME, position).apply();
        }
    }

    private int getPositionSong() {
        // Returns 0 when unbound; otherwise the elapsed time in milliseconds, rounded to an int.
        if (service == null) return 0;
        return Math.round(service.getElapsedTimeMs());
    }

    /**
     * Handles the previous, play/pause, next and playback-mode buttons; all are ignored until the
     * service is bound.
     */
    public void onClick(View view) {
        if (service == null) {
            return;
        }
        // Previous restarts the current song, unless it is pressed again within 700 ms of the last
        // press, which goes to the previous song; the very first press always restarts. Example:
        // presses at 10000 and 10500 ms are 500 ms apart, so the second plays the previous song
        // and keeps the current play state.
        if (view == previous) {
            long currentTime = System.currentTimeMillis();
            if (previousPressTime != Long.MAX_VALUE) {
                long m = currentTime - previousPressTime;
                if (m <= 700) {
                    service.playPrevious(service.isPlaying());
                } else {
                    service.restartSong(service.isPlaying());
                }
            } else {
                service.restartSong(service.isPlaying());
            }
            previousPressTime = currentTime;
        } else if (view == playPause) {
            // The icon and playPauseButtonState change only when pause or play reports success.
            if (service.isPlaying()) {
                if (service.pause()) {
                    playPauseButtonState = false;
                    playPause.setImageResource(R.drawable.play_button_large);
                }
            } else {
                if (service.play()) {
                    playPauseButtonState = true;
                    playPause.setImageResource(R.drawable.pause_button_large);
                }
            }
        } else if (view == next) {
            service.playNext(service.isPlaying());
        } else if (view == continuousPlayImage) {
            // Toggles between continuous and single-song playback and updates the icon and label
            // to match.
            if (service.isPlaybackContinuous()) {
                service.setContinuousPlayback(false);
                continuousPlayImage.setImageResource(R.drawable.play_single);
                playbackTypeText.setText(getString(R.string.playback_single));
            } else {
                service.setContinuousPlayback(true);
                continuousPlayImage
                        .setImageResource(R.drawable.play_continuous);
                playbackTypeText
                        .setText(getString(R.string.playback_continuous));
            }
        }
    }

    /**
     * Forces a sign and no decimals with US formatting: 3.4 gives "TEMPO +3%", -2.6 gives "TEMPO
     * -3%" and 0 gives "TEMPO +0%".
     */
    private static String formatTempoPercentage(float percent) {
        return String.format(Locale.US, "TEMPO %+.0f%%", percent);
    }

    /**
     * Receives the bound service, then either loads the pending playlist or just starts the
     * display refresh.
     */
    private class PlaybackServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            Timber.d("onServiceConnected PlaybackService");
            service = ((SuperPoweredPlaybackService.LocalBinder) binder).getService();
            // Each connection sets playback to continuous and the infinite-loop setting to false,
            // then updates the mode button to match.
            service.setContinuousPlayback(true);
            Utils.setInfiniteLoop(getActivity(), false);
            continuousPlayImage.setImageResource(R.drawable.play_continuous);
            playbackTypeText
                    .setText(getString(R.string.playback_continuous));
            // Last played playlist name, song index and position in milliseconds from an earlier
            // session; the defaults mean nothing was saved.
            String name = prefs.getString(MainActivity.LAST_PLAYED_PLAYLIST, "");
            int idx = prefs.getInt(MainActivity.LAST_PLAYED_SONG_INDEX, 0);
            int pos = prefs.getInt(MainActivity.LAST_PLAYED_SONG_TIME, 0);

            // A pending playlist from startPlaylist is loaded now; if loadPlaylist returns false,
            // an empty-playlist toast is shown and the display refresh is not started.
            if (playlistToStart != null) {
                if (service.loadPlaylist(playlistToStart,
                        indexToStart, isPlaying)) {
                    doSetup();
                } else {
                    Toast.makeText(getActivity(), R.string.empty_playlist,
                            Toast.LENGTH_SHORT).show();
                }

                // The saved position is restored only when it is non-zero and belongs to the same
                // playlist name and song index. Positions are stored in milliseconds and seekTo
                // takes seconds: 83400 ms rounds to 83.
                if (pos != 0) {
                    if (name.equals(playlistToStart.getName()) && idx == indexToStart) {
                        Log.e("onServiceDisconnected", "");
                        seekBar.setProgress(Math.round(pos / 1000f));
                        service.seekTo(Math.round(pos / 1000f));
                    }
                }
                // Clears the pending request so a later connection does not load it again.
                playlistToStart = null;
                indexToStart = 0;
            } else {
                doSetup();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Timber.d("onServiceDisconnected PlaybackService");
            // Only the reference is dropped; serviceConnection stays set, so onPause still unbinds
            // it.
            service = null;
        }
    }

    /**
     * Starts the display refresh for the current song: draws the song info once, then runs
     * checkPositionTask every 100 ms, from time 0, on a fresh timer.
     */
    private void doSetup() {
        // Cancelling the old task and timer first keeps only one refresh running after repeated
        // calls.
        if (checkPositionTask != null) {
            checkPositionTask.cancel();
        }
        checkPositionTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs off the UI thread, so views are touched only inside
                // runOnUiThread, and only while the fragment is attached.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // in case it lags a bit
                            if (!isAdded()) return;
                            // Redraws song details only when the song object changed.
                            showSongInfo(true);
                            tempoCurrent.setText(getString(R.string.tempo_current, service.getTempo()));
                            tempoChange.setText(formatTempoPercentage(service.getTempoChangePercentage()));
                            // Rounds the elapsed time to whole seconds, then splits it into
                            // minutes and seconds: 83600 ms gives 84 s, shown as 1 and 24.
                            int songSeconds = Math.round(service.getElapsedTimeMs() / 1000f);
                            currentTime
                                    .setText(getString(
                                            R.string.song_time,
                                            (int) Math.floor(songSeconds / 60f),
                                            songSeconds % 60));
                            seekBar.setMax((int) service
                                    .getSongDurationSeconds());
                            // Progress is left alone while the user holds the thumb, so the
                            // refresh does not fight the drag.
                            if (!seekBar.isPressed()) {
                                seekBar.setProgress(songSeconds);
                            }

                            // Remaining time in milliseconds, clamped at 0: a 200 s song at 83600
                            // ms elapsed leaves 116400 ms, shown as 1 minute and ceil(56.4) = 57
                            // seconds.
                            int msTilEnd = Math.round(service.getSongDurationSeconds() * 1000
                                    - service.getElapsedTimeMs());
                            if (msTilEnd <= 0) {
                                msTilEnd = 0;
                            }
                            endTime.setText(getString(
                                    R.string.end_time,
                                    (int) Math.floor(msTilEnd / 60000f),
                                    (int) Math.ceil((msTilEnd % 60000) / 1000f)));
                            // The big label shows the remaining time or copies the elapsed text,
                            // depending on bigEndTimeShowing.
                            if (bigEndTimeShowing) {
                                bigEndTime.setText(getString(
                                                R.string.big_end_time,
                                                (int) Math.floor(msTilEnd / 60000f),
                                                (int) Math.ceil((msTilEnd % 60000) / 1000f)));
                            } else {
                                bigEndTime.setText(currentTime.getText());
                            }

                            // Set Play/Pause button image.
                            if (service.isPlaying()) {
                                // Read from the service on every tick, so a play state changed
                                // elsewhere shows within about 100 ms.
                                playPause
                                        .setImageResource(R.drawable.pause_button_large);
                            } else {
                                playPause
                                        .setImageResource(R.drawable.play_button_large);
                            }

                            // Set continuous or single replay type button image
                            if (service.isPlaybackContinuous()) {
                                continuousPlayImage
                                        .setImageResource(R.drawable.play_continuous);
                                playbackTypeText
                                        .setText(getString(R.string.playback_continuous));
                            } else {
                                continuousPlayImage
                                        .setImageResource(R.drawable.play_single);
                                playbackTypeText
                                        .setText(getString(R.string.playback_single));
                            }
                        }
                    });
                }
            }
        };
        // Full redraw first, so the labels are set even when the song is the same object as
        // before.
        showSongInfo(false);
        if (playPosTimer != null) playPosTimer.cancel();
        playPosTimer = new Timer();
        playPosTimer.schedule(checkPositionTask, 0, 100);
        // Sets the seek range right away when attached, without waiting for a refresh tick.
        if (isAdded()) {
            seekBar.setMax((int) service.getSongDurationSeconds());
        }
    }

    /**
     * Binding is deferred through a Handler: by 15 s when the saved playing flag is "false",
     * otherwise by 1 ms.
     */
    private void connectToService() {
        if (serviceConnection != null) {
            return; // don't connect twice
        }

        final Intent intent = new Intent(getActivity(),
                SuperPoweredPlaybackService.class);

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A screen paused in the meantime binds at its next resume, and a second message
                // finds the first one's connection.
                if (!isResumed() || serviceConnection != null) return;
                try {
                    // Starts the service with startForegroundService on Android O and later and
                    // with startService before that, then binds with BIND_AUTO_CREATE and
                    // BIND_ABOVE_CLIENT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                    serviceConnection = new PlaybackServiceConnection();
                    if (!getActivity().bindService(new Intent(getActivity(),
                            SuperPoweredPlaybackService.class), serviceConnection,
                            Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT)) {
                        // A failed bind throws into the catch below, which prints the stack trace
                        // and skips saving the playing flag.
                        throw new RuntimeException("Unable to bind with service.");
                    }
                    // Stores "true" so later connects use the 1 ms delay.
                    Utils.savePlaying(getActivity().getApplicationContext(), "true");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Message msg = new Message();
        if (Utils.getPlaying(getActivity().getApplicationContext()).equals("false")) {
            handler.sendMessageDelayed(msg, 15000);
        } else {
            handler.sendMessageDelayed(msg, 1);
        }
    }

    /**
     * Plays a playlist from songIndex: it is loaded at once when bound, otherwise kept for
     * onServiceConnected. isResetButtonEnabled is set false for playlists with a fixed custom
     * tempo.
     */
    public void startPlaylist(Playlist playlist, int songIndex,
                              boolean startPlaying) {
        isResetButtonEnabled = !playlist.hasFixedCustomTempo();
        if (service != null) {
            service.loadPlaylist(playlist, songIndex, startPlaying);
            doSetup();
        } else { // not connected yet: start once the service is bound
            playlistToStart = playlist;
            indexToStart = songIndex;
            this.isPlaying = startPlaying;
        }
    }

    /**
     * Returns early before the view exists; the colour lookup below also needs an attached
     * activity.
     */
    private void setResetButtonEnabled() {
        if (reset == null) return;

        isResetButtonEnabled = true;
        reset.setEnabled(true);

        if (getActivity() == null) {
            return;
        }

        int id;
        if (isResetButtonEnabled) {
            id = R.color.reset_text_color;
        } else {
            id = R.color.reset_text_color_alpha;
        }

        int color = ContextCompat.getColor(getActivity(), id);
        reset.setTextColor(color);
    }

    /**
     * Debounces tempo steps: each call cancels the pending step and schedules a new one 50 ms
     * later, so calls closer than 50 ms collapse into the last one. The swap runs on the UI
     * thread, so only that thread replaces tempoTask.
     */
    private void changeTempo(final int direction) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if (tempoTask != null) {
                        tempoTask.cancel();
                    }
                    tempoTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (service != null) {
                                service.changeTempo(direction);
                            }
                        }
                    };
                    tempoTimer.schedule(tempoTask, 50);
                }
            });
        }
    }

    /**
     * Fills in artist, playlist, position label, cover and flat icon from the service's current
     * song; with onlyOnChange it does nothing unless the song object differs from playingSong.
     */
    private void showSongInfo(boolean onlyOnChange) {
        if (!isAdded()) {
            return;
        }
        Song song = service.getSong();
        if (song == null)
            return;
        if (!onlyOnChange || song != playingSong) {
            coverHelp.setVisibility(View.GONE);

            int songDurationSec = Math.round(service.getSongDurationSeconds());
            seekBar.setMax(songDurationSec);
            playingSong = song;
            Playlist playlist = service.getPlaylist();
            // A missing or empty artist falls back to the playlist name.
            if (song.artist != null && song.artist.length() >= 1) {
                artistName.setText(song.artist);
            } else {
                artistName.setText(playlist.getName());
            }
            playlistName.setText(playlist.getName());
            if (playlist != null) {
                // Label like "3/12 Title": current song number, playlist size, then the song name.
                songName.setText(service.getCurrentSongNumber() + "/"
                        + playlist.getPlaylistItems().size() + " " + song.name);
            } else {
                songName.setText(song.name);
            }
            String cover = song.albumCover;
            if (cover == null && playlist != null) {
                cover = playlist.getCover();
            }
            if (cover == null) {
                coverImage.setImageResource(R.drawable.default_cover);
            } else if (cover.contains("http://") || cover.contains("https://")) {
                imageLoader.displayImage(cover, coverImage, options);
            } else {
                imageLoader.displayImage("file:///" + cover, coverImage, options);
            }

            // The flat icon is reset for each song and shown only for a positive sub_id whose
            // subscription the provider reports as "1" or "true"; the tag mirrors this for the
            // cover tap handlers.
            boolean encrypted = false;
            coverImageFlat.setVisibility(View.GONE);
            coverImageFlat.setTag(false);

            String isEnc = FlatSubKeyProvider.getInstance().getIsSubscrptionEncrypted(playingSong.sub_id);

            if (playingSong.sub_id != null && playingSong.sub_id > 0 && isEnc != null) {
                if (isEnc.equals("1") || isEnc.equals("true")) {
                    encrypted = true;
                }
            }

            if (playingSong.sub_id != null && playingSong.sub_id > 0 && encrypted) {
                coverImageFlat.setVisibility(View.VISIBLE);
                coverImageFlat.setTag(true);

                // flatIcon_id 1 picks f_icon; any other value, or null, picks icon_flat.
                if (playingSong.flatIcon_id != null
                        && playingSong.flatIcon_id != null && playingSong.flatIcon_id == 1) {
                    coverImageFlat.setImageResource(R.drawable.f_icon);
                } else {
                    coverImageFlat.setImageResource(R.drawable.icon_flat);
                }
            }
        }
    }

    public void pauseCurrentSongInternally() {
        // Pause internally (from another context than an internal click).
        if (service != null && service.isPlaying()) {
            // Set only when something was playing, so a later resume does not start a song the
            // user had paused.
            pausedInternally = true;
            service.pause();
        }
    }

    /**
     * Plays only if pauseCurrentSongInternally paused playback, and clears the flag either way, so
     * each resume answers a single pause.
     */
    public void resumeCurrentSongInternally() {
        if (service != null && pausedInternally) {
            service.play();
        }
        pausedInternally = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the shared button state to playing.
        playPauseButtonState = true;
    }
}
