// Replacement for BeagleBuddy's ID3v2.3 text frame body.
package com.beaglebuddy.id3.v23.frame_body;

public class ID3v23FrameBodyTextInformation {

    private final String text;

    public ID3v23FrameBodyTextInformation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
