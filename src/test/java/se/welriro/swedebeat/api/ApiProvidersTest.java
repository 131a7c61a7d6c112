/*
 * Checks each content provider against ServerStandIn's data by calling a method on the provider
 * singleton and reading the APIResult that the provider then posts. await catches that result with
 * a Handler on the main looper, registered as the provider's event observer, and idles the
 * Robolectric main looper until a message arrives. The providers and the values Utils saves
 * (device id, credentials, token, subscriptions) carry over between tests, so tests log in first
 * and put the device id back after changing it. The last test calls the Retrofit service directly
 * and blocks, without await.
 */
package se.welriro.swedebeat.api;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.welriro.swedebeat.ServerStandIn;
import se.welriro.swedebeat.dataproviders.BaseContentProvider;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.dataproviders.PublishProvider;
import se.welriro.swedebeat.dataproviders.SignedCookieProvider;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each provider's request and parse through APIHelper, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiProvidersTest {

    /**
     * Directory returned by ServerStandIn.start; read() loads files from it, such as
     * published.json in the publish test.
     */
    private File serverData;

    @Before
    public void setUp() throws Exception {
        // anExpiredAccessTokenIsRefused calls start(1) and then start() in its finally block, so
        // the next setUp begins from the default start again.
        serverData = ServerStandIn.start();
        // Logins depend on this saved id: the first test switches to device-B to reach the
        // one-device limit, then back to device-A.
        Utils.saveDeviceId(RuntimeEnvironment.getApplication(), "device-A");
    }

    /** Runs the request and waits on the main looper for the provider's notification. */
    public static APIResult await(BaseContentProvider provider, Runnable request) throws InterruptedException {
        AtomicReference<APIResult> result = new AtomicReference<>();
        // The callback runs only when the main looper is idled, which the loop below does;
        // message.obj is cast to APIResult.
        Handler observer = new Handler(Looper.getMainLooper(), message -> {
            result.set((APIResult) message.obj);
            return true;
        });
        // Registered before the request runs, so a notification posted while the request is
        // running still reaches this handler.
        provider.registerEventObserver(observer);
        try {
            request.run();
            // At most 500 passes of 10 ms, about 5 seconds in all; each pass idles the main looper
            // so a posted notification is delivered.
            for (int i = 0; i < 500 && result.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Done in finally, so the provider singleton keeps no handler of this call after an
            // interruption or a failure.
            provider.unregisterEventObserver(observer);
        }
        // A timeout shows up as this assertion failure instead of a null return.
        assertNotNull("no answer", result.get());
        return result.get();
    }

    /**
     * mode is passed on as given; the tests use "login", "loginforce" and "verify".
     */
    private static APIResult login(String user, String password, String mode) throws InterruptedException {
        return await(SwedeBeatContentProvider.getInstance(),
                () -> SwedeBeatContentProvider.getInstance().LoadSwedeBeatData(user, password, mode));
    }

    @Test
    public void accountLoginGivesItsMixesVideosAndFilesAndChecksPasswordAndDevices() throws Exception {
        APIResult wrong = login("anna@example.se", "nope", "login");
        assertFalse(wrong.loginStatus);
        assertNull(wrong.object);

        // loginStatus reports that the password was accepted and success that the login completed;
        // object is a HashMap of lists under "mixes", "videos" and "docs".
        APIResult right = login("anna@example.se", "secret1", "loginforce");
        assertTrue(right.loginStatus && right.success);
        HashMap<?, ?> data = (HashMap<?, ?>) right.object;
        assertEquals(2, ((List<?>) data.get("mixes")).size());
        assertEquals(1, ((List<?>) data.get("videos")).size());
        assertEquals(1, ((List<?>) data.get("docs")).size());
        assertNotNull(Utils.getAwsKey(RuntimeEnvironment.getApplication()));

        // Anna's limit is one device: a second one is refused until it forces the login.
        Utils.saveDeviceId(RuntimeEnvironment.getApplication(), "device-B");
        // The password is accepted here (loginStatus true), yet success is false and no data comes
        // back; loginforce on the next line then succeeds.
        APIResult limited = login("anna@example.se", "secret1", "login");
        assertTrue(limited.loginStatus);
        assertFalse(limited.success);
        assertNull(limited.object);
        assertTrue(login("anna@example.se", "secret1", "loginforce").success);
        Utils.saveDeviceId(RuntimeEnvironment.getApplication(), "device-A");
        assertFalse("the forced login ended device A's session", login("anna@example.se", "secret1", "verify").success);
    }

    @Test
    public void subscriptionsNeedTheSessionToken() throws Exception {
        // The result is read back through Utils.getSubscrptions rather than from the awaited
        // APIResult; the first subscription must have id 7.
        login("anna@example.se", "secret1", "loginforce");
        Utils.saveCredentials(RuntimeEnvironment.getApplication(), "anna@example.se", "secret1");
        await(FlatSubKeyProvider.getInstance(), () -> FlatSubKeyProvider.getInstance().LoadFlatSubKeys(null));
        assertEquals(Integer.valueOf(7), Utils.getSubscrptions(RuntimeEnvironment.getApplication()).get(0).id);

        login("bo@example.se", "secret2", "login");
        Utils.saveCredentials(RuntimeEnvironment.getApplication(), "bo@example.se", "secret2");
        // The credentials are right, but the saved token is replaced with one that no login
        // returned, so the request must come back as "401".
        Utils.saveAwsKey(RuntimeEnvironment.getApplication(), "forged");
        APIResult refused = await(FlatSubKeyProvider.getInstance(), () -> FlatSubKeyProvider.getInstance().LoadFlatSubKeys(null));
        assertEquals("401", refused.responseCode);
    }

    @Test
    public void cloudTracksNeedAnOAuthTokenAndSignTheirDownloads() throws Exception {
        // OAuthProvider is a singleton, so a token from an earlier test is cleared first and the
        // search below goes out without one.
        OAuthProvider.getInstance().invalidateAccessToken();
        // responseCode is a String, so it is compared with "401" rather than with an int.
        APIResult noToken = await(CloudContentProvider.getInstance(), () -> CloudContentProvider.getInstance().SearchCloudMixes("love", false, 10, 0, 1));
        assertEquals("401", noToken.responseCode);

        await(OAuthProvider.getInstance(), () -> OAuthProvider.getInstance().GetOAuthToken("anna@example.se", "secret1"));
        assertNotNull(OAuthProvider.getInstance().getAuthAccessToken());
        // found.object is a List of Track, and the expected page holds exactly the track checked
        // below.
        APIResult found = await(CloudContentProvider.getInstance(), () -> CloudContentProvider.getInstance().SearchCloudMixes("anna", false, 1, 1, 1));
        List<?> page = (List<?>) found.object;
        assertEquals("the second page of one track by title", "Sunrise Tempo", ((Track) page.get(0)).title);

        ArrayList<Track> wanted = new ArrayList<>();
        wanted.add((Track) page.get(0));
        // With true, signed.download is set and each returned Track carries a downloadUrl; the
        // check looks only for a sig= parameter, not for a particular signature.
        APIResult signed = await(CloudContentProvider.getInstance(), () -> CloudContentProvider.getInstance().GetSignedURL(wanted, true));
        assertTrue(signed.download);
        String url = ((Track) ((List<?>) signed.object).get(0)).downloadUrl;
        assertTrue(url, url.contains("sig="));
    }

    @Test
    public void anExpiredAccessTokenIsRefused() throws Exception {
        ServerStandIn.start(1);
        try {
            // The token obtained after start(1) must be refused 1.5 s later, while the finally
            // block restores start() even when an assertion fails.
            await(OAuthProvider.getInstance(), () -> OAuthProvider.getInstance().GetOAuthToken("anna@example.se", "secret1"));
            Thread.sleep(1500);
            // An empty query is enough: the refusal is expected to give "401" and a null object.
            APIResult expired = await(CloudContentProvider.getInstance(), () -> CloudContentProvider.getInstance().SearchCloudMixes("", true, 10, 0, 0));
            assertEquals("401", expired.responseCode);
            assertNull(expired.object);
        } finally {
            ServerStandIn.start();
        }
    }

    @Test
    public void signedCookieAndPublishReachTheServer() throws Exception {
        login("anna@example.se", "secret1", "loginforce");
        APIResult cookie = await(SignedCookieProvider.getInstance(), () -> SignedCookieProvider.getInstance().GetSignedCookie());
        // cookie.object is a String that must include a CloudFront-Signature entry.
        assertTrue(((String) cookie.object).contains("CloudFront-Signature"));

        // Only the name and publishUrl are set; the other four constructor arguments are null.
        Playlist playlist = new Playlist("Evening", null, null, null, null);
        playlist.publishUrl = "http://localhost/evening.mp3";
        APIResult published = await(PublishProvider.getInstance(), () -> PublishProvider.getInstance().Publish("anna@example.se", playlist));
        assertEquals("200", published.responseCode);
        // Beyond the "200" response, the publish is checked on disk: published.json in serverData
        // must contain the playlist name.
        assertTrue(read("published.json").contains("Evening"));

    }

    private String read(String name) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(new File(serverData, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extendedSearchMatchesEveryGivenField() {
        // The empty title, null album and null maximum BPM are expected to add no condition, so
        // only artist "anna" with at least 110 BPM narrows the result to one track.
        String q = new APIHelper.ExtendedSearchBuilder().withArtist("anna").withSongTitle("").withAlbum(null)
                .withMinBpm(110).withMaxBpm(null).buildQValue();
        // blockingFirst waits for the first emission, so the call completes on this thread without
        // a provider or a looper.
        List<Track> found = APIHelper.getRetrofitService().extendedSearch(q, "structured", 200).blockingFirst();
        assertEquals(1, found.size());
        assertEquals("trk-001", found.get(0).reference);
    }
}
