// Replacement for BeagleBuddy's ID3v2.3 comment frame body.
package com.beaglebuddy.id3.v23.frame_body;

public class ID3v23FrameBodyComments {

    private final String description;
    private final String text;

    public ID3v23FrameBodyComments(String description, String text) {
        this.description = description;
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public String getText() {
        return text;
    }
}
