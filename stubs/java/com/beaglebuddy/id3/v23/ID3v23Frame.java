// Replacement for BeagleBuddy's ID3v2.3 frame: its body is the text or the comment that
// mp3agic decodes, null for other frames or unreadable data.
package com.beaglebuddy.id3.v23;

import com.beaglebuddy.id3.v23.frame_body.ID3v23FrameBodyComments;
import com.beaglebuddy.id3.v23.frame_body.ID3v23FrameBodyTextInformation;
import com.mpatric.mp3agic.ID3v2CommentFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2TextFrameData;

public class ID3v23Frame {

    private final ID3v2Frame frame;

    ID3v23Frame(ID3v2Frame frame) {
        this.frame = frame;
    }

    /**
     * Returns Object, unlike BeagleBuddy, whose getBody is typed as a frame body; here only COMM
     * and T frames get one.
     */
    public Object getBody() {
        try {
            if (frame.getId().equals("COMM")) {
                ID3v2CommentFrameData data = new ID3v2CommentFrameData(frame.hasUnsynchronisation(), frame.getData());
                return new ID3v23FrameBodyComments(String.valueOf(data.getDescription()), String.valueOf(data.getComment()));
            }
            if (frame.getId().startsWith("T")) {
                ID3v2TextFrameData data = new ID3v2TextFrameData(frame.hasUnsynchronisation(), frame.getData());
                return new ID3v23FrameBodyTextInformation(String.valueOf(data.getText()));
            }
        } catch (com.mpatric.mp3agic.InvalidDataException e) {
            return null;
        }
        return null;
    }
}
