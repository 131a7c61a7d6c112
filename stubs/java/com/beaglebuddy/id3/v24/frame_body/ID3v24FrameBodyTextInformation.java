// Replacement for BeagleBuddy's ID3v2.4 text frame body.
package com.beaglebuddy.id3.v24.frame_body;

public class ID3v24FrameBodyTextInformation {

    private final String text;

    public ID3v24FrameBodyTextInformation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
