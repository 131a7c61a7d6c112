// Replacement for BeagleBuddy's ID3v2.3 tag: the frames of a tag that mp3agic read.
package com.beaglebuddy.id3.v23;

import com.beaglebuddy.id3.enums.v23.FrameType;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps frame sets mp3agic parsed, keyed by frame id; BeagleBuddy's own tag reads files itself.
 */
public class ID3v23Tag {

    private final Map<String, ID3v2FrameSet> frameSets;

    public ID3v23Tag(Map<String, ID3v2FrameSet> frameSets) {
        this.frameSets = frameSets;
    }

    public List<ID3v23Frame> getFrames(FrameType type) {
        List<ID3v23Frame> frames = new ArrayList<>();
        ID3v2FrameSet set = frameSets.get(type.getId());
        if (set != null) {
            for (ID3v2Frame frame : set.getFrames()) {
                frames.add(new ID3v23Frame(frame));
            }
        }
        return frames;
    }

    public ID3v23Frame getFrame(FrameType type) {
        List<ID3v23Frame> frames = getFrames(type);
        return frames.isEmpty() ? null : frames.get(0);
    }
}
