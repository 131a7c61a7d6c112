// Replacement for BeagleBuddy's ID3v2.4 comment frame body.
package com.beaglebuddy.id3.v24.frame_body;

public class ID3v24FrameBodyComments {

    private final String description;
    private final String text;

    public ID3v24FrameBodyComments(String description, String text) {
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
