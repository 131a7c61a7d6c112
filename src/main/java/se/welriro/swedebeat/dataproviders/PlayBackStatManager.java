/*
 * Singleton that reads every stored playback statistic from PlaylistsDatabase and sends them in
 * one request through APIHelper.
 */
package se.welriro.swedebeat.dataproviders;

import java.util.ArrayList;

import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.PlaybackStats;

public class PlayBackStatManager extends BaseContentProvider {

    private final static String TAG = PlayBackStatManager.class.getCanonicalName();

    private static PlayBackStatManager instance = new PlayBackStatManager();

    public static PlayBackStatManager getInstance() {
        return instance;
    }

    public void SendPlayBackData() {
        //grab all stats, and send them
        ArrayList<PlaybackStats> stats = PlaylistsDatabase.getInstance().getAllPlayBackStats();
        // Nothing is sent when there are no stats or no saved access token. The stats stay in the
        // database either way, since nothing here removes them.
        if (stats.size() > 0 && OAuthProvider.getInstance().getAuthAccessToken() != null) {
            APIHelper.SendPlayBackData(stats,this);
        }
    }


}
