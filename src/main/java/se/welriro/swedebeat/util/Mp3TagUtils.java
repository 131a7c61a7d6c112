/*
 * Reads ID3v2.3 or ID3v2.4 tags from an MP3 file through the beaglebuddy MP3 class, pulling the
 * beats-per-minute text frame and any comment frame described as "iTunSMPB". getBpmFromTag reads
 * only the BPM, and applyPaddingTags reads only the comments. getBpmAndPaddingTags does both from
 * a single parse. The comment path hands the comment text to applyITunSMPBTag, which writes
 * encoderDelay and encoderPadding on the Song. Every public method catches and logs its exceptions
 * instead of throwing, so callers get -1 or an unchanged Song on failure.
 */
package se.welriro.swedebeat.util;

import android.util.Log;

import com.beaglebuddy.id3.enums.ID3TagVersion;
import com.beaglebuddy.id3.enums.v23.FrameType;
import com.beaglebuddy.id3.v23.ID3v23Frame;
import com.beaglebuddy.id3.v23.ID3v23Tag;
import com.beaglebuddy.id3.v23.frame_body.ID3v23FrameBodyComments;
import com.beaglebuddy.id3.v23.frame_body.ID3v23FrameBodyTextInformation;
import com.beaglebuddy.id3.v24.ID3v24Frame;
import com.beaglebuddy.id3.v24.ID3v24Tag;
import com.beaglebuddy.id3.v24.frame_body.ID3v24FrameBodyComments;
import com.beaglebuddy.id3.v24.frame_body.ID3v24FrameBodyTextInformation;
import com.beaglebuddy.mp3.MP3;

import java.io.File;

import se.welriro.swedebeat.models.Song;

/**
 * Utility class for parsing and fetching Id3v2 tags in a (.mp3) song file.
 */
public class Mp3TagUtils {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "se.welriro.swedebeat.util.Mp3TagUtils";

    private Mp3TagUtils() {
        // no instantiation of this class is allowed
    }

    /**
     * Gets the BPM tag from the file if it's an (.mp3). Values less than 0 are invalid.
     */
    public static float getBpmFromTag(File f) {
        // -1 is returned whenever no BPM in the accepted range can be read.
        float bpmValue = -1;
        try {
            MP3 mp3 = new MP3(f.getAbsolutePath());
            // The default "-1" parses fine but fails the range check below, so a file with errors,
            // another tag version or no BPM frame yields -1.
            String bpmString = "-1";
            if (!mp3.hasErrors()) {
                if (mp3.getVersion() == ID3TagVersion.ID3V2_3) {
                    ID3v23Tag tagV23 = mp3.getID3v23Tag();
                    if (tagV23 != null) {
                        ID3v23Frame frameV23 = tagV23.getFrame(FrameType.BEATS_PER_MINUTE);
                        if (frameV23 != null) {
                            // A frame body of another type throws ClassCastException here; the
                            // outer catch turns that into a -1 result.
                            ID3v23FrameBodyTextInformation frameBodyText =
                                    (ID3v23FrameBodyTextInformation) (frameV23.getBody());
                            if (frameBodyText != null) {
                                bpmString = frameBodyText.getText();
                            }
                        }
                    }
                } else if (mp3.getVersion() == ID3TagVersion.ID3V2_4) {
                    ID3v24Tag tagV24 = mp3.getID3v24Tag();
                    if (tagV24 != null) {
                        ID3v24Frame frameV24 = tagV24.getFrame(com.beaglebuddy.id3.enums.v24.FrameType.BEATS_PER_MINUTE);
                        if (frameV24 != null) {
                            ID3v24FrameBodyTextInformation frameBodyText =
                                    (ID3v24FrameBodyTextInformation) (frameV24.getBody());
                            if (frameBodyText != null) {
                                bpmString = frameBodyText.getText();
                            }
                        }
                    }
                }
            }
            // Non-integer text such as "120.5" throws NumberFormatException and falls to the
            // catch; "128" returns 128.0, while "45" or "300" stay at -1.
            int bpmTempVal = Integer.parseInt(bpmString);
            if(bpmTempVal >= 50 && bpmTempVal <= 220) bpmValue = (float) bpmTempVal;
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        // other ID3 tags are not supported at this moment
        return bpmValue;
    }

    /**
     * Applies the start (delay) & end (padding) tags found in the iTunSMPB comment.
     */
    public static void applyPaddingTags(File f, Song song) {
        try {
            // Unlike the BPM path, hasErrors is not checked here, so tags are read even from a
            // file the parser flagged.
            MP3 mp3 = new MP3(f.getAbsolutePath());
            if (mp3.getVersion() == ID3TagVersion.ID3V2_3) {
                ID3v23Tag tagV23 = mp3.getID3v23Tag();
                if (tagV23 != null) {
                    // Each comment frame whose description matches is applied in order, so if
                    // several match, the last one's values remain on the song.
                    for (ID3v23Frame frame : tagV23
                            .getFrames(FrameType.COMMENTS)) {
                        ID3v23FrameBodyComments frameBodyComment =
                                (ID3v23FrameBodyComments) (frame.getBody());
                        if (frameBodyComment != null
                                && frameBodyComment.getDescription().equals(
                                "iTunSMPB")) {
                            applyITunSMPBTag(song, frameBodyComment.getText());
                        }
                    }
                }
            } else if (mp3.getVersion() == ID3TagVersion.ID3V2_4) {
                ID3v24Tag tagV24 = mp3.getID3v24Tag();
                if (tagV24 != null) {
                    for (ID3v24Frame frame : tagV24
                            .getFrames(com.beaglebuddy.id3.enums.v24.FrameType.COMMENTS)) {
                        ID3v24FrameBodyComments frameBodyComment =
                                (ID3v24FrameBodyComments) (frame.getBody());
                        if (frameBodyComment != null
                                && frameBodyComment.getDescription().equals(
                                "iTunSMPB")) {
                            applyITunSMPBTag(song, frameBodyComment.getText());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On an exception, song fields already written by an earlier matching frame are kept.
            Log.e(TAG, e.getMessage(), e);
        }
        // Logged whether or not a tag was found, so it may show the song's previous padding value.
        Log.d(TAG, "** Padding in Decimal: " + song.encoderPadding);
    }

    /**
     * Parses the hex delay & padding values of an iTunSMPB tag into the song.
     */
    private static void applyITunSMPBTag(Song song, String text) {
        // The split is on single spaces, so a leading space gives an empty first element: " 0 210
        // 3C0" splits into ["", "0", "210", "3C0"], making index 1 "0" and index 2 "210". Fewer
        // than three fields throws ArrayIndexOutOfBoundsException, which the calling method's
        // catch handles.
        String[] split = text.split(" ");
        String delay = split[1];
        String endPadding = split[2];
        Log.d(TAG, "** Delay in Hex: " + delay + ", Padding: " + endPadding);
        // Delay is stored before padding, so a failure converting the padding can leave the new
        // delay paired with the old padding.
        song.encoderDelay = Utils.hexToDecimal(delay);
        song.encoderPadding = Utils.hexToDecimal(endPadding);
    }

    /** Gets all the tags and set into a Song object. */
    public static float getBpmAndPaddingTags(File f, Song song) {
        // Combines both reads on one MP3 parse; the song's delay and padding are set as a side
        // effect, and its bpm only when the value is in range.
        float bpmValue = -1;
        try {
            MP3 mp3 = new MP3(f.getAbsolutePath());
            String bpmString = "-1";
            if (!mp3.hasErrors()) {
                if (mp3.getVersion() == ID3TagVersion.ID3V2_3) {
                    ID3v23Tag tagV23 = mp3.getID3v23Tag();
                    if (tagV23 != null) {
                        ID3v23Frame frameV23 = tagV23.getFrame(FrameType.BEATS_PER_MINUTE);
                        if (frameV23 != null) {
                            ID3v23FrameBodyTextInformation frameBodyText =
                                    (ID3v23FrameBodyTextInformation) (frameV23.getBody());
                            if (frameBodyText != null) {
                                bpmString = frameBodyText.getText();
                            }
                        }

                        // The comment scan sits inside the same tag and error checks as the BPM
                        // read, so padding is applied only when the file parsed without errors.
                        for (ID3v23Frame frame : tagV23.getFrames(FrameType.COMMENTS)) {
                            ID3v23FrameBodyComments frameBodyComment = (ID3v23FrameBodyComments) (frame.getBody());
                            if (frameBodyComment != null && frameBodyComment.getDescription().equals("iTunSMPB")) {
                                applyITunSMPBTag(song, frameBodyComment.getText());
                            }
                        }
                    }
                } else if (mp3.getVersion() == ID3TagVersion.ID3V2_4) {
                    ID3v24Tag tagV24 = mp3.getID3v24Tag();
                    if (tagV24 != null) {
                        ID3v24Frame frameV24 = tagV24.getFrame(com.beaglebuddy.id3.enums.v24.FrameType.BEATS_PER_MINUTE);
                        if (frameV24 != null) {
                            ID3v24FrameBodyTextInformation frameBodyText = (ID3v24FrameBodyTextInformation) (frameV24.getBody());
                            if (frameBodyText != null) {
                                bpmString = frameBodyText.getText();
                            }
                        }

                        for (ID3v24Frame frame : tagV24.getFrames(com.beaglebuddy.id3.enums.v24.FrameType.COMMENTS)) {
                            ID3v24FrameBodyComments frameBodyComment = (ID3v24FrameBodyComments) (frame.getBody());
                            if (frameBodyComment != null && frameBodyComment.getDescription().equals("iTunSMPB")) {
                                applyITunSMPBTag(song, frameBodyComment.getText());
                            }
                        }
                    }
                }
            }

            // Parsing comes after the padding was applied, so an unparsable BPM still leaves the
            // delay and padding set on the song.
            int bpmTempVal = Integer.parseInt(bpmString);
            if (bpmTempVal >= 50 && bpmTempVal <= 220) {
                bpmValue = bpmTempVal;
                // song.bpm is left untouched when the value is outside 50..220; for example, 128
                // is stored as 128.
                song.bpm = Math.round(bpmValue);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // other ID3 tags are not supported at this moment
        return bpmValue;
    }
}
