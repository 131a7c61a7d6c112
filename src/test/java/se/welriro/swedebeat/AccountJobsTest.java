/*
 * Robolectric tests that drive MainActivity through the drawer, the login form, the four Downloads
 * tabs and the news screen, against the HTTP server that ServerStandIn starts. Results are checked
 * through toasts, dialogs, the account that Utils stores, and PlaylistsDatabase. Each test starts
 * the server and a new AppHost in setUp, and tearDown closes the host. Several tests rewrite the
 * server's accounts.json or delete its files mid-test to change its answers. The row helpers read
 * only the rows a RecyclerView has laid out, so how many exist depends on the screen size set in
 * @Config.
 */
package se.welriro.swedebeat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.fragments.NewsItemFragment;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.fragments.SwedebeatLoginFragment;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.views.cloud.CloudMixes;
import se.welriro.swedebeat.views.cloud.SwedebeatFiles;
import se.welriro.swedebeat.views.cloud.SwedebeatMixes;
import se.welriro.swedebeat.views.cloud.SwedebeatVideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account, downloads, cloud tracks, videos, files and news, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AccountJobsTest {

    /**
     * aSavedAccountLogsInOnItsOwnAtTheNextStart replaces it mid-test; tearDown closes whichever
     * host is current.
     */
    private AppHost host;
    /**
     * Set by start or logIn; every helper that reads the screen goes through it.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    public void setUp() throws Exception {
        // The server comes up before the host, so it is ready when the app is launched.
        ServerStandIn.start();
        host = new AppHost();
    }

    private void start(int drawerItem) {
        // Idling after the launch lets start-up work settle before the drawer selection; the
        // second idle runs the resulting screen change, so screen() sees the new fragment.
        main = host.launchMain();
        host.idle();
        main.onNavigationDrawerItemSelected(drawerItem);
        host.idle();
    }

    private Fragment screen() {
        // The fragment in the content container, the screen the drawer last chose.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Looks the fields up on the current screen on each call, so it works only while the login
     * fragment is shown; any server answer arrives later and is awaited by the caller.
     */
    private void typeAndLogIn(String email, String password) {
        ((EditText) screen().getView().findViewById(R.id.login_email)).setText(email);
        ((EditText) screen().getView().findViewById(R.id.login_password)).setText(password);
        screen().getView().findViewById(R.id.login_button).performClick();
    }

    private void assertToast(int text) {
        // Only the latest toast is compared, so any later toast makes this fail.
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void assertToast(int text, Object argument) {
        // For strings with a format argument, such as a playlist name.
        assertEquals(main.getString(text, argument), ShadowToast.getTextOfLatestToast());
    }

    /** The content type of what the address serves; fails unless it is there. */
    private static String fetch(String address) throws Exception {
        // Any status other than 200 fails the test; the result is the Content-Type header, such as
        // "image/png".
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection.getContentType();
    }

    /** Another phone's session request; whether the server granted it. */
    private static boolean logInElsewhere(String mode, String user, String password) throws Exception {
        // Sends the request as a different device: setDoOutput turns it into a POST whose form
        // body carries user, pass and device=other-phone. mode is the api path, "login" or
        // "loginforce" in these tests.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/api/" + mode).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + user + "&pass=" + password + "&device=other-phone").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The JSON answer's success field is returned; a 4xx or 5xx status makes
            // getInputStream throw instead.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBoolean("success");
        }
    }

    /** The form's login over the account's device limit, answered Yes to log in here instead. */
    private void logInHereInstead(String user, String password) {
        typeAndLogIn(user, password);
        // Waits for a showing dialog that is not a ProgressDialog, which skips the progress shown
        // while the login request runs.
        host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // SwedebeatFragment on screen marks a finished login.
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);
    }

    @Test
    public void logInChecksTheFormAndTheDeviceLimitAndLogOutClearsTheAccount() throws Exception {
        // Another phone takes the account's device slot first, so the form's later login meets the
        // device limit.
        assertTrue(logInElsewhere("login", "anna@example.se", "secret1"));
        start(R.id.menu_downloads);
        assertTrue(screen() instanceof SwedebeatLoginFragment);
        // The form's own checks come in this order: empty email, malformed email, empty password;
        // each gives its toast without a server request.
        typeAndLogIn("", "");
        assertToast(R.string.login_empty_email);
        typeAndLogIn("anna@", "");
        assertToast(R.string.login_invalid_email);
        typeAndLogIn("anna@example.se", "");
        assertToast(R.string.login_empty_password);
        typeAndLogIn("anna@example.se", "wrong");
        // A wrong password is turned down by the server, so its toast arrives later and is
        // awaited.
        host.idleUntil(() -> main.getString(R.string.error_wrong_login).equals(ShadowToast.getTextOfLatestToast()));

        logInHereInstead("anna@example.se", "secret1");
        // Both user and password are stored once the login finishes.
        assertArrayEquals(new String[]{"anna@example.se", "secret1"}, Utils.getCredentials(main));

        shadowOf(main).clickMenuItem(R.id.log_out);
        host.idleUntil(() -> screen() instanceof SwedebeatLoginFragment);
        // Logging out removes the password but keeps the user name, so only index 1 is checked.
        assertEquals(null, Utils.getCredentials(main)[1]);
        // Retried until the other phone's plain login succeeds, which shows that the server freed
        // this device's slot.
        host.idleUntil(() -> {
            try {
                return logInElsewhere("login", "anna@example.se", "secret1"); // the server let this device go
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The short wait and idle let any late reply run before the latest toast is checked.
        Thread.sleep(300);
        host.idle();
        assertToast(R.string.logged_out); // and no failed login after it

        // Logged in here again, the other phone takes the account over: the next song here logs out.
        logInHereInstead("anna@example.se", "secret1");
        // loginforce succeeds even while this device holds the slot.
        assertTrue(logInElsewhere("loginforce", "anna@example.se", "secret1"));
        main.playPlaylist(Library.playlist("Mix", Library.song("One", 120, 100)));
        // The cleared password shows the app has noticed the takeover.
        host.idleUntil(() -> Utils.getCredentials(main)[1] == null);
        // With no password, Downloads shows the login form again.
        main.onNavigationDrawerItemSelected(R.id.menu_downloads);
        host.idle();
        assertTrue(screen() instanceof SwedebeatLoginFragment);
    }

    @Test
    public void aSavedAccountLogsInOnItsOwnAtTheNextStart() {
        start(R.id.menu_downloads);
        // Logging in through the form stores the credentials that the next start relies on.
        typeAndLogIn("bo@example.se", "secret2");
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);

        host.close(); // the app is closed and started again
        // The new host reads the same stored credentials, so Downloads reaches SwedebeatFragment
        // without the form being filled in.
        host = new AppHost();
        start(R.id.menu_downloads);
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);
    }

    /** Logs in as the user does, from the Downloads drawer item. */
    private void logIn(String email, String password) {
        // Unlike start, this only launches MainActivity and leaves the drawer and form steps to
        // AppHost.logIn.
        main = host.launchMain();
        host.logIn(main, email, password);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, each view checked before its children, so the first match in layout order
        // wins and the root itself counts; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of a tab's rows, read from the view with the given id in each row. */
    private List<String> rows(Class<? extends View> tab, int textId) {
        // Finds the tab's view first and then its first RecyclerView, so rows of other tabs are
        // never mixed in; only rows currently laid out are read.
        RecyclerView list = find(find(screen().getView(), tab), RecyclerView.class);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void downloadsListTheAccountsMixesVideosFilesAndCloudTracks() throws Exception {
        logIn("anna@example.se", "secret1");
        ViewPager pager = screen().getView().findViewById(R.id.pager);
        // One page each for mixes, videos, files and cloud tracks.
        assertEquals(4, pager.getAdapter().getCount());
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).size() == 2);
        assertEquals(Arrays.asList("Flat Beats", "Morning Run"), rows(SwedebeatMixes.class, R.id.list_name));
        assertEquals(Arrays.asList("Intro"), rows(SwedebeatVideos.class, R.id.list_name));
        assertEquals(Arrays.asList("Guide"), rows(SwedebeatFiles.class, R.id.list_name));
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).size() == 3);

        // The search menu shows one item at a time: searchSong while closed, closeSearch while
        // open.
        assertEquals(Arrays.asList(R.id.searchSong), host.searchItemsShown(main));
        shadowOf(main).clickMenuItem(R.id.searchSong);
        assertEquals(Arrays.asList(R.id.closeSearch), host.searchItemsShown(main));
        ((EditText) main.findViewById(R.id.etSearchSong)).setText("run");
        // "run" matching "Morning Run" shows the filter ignores case.
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).equals(Arrays.asList("Morning Run")));
        shadowOf(main).clickMenuItem(R.id.closeSearch);
        // Closing the search brings both mixes back.
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).size() == 2);
        assertEquals(Arrays.asList(R.id.searchSong), host.searchItemsShown(main));

        // A mix and a video added on the server appear when the list is pulled down, and searches find them.
        Path accounts = new File(ServerStandIn.data(), "accounts.json").toPath();
        String json = new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8);
        // replaceFirst puts two new items at the front of the first items array, where the escaped
        // bracket matches a literal "["; json keeps the original text for the later rewrite.
        Files.write(accounts, json.replaceFirst("\"items\": \\[", "\"items\": [{\"type\": \"audio\", \"name\": \"Added Later\", \"file\": \"files/mixes/morning.zip\"},"
                + "{\"type\": \"video\", \"name\": \"Later Clip\", \"file\": \"files/videos/intro.mp4\", \"cover\": \"null\"},").getBytes(StandardCharsets.UTF_8));
        SwipeRefreshLayout pull = find(find(screen().getView(), SwedebeatMixes.class), SwipeRefreshLayout.class);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly does what the pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).contains("Added Later"));
        shadowOf(main).clickMenuItem(R.id.searchSong);
        ((EditText) main.findViewById(R.id.etSearchSong)).setText("later");
        // The mixes and videos tabs filter on the same query.
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).equals(Arrays.asList("Added Later"))
                && rows(SwedebeatVideos.class, R.id.list_name).equals(Arrays.asList("Later Clip")));
        shadowOf(main).clickMenuItem(R.id.closeSearch);

        // The two first mixes gone from the account leave one row.
        Files.write(accounts, json.replaceAll("\\{\"type\": \"audio\"[^}]*},", "")
                .replaceFirst("\"items\": \\[", "\"items\": [{\"type\": \"audio\", \"name\": \"Added Later\", \"file\": \"files/mixes/morning.zip\"},")
                .getBytes(StandardCharsets.UTF_8));
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Starting again from the original json, replaceAll drops every audio object ([^}]* stops
        // at its first closing brace) and replaceFirst adds Added Later back, so a refresh must
        // also remove rows that are gone.
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).equals(Arrays.asList("Added Later")));
    }

    @Test
    public void aMixIsDownloadedIntoThePlaylistsAndDeletedWithItsFiles() {
        logIn("anna@example.se", "secret1");
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).contains("Morning Run"));
        // The row's list_download view starts the download, and its toast names the playlist at
        // once.
        row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.list_download).performClick();
        assertToast(R.string.playlist_downloading, "Morning Run");
        // Done means the playlist is stored and its row has switched to showing the delete button.
        host.idleUntil(() -> PlaylistsDatabase.getInstance().playlistExists("Morning Run")
                && row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.delete).getVisibility() == View.VISIBLE);

        Playlist mix = PlaylistsDatabase.getInstance().getPlaylist("Morning Run");
        assertEquals("two mp3s and an ogg", 3, mix.getPlaylistItems().size());
        assertEquals("the TBPM tag", 128, mix.getPlaylistItems().get(0).getSong().bpm);
        assertEquals(61, mix.getPlaylistItems().get(1).getSong().length);
        // The mix unpacks into a folder named after it under the app's Music folder.
        File folder = new File(Utils.getMusicFolder(main), "Morning Run");
        assertTrue(new File(folder, "01 Tagged.mp3").isFile());
        // The cover is stored as a path to a file.
        assertTrue(new File(mix.getCover()).isFile());

        row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation first.
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> !PlaylistsDatabase.getInstance().playlistExists("Morning Run"));
        // Deleting removes the whole folder as well as the database entry.
        assertFalse(folder.exists());
    }

    @Test
    public void aSubscriptionMixPlaysWhileItsSubscriptionIsValidAndIsSetApartWhenItLapses() throws Exception {
        logIn("anna@example.se", "secret1");
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).contains("Flat Beats"));
        row(SwedebeatMixes.class, R.id.list_name, "Flat Beats").findViewById(R.id.list_download).performClick();
        host.idleUntil(() -> PlaylistsDatabase.getInstance().playlistExists("Flat Beats")
                && row(SwedebeatMixes.class, R.id.list_name, "Flat Beats").findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        Song song = PlaylistsDatabase.getInstance().getPlaylist("Flat Beats").getPlaylistItems().get(0).getSong();
        assertEquals("the tag read through the server's key", 128, song.bpm);

        main.onShowPlaylistDetailEnableNavigation(PlaylistsDatabase.getInstance().getPlaylist("Flat Beats"), 0, true);
        SuperPoweredPlaybackService player = host.service(SuperPoweredPlaybackService.class);
        // Playback has begun before the decrypted copy is read.
        host.idleUntil(() -> player.isPlaying());
        File decrypted = new File(song.path.replace(".mp3", "_enc.mp3")); // Flat was made from this track
        // The copy must match the server's plain track byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/server/files/tracks/trk-001.mp3").toPath()), Files.readAllBytes(decrypted.toPath()));

        // The subscription lapses on the server; the next check of the keys sets the mix apart.
        Path accounts = new File(ServerStandIn.data(), "accounts.json").toPath();
        // Every occurrence of the far-future date in the account data is moved into the past.
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replace("2099-01-01 00:00:00", "2001-01-01 00:00:00").getBytes(StandardCharsets.UTF_8));
        FlatSubKeyProvider.getInstance().LoadFlatSubKeys(null);
        host.idleUntil(() -> !FlatSubKeyProvider.getInstance().getIsSubscrptionActive(7));
        main.onNavigationDrawerItemSelected(R.id.menu_playlists);
        host.idle();
        ListView list = screen().getView().findViewById(R.id.list);
        // The Playlists screen lists this one playlist.
        host.idleUntil(() -> list.getChildCount() == 1);
        assertFalse("a lapsed mix cannot be played", list.getChildAt(0).findViewById(R.id.list_cover).isClickable());
    }

    @Test
    public void cloudTracksAreSearchedPreviewedDownloadedAndDeleted() throws Exception {
        logIn("anna@example.se", "secret1");
        ((ViewPager) screen().getView().findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 is the cloud tracks tab, with three tracks before any filter.
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).size() == 3);
        View cloud = find(screen().getView(), CloudMixes.class);
        // A track that the server can't send: its row says so and offers the download again.
        assertTrue(new File(ServerStandIn.data(), "files/tracks/trk-002.mp3").delete());
        row(CloudMixes.class, R.id.track_name, "Long Road").findViewById(R.id.list_download).performClick();
        host.idleUntil(() -> main.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the row's download control is back at 0.
        host.idleUntil(() -> ((ProgressBar) row(CloudMixes.class, R.id.track_name, "Long Road").findViewById(R.id.list_download)).getProgress() == 0);

        // The artist and year fields are both visible on this tab.
        assertTrue(cloud.findViewById(R.id.searchArtist).isShown() && cloud.findViewById(R.id.searchYear).isShown());
        ((EditText) cloud.findViewById(R.id.searchArtist)).setText("anna");
        // Two tracks match the artist filter.
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).size() == 2);
        ((EditText) cloud.findViewById(R.id.searchBpm)).setText("120-130");
        // The BPM range narrows the result to one track.
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).equals(Arrays.asList("Sunrise Tempo")));
        // A dash alone bounds nothing, and the fields go on searching.
        ((EditText) cloud.findViewById(R.id.searchBpm)).setText("-");
        ((EditText) cloud.findViewById(R.id.searchYear)).setText("-");
        Thread.sleep(1200); // past the fields' pause
        ((EditText) cloud.findViewById(R.id.searchBpm)).setText("100-110");
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).equals(Arrays.asList("Love Steps")));
        ((EditText) cloud.findViewById(R.id.searchBpm)).setText("");
        ((EditText) cloud.findViewById(R.id.searchYear)).setText("2019");
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).equals(Arrays.asList("Sunrise Tempo")));
        ((EditText) cloud.findViewById(R.id.searchYear)).setText("");
        ((EditText) cloud.findViewById(R.id.searchBpm)).setText("");
        ((EditText) cloud.findViewById(R.id.searchArtist)).setText("nobody");
        // An empty result is shown by no_results_view at full alpha.
        host.idleUntil(() -> cloud.findViewById(R.id.no_results_view).getAlpha() == 1);
        assertEquals(Arrays.asList(), rows(CloudMixes.class, R.id.track_name));
        ((EditText) cloud.findViewById(R.id.searchArtist)).setText("anna");
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).size() == 2);
        ((EditText) cloud.findViewById(R.id.searchSong)).setText("love");
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).equals(Arrays.asList("Love Steps")));
        ((EditText) cloud.findViewById(R.id.searchSong)).setText("");
        host.idleUntil(() -> rows(CloudMixes.class, R.id.track_name).size() == 2);

        row(CloudMixes.class, R.id.track_name, "Sunrise Tempo").findViewById(R.id.img_play).performClick();
        // Tapping play previews the track without downloading it.
        host.idleUntil(() -> SwedebeatApp.getInstance().isPlaying(trackWith("trk-001")));

        row(CloudMixes.class, R.id.track_name, "Sunrise Tempo").findViewById(R.id.list_download).performClick();
        host.idleUntil(() -> PlaylistsDatabase.getInstance().songExists("Sunrise Tempo", "trk-001"));
        // Cloud tracks are saved in the Cloud folder, named by reference with no extension.
        File downloaded = new File(Utils.getMusicFolder(main), "Cloud/trk-001");
        assertTrue(downloaded.isFile());
        Song song = findSong("trk-001");
        // The bpm and artist come from the downloaded file.
        assertEquals(128, song.bpm);
        assertEquals("Anna Beat", song.artist);

        host.idleUntil(() -> row(CloudMixes.class, R.id.track_name, "Sunrise Tempo").findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        row(CloudMixes.class, R.id.track_name, "Sunrise Tempo").findViewById(R.id.delete).performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> !PlaylistsDatabase.getInstance().songExists("Sunrise Tempo", "trk-001"));
        assertFalse(downloaded.exists());

        // An Ogg track, saved without an extension, is known by its content.
        row(CloudMixes.class, R.id.track_name, "Love Steps").findViewById(R.id.list_download).performClick();
        host.idleUntil(() -> PlaylistsDatabase.getInstance().songExists("Love Steps", "trk-003"));
        // 61 seconds, from Android's metadata or else from the Ogg page reader in Utils.
        assertEquals(61, findSong("trk-003").length);
        // A margin of 2 BPM is allowed, since the tempo is measured, not tagged.
        assertEquals("the analyzer's tempo of its 100 BPM beat", 100, findSong("trk-003").bpm, 2);
        host.idleUntil(() -> row(CloudMixes.class, R.id.track_name, "Love Steps").findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        row(CloudMixes.class, R.id.track_name, "Love Steps").findViewById(R.id.delete).performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> !PlaylistsDatabase.getInstance().songExists("Love Steps", "trk-003"));
        // Deleting removes the file as well.
        assertFalse(new File(Utils.getMusicFolder(main), "Cloud/trk-003").exists());
    }

    /**
     * Only reference is set; every other field keeps Track's default.
     */
    private static Track trackWith(String reference) {
        Track track = new Track();
        track.reference = reference;
        return track;
    }

    private static Song findSong(String reference) {
        // A linear scan over every song: the first with this reference wins, and none at all fails
        // the test.
        for (Song song : PlaylistsDatabase.getInstance().getAllSongs()) {
            if (reference.equals(song.reference)) {
                return song;
            }
        }
        throw new AssertionError(reference + " not in the library");
    }

    private View row(Class<? extends View> tab, int textId, String name) {
        // The same lookup as rows, but returns the first laid-out row whose text equals name
        // exactly, and throws when none does.
        RecyclerView list = find(find(screen().getView(), tab), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static Object readField(Field field, Object owner) {
        // Wraps the checked exception so the call can sit inside an idleUntil lambda.
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void videosPlayFromTheirAddressAndFilesOpenInAViewer() throws Exception {
        logIn("anna@example.se", "secret1");
        host.idleUntil(() -> rows(SwedebeatVideos.class, R.id.list_name).contains("Intro"));
        row(SwedebeatVideos.class, R.id.list_name, "Intro").performClick();
        // Robolectric records started activities without launching them, so the intent is taken
        // from the shadow and launched by hand.
        Intent video = shadowOf(main).getNextStartedActivity();
        VideoActivity player = host.launch(VideoActivity.class, video);
        VideoView view = player.findViewById(R.id.video_view);
        host.idleUntil(() -> shadowOf(view).getVideoURIString() != null);
        // The player gets the address of the server's video file.
        assertEquals("http://localhost:8089/files/videos/intro.mp4", shadowOf(view).getVideoURIString());

        // Both codes are passed, so the message shows both texts joined by "; ".
        shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.video_error_server_died) + "; " + player.getString(R.string.video_error_io),
                shadowOf(error).getMessage().toString());

        // CloudFront addresses are played with the signed cookie that the server hands out first.
        video.putExtra("url", "http://localhost:8089/files/videos/cloudfront-intro.mp4");
        // The same intent, with only its url extra changed.
        VideoActivity cloudFront = host.launch(VideoActivity.class, video);
        // VideoView keeps its request headers in the private field mHeaders, read here by
        // reflection.
        Field headers = VideoView.class.getDeclaredField("mHeaders");
        headers.setAccessible(true);
        VideoView signed = cloudFront.findViewById(R.id.video_view);
        host.idleUntil(() -> readField(headers, signed) != null);
        // The Cookie header carries the signature part of the signed cookie.
        assertTrue(((Map<?, ?>) readField(headers, signed)).get("Cookie").toString().contains("CloudFront-Signature="));

        // Files open in an outside viewer through ACTION_VIEW with the file's MIME type.
        row(SwedebeatFiles.class, R.id.list_name, "Guide").performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("http://localhost:8089/files/docs/guide.pdf", viewer.getDataString());
    }

    @Test
    public void newsListsTheFeedAndOpensAnItem() throws Exception {
        start(R.id.menu_news);
        ListView list = screen().getView().findViewById(R.id.news_list);
        // The feed has two items.
        host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("New mixes out", ((TextView) list.getChildAt(0).findViewById(R.id.item_header)).getText().toString());
        assertEquals("Three new running mixes", ((TextView) list.getChildAt(0).findViewById(R.id.item_preamble)).getText().toString());
        // The item's image from the server (170 px), in place of the default cover (96 px).
        host.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.item_image)).getDrawable().getIntrinsicWidth() == 170);
        // Position 1 opens the second item.
        list.performItemClick(list.getChildAt(1), 1, 0);
        host.idleUntil(() -> screen() instanceof NewsItemFragment);
        // The item's HTML is loaded as data with a base URL, so the test reads that data.
        String page = shadowOf((WebView) screen().getView().findViewById(R.id.news_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Crossfades"));
        // Image paths in the item are prefixed with news_image_url.
        assertTrue(page.contains("<img src=\"" + main.getString(R.string.news_image_url) + "news.png\">"));
        // That address serves the image itself.
        assertEquals("image/png", fetch(main.getString(R.string.news_image_url) + "news.png"));

        // The pages that the app opens in the browser are the server's.
        for (int address : new int[]{R.string.support_url, R.string.login_url, R.string.forgot_pwd_URL}) {
            // Each page the app opens in a browser must answer with HTML.
            assertEquals("text/html; charset=utf-8", fetch(main.getString(address)));
        }
    }

    @Test
    public void aMixDownloadIsCancelledFromItsRow() throws Exception {
        ServerStandIn.start(3600, 40000); // a slow network: the mix takes four seconds to arrive
        logIn("anna@example.se", "secret1");
        host.idleUntil(() -> rows(SwedebeatMixes.class, R.id.list_name).contains("Morning Run"));
        ProgressBar control = row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.list_download);
        // The control is a determinate bar, not a spinner.
        assertFalse(control.isIndeterminate());
        control.performClick();
        // The control fills on the 0 to 360 scale of the download's progress.
        host.idleUntil(() -> {
            int progress = ((ProgressBar) row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.list_download)).getProgress();
            // More than a quarter done but not finished, so the cancel lands mid-download.
            return progress > 90 && progress < 360;
        });
        assertEquals(360, control.getMax());
        // A long press on the control offers to cancel, and the positive answer confirms.
        row(SwedebeatMixes.class, R.id.list_name, "Morning Run").findViewById(R.id.list_download).performLongClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.download_cancelled);
        Thread.sleep(4000); // longer than the download would have taken
        host.idle();
        // Neither a playlist nor a partial zip in tmp is left behind.
        assertFalse(PlaylistsDatabase.getInstance().playlistExists("Morning Run"));
        assertFalse(new File(Utils.getFolder(main, "tmp"), "Morning Run.zip").exists());
    }
}
