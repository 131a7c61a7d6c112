/*
 * Application subclass that keeps a static instance for app-wide access, starts BackgroundService
 * at launch (as a foreground service from Android O) and plays 30-second previews of online
 * tracks. playStream prepares a MediaPlayer asynchronously, seeks 30 s in once it is prepared,
 * starts playing when the seek completes, and stops after 30 s, on error or on completion.
 * stopPlayer releases the player, can resume the song paused in PlaybackFragment, and broadcasts
 * the end. The start and the end are announced as INTENT_ACTION broadcasts carrying ACTION,
 * OBJECT_REFERENCE and OBJECT_TYPE extras.
 */
package se.welriro.swedebeat;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import java.io.IOException;

import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.models.Track;

import timber.log.Timber;

public class SwedebeatApp extends MultiDexApplication {

    public final static String TRACK = "track";
    public final static String PLAYLIST = "playlist";
    public final static String OBJECT_TYPE = "type";
    public final static String OBJECT_MIX_LIST_PATH = "mix_file_path";
    public final static String OBJECT_REFERENCE = "reference";
    public final static String INTENT_ACTION = "se.welriro.swedebeat.download";
    public final static String INTENT_ACTION_BACKUP = "se.welriro.swedebeat.download.backup";
    public final static String INTENT_ACTION_PUBLISH = "se.welriro.swedebeat.download.backup";

    /**
     * Extra keys and ACTION codes for broadcasts; this class itself sends only PLAYBACK_STARTED
     * and PLAYBACK_ENDED.
     */
    public final static String ACTION = "action";
    public final static String EXTRA_ERROR = "error";
    public final static String EXTRA_ERROR_MESSAGE = "errormsg";
    public final static String EXTRA_PROGRESS = "progress";
    public final static int ACTION_DOWNLOAD_STARTED = 1;
    public final static int ACTION_PROGRESS = 2;
    public final static int ACTION_ERROR = 3;
    public final static int PLAYBACK_STARTED = 4;
    public final static int PLAYBACK_ENDED = 5;
    public final static int BACKUP_STARTED = 6;
    public final static int BACKUP_ENDED = 7;
    public final static int RESTORE_STARTED = 8;
    public final static int RESTORE_ENDED = 9;
    public final static int ACTION_MESSAGE = 10;
    private static SwedebeatApp instance;
    /**
     * Handler on the main thread, used only for the timed preview stop so that stopPlayer can
     * cancel it.
     */
    private Handler preListenerHandler;
    private MediaPlayer mediaPlayer;

    /**
     * Track whose preview is active, or null when none is; null also means no end broadcast is
     * sent.
     */
    private Track currentPlayingTrack = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that getInstance works for code that runs later; before onCreate it returns
        // null.
        instance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        preListenerHandler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, BackgroundService.class));
        } else {
            startService(new Intent(this, BackgroundService.class));
        }

    }

    public static SwedebeatApp getInstance() {
        return instance;
    }

    /**
     * Any earlier preview is stopped without resuming the main song, so playback goes straight
     * from one preview to the next. Each listener removes itself on its first call, so it fires
     * only once. The start broadcast and the pause of the main song happen right after
     * prepareAsync, before any audio plays.
     */
    public void playStream(final Track track) {
        Timber.tag("Play Stream").d("Play Stream");
        stopPlayer(false);
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.start();
                // Ends the preview 30 s after it starts and resumes the main song.
                preListenerHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        stopPlayer(true);
                    }
                }, 1000 * 30);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.setOnPreparedListener(null);
                // Previews start 30 s into the track; playback itself begins in onSeekComplete.
                mediaPlayer.seekTo(30 * 1000);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Timber.tag("Play Stream").e("On Error");
                mediaPlayer.setOnErrorListener(null);
                stopPlayer(true);
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Timber.tag("Play Stream").d("Playing Completed");
                mediaPlayer.setOnCompletionListener(null);
                stopPlayer(true);
            }
        });

        try {
            currentPlayingTrack = track;
            mediaPlayer.setDataSource(this, Uri.parse(track.downloadUrl));
            mediaPlayer.prepareAsync();
            playBackStarted(currentPlayingTrack.reference);
            PlaybackFragment.sharedInstance().pauseCurrentSongInternally();
        } catch (IOException e) {
            Timber.tag("Play Stream").d("On Error");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending timed stop before releasing, so an old timer can't end a newer preview.
     * The end broadcast is sent only if a track was active, and it names that track's reference.
     */
    public void stopPlayer(Boolean resume) {
        preListenerHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // A player still preparing, or in its error state, can't stop; release ends it.
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (resume) {
            PlaybackFragment.sharedInstance().resumeCurrentSongInternally();
        }

        if (currentPlayingTrack != null) {
            playBackEnded(currentPlayingTrack.reference);
        }
        currentPlayingTrack = null;
    }

    private void playBackStarted(String reference) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION);
        intent.putExtra(ACTION, PLAYBACK_STARTED);
        intent.putExtra(OBJECT_REFERENCE, reference);
        intent.putExtra(OBJECT_TYPE, TRACK);
        sendBroadcast(intent);
    }

    private void playBackEnded(String reference) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION);
        intent.putExtra(ACTION, PLAYBACK_ENDED);
        intent.putExtra(OBJECT_REFERENCE, reference);
        intent.putExtra(OBJECT_TYPE, TRACK);
        sendBroadcast(intent);
    }

    public boolean isPlaying(Track track) {
        // Matches by reference string; track must not be null.
        return currentPlayingTrack != null && track.reference.equals(currentPlayingTrack.reference);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports that it is connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
