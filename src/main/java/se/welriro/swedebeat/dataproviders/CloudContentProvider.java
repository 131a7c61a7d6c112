/*
 * Singleton that starts cloud mix searches, listings and signed-URL lookups through APIHelper and
 * turns their JSON array responses into Track lists. Every request stores its task in the single
 * caller field. A search or listing cancels an earlier task that has not finished. GetSignedURL
 * replaces the field without cancelling, so a later search can cancel a signed-URL task that is
 * still running.
 */
package se.welriro.swedebeat.dataproviders;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIType;
import se.welriro.swedebeat.models.Track;

public class CloudContentProvider extends BaseContentProvider
{

    private static CloudContentProvider instance = new CloudContentProvider();
    private APIHelper caller = null;

    public static CloudContentProvider getInstance()
    {
        return instance;
    }

    public void SearchCloudMixes(String term,boolean searchAll,int limit,int page,int sortType)
    {
        if (caller!=null)
        {
            // A FINISHED task is left alone; cancel(true) may interrupt the thread of a task still
            // pending or running.
            if (caller.getStatus() != AsyncTask.Status.FINISHED) caller.cancel(true);
        }
        caller = APIHelper.SearchCloudMixes(term,this,searchAll,limit,page,sortType);
    }
    public void GetCloudMixes(String term,boolean searchAll,int limit,int page,int sortType)
    {
        if (caller!=null)
        {
            if (caller.getStatus() != AsyncTask.Status.FINISHED) caller.cancel(true);
        }
        caller = APIHelper.GetCloudMixes(term,this,searchAll,limit,page,sortType);
    }

    public void GetSignedURL(ArrayList<Track> items, Boolean isLocally)
    {
        caller = APIHelper.GetSignedURLSOfTracks(this, items, isLocally);
    }

    @Override
    public Object parseJsonString(APIType apitype,String jsonString )
    {
        JSONArray data;
        try
        {
            // The body must be a top-level JSON array; anything else throws JSONException, which
            // is printed and leads to the null return.
            data = new JSONArray(jsonString);

            // API types other than the three listed give null.
            switch (apitype)
            {
                case SEARCH_CLOUD_MIXES:
                case LOAD_MORE_CLOUD_MIXES:
                    Track t;
                    ArrayList<Track> items =  new ArrayList<>();
                    for (int i=0;i<data.length();i++)
                    {
                        // optJSONObject yields null for a non-object entry, and entries for which
                        // Track.parseJsonObject returns null are skipped, so an array of 5 with
                        // one unparseable entry yields 4 tracks.
                        t = Track.parseJsonObject(data.optJSONObject(i));
                        if (t!=null) items.add(t);
                    }
                    return items;
                case GET_SIGNED_URLS:
                    ArrayList<Track> songs =  new ArrayList<>();
                    for (int i=0;i<data.length();i++)
                    {
                        Track s = Track.parseJsonObject(data.optJSONObject(i));
                        if (s!=null) songs.add(s);
                    }
                    return songs;

            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;


    }
}
