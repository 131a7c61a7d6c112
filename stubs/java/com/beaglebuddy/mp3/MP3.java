// Replacement for BeagleBuddy's MP3 (not served): reads a file's ID3v2.3 or ID3v2.4 tag through
// mp3agic, which is served.
package com.beaglebuddy.mp3;

import com.beaglebuddy.id3.enums.ID3TagVersion;
import com.beaglebuddy.id3.v23.ID3v23Tag;
import com.beaglebuddy.id3.v24.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.IOException;

public class MP3 {

    private ID3v2 tag;
    private boolean errors;

    public MP3(String path) throws IOException {
        try {
            Mp3File file = new Mp3File(path);
            tag = file.hasId3v2Tag() ? file.getId3v2Tag() : null;
        } catch (com.mpatric.mp3agic.InvalidDataException | com.mpatric.mp3agic.UnsupportedTagException e) {
            errors = true;
        }
    }

    public boolean hasErrors() {
        return errors;
    }

    public ID3TagVersion getVersion() {
        if (tag instanceof com.mpatric.mp3agic.ID3v23Tag) return ID3TagVersion.ID3V2_3;
        if (tag instanceof com.mpatric.mp3agic.ID3v24Tag) return ID3TagVersion.ID3V2_4;
        return null;
    }

    public ID3v23Tag getID3v23Tag() {
        return getVersion() == ID3TagVersion.ID3V2_3 ? new ID3v23Tag(tag.getFrameSets()) : null;
    }

    public ID3v24Tag getID3v24Tag() {
        return getVersion() == ID3TagVersion.ID3V2_4 ? new ID3v24Tag(tag.getFrameSets()) : null;
    }
}
