package se.welriro.swedebeat.util;

/**
 * Simple Utility class to determine if the actual path or name of a file or directory ends with
 * the name of the selected extension.
 */
public class FileUtils {

    // Prevent instance creation.
    private FileUtils() {
    }

    public static boolean isAac(String path) {
        return checkNotEmpty(path) && path.toLowerCase().endsWith(".aac");
    }

    public static boolean isAif(String path) {
        return checkNotEmpty(path) && (path.toLowerCase().endsWith(".aif") || path.toLowerCase().endsWith(".aiff"));
    }

    public static boolean isMp3(String path) {
        return checkNotEmpty(path) && path.toLowerCase().endsWith(".mp3");
    }

    public static boolean isM4a(String path) {
        return checkNotEmpty(path) && path.toLowerCase().endsWith(".m4a");
    }

    public static boolean isOgg(String path) {
        return checkNotEmpty(path) && path.toLowerCase().endsWith(".ogg");
    }

    public static boolean isWav(String path) {
        return checkNotEmpty(path) && path.toLowerCase().endsWith(".wav");
    }

    private static boolean checkNotEmpty(String str) { return str != null && !str.isEmpty(); }
}
