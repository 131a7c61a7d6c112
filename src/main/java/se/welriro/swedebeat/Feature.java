package se.welriro.swedebeat;

/**
 * The optional features of this build, as BuildConfig sets them.
 */
public class Feature {

    public static boolean hasFiles() {
        return BuildConfig.HAS_FILES;
    }

    public static boolean hasCrossfade() {
        return BuildConfig.HAS_CROSSFADE;
    }

    public static boolean hasTrim() {
        return BuildConfig.HAS_TRIM;
    }
}
