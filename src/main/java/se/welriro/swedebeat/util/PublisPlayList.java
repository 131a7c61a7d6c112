/*
 * Holds a "_" separator string and two static methods: getIndexString returns "a" for any index,
 * and CreateAndPublish has an empty body.
 */
package se.welriro.swedebeat.util;

import android.content.Context;

import se.welriro.swedebeat.models.Playlist;

public class PublisPlayList {
    public static String separator = "_";

    public static String getIndexString(int index) {
        return "a";
    }

    public static void CreateAndPublish(Context context, Playlist localPlaylist) {
    }
}
