package se.welriro.swedebeat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.welriro.swedebeat.download.BackupService;
import se.welriro.swedebeat.download.DownloadService;
import se.welriro.swedebeat.dataproviders.BaseContentProvider;
import se.welriro.swedebeat.dataproviders.CloudContentProvider;
import se.welriro.swedebeat.dataproviders.DownloadTrackProvider;
import se.welriro.swedebeat.dataproviders.FlatSubKeyProvider;
import se.welriro.swedebeat.dataproviders.OAuthProvider;
import se.welriro.swedebeat.dataproviders.PlayBackStatManager;
import se.welriro.swedebeat.dataproviders.PublishProvider;
import se.welriro.swedebeat.dataproviders.SignedCookieProvider;
import se.welriro.swedebeat.dataproviders.SwedeBeatContentProvider;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.download.PublishService;
import se.welriro.swedebeat.fragments.BackupFragment;
import se.welriro.swedebeat.fragments.PlaybackFragment;
import se.welriro.swedebeat.fragments.PlaybackFragmentCopy;
import se.welriro.swedebeat.fragments.SwedebeatFragment;
import se.welriro.swedebeat.superpowered.SuperPoweredPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of the Android host that Robolectric leaves out: grants the permissions that a
 * user grants in the dialogs, has a web browser, a media player and Android's crypto providers, creates and binds the app's services as the
 * system does, and hands started services their start commands.
 */
public final class AppHost {

    private static final Class<?>[] SERVICES = {SuperPoweredPlaybackService.class, BackgroundService.class,
            DownloadService.class, BackupService.class, PublishService.class};

    private static final Class<?>[] SINGLETONS = {SuperPoweredPlayer.class, PlaylistsDatabase.class,
            PlaybackFragment.class, PlaybackFragmentCopy.class, SwedebeatFragment.class, BackupFragment.class,
            SwedeBeatContentProvider.class, FlatSubKeyProvider.class, OAuthProvider.class, CloudContentProvider.class,
            SignedCookieProvider.class, PublishProvider.class, PlayBackStatManager.class, DownloadTrackProvider.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AppHost() {
        // Each test is a new start of the app's process, but Robolectric keeps static fields:
        // the app's singletons of an earlier test hold that test's database, looper and views.
        for (Class<?> type : SINGLETONS) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                Object fresh = null;
                if (BaseContentProvider.class.isAssignableFrom(type)) {
                    Constructor<?> made = type.getDeclaredConstructor();
                    made.setAccessible(true);
                    fresh = made.newInstance();
                }
                instance.set(null, fresh);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        // Android calls onServiceDisconnected only when a service dies, not on unbind.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // Play services' sign-in service, which its client calls after clearing the account kept
        // on the device, can't be reached here: the call fails at once.
        shadowApp.declareActionUnbindable("com.google.android.gms.auth.api.signin.service.START");
        // Android's crypto providers, which Crypter's DES/ECB/PKCS7Padding needs.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The device's media player plays any address; a stream lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        for (Class<?> type : SERVICES) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type.getName(), controller);
            Intent intent = new Intent(app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    /**
     * Runs what is due on the main thread, delivering start commands, until nothing is left; the
     * clock moves on by a few milliseconds, as a device's does meanwhile.
     */
    public void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            started = shadowApp.getNextStartedService();
            if (started != null && started.getComponent() != null && services.containsKey(started.getComponent().getClassName())) {
                services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, 1);
            }
        } while (started != null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName()).get();
    }

    /** Runs the main thread while the app's background work goes on, until the condition holds. */
    public void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Taps a button of the dialog on top, as the user answers it. */
    public void answerDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The toolbar's Search and Close search items that show now. */
    public List<Integer> searchItemsShown(MainActivity main) {
        idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<Integer> shown = new ArrayList<>();
        for (int id : new int[] {R.id.searchSong, R.id.closeSearch}) {
            if (menu.findItem(id).isVisible()) {
                shown.add(id);
            }
        }
        return shown;
    }

    /** Logs in as the user does: the Downloads item, the form, until the Downloads screen shows. */
    public void logIn(MainActivity main, String email, String password) {
        main.onNavigationDrawerItemSelected(R.id.menu_downloads);
        idle();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) form.findViewById(R.id.login_email)).setText(email);
        ((EditText) form.findViewById(R.id.login_password)).setText(password);
        form.findViewById(R.id.login_button).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SwedebeatFragment);
    }

    /** Starts an activity as the system does and keeps it, so that close ends it. */
    public <A extends Activity> A launch(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    public MainActivity launchMain() {
        return launch(MainActivity.class, null);
    }

    /** Ends the process's activities, as when the app is closed, so nothing of them runs on. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
    }

    /**
     * The device has Google Play services, as phones do (robolectric.properties names this
     * shadow for every test, so that all share one sandbox and one native library).
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The same, as Google's sign-in asks it: its sign-in screen then asks Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The device's media library: the mp3 and ogg files of its external Music folder, with the
     * title and album of their tags, as the media scanner lists them. It honours the size limit
     * that a query's selection sets.
     */
    public static class MediaLibrary extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            File[] files = new File(Environment.getExternalStorageDirectory(), "Music").listFiles();
            if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) || files == null) {
                return rows;
            }
            Matcher minimum = Pattern.compile("_size\\s*>\\s*(\\d+)").matcher(selection == null ? "" : selection);
            long smallest = minimum.find() ? Long.parseLong(minimum.group(1)) : 0;
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (!(name.endsWith(".mp3") || name.endsWith(".ogg")) || file.length() <= smallest) {
                    continue;
                }
                String title = file.getName(), album = "Music";
                try {
                    ID3v2 tag = new Mp3File(file.getPath()).getId3v2Tag();
                    if (tag != null) {
                        title = tag.getTitle() != null ? tag.getTitle() : title;
                        album = tag.getAlbum() != null ? tag.getAlbum() : album;
                    }
                } catch (Exception notMp3) {
                    // the file name stands for the title
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Audio.Media.TITLE: row[i] = title; break;
                        case MediaStore.Audio.Media.ALBUM: row[i] = album; break;
                        case MediaStore.Audio.Media.ALBUM_ID: row[i] = album.hashCode(); break;
                        case MediaStore.Audio.Media.DATA: row[i] = file.getPath(); break;
                        default: row[i] = null;
                    }
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
