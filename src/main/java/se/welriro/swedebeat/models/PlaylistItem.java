package se.welriro.swedebeat.models;

/**
 * A song's place in a playlist: an optional tempo of its own and trim bounds in samples at
 * 44100 Hz. (0, 0) means the song is not trimmed. Items compare by identity.
 */
public class PlaylistItem {

    public static final int SAMPLE_RATE = 44100;

    private final Song song;
    private Integer customBpm;
    private long trimStartSamples;
    private long trimEndSamples;

    public PlaylistItem(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }

    public Integer getCustomBpm() {
        return customBpm;
    }

    public void setCustomBpm(Integer customBpm) {
        this.customBpm = customBpm;
    }

    public long getTrimStartSamples() {
        return trimStartSamples;
    }

    public void setTrimStartSamples(long trimStartSamples) {
        this.trimStartSamples = trimStartSamples;
    }

    public long getTrimEndSamples() {
        return trimEndSamples;
    }

    public void setTrimEndSamples(long trimEndSamples) {
        this.trimEndSamples = trimEndSamples;
    }

    public boolean isTrimmed() {
        return trimStartSamples != 0 || trimEndSamples != 0;
    }

    /** Seconds that the item plays: the trimmed span, else the song's length. */
    public int getSongLength() {
        if (isTrimmed()) {
            return (int) ((trimEndSamples - trimStartSamples) / SAMPLE_RATE);
        }
        return song.length;
    }
}
