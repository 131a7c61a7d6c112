/*
 * Singleton that hands a playlist and its publish key to APIHelper, with itself as the provider.
 * It parses no response, so the base parseJsonString returns null.
 */
package se.welriro.swedebeat.dataproviders;

import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.models.Playlist;

public class PublishProvider extends BaseContentProvider {

    private static final String TAG = PublishProvider.class.getName();

    private static PublishProvider instance = new PublishProvider();

    public static PublishProvider getInstance() {
        return instance;
    }

    public void Publish(String publishKey,Playlist pL) {
        APIHelper.PublishPlayList(publishKey, pL, this);
    }
}
