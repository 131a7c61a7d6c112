/*
 * Drives a playback screen backed by a bound SuperPoweredPlaybackService. onResume starts and
 * binds the service, onPause cancels the refresh and tempo tasks and unbinds, and onDestroy stores
 * the elapsed position in preferences. Once bound, onServiceConnected loads any playlist queued by
 * startPlaylist and calls doSetup, which schedules a 100 ms timer task that moves to the UI thread
 * to refresh song info, tempo, times, seek bar and button images from the service. Input flows the
 * other way: buttons, the seek bar and the repeating tempo buttons call service methods, while
 * taps on the cover area switch between the cover and a large time readout. The fragment is a
 * lazily created singleton that is cleared on destroy.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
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

public class PlaybackFragmentCopy extends UpNavFragment implements View.OnClickListener {
    /**
     * Public static flag. onStart sets it true, and it is updated when a play or pause click
     * succeeds; the periodic refresh changes only the button image, not this flag.
     */
    public static boolean playPauseButtonState = false;
    /**
     * Window for detecting a double tap on the cover area; it matches the 250 ms delay before a
     * single tap is acted on, so a second tap inside it cancels the single-tap action.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 250; // in millis
    /**
     * Time of the last cover-area tap, compared with the next tap to detect a double tap.
     */
    private long lastPressTime;

    /**
     * Singleton instance
     */
    private static PlaybackFragmentCopy instance;

    /**
     * Non-null while a bind is outstanding; connectToService uses it to avoid binding twice, and
     * onPause clears it after unbinding.
     */
    private PlaybackServiceConnection serviceConnection;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; click handlers return or
     * skip while it is null.
     */
    private SuperPoweredPlaybackService service;
    /**
     * Playlist and start index queued by startPlaylist while the service is not yet bound;
     * onServiceConnected consumes them and resets them to null and 0.
     */
    private Playlist playlistToStart;
    private int indexToStart;

    private TextView
            tempoChange,
            tempoCurrent,
            playlistName,
            songName,
            artistName,
            coverHelp,
            currentTime,
            endTime,
            bigEndTime,
            reset,
            playbackTypeText;

    /**
     * Chooses what the big time view shows: remaining time when true, otherwise a copy of the
     * elapsed time text. Cover-area double taps flip it.
     */
    private boolean bigEndTimeShowing = true;

    private SeekBar seekBar;
    private ImageView
            previous,
            playPause,
            next,
            coverImage,
            coverImageFlat,
        continuousPlayImage;



    /**
     * Pending delayed tempo change, replaced on every changeTempo call, so of several calls within
     * the 50 ms delay only the newest runs.
     */
    private TimerTask tempoTask;
    /**
     * Refresh task that doSetup schedules every 100 ms on playPosTimer; cancelled in onPause and
     * replaced on each doSetup.
     */
    private TimerTask checkPositionTask;
    /**
     * One background timer for tempo changes, created with the fragment and cancelled in
     * onDestroy.
     */
    private Timer tempoTimer = new Timer();
    /**
     * Recreated by doSetup, which first cancels the previous timer so only one refresh loop runs.
     */
    private Timer playPosTimer;

    /**
     * Holds the elapsed milliseconds captured in onDestroy before they are written to preferences.
     */
    private int posToStart;
    /**
     * True only after pauseCurrentSongInternally paused playback, so resumeCurrentSongInternally
     * restarts only what it stopped.
     */
    private boolean pausedInternally;

    /**
     * Returns the shared fragment and creates it on first use; onDestroy clears the reference, so
     * the next call builds a new fragment.
     */
    public static PlaybackFragmentCopy sharedInstance() {
        if (instance == null) {
            instance = new PlaybackFragmentCopy();
        }
        return instance;
    }

    /**
     * Uses the US locale and a forced sign with no decimals. For example, 5.4 gives "TEMPO +5%",
     * -3 gives "TEMPO -3%" and 0 gives "TEMPO +0%".
     */
    private static String formatTempoPercentage(float tempoChange) {
        return String.format(Locale.US, "TEMPO %+.0f%%", tempoChange);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Locks the screen to portrait only when the host is MainActivity; other hosts keep their
        // orientation.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, caches the views the refresh task updates, wires click, seek and
        // touch listeners, prepares image loading, and shows a notice dialog until it has been
        // acknowledged.
        View view = inflater.inflate(R.layout.fragment_playback, container, false);

        tempoChange = view.findViewById(R.id.tempo_change);
        tempoCurrent = view.findViewById(R.id.bpm_current);
        currentTime = view.findViewById(R.id.current_time);
        endTime = view.findViewById(R.id.total_time);
        bigEndTime = view.findViewById(R.id.big_end_time);
        previous = view.findViewById(R.id.prev);
        previous.setOnClickListener(this);
        playPause = view.findViewById(R.id.play);

        playPause.setOnClickListener(this);
        next = view.findViewById(R.id.next);
        next.setOnClickListener(this);
        continuousPlayImage = view.findViewById(R.id.continuous_playback);
        continuousPlayImage.setOnClickListener(this);
        playbackTypeText = view.findViewById(R.id.text_playback_type);


        playlistName = view.findViewById(R.id.playlist_name);
        songName = view.findViewById(R.id.song_name);
        artistName = view.findViewById(R.id.artist_name);
        coverHelp = view.findViewById(R.id.cover_help);

        seekBar = view.findViewById(R.id.seek_bar_control);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, and intermediate progress changes are ignored.
                // Progress is in seconds because doSetup and showSongInfo set the max to the song
                // duration in seconds.
                if (service != null)
                    service.seekTo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        coverImage = view.findViewById(R.id.cover);
        coverImageFlat = view.findViewById(R.id.list_cover_flat);
        // The tag records whether the badge should be visible, so the cover toggle can restore it;
        // it starts false and hidden.
        coverImageFlat.setTag(false);
        coverImageFlat.setVisibility(View.GONE);

        final View coverContainer = view.findViewById(R.id.cover_container);
        coverContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                // A second tap within 250 ms sets mHasDoubleClicked, which stops the single-tap
                // handler queued by the first tap. If the cover is showing, it is hidden and the
                // big time view is shown with elapsed time; if the cover is hidden, the big view
                // flips between remaining and elapsed time.
                if (clickTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                    mHasDoubleClicked = true;
                    boolean showSpectrum = coverImage.getVisibility() == View.VISIBLE;
                    if (showSpectrum) {
                        // Inside this branch showSpectrum is true, so each conditional resolves to
                        // hiding the cover, badge and help and to showing the big time view.
                        coverImage.setVisibility(showSpectrum ? View.GONE : View.VISIBLE);
                        if (coverImageFlat.getTag() != null)
                            coverImageFlat.setVisibility(showSpectrum || !Boolean.parseBoolean(coverImageFlat.getTag().toString()) ? View.GONE : View.VISIBLE);
                        bigEndTime.setVisibility(showSpectrum ? View.VISIBLE : View.GONE);
                        if (coverImage.getDrawable() == null) {
                            coverHelp.setVisibility(showSpectrum ? View.GONE : View.VISIBLE);
                        }
                        bigEndTimeShowing = false;
                    } else {
                        if (bigEndTimeShowing) {
                            bigEndTimeShowing = false;
                        } else {
                            bigEndTimeShowing = true;
                        }
                    }
                } else {
                    mHasDoubleClicked = false;
                    // On a single tap the toggle is deferred 250 ms on a Handler created on the UI
                    // thread, and it runs only if no second tap arrived meanwhile. It swaps the
                    // cover and the big time view, and it shows the badge again only when the
                    // badge's tag is true.
                    Handler myHandler = new Handler() {
                        public void handleMessage(Message m) {
                            if (!mHasDoubleClicked) {
                                boolean showSpectrum = coverImage.getVisibility() == View.VISIBLE;
                                coverImage.setVisibility(showSpectrum ? View.GONE : View.VISIBLE);
                                if (coverImageFlat.getTag() != null)
                                    coverImageFlat.setVisibility(showSpectrum || !Boolean.parseBoolean(coverImageFlat.getTag().toString()) ? View.GONE : View.VISIBLE);
                                bigEndTime.setVisibility(showSpectrum ? View.VISIBLE : View.GONE);
                                if (coverImage.getDrawable() == null) {
                                    coverHelp.setVisibility(showSpectrum ? View.GONE : View.VISIBLE);
                                }
                            }
                        }
                    };

                    myHandler.sendMessageDelayed(new Message(), 250);
                }
                // Updated on every tap, so three quick taps count as two double taps.
                lastPressTime = clickTime;
            }
        });

        // Runnables handed to BpmButtonTouchListener for the plus and minus buttons; each one
        // calls changeTempo with +1 or -1.
        final Runnable runnablePlus = new Runnable() {
            @Override
            public void run() {
                changeTempo(1);
            }
        };

        final Runnable runnableMinus = new Runnable() {
            @Override
            public void run() {
                changeTempo(-1);
            }
        };

        view.findViewById(R.id.bpm_plus).setOnTouchListener(new BpmButtonTouchListener(runnablePlus));
        view.findViewById(R.id.bpm_minus).setOnTouchListener(new BpmButtonTouchListener(runnableMinus));

        reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (service != null) {
                    service.resetTempo();
                }
            }
        });
        // Runs after reset is assigned, since setResetButtonEnabled returns early while that view
        // is null.
        setResetButtonEnabled();

        // showSongInfo uses this loader and these options to fetch the cover for each new song.
        options = Utils.getImageLoaderDisplayOptions();
        imageLoader = Utils.getImageLoader(getActivity());

        final SharedPreferences sp = getActivity().getSharedPreferences("swedebeat", 0);
        if (!sp.getBoolean("SHOWN_FLIGHTMODE", false)) {
            // Pressing OK and cancelling both store SHOWN_FLIGHTMODE as true, so the dialog does
            // not appear on later views.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.flightmode_title)
                    .setMessage(R.string.flightmode_text)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sp.edit().putBoolean("SHOWN_FLIGHTMODE", true).apply();
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sp.edit().putBoolean("SHOWN_FLIGHTMODE", true).apply();
                        }
                    }).show();
        }


        return view;
    }

    /**
     * Assigned in onResume and read by onServiceConnected and onDestroy; saveLastPositionOfSong
     * skips the write while it is still null.
     */
    private SharedPreferences prefs;


    @Override
    public void onResume() {
        super.onResume();

        // Loaded before connecting because onServiceConnected reads the saved playlist, index and
        // time from it.
        prefs = SwedebeatApp.getInstance().getSharedPreferences("se.welriro.swedebeat", 0);
        // Connect to the service
        connectToService();

        // Keeps the screen on only while the fragment is resumed; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops pending tempo changes and the UI refresh before unbinding; doSetup rebuilds the
        // refresh loop after the next connection.
        if (tempoTask != null)
            tempoTask.cancel();
        if (checkPositionTask != null)
            checkPositionTask.cancel();

        // Disconnect from the service
        if (serviceConnection != null) {

            getActivity().unbindService(serviceConnection);
            // Clearing the connection lets the next onResume bind again.
            serviceConnection = null;
        }

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {

        // Clears the singleton and stops the tempo timer. It then stores the elapsed milliseconds
        // under LAST_PLAYED_SONG_TIME, which onServiceConnected uses to resume.
        instance = null;
        tempoTimer.cancel();
        posToStart = getPositionSong();
        saveLastPositionOfSong(posToStart);
        super.onDestroy();
    }

    private void saveLastPositionOfSong(int posSong) {
        if (prefs != null) {
            prefs.edit().putInt(MainActivity.LAST_PLAYED_SONG_TIME, posSong).apply();
        }
    }

    /**
     * Elapsed playback rounded to whole milliseconds, or 0 when no service is set.
     */
    private int getPositionSong() {
        if (service == null) return 0;
        return Math.round(service.getElapsedTimeMs());
    }

    /**
     * Time of the last previous-button press. Long.MAX_VALUE means there has been none yet, so the
     * first press restarts the song.
     */
    private long previousPressTime = Long.MAX_VALUE;
    /**
     * Play flag passed to loadPlaylist; startPlaylist sets it when the load has to wait for the
     * service.
     */
    private boolean isPlaying = true;
    /**
     * Chooses the reset text colour in setResetButtonEnabled; startPlaylist sets it from whether
     * the playlist has a fixed custom tempo.
     */
    private boolean isResetButtonEnabled = true;
    @Override
    public void onClick(View view) {
        // Ignores every button click until the service is set.
        if (service == null) {
            return;
        }
        if (view == previous) {
            // A press within 700 ms of the last one goes to the previous song; otherwise the
            // current song restarts, and both keep the current playing state. For example, presses
            // 500 ms apart restart and then go back, while presses 1000 ms apart restart twice.
            if (previousPressTime == Long.MAX_VALUE
                    || System.currentTimeMillis() - previousPressTime > 700) {
                service.restartSong(service.isPlaying());
            } else
                service.playPrevious(service.isPlaying());
            previousPressTime = System.currentTimeMillis();
        } else if (view == playPause) {
            // The button image and static state change only when the service reports that pause or
            // play succeeded.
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
            // Switches between continuous and single-song playback and updates the icon and label
            // to match; the refresh task reapplies the same state on every tick.
            if (service.isPlaybackContinuous()) {
                service.setContinuousPlayback(false);
                continuousPlayImage.setImageResource(R.drawable.play_single);
                playbackTypeText.setText(getString(R.string.playback_single));
            } else {
                service.setContinuousPlayback(true);
                continuousPlayImage.setImageResource(R.drawable.play_continuous);
                playbackTypeText.setText(getString(R.string.playback_continuous));
            }
        }
    }

    /**
     * Needs a non-null service. The refresh task checks isAdded on the timer thread and again on
     * the UI thread, because the fragment may detach between the two.
     */
    private void doSetup() {
        // setup checkPositionTask
        if (checkPositionTask != null)
            checkPositionTask.cancel();
        checkPositionTask = new TimerTask() {

            @Override
            public void run() {

                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded()) {
                            return;
                        }
                        // Refreshes labels and cover only when the service's song object has
                        // changed since the last call.
                        showSongInfo(true);

                        tempoCurrent.setText(getString(R.string.tempo_current, service.getTempo()));
                        tempoChange.setText(formatTempoPercentage(service.getTempoChangePercentage()));

                        // Elapsed time is rounded to the nearest second and split into minutes and
                        // seconds: 125400 ms gives 125 s, shown as 2 and 5.
                        int elapsedTime = Math.round(service.getElapsedTimeMs() / 1000.0f);
                        currentTime.setText(getString(R.string.song_time, (int) Math.floor(elapsedTime / 60.0f), elapsedTime % 60));
                        seekBar.setMax((int) service.getSongDurationSeconds());
                        // Leaves progress alone while the user holds the thumb, so the drag is not
                        // overwritten.
                        if (!seekBar.isPressed())
                            seekBar.setProgress(elapsedTime);

                        // Remaining time is clamped at zero and split into whole minutes and
                        // rounded-up seconds. For example, a 200 s song at 125400 ms leaves 74600
                        // ms, which gives 1 and 15.
                        int remainingTimeMs = Math.round((service.getSongDurationSeconds() * 1000) - service.getElapsedTimeMs());
                        int elapsedTimeMs = Math.round(service.getElapsedTimeMs());
                        if (remainingTimeMs <= 0)
                            remainingTimeMs = 0;
                        endTime.setText(getString(R.string.end_time,
                                (int) Math.floor(remainingTimeMs / 60000.0f),
                                (int) Math.ceil((remainingTimeMs % 60000) / 1000.0f)));
                        // The big view shows remaining time or mirrors the elapsed text, depending
                        // on bigEndTimeShowing.
                        if (bigEndTimeShowing) {
                            bigEndTime.setText(getString(R.string.big_end_time,
                                    (int) Math.floor(remainingTimeMs / 60000.0f),
                                    (int) Math.ceil((remainingTimeMs % 60000) / 1000.0f)));
                        } else {
                            bigEndTime.setText(currentTime.getText());
                        }

                        if (service.isPlaying()) {
                            playPause.setImageResource(R.drawable.pause_button_large);
                        }
                        else {
                            playPause.setImageResource(R.drawable.play_button_large);
                        }
                        if (service.isPlaybackContinuous()) {
                            continuousPlayImage.setImageResource(R.drawable.play_continuous);
                            playbackTypeText.setText(getString(R.string.playback_continuous));
                        } else {
                            continuousPlayImage.setImageResource(R.drawable.play_single);
                            playbackTypeText.setText(getString(R.string.playback_single));
                        }
                    }
                });
            }
        };
        // Fills song info at once instead of waiting for the first tick, then starts a fresh timer
        // that fires immediately and every 100 ms.
        showSongInfo(false);
        if (playPosTimer != null)
            playPosTimer.cancel();
        playPosTimer = new Timer();
        playPosTimer.schedule(checkPositionTask, 0, 100);

        if (isAdded()) {
            seekBar.setMax((int) service.getSongDurationSeconds());
        }


    }

    // --
    // Service
    // --
    private void connectToService() {

        // Binding is skipped while a connection object exists; onPause clears it.
        if (serviceConnection != null)
            return; // Already connected.

        // start the service
        try {
            // Uses startForegroundService on API 26 and later and startService below. A failed
            // start is only logged, and binding is still attempted.
            if (Build.VERSION.SDK_INT >= 26) {
                getActivity().startForegroundService(new Intent(getActivity(), SuperPoweredPlaybackService.class));
            } else {
                getActivity().startService(new Intent(getActivity(), SuperPoweredPlaybackService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        serviceConnection = new PlaybackServiceConnection();
        // BIND_AUTO_CREATE creates the service if needed, and BIND_ABOVE_CLIENT gives the service
        // higher importance than this client. A refused bind throws.
        if (!getActivity().bindService(new Intent(getActivity(), SuperPoweredPlaybackService.class), serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT))
            throw new RuntimeException("Unable to bind with service.");
    }

    /**
     * Receives the local binder and makes the service the fragment's source of playback state.
     */
    private class PlaybackServiceConnection

            implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Timber.d("onServiceConnected PlaybackService");
            // The binder is cast to the service's local binder, so the service runs in this
            // process. Continuous playback is switched on at every connection, and the toggle UI
            // is set to match.
            PlaybackFragmentCopy.this.service = ((SuperPoweredPlaybackService.LocalBinder) service).getService();
            PlaybackFragmentCopy.this.service.setContinuousPlayback(true);
            Utils.setInfiniteLoop(getActivity(), false);
            continuousPlayImage.setImageResource(R.drawable.play_continuous);
            playbackTypeText.setText(getString(R.string.playback_continuous));

            // Resume at the saved position when the last played song of the same playlist is started again
            String lastPlaylistName = prefs.getString(MainActivity.LAST_PLAYED_PLAYLIST, "");
            int lastPlayedSongIndex = prefs.getInt(MainActivity.LAST_PLAYED_SONG_INDEX, 0);
            int lastPlayedSongTime = prefs.getInt(MainActivity.LAST_PLAYED_SONG_TIME, 0);

            if (playlistToStart != null) {
                // A playlist queued before binding is loaded now; if the load fails, an
                // empty-playlist message is shown instead of starting the refresh loop.
                if (PlaybackFragmentCopy.this.service.loadPlaylist(playlistToStart, indexToStart, isPlaying)) {
                    doSetup();
                } else {
                    Toast.makeText(getActivity(), R.string.empty_playlist, Toast.LENGTH_SHORT).show();
                }
                // Seeks only when a non-zero time was saved for the same playlist name and index.
                // The milliseconds are converted to seconds for both the seek bar and seekTo, so
                // 83600 becomes 84.
                if (lastPlayedSongTime != 0 && lastPlaylistName.equals(playlistToStart.getName()) && lastPlayedSongIndex == indexToStart) {

                    Log.e("onServiceDisconnected", "");
                    seekBar.setProgress(Math.round(lastPlayedSongTime / 1000.0f));
                    PlaybackFragmentCopy.this.service.seekTo(Math.round(lastPlayedSongTime / 1000.0f));
                }
                playlistToStart = null;
                indexToStart = 0;
            } else {
                // When nothing is queued, the UI attaches to whatever the service is already
                // playing.
                doSetup();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            Timber.d("onServiceDisconnected PlaybackService");
            // Cleared so handlers that check for null stop calling the service.
            PlaybackFragmentCopy.this.service = null;
        }
    }

    // Let's start a playlist. (Can be called before service is ready.)
    public void startPlaylist(Playlist list, int idx, boolean isPlaying) {
        // Records whether the reset button should look enabled, then loads at once when the
        // service is set or queues the request for onServiceConnected.
        isResetButtonEnabled = !list.hasFixedCustomTempo();
        if (service != null) {
            service.loadPlaylist(list, idx, isPlaying);
            doSetup();
        } else {
            playlistToStart = list;
            indexToStart = idx;
            this.isPlaying = isPlaying;
        }
    }

    private void setResetButtonEnabled() {
        // Returns early when the reset view is not yet inflated. The text colour is resolved only
        // while an activity is attached, because ContextCompat needs a context.
        if (reset == null) {
            return;
        }
        isResetButtonEnabled = true;
        reset.setEnabled(true);
        if (getActivity() != null) {
            int colorId = isResetButtonEnabled ? R.color.reset_text_color : R.color.reset_text_color_alpha;
            int color = ContextCompat.getColor(getActivity(), colorId);
            reset.setTextColor(color);
        }
    }

    // Tempo helpers
    private void changeTempo(final int change) {
        // Does nothing without an activity or when detached. Each call runs on the UI thread,
        // cancels the pending tempo task and schedules a new one 50 ms later on tempoTimer, so
        // service.changeTempo runs on the timer thread.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) {
                    return;
                }
                if (tempoTask != null)
                    tempoTask.cancel();
                tempoTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (service != null)
                            service.changeTempo(change);
                    }
                };

                tempoTimer.schedule(tempoTask, 50);
            }
        });
    }


    // ---
    // Fill UI
    // ---
    private Song playingSong;

    /**
     * Both are set in onCreateView.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private void showSongInfo(boolean onlyIfNewSong) {
        // Returns early when detached or when the service has no song. The artist falls back to
        // the playlist name when empty, and the title is prefixed with its position and the
        // playlist size, as in "3/12 Name".
        if (!isAdded()) {
            return;
        }

        Song currentSong = service.getSong();

        if (currentSong == null)
            return;

        if (onlyIfNewSong && currentSong == playingSong) {
            return;
        }

        coverHelp.setVisibility(View.GONE);

        int durationSeconds = Math.round(service.getSongDurationSeconds());
        seekBar.setMax(durationSeconds);

        playingSong = currentSong;

        Playlist currentPlaylist = service.getPlaylist();

        if (currentSong.artist != null && currentSong.artist.length() >= 1)
            artistName.setText(currentSong.artist);
        else if (currentPlaylist != null) {
            artistName.setText(currentPlaylist.getName());
        }

        if (currentPlaylist != null) {
            playlistName.setText(currentPlaylist.getName());
            songName.setText(
                    service.getCurrentSongNumber()
                            + "/" + currentPlaylist.getPlaylistItems().size()
                            + " "
                            + currentSong.name
            );
        } else {
            songName.setText(currentSong.name);
        }

        String currentSongCover;

        if (currentSong.albumCover != null) {
            currentSongCover = currentSong.albumCover;
        } else if (currentPlaylist != null) {
            currentSongCover = currentPlaylist.getCover();
        } else {
            currentSongCover = null;
        }

        if (currentSongCover == null) {
            coverImage.setImageResource(R.drawable.default_cover);
        } else if (currentSongCover.contains("http://") ||
                currentSongCover.contains("https://")) {
            imageLoader.displayImage(currentSongCover, coverImage, options);
        } else {
            imageLoader.displayImage("file:///" + currentSongCover, coverImage, options);
        }

        // The badge is reset for each new song. It is shown, with its tag set true, only when the
        // song has a positive subscription id and the provider returns "1" or "true"; a
        // flatIcon_id of 1 picks one icon, and any other or null value picks the other.
        coverImageFlat.setVisibility(View.GONE);
        coverImageFlat.setTag(false);
        String isEncrypted = FlatSubKeyProvider.getInstance().getIsSubscrptionEncrypted(playingSong.sub_id);
        if (playingSong.sub_id != null && playingSong.sub_id > 0 && isEncrypted != null && (isEncrypted.equals("1") || isEncrypted.equals("true"))) {
            coverImageFlat.setVisibility(View.VISIBLE);
            coverImageFlat.setTag(true);
            if (playingSong.flatIcon_id != null && playingSong.flatIcon_id != null) {
                if (playingSong.flatIcon_id == 1) {
                    coverImageFlat.setImageResource(R.drawable.f_icon);
                } else {
                    coverImageFlat.setImageResource(R.drawable.icon_flat);
                }
            } else {
                coverImageFlat.setImageResource(R.drawable.icon_flat);
            }
        }
    }

    /**
     * Pauses only if playing and remembers that it did, so resumeCurrentSongInternally will not
     * start a song the user had paused.
     */
    public void pauseCurrentSongInternally() {
        if (service != null && service.isPlaying()) {
            pausedInternally = true;
            service.pause();
        }
    }

    /**
     * Plays only when the matching pause happened here; the flag is cleared either way, so a
     * second resume does nothing.
     */
    public void resumeCurrentSongInternally() {
        if (service != null) {
            if (pausedInternally) {
                service.play();
            }
        }
        pausedInternally = false;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sets the static play state to true whenever the fragment starts.
        playPauseButtonState = true;
    }

    /**
     * Set by a second tap within the double-tap window; the delayed single-tap handler checks it
     * and skips its toggle.
     */
    private boolean mHasDoubleClicked = false;
}
