/*
 * Holds one song's analysis results as immutable fields, plus two optional ids that stay null
 * until set. The length is kept both in samples and in seconds, beside two tempo values. Every
 * getter returns its field as stored.
 */
package se.welriro.swedebeat.superpowered;

/**
 * What the analyzer found in a song file. The native analyzer builds it through the 8-argument
 * constructor.
 */
public class SongInfo {

    private final String songPath;
    private final String artist;
    private final String title;
    private final long durationSamples;
    private final double durationSeconds;
    private final float bpm;
    private final float metaBpm;
    /**
     * The array passed in is kept and returned as is, not copied, so a caller's changes to it show
     * here.
     */
    private final byte[] waveform;
    /**
     * Null unless set after construction; the constructor never touches these two.
     */
    private Integer sub_id;
    private Integer flatIcon_id;

    public SongInfo(String songPath, String artist, String title, long durationSamples,
                    double durationSeconds, float bpm, float metaBpm, byte[] waveform) {
        this.songPath = songPath;
        this.artist = artist;
        this.title = title;
        this.durationSamples = durationSamples;
        this.durationSeconds = durationSeconds;
        this.bpm = bpm;
        this.metaBpm = metaBpm;
        this.waveform = waveform;
    }

    public String getSongPath() {
        return songPath;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public long getDurationSamples() {
        return durationSamples;
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    public float getBpm() {
        return bpm;
    }

    public float getMetaBpm() {
        return metaBpm;
    }

    public byte[] getWaveform() {
        return waveform;
    }

    public Integer getSub_id() {
        return sub_id;
    }

    public void setSub_id(Integer sub_id) {
        this.sub_id = sub_id;
    }

    public Integer getFlatIcon_id() {
        return flatIcon_id;
    }

    public void setFlatIcon_id(Integer flatIcon_id) {
        this.flatIcon_id = flatIcon_id;
    }
}
