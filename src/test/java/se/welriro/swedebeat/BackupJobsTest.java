/*
 * Runs backup, restore and playlist publishing against servers started in setUp, through the
 * screens and dialogs a user would use. setUp starts the servers before AppHost launches
 * MainActivity. Each test drives the app with drawer items, clicks and dialog answers, then waits
 * on visible results: notifications, view visibility, database rows and files. The screen and view
 * helpers read the fragment currently in R.id.content, so they follow navigation. tearDown
 * restores the default locale, which the publish test changes for the whole JVM, and closes the
 * host.
 */
package se.welriro.swedebeat;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.util.Utils;
import se.welriro.swedebeat.fragments.BackupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore to Drive, and publishing a playlist, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BackupJobsTest {

    /**
     * The first test replaces this with a new AppHost when it restarts the app, so tearDown closes
     * whichever host is current.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * Captured when the test instance is built, before any test changes the default locale, so
     * that tearDown can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
        ServerStandIn.startDrive();
        host = new AppHost();
        main = host.launchMain();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        host.close();
    }

    /**
     * Looked up on every call, so after navigation it returns the new screen rather than an
     * earlier one.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns null when the id is not in the current screen's view.
     */
    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /**
     * Google's sign-in: the library's sign-in activity asks Play services, whose part the test
     * plays: the user picks an account, which the library keeps as the last signed in.
     */
    private void signInWithGoogle(String email) throws Exception {
        ((ViewGroup) view(R.id.login_with_google)).getChildAt(0).performClick(); // the button inside SignInButton
        // The sign-in button's click starts an activity for result. Its request is captured here
        // so that the hub's answer can be delivered back to MainActivity with the same intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The hub runs from the captured intent and itself starts an activity for result, which
        // the test answers below.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        // SignInAccount's constructor that takes an email, an account and an email is not public,
        // so it is reached by reflection and made accessible before newInstance.
        Constructor<SignInAccount> picked = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        picked.setAccessible(true);
        // The answer is RESULT_OK. It carries the picked account under "signInAccount" and a
        // success status under "googleSignInStatus".
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("signInAccount",
                picked.newInstance(email, GoogleSignInAccount.fromAccount(new Account(email, "com.google")), email))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // Waits until the hub is finishing, so that its result code and intent are set before they
        // are read.
        host.idleUntil(hub::isFinishing);
        // Hands the hub's result to MainActivity as the answer to its original request.
        shadowOf(main).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        host.idle();
    }

    /**
     * Scans every posted notification. String.valueOf turns a null content text into "null", so
     * such a notification is skipped rather than throwing. Matching is by prefix, so a text that
     * adds words after the resource string still counts.
     */
    private boolean notified(int text) {
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (String.valueOf(shadowOf(notification).getContentText()).startsWith(main.getString(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLibraryIsBackedUpToDriveAndRestoredOnAFreshDeviceAndKeptAtItsNextStart() throws Exception {
        // Three songs of 61 s each. The first two go into Kept and the third into Other, so both
        // playlists can be checked after the round trip.
        Song one = Library.song("Keep One", 120, 61), two = Library.song("Keep Two", 126, 61), three = Library.song("Keep Three", 124, 61);
        Playlist kept = new Playlist("Kept", null, null, null, null);
        for (Song song : new Song[]{one, two}) {
            PlaylistItem item = new PlaylistItem(song);
            // Each item's custom 125 BPM and the mixpoint added below are read back at the end, to
            // show that the restore keeps item and mixpoint fields.
            item.setCustomBpm(125);
            kept.getPlaylistItems().add(item);
        }
        kept.getMixpoints().put(0, Mixpoint.create("Kept", one.path, two.path, 0, 1, 4, 1f, 0f, 0f, 0f));
        PlaylistsDatabase.getInstance().addPlaylist(kept);
        Library.playlist("Other", three);
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        // Before the app login, the backup screen shows the login-required text.
        assertEquals(View.VISIBLE, view(R.id.txt_RequireLogin).getVisibility());

        // Logging in and reopening the screen must both happen before the Google sign-in, whose
        // button is looked up on the current screen.
        host.logIn(main, "anna@example.se", "secret1");
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        assertTrue(screen() instanceof BackupFragment);
        signInWithGoogle("anna.drive@example.com");
        // The backup button becomes visible once the Google account is signed in.
        host.idleUntil(() -> view(R.id.backup_button).getVisibility() == View.VISIBLE);
        // With no backup on Drive yet, a restore fails and keeps the library.
        view(R.id.restore_button).performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The failed restore shows up as a notification with the video_error_title text. The files
        // and playlists must still be there afterwards.
        host.idleUntil(() -> notified(R.string.video_error_title));
        assertTrue(new File(one.path).isFile() && PlaylistsDatabase.getInstance().playlistExists("Kept"));
        view(R.id.backup_button).performClick();
        host.idleUntil(() -> notified(R.string.notif_backup_uploaded));

        // A fresh device: the songs' files and the library are gone, and Restore brings them back.
        for (Song song : new Song[]{one, two, three}) {
            assertTrue(new File(song.path).delete());
        }
        // Empties the database as on a new device, after the song files themselves have been
        // deleted.
        PlaylistsDatabase.getInstance().cleanBeforeRestore();
        view(R.id.restore_button).performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Both the playlist and the third song's file must come back. The file is now written by
        // the restore, not by Library.song.
        host.idleUntil(() -> PlaylistsDatabase.getInstance().playlistExists("Other") && new File(three.path).isFile());
        // The last-backup line is filled in once the restore has run.
        host.idleUntil(() -> ((TextView) view(R.id.txt_lastbackup)).getText().toString().startsWith(main.getString(R.string.backup_date)));

        // The next start imports the device's music; a song whose file is gone marks its last pass.
        Song gone = new Song("Gone", new File(new File(one.path).getParent(), "gone.mp3").getPath(), 120);
        gone.length = 100;
        PlaylistsDatabase.getInstance().addSong(gone);
        // Closing the old host and launching a new one gives a fresh start of MainActivity, which
        // runs the import.
        host.close();
        host = new AppHost();
        main = host.launchMain();
        host.idleUntil(() -> !PlaylistsDatabase.getInstance().songExistsByPath(gone.path));
        Playlist restored = PlaylistsDatabase.getInstance().getPlaylist("Kept");
        assertEquals(2, restored.getPlaylistItems().size());
        // Index 1 is the second song's item. Both items carried 125 before the backup.
        assertEquals(Integer.valueOf(125), restored.getPlaylistItems().get(1).getCustomBpm());
        assertEquals(4, restored.getMixpoints().get(0).durationSeconds());
        assertEquals(1, PlaylistsDatabase.getInstance().getPlaylist("Other").getPlaylistItems().size());
        assertTrue(new File(one.path).isFile() && new File(two.path).isFile());

        // The Backup screen shows the Google account kept, until it signs out.
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        // The signed-in Google address survives the restart and is shown on the Backup screen.
        assertEquals("anna.drive@example.com", ((TextView) view(R.id.profile_email)).getText().toString());
        view(R.id.img_google_logout).performClick();
        // Signing out brings back the sign-in button. Leaving and reopening the screen then checks
        // that the sign-out was kept.
        host.idleUntil(() -> view(R.id.login_with_google).getVisibility() == View.VISIBLE);
        main.onNavigationDrawerItemSelected(R.id.menu_start);
        host.idle();
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        assertEquals(View.VISIBLE, view(R.id.login_with_google).getVisibility());
    }

    @Test
    public void aLongPlaylistIsMixedUploadedInPartsAndPublishedAlsoAfterAFailedPublish() throws Exception {
        Song first = Library.song("First Part", 120, 61), second = Library.song("Second Part", 124, 61), third = Library.song("Third Part", 122, 61);
        Playlist evening = new Playlist("Evening", null, null, null, null);
        for (Song song : new Song[]{first, second, third}) {
            // At 44.1 kHz, which makes the mix, at the app's bit rate, large enough to go up in parts.
            Files.copy(Paths.get("src/test/resources/music/library.mp3"), Paths.get(song.path), StandardCopyOption.REPLACE_EXISTING);
            PlaylistItem item = new PlaylistItem(song);
            item.setCustomBpm(126);
            evening.getPlaylistItems().add(item);
        }
        // 45 × 44100 = 1,984,500 samples, which is 45 s at 44.1 kHz.
        evening.getPlaylistItems().get(2).setTrimEndSamples(45 * 44100); // the last song ends at 45 s
        evening.getMixpoints().put(0, Mixpoint.create("Evening", first.path, second.path, 0, 1, 4, 1f, 0f, 0f, 0f));
        evening.getMixpoints().put(1, Mixpoint.create("Evening", second.path, third.path, 1, 2, 4, 1f, 0f, 0f, 0f));
        PlaylistsDatabase.getInstance().addPlaylist(evening);
        // A one-song playlist, used for the publish that fails.
        Library.playlist("Short", Library.song("Short One", 120, 61));

        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        // Without an app login, the publish click shows the login toast.
        publishLabel().performClick();
        assertEquals(main.getString(R.string.notif_publish_login), ShadowToast.getTextOfLatestToast());

        // S3 can't be reached: the publish fails.
        ServerStandIn.stopS3();
        host.logIn(main, "anna@example.se", "secret1");
        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Short"));
        host.idle();
        publishLabel().performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE); // the publishing notice
        host.idleUntil(() -> notified(R.string.notif_publishing_failed));
        // A failed publish leaves the playlist marked as not published.
        assertFalse(Utils.checkPublished(main, "Short"));

        // The next publish, of a mix over 5 MiB that goes up in parts, succeeds, also where a decimal comma is the custom.
        Locale.setDefault(new Locale("sv", "SE"));
        // startS3 returns the folder where uploaded objects land, which is read below.
        File bucket = ServerStandIn.startS3();
        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        publishLabel().performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> Utils.checkPublished(main, "Evening"));
        File mix = new File(bucket, "swedebeat-publish/annaexample.se/Evening.mp3");
        // 5 × 1024 × 1024 = 5,242,880 bytes. A larger file shows that the mix is over the size
        // named in the comment above.
        assertTrue(mix.length() > 5 * 1024 * 1024);
        // The last argument is a tolerance, so any length from 153 s to 157 s passes.
        assertEquals("the songs at 126 BPM, the last one trimmed, less the two 4 s crossfades", 155, Utils.getSongLengthFromMetaData(mix.getPath()), 2);
        // The server records published mixes in published.json under its data folder, and the
        // mix's file name must appear there.
        String recorded = new String(Files.readAllBytes(new File(ServerStandIn.data(), "published.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(recorded.contains("Evening.mp3"));

        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        // Reopening the playlist shows the published label in the toolbar.
        assertEquals(main.getString(R.string.menu_published), publishLabel().getText().toString());
        RecyclerView songs = (RecyclerView) view(R.id.recycler_view);
        songs.getChildAt(2).performClick(); // an edit: a tap on a song row removes it
        host.idle();
        // An edit to a published playlist clears its published state.
        assertFalse(Utils.checkPublished(main, "Evening"));
    }

    /**
     * The publish item's action view is a TextView. Clicking it starts publishing, and its text
     * shows the published state.
     */
    private TextView publishLabel() {
        return (TextView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.publish).getActionView();
    }
}
