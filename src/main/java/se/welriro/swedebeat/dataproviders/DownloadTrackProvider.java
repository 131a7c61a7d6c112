/*
 * Singleton that passes a track download request to APIHelper with itself as the provider. It adds
 * no parsing, so the base parseJsonString returns null for its responses.
 */
package se.welriro.swedebeat.dataproviders;

import se.welriro.swedebeat.api.APIHelper;

public class DownloadTrackProvider extends BaseContentProvider {

    private final static String TAG = DownloadTrackProvider.class.getCanonicalName();

    private static DownloadTrackProvider instance = new DownloadTrackProvider();


    public static DownloadTrackProvider getInstance() {
        return instance;
    }

    public void getDownloadTrack(String awsKey, String addressKey, String fileName, final String fileId) {
        APIHelper.getDownloadTrack(this, awsKey, addressKey, fileName, fileId);
    }
}
