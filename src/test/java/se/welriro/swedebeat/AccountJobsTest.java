package se.welriro.swedebeat;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.fragments.SwedebeatLoginFragment;
import se.welriro.swedebeat.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the account, downloads, cloud tracks, videos, files and news, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AccountJobsTest {

    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ServerStandIn.start();
        host = new AppHost();
    }

    private void start(int drawerItem) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.idle();
        main.onNavigationDrawerItemSelected(drawerItem);
        host.idle();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void typeAndLogIn(String email, String password) {
        ((EditText) screen().getView().findViewById(R.id.login_email)).setText(email);
        ((EditText) screen().getView().findViewById(R.id.login_password)).setText(password);
        screen().getView().findViewById(R.id.login_button).performClick();
    }

    private void assertToast(int text) {
        assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Another device of the same account logs in, through the server's own interface. */
    private static void logInElsewhere(String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/api/login").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + user + "&pass=" + password + "&device=other-phone").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void logInChecksTheFormAndTheDeviceLimitAndLogOutClearsTheAccount() throws Exception {
        logInElsewhere("anna@example.se", "secret1");
        start(R.id.menu_downloads);
        assertTrue(screen() instanceof SwedebeatLoginFragment);
        typeAndLogIn("", "");
        assertToast(R.string.login_empty_email);
        typeAndLogIn("anna@", "");
        assertToast(R.string.login_invalid_email);
        typeAndLogIn("anna@example.se", "");
        assertToast(R.string.login_empty_password);
        typeAndLogIn("anna@example.se", "wrong");
        host.idleUntil(() -> main.getString(R.string.error_wrong_login).equals(ShadowToast.getTextOfLatestToast()));

        typeAndLogIn("anna@example.se", "secret1");
        host.idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        host.answerDialog(DialogInterface.BUTTON_POSITIVE); // the device limit: log in here instead
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);
        assertArrayEquals(new String[]{"anna@example.se", "secret1"}, Utils.getCredentials(main));

        shadowOf(main).clickMenuItem(R.id.log_out);
        host.idleUntil(() -> screen() instanceof SwedebeatLoginFragment);
        assertEquals(null, Utils.getCredentials(main)[1]);
    }

    @Test
    public void aSavedAccountLogsInOnItsOwnAtTheNextStart() {
        start(R.id.menu_downloads);
        typeAndLogIn("bo@example.se", "secret2");
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);

        host = new AppHost();
        start(R.id.menu_downloads);
        host.idleUntil(() -> screen() instanceof SwedebeatFragment);
    }
}
