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
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** Issue 12: backup and restore to Drive, and publishing a playlist, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BackupJobsTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
        ServerStandIn.startDrive();
        host = new AppHost();
        main = host.launchMain();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    /** Google's sign-in screen, as the sign-in stand-in answers it: the user picks an account. */
    private void signInWithGoogle(String email) {
        ((ViewGroup) view(R.id.login_with_google)).getChildAt(0).performClick(); // the button inside SignInButton
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(email, "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        host.idle();
    }

    private boolean notified(int text) {
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (main.getString(text).equals(shadowOf(notification).getContentText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theLibraryIsBackedUpToDriveAndRestoredFromIt() {
        Library.playlist("Kept", Library.song("Keep One", 120, 61), Library.song("Keep Two", 126, 61));
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        assertEquals(View.VISIBLE, view(R.id.txt_RequireLogin).getVisibility());

        host.logIn(main, "anna@example.se", "secret1");
        main.onNavigationDrawerItemSelected(R.id.menu_backup);
        host.idle();
        assertTrue(screen() instanceof BackupFragment);
        signInWithGoogle("anna.drive@example.com");
        host.idleUntil(() -> view(R.id.backup_button).getVisibility() == View.VISIBLE);

        view(R.id.backup_button).performClick();
        host.idleUntil(() -> notified(R.string.notif_backup_uploaded));

        PlaylistsDatabase.getInstance().removePlaylist("Kept");
        view(R.id.restore_button).performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE);
        host.idleUntil(() -> PlaylistsDatabase.getInstance().playlistExists("Kept"));
        assertEquals(2, PlaylistsDatabase.getInstance().getPlaylist("Kept").getPlaylistItems().size());
        host.idleUntil(() -> ((TextView) view(R.id.txt_lastbackup)).getText().toString().startsWith(main.getString(R.string.backup_date)));

        view(R.id.img_google_logout).performClick();
        host.idleUntil(() -> view(R.id.login_with_google).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPlaylistIsMixedUploadedAndPublished() throws Exception {
        File bucket = ServerStandIn.startS3();
        Song first = Library.song("First Part", 120, 61), second = Library.song("Second Part", 124, 61);
        Playlist evening = new Playlist("Evening", null, null, null, null);
        for (Song song : new Song[]{first, second}) {
            PlaylistItem item = new PlaylistItem(song);
            item.setCustomBpm(126);
            evening.getPlaylistItems().add(item);
        }
        evening.getMixpoints().put(0, Mixpoint.create("Evening", first.path, second.path, 0, 1, 4, 1f, 0f, 0f, 0f));
        PlaylistsDatabase.getInstance().addPlaylist(evening);

        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        publishLabel().performClick();
        assertEquals(main.getString(R.string.notif_publish_login), ShadowToast.getTextOfLatestToast());

        host.logIn(main, "anna@example.se", "secret1");
        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        publishLabel().performClick();
        host.answerDialog(DialogInterface.BUTTON_POSITIVE); // the publishing notice
        host.idleUntil(() -> Utils.checkPublished(main, "Evening"));
        File mix = new File(bucket, "swedebeat-publish/annaexample.se/Evening.mp3");
        assertTrue(mix.isFile());
        assertEquals("the songs at 126 BPM, less the 4 s crossfade", 112, Utils.getSongLengthFromMetaData(mix.getPath()), 2);
        String recorded = new String(Files.readAllBytes(new File(ServerStandIn.data(), "published.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(recorded.contains("Evening.mp3"));

        main.onShowPlaylistDetail(PlaylistsDatabase.getInstance().getPlaylist("Evening"));
        host.idle();
        assertEquals(main.getString(R.string.menu_published), publishLabel().getText().toString());
        RecyclerView songs = (RecyclerView) view(R.id.recycler_view);
        songs.getChildAt(2).performClick(); // an edit: a tap on a song row removes it
        host.idle();
        assertFalse(Utils.checkPublished(main, "Evening"));
    }

    private TextView publishLabel() {
        return (TextView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.publish).getActionView();
    }
}
