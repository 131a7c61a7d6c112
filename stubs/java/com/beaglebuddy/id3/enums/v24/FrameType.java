// Replacement for BeagleBuddy's ID3v2.4 frame types: the frame ids that the app reads.
package com.beaglebuddy.id3.enums.v24;

public enum FrameType {
    BEATS_PER_MINUTE("TBPM"), COMMENTS("COMM");

    private final String id;

    FrameType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
