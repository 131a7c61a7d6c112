// Replacement for BeagleBuddy's ID3 tag versions.
package com.beaglebuddy.id3.enums;

public enum ID3TagVersion {
    ID3V2_3, ID3V2_4
}
