// Replacement for Netroid's disk cache: downloads go straight to their file, so nothing is kept.
package com.duowan.mobile.netroid.cache;

import java.io.File;

public class DiskCache {

    public DiskCache(File directory, int maxSize) {
    }
}
