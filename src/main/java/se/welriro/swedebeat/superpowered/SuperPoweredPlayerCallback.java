package se.welriro.swedebeat.superpowered;

/**
 * Called by the native player when the playing song ends and when it moves on to the queued one.
 */
public interface SuperPoweredPlayerCallback {
    void onSongFinished();

    void onNextSong();
}
