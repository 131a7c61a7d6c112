// Replacement for BeagleBuddy's ID3v2.4 frame: its body is the text or the comment that
// mp3agic decodes, null for other frames or unreadable data.
package com.beaglebuddy.id3.v24;

import com.beaglebuddy.id3.v24.frame_body.ID3v24FrameBodyComments;
import com.beaglebuddy.id3.v24.frame_body.ID3v24FrameBodyTextInformation;
import com.mpatric.mp3agic.ID3v2CommentFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2TextFrameData;

public class ID3v24Frame {

    private final ID3v2Frame frame;

    ID3v24Frame(ID3v2Frame frame) {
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
                return new ID3v24FrameBodyComments(String.valueOf(data.getDescription()), String.valueOf(data.getComment()));
            }
            if (frame.getId().startsWith("T")) {
                ID3v2TextFrameData data = new ID3v2TextFrameData(frame.hasUnsynchronisation(), frame.getData());
                return new ID3v24FrameBodyTextInformation(String.valueOf(data.getText()));
            }
        } catch (com.mpatric.mp3agic.InvalidDataException e) {
            return null;
        }
        return null;
    }
}
