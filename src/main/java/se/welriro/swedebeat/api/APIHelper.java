/*
 * Each request is built by a static factory that chains param and withToken onto a new instance
 * and then calls start. start runs the task on the shared thread pool, so several requests can be
 * in flight at once. doInBackground sends the request, records the status, deletes accepted play
 * counts, reads loginstatus and success from a JSON-object body and passes the body to the
 * provider's parser. onPostExecute then hands the result to the provider's observers on the main
 * thread. getRetrofitService and ExtendedSearchBuilder serve a separate search service.
 */
package se.welriro.swedebeat.api;

import android.os.AsyncTask;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.dataproviders.BaseContentProvider;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.PlaybackStats;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.util.Utils;

/**
 * Sends one request to the app's server in the background (through HTTPClient), hands the
 * answer's body to the provider's parseJsonString and notifies the provider's observers with the
 * result. The server's address is the setting server_url.
 */
public class APIHelper extends AsyncTask<Void, Void, APIResult> {

    private final BaseContentProvider provider;
    private final APIType apiType;
    private final String path;
    private final String method;
    /**
     * Sent in insertion order; a name may repeat, as GetSignedURLSOfTracks adds one reference per
     * track.
     */
    private final List<NameValuePair> params = new ArrayList<>();
    private final List<NameValuePair> headers = new ArrayList<>();
    private String jsonBody;
    /**
     * Copied into the result so observers can tell which kind of signed-URL request answered.
     */
    private boolean download;
    /** Play counts that this request sends; the server's acceptance removes them from the database. */
    private ArrayList<PlaybackStats> sentStats;

    private APIHelper(BaseContentProvider provider, APIType apiType, String method, String path) {
        this.provider = provider;
        this.apiType = apiType;
        this.method = method;
        this.path = path;
    }

    private APIHelper param(String name, Object value) {
        // A null value is sent as an empty string; other values go through String.valueOf, so
        // param("all", true) adds all=true and an int limit of 20 adds limit=20.
        params.add(new BasicNameValuePair(name, value == null ? "" : String.valueOf(value)));
        return this;
    }

    private APIHelper withToken() {
        String token = OAuthProvider.getInstance().getAuthAccessToken();
        // Without a token the request still goes out, just with no Authorization header.
        if (token != null) {
            headers.add(new BasicNameValuePair("Authorization", "Bearer " + token));
        }
        return this;
    }

    private APIHelper start() {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, unlike plain execute, which queues them one
        // at a time.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    protected APIResult doInBackground(Void... voids) {
        APIResult result = new APIResult();
        // apiType and download are filled in before sending so they reach the observers even when
        // the request fails.
        result.apiType = apiType;
        result.download = download;
        try {
            String url = Utils.getRemoteFile(path, SwedebeatApp.getInstance());
            StringEntity entity = null;
            if (jsonBody != null) {
                entity = new StringEntity(jsonBody, "UTF-8");
                entity.setContentType("application/json");
            }
            HashMap<String, String> response = HTTPClient.makeHttpRequest(url, method, params, headers, entity);
            // The code "0" stands for no response, and parsing is skipped, so observers receive a
            // null object.
            if (response == null) {
                // no answer from the server
                result.responseCode = "0";
                return result;
            }
            result.responseCode = response.get("responseCode");
            // Play counts are deleted only after a 200; any other status keeps them in the
            // database.
            if (sentStats != null && "200".equals(result.responseCode)) {
                for (PlaybackStats stat : sentStats) {
                    PlaylistsDatabase.getInstance().removePlayBackCount(stat);
                }
            }
            String body = response.get("responseData");
            // Only a body starting with { is read as an object; an array or plain text skips this,
            // and optBoolean leaves either flag false when its key is absent.
            JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : null;
            if (json != null) {
                result.loginStatus = json.optBoolean("loginstatus");
                result.success = json.optBoolean("success");
            }
            // A cancelled task skips parsing; AsyncTask then calls onCancelled instead of
            // onPostExecute, so observers hear nothing.
            if (!isCancelled()) {
                result.object = provider.parseJsonString(apiType, body);
            }
        } catch (Exception e) {
            result.object = null;
        }
        return result;
    }

    /**
     * Runs on the main thread. GetSwedebeatMixes builds the api/logout path when its mode is
     * "logout", and such results are dropped here.
     */
    @Override
    protected void onPostExecute(APIResult result) {
        // A logout's answer is for no screen: the login form would take it for a failed login.
        if (!path.equals("api/logout"))
            provider.notifyEventObservers(result);
    }

    public static APIHelper SearchCloudMixes(String term, CloudContentProvider provider, boolean searchAll, int limit, int page, int sortType) {
        return cloudSearch(APIType.SEARCH_CLOUD_MIXES, term, provider, searchAll, limit, page, sortType);
    }

    public static APIHelper GetCloudMixes(String term, CloudContentProvider provider, boolean searchAll, int limit, int page, int sortType) {
        return cloudSearch(APIType.LOAD_MORE_CLOUD_MIXES, term, provider, searchAll, limit, page, sortType);
    }

    private static APIHelper cloudSearch(APIType type, String term, CloudContentProvider provider, boolean searchAll, int limit, int page, int sortType) {
        // Both cloud searches send the same request and differ only in the APIType passed to the
        // parser and observers.
        return new APIHelper(provider, type, "GET", "api/tracks").withToken()
                .param("q", term).param("all", searchAll).param("limit", limit).param("page", page).param("sort", sortType).start();
    }

    public static APIHelper GetSignedURLSOfTracks(CloudContentProvider provider, ArrayList<Track> tracks, Boolean isLocally) {
        APIHelper helper = new APIHelper(provider, APIType.GET_SIGNED_URLS, "POST", "api/tracks/signed").withToken();
        // One reference param per track, in list order; an empty list sends none.
        for (Track track : tracks) {
            helper.param("reference", track.reference);
        }
        helper.download = isLocally != null && isLocally;
        return helper.start();
    }

    public static void getDownloadTrack(BaseContentProvider provider, String awsKey, String addressKey, String fileName, String fileId) {
        // This request and the ones below it, except SendPlayBackData, carry no Authorization
        // header; their token fields come from parameters or Utils.getAwsKey.
        new APIHelper(provider, APIType.GET_SIGNED_URLS, "POST", "api/subscription/track")
                .param("token", awsKey).param("sub_id", addressKey).param("name", fileName).param("id", fileId).start();
    }

    public static void GetScriptionKeys(BaseContentProvider provider, String user) {
        new APIHelper(provider, APIType.GET_SWEDEBEAT_SUBSCRIPTIONS, "POST", "api/subscriptions")
                .param("user", user).param("token", Utils.getAwsKey(SwedebeatApp.getInstance())).start();
    }

    public static void GetOAuthToken(BaseContentProvider provider, String username, String password) {
        new APIHelper(provider, APIType.GET_OAUTH, "POST", "api/oauth/token")
                .param("username", username).param("password", password).start();
    }

    public static void SendPlayBackData(ArrayList<PlaybackStats> stats, BaseContentProvider provider) {
        // Each stat becomes one object in a JSON array sent as the request body; a JSONException
        // on any entry abandons the whole send, so nothing is posted and no observer is notified.
        JSONArray items = new JSONArray();
        try {
            for (PlaybackStats stat : stats) {
                items.put(new JSONObject().put("reference", stat.reference).put("title", stat.songTitle)
                        .put("artist", stat.artistName).put("count", stat.count).put("date", stat.date).put("duration", stat.duration));
            }
        } catch (org.json.JSONException e) {
            return;
        }
        // No APIType is set, so observers and parseJsonString receive null for it.
        APIHelper helper = new APIHelper(provider, null, "POST", "api/playbacks").withToken();
        helper.jsonBody = items.toString();
        // The caller's list itself is kept, not a copy, and its entries are deleted from the
        // database on a 200.
        helper.sentStats = stats;
        helper.start();
    }

    public static void PublishPlayList(String publishKey, Playlist playlist, BaseContentProvider provider) {
        new APIHelper(provider, APIType.PUBLISH_PLAYLIST, "POST", "api/publish")
                .param("user", publishKey).param("token", Utils.getAwsKey(SwedebeatApp.getInstance()))
                .param("name", playlist.getName()).param("url", playlist.publishUrl).start();
    }

    public static void getSignedCookie(BaseContentProvider provider) {
        new APIHelper(provider, APIType.GET_SIGNED_COOKIE, "POST", "api/signedcookie")
                .param("token", Utils.getAwsKey(SwedebeatApp.getInstance())).start();
    }

    public static void GetSwedebeatMixes(BaseContentProvider provider, String user, String pass, String mode) {
        // A null mode posts to api/login; any other mode becomes the path, so "logout" gives
        // api/logout.
        new APIHelper(provider, APIType.GET_SWEDEBEAT_MIXES, "POST", "api/" + (mode == null ? "login" : mode))
                .param("user", user).param("pass", pass)
                .param("device", Utils.getDeviceId(SwedebeatApp.getInstance())).start();
    }

    public static ApiService getRetrofitService() {
        // Builds a new Retrofit instance on each call, based at the search_url string resource;
        // the RxJava2 adapter lets ApiService return an Observable, and Gson turns the JSON into
        // tracks.
        return new Retrofit.Builder()
                .baseUrl(SwedebeatApp.getInstance().getString(R.string.search_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * The q value of the structured extended search: one clause per field that has a value,
     * joined with "and". Empty or null fields are left out.
     */
    public static class ExtendedSearchBuilder {
        /**
         * Kept in call order; a field set twice adds two clauses.
         */
        private final List<String> clauses = new ArrayList<>();

        private ExtendedSearchBuilder text(String field, String value) {
            if (value != null && !value.trim().isEmpty()) {
                // The value is trimmed and each single quote escaped with a backslash, so
                // withArtist(" O'Neil ") adds artist:'O\'Neil'.
                clauses.add(field + ":'" + value.trim().replace("'", "\\'") + "'");
            }
            return this;
        }

        private ExtendedSearchBuilder range(String field, Integer value, boolean min) {
            if (value != null) {
                // A minimum leaves the upper end open and a maximum the lower end: withMinBpm(120)
                // adds bpm:[120,} and withMaxBpm(140) adds bpm:{,140].
                clauses.add(field + ":" + (min ? "[" + value + ",}" : "{," + value + "]"));
            }
            return this;
        }

        public ExtendedSearchBuilder withArtist(String artist) { return text("artist", artist); }

        public ExtendedSearchBuilder withSongTitle(String title) { return text("title", title); }

        public ExtendedSearchBuilder withAlbum(String album) { return text("album", album); }

        public ExtendedSearchBuilder withGenre(String genre) { return text("genre", genre); }

        public ExtendedSearchBuilder withMinBpm(Integer bpm) { return range("bpm", bpm, true); }

        public ExtendedSearchBuilder withMaxBpm(Integer bpm) { return range("bpm", bpm, false); }

        public ExtendedSearchBuilder withMinYear(Integer year) { return range("year", year, true); }

        public ExtendedSearchBuilder withMaxYear(Integer year) { return range("year", year, false); }

        public String buildQValue() {
            // With both of those set this returns (and bpm:[120,} bpm:{,140]); with no clauses it
            // returns an empty string rather than an empty (and ).
            return clauses.isEmpty() ? "" : "(and " + String.join(" ", clauses) + ")";
        }
    }
}
