package se.welriro.swedebeat.models;

/**
 * Play counts of one song, as stored until they are sent to the server.
 */
public class PlaybackStats {
    public String reference;
    public String songTitle;
    public String artistName;
    public String date;
    public int count;
    public int duration;
}
