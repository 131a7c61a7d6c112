/*
 * Runs playlist playback as a bound Android service that drives the shared SuperPoweredPlayer.
 * Callers bind through LocalBinder, call loadPlaylist, then play, pause, skip, seek or change the
 * tempo. startSong opens the chosen item, sets its speed through updateTempo and queues the
 * following item with preloadNextSong, using a crossfade where the playlist has a mixpoint at the
 * current position. When the player moves into the queued song by itself it calls onNextSong,
 * which only updates the bookkeeping, because the audio has already switched. The service stays in
 * the foreground under one notification id, swapping a blank notification for a "playing" one, and
 * it stores the last playlist and song index in shared preferences.
 */
package se.welriro.swedebeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;

import se.welriro.swedebeat.api.APIResult;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayer;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayerCallback;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

/**
 * Implements the player callback so the engine can report a finished song or its own move to the
 * next song, and Handler.Callback so it can receive API results from the content provider.
 */
public class SuperPoweredPlaybackService extends Service implements SuperPoweredPlayerCallback, Handler.Callback {

    private final LocalBinder binder = new LocalBinder();
    private SuperPoweredPlayer player;
    private Handler playBackCountHandler;
    private Song song;
    private Playlist playlist;
    private Handler observer;
    /**
     * Position of the current item in playlist.getPlaylistItems(); startSong, playNext,
     * playPrevious and updateToNext move it, and LAST_PLAYED_SONG_INDEX in prefs follows it.
     */
    private int songIndex = 0;
    /**
     * Index recorded at the latest move; play and restartSong set it equal to songIndex, while the
     * skip paths set it to the old index, and onSongFinished compares the two.
     */
    private int lastIndex = 0;
    /**
     * Speed actually sent to the player: the target bpm divided by the song's own bpm.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Speed shown to the user, measured against the item's custom bpm when it has one;
     * getTempoChangePercentage is derived from it.
     */
    private float playbackSpeedShow = 1.0f;
    /**
     * newCurrentBpm stays 0 until changeTempo is used; currentBpm is the target tempo of the
     * current song.
     */
    private int newCurrentBpm = 0, currentBpm;
    private SharedPreferences prefs;
    /**
     * One notification id shared by the blank and the "playing" notification, so each
     * startForeground call replaces the other.
     */
    private final static int UID = 1;
    private boolean isNotificationShowing;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stays empty below Android O, which has no notification channels.
     */
    private String channelId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        // Registers the channel and enters the foreground at once with a blank notification;
        // showNotification later replaces it under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(this);

            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notif_playing_title), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = null;
            try {
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notif_playing)
                        .setContentTitle("")
                        .setContentText("")
                        .build();
                this.startForeground(UID, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        playBackCountHandler = new Handler();
        observer = new Handler(this);

        // The player is a shared singleton; registering this service as its callback sends
        // song-finished and next-song events here.
        player = SuperPoweredPlayer.getInstance(this);
        player.setServiceCallback(this);
        prefs = SwedebeatApp.getInstance().getSharedPreferences("se.welriro.swedebeat", MODE_PRIVATE);
        // observer is the Handler whose callback is handleMessage; onDestroy unregisters it.
        SwedeBeatContentProvider.getInstance().registerEventObserver(observer);
        Utils.savePlaying(getApplicationContext(), "true");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.d("onTaskRemoved");
        // Removing the app from recent tasks stops playback and ends the service.
        pause();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        SwedeBeatContentProvider.getInstance().unregisterEventObserver(observer);
        super.onDestroy();
    }

    @Override
    public void onSongFinished() {
        try {
            removeNotification();
            if (playlist != null) {
                if (playlist.getPlaylistItems() != null) {
                    if (isLastSong() && (lastIndex == songIndex || isPlaybackContinuous())) {
                        startSong(0);
                    }
                }
                Timber.d("onSongFinished");
            }
        } catch (Exception e) {
            Log.e("OnSOngFinished", e.getMessage());
        }
    }

    @Override
    public void onNextSong() {
        Timber.d("onNextSong");
        updateToNext();
    }

    public boolean loadPlaylist(Playlist playlist, int initialSongIndex) {
        return loadPlaylist(playlist, initialSongIndex, true);
    }

    /**
     * Returns false only when initialSongIndex is past the end, and the playlist is stored even
     * then. The third argument reaches startSong as keepPlaying, so false leaves the first song
     * loaded but paused and shows no notification. The tempo state is reset so that a tempo change
     * from the previous playlist does not carry over.
     */
    public boolean loadPlaylist(Playlist playlist, int initialSongIndex, boolean showNotification) {
        Timber.d("Load playlist: %s, starting at index %s", playlist.getName(), initialSongIndex);
        this.playlist = playlist;
        if (initialSongIndex >= playlist.getPlaylistItems().size()) {
            return false;
        }
        songIndex = initialSongIndex;
        newCurrentBpm = 0;
        playbackSpeed = 1f;
        playbackSpeedShow = 1f;

        // The initial bpm comes from the playlist's fixed tempo first, then the item's custom bpm,
        // then the song's own bpm.
        if (playlist.hasFixedCustomTempo()) {
            currentBpm = playlist.getFixedCustomTempo();
        } else {
            if (playlist.getPlaylistItems().get(songIndex).getCustomBpm() != null) {
                currentBpm = playlist.getPlaylistItems().get(songIndex).getCustomBpm();
            } else {
                currentBpm = playlist.getPlaylistItems().get(songIndex).getSong().bpm;
            }
        }

        prefs.edit().putString(MainActivity.LAST_PLAYED_PLAYLIST, playlist.getName()).putInt(MainActivity.LAST_PLAYED_SONG_INDEX, initialSongIndex).apply();
        return startSong(songIndex, false, showNotification);
    }


    /**
     * Returns false only when no song is loaded.
     */
    public synchronized boolean play() {
        if (song == null) {
            return false;
        }
        // Whole seconds left, rounded: a duration of 200.4 s at 200000 ms elapsed gives round(0.4)
        // = 0, which counts as finished.
        int remainingDurationSeconds = Math.round(getSongDurationSeconds() - (getElapsedTimeMs() / 1000f));
        Timber.d("Remaining time: %s", remainingDurationSeconds);
        Timber.d("getSongDurationSeconds: %s", getSongDurationSeconds());
        Timber.d("getElapsedTimeMs: %s", getElapsedTimeMs());

        // In edit mode the current song is reloaded through restartSong instead of resumed,
        // keeping its current play state.
        if (player.isEditMode()) {
            Timber.d("crossfadeMode restartSong");
            return restartSong(isPlaying());
        }

        // with no time left and continuous playback off, move on to the next song
        if (!isPlaybackContinuous() && remainingDurationSeconds <= 0) {
            playNext(true);
        } else {
            playPlayer();
            showNotification();
        }

        // onSongFinished checks this match to decide whether to wrap around to the first song.
        lastIndex = songIndex;

        return true;
    }

    public synchronized boolean pause() {
        if (song != null) {
            pausePlayer();
            return true;
        }
        return false;
    }

    /**
     * Forces openSong on the current item even when that song is already loaded.
     */
    public synchronized boolean restartSong(boolean keepPlaying) {
        if (song == null) {
            return false;
        }
        lastIndex = songIndex;
        startSong(songIndex, true, keepPlaying);
        return true;
    }

    /**
     * Sets currentBpm and derives both speeds from it. With a song bpm of 120, a custom bpm of 128
     * and newBpm 132, playbackSpeed is 1.1 and playbackSpeedShow is 1.03125. When the song's bpm
     * is 0 or less, both speeds keep their old values. If the current position has a mixpoint, the
     * next song, which is already queued, gets its speed updated too, so the crossfade follows the
     * new tempo.
     */
    private synchronized void updateTempo(int newBpm) {
        if (song == null) {
            return;
        }
        Log.e("updateTempo", "befor currentBpm:" + currentBpm + "    newBpm:" + newBpm + "    newCurrentBpm:" + newCurrentBpm + "   playbackSpeed:" + playbackSpeed + "   playbackSpeedShow:" + playbackSpeedShow);
        currentBpm = newBpm;
        int originalBpm = getOriginalTempo();
        int originalBpmShow = getOriginalTempoShow();
        if (originalBpm > 0) {
            playbackSpeed = (newBpm / (float) originalBpm);
            playbackSpeedShow = (newBpm / (float) originalBpmShow);
            player.setPlaybackSpeed(playbackSpeed);
            Timber.d("updateTempo bpm %s speed %s", newBpm, playbackSpeed);
        } else {
            Timber.e("updateTempo failed. originalTempo is %s", originalBpm);
        }
        Log.e("updateTempo", "after currentBpm:" + currentBpm + "    newBpm:" + newBpm + "    newCurrentBpm:" + newCurrentBpm + "   playbackSpeed:" + playbackSpeed + "   playbackSpeedShow:" + playbackSpeedShow);
        // The last item has no next song to adjust.
        if (songIndex >= playlist.getPlaylistItems().size() - 1)
            return;
        PlaylistItem currentItem = playlist.getPlaylistItems().get(songIndex);
        // indexOf returns the first equal item, so this equals songIndex whenever the item occurs
        // only once in the list.
        int index = playlist.getPlaylistItems().indexOf(currentItem);

        PlaylistItem nextItem = playlist.getPlaylistItems().get(songIndex + 1);

        if (playlist.getMixpoints().containsKey(index)) {
            int nextBpm = getUpdatedTempo(nextItem.getCustomBpm(), nextItem.getSong().bpm);
            int nextOriginalBpm = nextItem.getSong().bpm;
            if (nextOriginalBpm > 0) {
                player.setNextPlaybackSpeed(nextBpm / (float) nextOriginalBpm);
            }
        }
    }

    public void changeTempo(int changeAmount) {
        // newCurrentBpm above zero marks a user tempo change, and getUpdatedTempo carries that
        // change to the following songs.
        newCurrentBpm = currentBpm + changeAmount;
        // Example: at currentBpm 128, changeTempo(4) asks for 132 bpm.
        updateTempo(newCurrentBpm);
    }

    public void resetTempo() {
        // Clearing newCurrentBpm and going back to the base bpm brings playbackSpeedShow back to
        // 1.
        newCurrentBpm = 0;
        // playbackSpeed can still differ from 1 here: with a custom bpm of 128 on a 120 bpm song
        // it becomes about 1.067.
        updateTempo(getOriginalTempoShow());
    }

    public int getTempo() {
        return currentBpm;
    }

    private int getOriginalTempo() {
        if (song != null) {
            return song.bpm;
        }
        return 0;
    }

    /**
     * The baseline the user sees: the item's custom bpm if set, otherwise the song's bpm, or 0
     * when no song is loaded.
     */
    private int getOriginalTempoShow() {
        if (playlist != null) {
            if (playlist.getPlaylistItems().get(songIndex).getCustomBpm() != null) {
                return playlist.getPlaylistItems().get(songIndex).getCustomBpm();
            }
        }
        if (song != null) {
            return song.bpm;
        }
        return 0;
    }

    public float getTempoChangePercentage() {
        // A playbackSpeedShow of 1.05 reports 5.0; speeds below 1 give negative percentages.
        return (playbackSpeedShow - 1) * 100;
    }

    public synchronized float getSongDurationSeconds() {
        return player.getDurationSeconds();
    }

    public synchronized boolean isPlaying() {
        return song != null && player.isPlaying();
    }


    /**
     * At the first item it stays on index 0 and returns without reloading; otherwise it loads the
     * previous item and stores the new index. lastIndex is updated even when the index does not
     * move.
     */
    public void playPrevious(boolean keepPlaying) {

        try {
            if (playlist == null) {
                return;
            }
            lastIndex = songIndex;
            songIndex--;

            if (songIndex < 0) {
                songIndex = 0;
                return;
            }
            startSong(songIndex, false, keepPlaying);
            prefs.edit().putInt(MainActivity.LAST_PLAYED_SONG_INDEX, songIndex).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like playPrevious: at the last item the index is clamped back and nothing is loaded.
     */
    public void playNext(boolean keepPlaying) {

        try {
            if (playlist == null) {
                return;
            }
            lastIndex = songIndex;
            songIndex++;

            if (songIndex > playlist.getPlaylistItems().size() - 1) {
                songIndex = playlist.getPlaylistItems().size() - 1;
                return;
            }
            startSong(songIndex, false, keepPlaying);
            prefs.edit().putInt(MainActivity.LAST_PLAYED_SONG_INDEX, songIndex).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int positionMs) {
        if (song != null)
            player.setPosition(positionMs);
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        player.continuePlayback(continuousPlayback);
    }

    public boolean isPlaybackContinuous() {
        return player.isPlaybackContinuous();
    }

    public long getElapsedTimeMs() {
        return player.getPositionMs();
    }

    public Song getSong() {
        return song;
    }

    public int getCurrentSongNumber() {
        return songIndex + 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    private boolean isLastSong() {
        return playlist != null && songIndex == playlist.getPlaylistItems().size() - 1;
    }


    /**
     * Only bookkeeping for a move the player already made: it sets song without calling openSong,
     * then applies the new item's tempo, queues the item after it and schedules its play count. At
     * the last item the index stays clamped and that item's tempo is applied again.
     */
    private void updateToNext() {
        try {
            if (playlist == null) {
                return;
            }
            lastIndex = songIndex;
            songIndex++;

            if (songIndex > playlist.getPlaylistItems().size() - 1) {
                songIndex = playlist.getPlaylistItems().size() - 1;
            }
            final PlaylistItem item = playlist.getPlaylistItems().get(songIndex);
            song = item.getSong();
            prefs.edit().putInt(MainActivity.LAST_PLAYED_SONG_INDEX, songIndex).apply();
            updateTempo(getUpdatedTempo(item.getCustomBpm(), song.bpm));
            preloadNextSong();
            recordPlayBack(song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base tempo follows the same priority as in loadPlaylist. After a user tempo change the
     * base is scaled by playbackSpeedShow, which carries the same relative change to later songs:
     * a base of 120 with playbackSpeedShow 1.05 gives round(126.0) = 126. Otherwise the base is
     * returned unchanged.
     */
    private Integer getUpdatedTempo(Integer customBpm, Integer originalBpm) {
        if (customBpm == null) {
            customBpm = playlist.hasFixedCustomTempo() ? playlist.getFixedCustomTempo() : originalBpm;
        }
        Integer returnBPM;
        if (newCurrentBpm > 0) {
            returnBPM = Math.round(customBpm * playbackSpeedShow);
            Log.e("updateTempo", "1  currentBpm:" + currentBpm + "    newCurrentBpm:" + newCurrentBpm + "   playbackSpeed:" + playbackSpeed + "   returnBPM:" + returnBPM);
        } else {
            returnBPM = Math.round(customBpm);
            Log.e("updateTempo", "3  currentBpm:" + currentBpm + "    newCurrentBpm:" + newCurrentBpm + "   playbackSpeed:" + playbackSpeed + "   returnBPM:" + returnBPM);
        }
        return returnBPM;
    }

    @Override
    public boolean handleMessage(android.os.Message message) {
        APIResult result = (APIResult) message.obj;
        if (result != null) {
            switch (result.apiType) {
                case GET_SWEDEBEAT_MIXES:
                    if (result.loginStatus && !result.success) {
                        Utils.logOut(MainActivity.getInstance());
                        SwedebeatFragment.cleanInstance();
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.e("handleMessage-SuperpoeServ", "result null");
        }

        return false;
    }

    /**
     * Loads the item paused and without a forced reload.
     */
    private boolean startSong(int songIndex) {
        return startSong(songIndex, false, false);
    }

    /**
     * Each call first asks the content provider to reload its data with the "songchange" tag, even
     * when the index is out of range. The player is paused, and the item is opened only if it
     * differs from the current song or a reload is forced. The player is then started while the
     * tempo and the queue are applied. When keepPlaying is false it is paused again at the end;
     * otherwise the notification is shown and a play count is scheduled.
     */
    private boolean startSong(int songIndex, boolean forceSongReload, boolean keepPlaying) {
        SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(null, null, "songchange");
        Timber.d("startSong index %s restart %s", songIndex, forceSongReload);

        if (songIndex >= playlist.getPlaylistItems().size() || songIndex < 0) {
            if (song != null)
                pausePlayer();
            return false;
        }

        // stop current playback
        pausePlayer();

        // load the new song's data
        final PlaylistItem item = playlist.getPlaylistItems().get(songIndex);
        final Song newSong = item.getSong();
        this.songIndex = songIndex;

        File songFile = new File(newSong.path);
        Timber.d("Playing song: %s", newSong);

        // A missing file moves on one item at a time through the paused startSong overload, so a
        // run of missing files is passed over and the next item that exists loads paused; this
        // call still returns false.
        if (!songFile.exists()) {
            Timber.e("Song does not exist! Path: %s", newSong.path);
            Toast.makeText(this, "Song does not exist (" + newSong.name + ")!", Toast.LENGTH_LONG).show();
            songIndex++;
            if (songIndex < playlist.getPlaylistItems().size()) {
                this.songIndex = songIndex;
                startSong(songIndex);
            } else if (song != null) {
                pausePlayer();
            }

            return false;
        }

        // A bpm of 0 or less is only logged; updateTempo then leaves the speeds unchanged.
        if (newSong.bpm <= 0) {
            Timber.e("startSong newSong bpm %s", newSong.bpm);
        }
        if (!newSong.equals(song) || forceSongReload) {
            song = newSong;
            player.openSong(item);
        }
        playPlayer();

        // apply the custom bpm if set, scaled by any tempo change
        updateTempo(getUpdatedTempo(item.getCustomBpm(), song.bpm));


        // pre-load the next song in order for it to play without interruption
        preloadNextSong();

        if (!keepPlaying) {
            pausePlayer();
        } else {
            showNotification();
            recordPlayBack(newSong);
        }

        return true;
    }

    /**
     * Queues the item after songIndex so the player can move into it without a gap; nothing is
     * queued at the last item.
     */
    private void preloadNextSong() {
        if (songIndex >= playlist.getPlaylistItems().size() - 1)
            return;
        PlaylistItem currentItem = playlist.getPlaylistItems().get(songIndex);
        int index = playlist.getPlaylistItems().indexOf(currentItem);

        PlaylistItem nextItem = playlist.getPlaylistItems().get(songIndex + 1);
        Timber.d("Loading next song: %s bpm %s index %s", nextItem.getSong().name, nextItem.getSong().bpm, index);
        if (nextItem.getSong().bpm <= 0) {
            Timber.e("preloadNextSong bpm %s", nextItem.getSong().bpm);
        }
        // A song of unknown bpm plays at its own speed.
        float songPlaybackSpeed = nextItem.getSong().bpm <= 0 ? 1f : (float) getUpdatedTempo(nextItem.getCustomBpm(), nextItem.getSong().bpm) / (float) nextItem.getSong().bpm;

        // A mixpoint stored under the current position turns the transition into a crossfade. For
        // example, a next song of 120 bpm with a target of 126 bpm is queued at speed 1.05.
        if (playlist.getMixpoints().containsKey(index)) {
            Timber.d("mixpoint %s", playlist.getMixpoints().get(index));
            // prepare song with crossfade
            try {
                player.queueSongWithCrossfade(nextItem, playlist.getMixpoints().get(index), songPlaybackSpeed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            player.queueSong(nextItem, songPlaybackSpeed);
        }
    }



    /**
     * The checks make repeated play or pause calls harmless, so callers don't need to check the
     * player state first.
     */
    private void playPlayer() {
        if (!player.isPlaying()) {
            player.play();
        } else {
            Timber.e("try to play already playing");
        }
    }

    /**
     * Pausing also swaps in the blank notification, but only when the player was actually playing.
     */
    private void pausePlayer() {
        if (player.isPlaying()) {
            player.pause();
            removeNotification();
        } else {
            Timber.e("try to pause already paused");
        }
    }

    /**
     * At most one count is pending: each call cancels the earlier one, so a song is counted only
     * if it stays the latest recorded song for 30 s. Pausing does not cancel a pending count.
     */
    private void recordPlayBack(final Song currentSong) {
        playBackCountHandler.removeCallbacksAndMessages(null);
        playBackCountHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaylistsDatabase.getInstance().insertUpdatePlayBackCount(currentSong);

            }
        }, 30000);
    }

    /**
     * Does nothing while the "playing" notification is up. The builder and its content intent,
     * which opens MainActivity, are made once and reused. The text names the current playlist, so
     * a playlist must be loaded.
     */
    private void showNotification() {
        if (isNotificationShowing) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notif_playing)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);
        }

        String text = getString(R.string.notif_playing, playlist.getName());

        Notification notification = notificationBuilder
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.notif_playing_title))
                .setContentText(text)
                .setTicker(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.notif_playing)
                .build();
        this.startForeground(UID, notification);
        isNotificationShowing = true;


    }

    /**
     * Keeps the service in the foreground but replaces the notification with a blank one under the
     * same id, and clears the flag so the next showNotification posts again.
     */
    private void removeNotification() {
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notif_playing)
                .setContentTitle("")
                .setContentText("")
                .build();
        this.startForeground(UID, notification);
        isNotificationShowing = false;
    }

    /**
     * Gives in-process clients the service instance itself, so they call its methods directly.
     */
    public class LocalBinder extends Binder {
        public SuperPoweredPlaybackService getService() {
            return SuperPoweredPlaybackService.this;
        }
    }

}
