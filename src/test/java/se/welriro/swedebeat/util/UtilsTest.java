/*
 * Checks Utils' saved-session helpers, its saved name and path flags, its reading of song length
 * from files and its building of server file addresses, all against the Robolectric application
 * context. The first test walks a whole session: it saves credentials, token and subscriptions,
 * then logOut(context, true) must clear the password, token and subscriptions, keep the user name
 * and show the logged-out toast.
 */
package se.welriro.swedebeat.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.models.FlatSubscrption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logOutEndsTheSessionButKeepsTheUserName() {
        // With nothing saved, logOut reports false.
        assertFalse("nobody was logged in", Utils.logOut(context));
        Utils.saveCredentials(context, "anna@example.se", "secret1");
        Utils.saveAwsKey(context, "token-1");
        ArrayList<FlatSubscrption> subscriptions = new ArrayList<>();
        // The arguments are id, name, date, key and flag; toString orders them id, key, date,
        // flag, name, as the check below shows.
        subscriptions.add(new FlatSubscrption(7, "Flat", "2099-01-01 00:00:00", "key-7", true));
        Utils.saveSubscrptions(context, subscriptions);
        assertArrayEquals(new String[]{"anna@example.se", "secret1"}, Utils.getCredentials(context));
        assertEquals("7 - key-7 - 2099-01-01 00:00:00 - true - Flat", Utils.getSubscrptions(context).get(0).toString());

        // Once a session exists, the two-argument logOut returns true.
        assertTrue(Utils.logOut(context, true));

        // Only the password slot turns null; the user name stays.
        assertArrayEquals(new String[]{"anna@example.se", null}, Utils.getCredentials(context));
        assertNull(Utils.getAwsKey(context));
        assertNull(Utils.getSubscrptions(context));
        assertEquals(context.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flagsAreSavedAndReadUnderOneKey() {
        Utils.addPublished(context, "Evening");
        Utils.addNAErrorPath(context, "/music/broken.mp3");
        assertTrue(Utils.checkPublished(context, "Evening"));
        assertFalse(Utils.checkPublished(context, "Morning"));
        assertTrue(Utils.checkNAErrorPath(context, "/music/broken.mp3"));
        // A name or a path is removed only by its own delete or remove call; Evening and the
        // broken path are both checked gone below.
        Utils.deletePublished(context, "Evening");
        Utils.removeNAErrorPath(context, "/music/broken.mp3");
        assertFalse(Utils.checkPublished(context, "Evening"));
        assertFalse(Utils.checkNAErrorPath(context, "/music/broken.mp3"));
        // With nothing stored, getPlaying gives the string "false".
        assertEquals("false", Utils.getPlaying(context));
    }

    @Test
    public void songLengthIsReadFromMp3AndOggFiles() {
        assertEquals(61, Utils.getSongLengthFromMetaData("src/test/resources/music/tagged.mp3"));
        assertEquals(61, Utils.getSongLengthFromMetaData("src/test/resources/music/song.ogg"));
        // A file that does not exist gives 0 rather than an exception.
        assertEquals(0, Utils.getSongLengthFromMetaData("src/test/resources/music/missing.mp3"));
    }

    @Test
    public void serverFilesAreFetchedFromTheServerSetting() {
        // A relative path is put after the server setting's base address, while a full https URL
        // comes back unchanged.
        assertEquals("http://localhost:8089/files/a.zip", Utils.getRemoteFile("files/a.zip", context));
        assertEquals("https://cdn.example/a.zip", Utils.getRemoteFile("https://cdn.example/a.zip", context));
    }
}
