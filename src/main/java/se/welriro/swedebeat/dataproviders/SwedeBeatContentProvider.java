/*
 * Holds the user's mixes, videos and documents and rebuilds them from the login response.
 * LoadSwedeBeatData sends the credentials through APIHelper. parseJsonString checks the login and
 * success flags, stores the returned token as the AWS secret, then sorts each item into one of
 * three lists by its type field. getSwedeBeatData wraps the three lists in a map under "mixes",
 * "videos" and "docs". The map holds the list objects themselves, so a later parse changes what
 * earlier maps show.
 */
package se.welriro.swedebeat.dataproviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.api.APIHelper;
import se.welriro.swedebeat.api.APIType;
import se.welriro.swedebeat.models.SwedebeatFile;
import se.welriro.swedebeat.models.SwedebeatListItem;
import se.welriro.swedebeat.models.SwedebeatPlaylist;
import se.welriro.swedebeat.models.SwedebeatVideo;
import se.welriro.swedebeat.util.Utils;

public class SwedeBeatContentProvider  extends BaseContentProvider
{
    private static SwedeBeatContentProvider instance = new SwedeBeatContentProvider();
    private ArrayList<SwedebeatPlaylist> playlists = new ArrayList<>();
    private ArrayList<SwedebeatVideo> videosList = new ArrayList<>();
    private ArrayList<SwedebeatFile> fileList = new ArrayList<>();
    /**
     * Set during parsing when any audio playlist carries a positive sub_id; reset at the start of
     * each parse.
     */
    private boolean flatSubscriptionAvailable = false;
    private ListItemComparator listItemComparator = new ListItemComparator();

    public static SwedeBeatContentProvider getInstance()
    {
        return instance;
    }

    /**
     * With no login passed, stored credentials are used, and a missing stored password returns
     * null without any request. The returned map wraps the current lists, the same objects
     * parseJsonString clears and refills.
     */
    public HashMap LoadSwedeBeatData(String intentLogin, String intentPass, String isFirstLogin)
    {
        String username = intentLogin, password = intentPass;

        if (username == null)
        {
            String cred[] = Utils.getCredentials(SwedebeatApp.getInstance());
            username = cred[0];
            password = cred[1];
            if (password==null) return null;

        }
        APIHelper.GetSwedebeatMixes(this,username,password,isFirstLogin);

        return getSwedeBeatData();
    }

    public HashMap getSwedeBeatData()
    {
        HashMap data = new HashMap();
        data.put("mixes",playlists);
        data.put("videos",videosList);
        data.put("docs",fileList);
        return data;
    }

    @Override
    public HashMap parseJsonString(APIType apitype, String jsonString)
    {
        JSONObject data;
        try
        {
            data = new JSONObject(jsonString);
            switch (apitype)
            {
                case GET_SWEDEBEAT_MIXES:
                    // A false loginstatus ends parsing with null and leaves the lists untouched. A
                    // missing or non-boolean loginstatus is only printed, and parsing goes on.
                    try { if (!data.getBoolean("loginstatus")) return null; } catch (JSONException e) {
                        e.printStackTrace();}

                    boolean success = false;
                    String token = null;
                    // If success is absent, getBoolean throws before token is set, so token stays
                    // null and success false, and the && then skips token.length(). optString
                    // gives an empty string for a missing token, which also fails the check.
                    try { success = data.getBoolean("success"); token = data.optString("token"); } catch (JSONException e) {
                        e.printStackTrace();}

                    if (success && token.length() > 0)
                    {
                        // The token is kept in Utils' in-memory secret and in storage before the
                        // lists are touched. A failed check returns null with the old lists
                        // intact.
                        Utils.setAwsSecret(token);
                        Utils.saveAwsKey(SwedebeatApp.getInstance(), token);
                    } else { return null; }

                    JSONArray items = data.optJSONArray("items");
                    SwedebeatPlaylist pL;
                    // The lists are cleared in place, so maps handed out earlier lose their old
                    // contents too.
                    playlists.clear();
                    videosList.clear();
                    fileList.clear();
                    flatSubscriptionAvailable = false;
                    // A response with no items array has no items.
                    for (int i=0; items != null && i < items.length(); i++)
                    {
                        // A non-object entry or one with no type makes getJSONObject or getString
                        // throw. That JSONException aborts the whole parse after the lists were
                        // cleared and returns null. Items of any other type are skipped.
                        JSONObject iO = items.getJSONObject(i);
                        if (iO.getString("type").equals("audio"))
                        {
                            pL = SwedebeatPlaylist.parseJsonObject(iO);
                            if (pL != null)
                            {
                                playlists.add(pL);
                                if (pL.sub_id != null && pL.sub_id > 0) { flatSubscriptionAvailable = true; }
                            }
                        } else if (iO.getString("type").equals("video"))
                        {
                            SwedebeatVideo sV = SwedebeatVideo.parseJsonObject(iO);
                            if (sV != null) { videosList.add(sV); }

                        }
                        else if (iO.getString("type").equals("file"))
                        {
                            SwedebeatFile file = SwedebeatFile.parseJsonObject(iO);
                            if (file != null){ fileList.add(file); }
                        }
                    }
                    // With no subscribed playlist, and unless Utils.checkLogoutLimit reports true,
                    // the saved subscriptions become an empty list. saveSubscrptions then clears
                    // every held subscription from the database.
                    if (flatSubscriptionAvailable)
                    {
                        FlatSubKeyProvider.getInstance().LoadFlatSubKeys(null);
                    } else if (!Utils.checkLogoutLimit(SwedebeatApp.getInstance()))
                    {
                        FlatSubKeyProvider.getInstance().saveSubscrptions(new ArrayList<>());
                    }
                    // sort them
                    Collections.sort(playlists, listItemComparator);
                    // Like playlists, videos and files are ordered by name, ignoring case.
                    Collections.sort(videosList, listItemComparator);
                    Collections.sort(fileList, listItemComparator);
                    return getSwedeBeatData();
            }

        }
        catch (JSONException e) {e.printStackTrace();}

        return null;
    }


    /**
     * Orders list items by name without regard to case: "alpha" sorts before "Beta", though plain
     * compareTo would put "Beta" first because 'B' is less than 'a'.
     */
    private class ListItemComparator implements Comparator<SwedebeatListItem>
    {
        @Override
        public int compare(SwedebeatListItem slI1, SwedebeatListItem slI2)
        {
            return slI1.name.compareToIgnoreCase(slI2.name);
        }
    }
}
