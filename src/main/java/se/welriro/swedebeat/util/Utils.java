/*
 * Gathers static helpers that the rest of the app calls with a Context: paths under the app's
 * storage, HTTP lookups, text formatting, UI builders, a song-length reader, and a store of
 * account data and flags. Every stored value goes through prefs(), which opens one private
 * SharedPreferences file. The key constants are the state shared between helpers: logOut,
 * saveSubscrptions and the set helpers rewrite entries that other helpers here also read. Writes
 * use apply(), so a new value is visible to reads in the same process at once while the disk write
 * happens later. The length reader tries Android's metadata first and parses the file's bytes
 * itself only when that fails.
 */
package se.welriro.swedebeat.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mpatric.mp3agic.Mp3File;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import se.welriro.swedebeat.R;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.FlatSubscrption;

/**
 * Shared helpers: the app's folders, its stored account and flags (one preferences file, each
 * value saved and read under one key), network and text helpers, and small UI helpers.
 */
public class Utils {

    /** Name of the backup folder on Google Drive. */
    public static String AndroidBackupFolder = "SwedebeatBackup";
    public static boolean decrypt_complete = false;

    /**
     * All stored values live in one preferences file of this name; data saved under another file
     * name would not be found by any helper here.
     */
    private static final String PREFS = "swedebeat";
    /**
     * Each key below names one stored value, found again only by this exact string, so changing a
     * key loses whatever was stored under the old one.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_AWS = "aws_key";
    private static final String KEY_SUBSCRIPTIONS = "subscriptions";
    private static final String KEY_PUBLISHED = "published";
    private static final String KEY_NA_ERROR_PATHS = "na_error_paths";
    private static final String KEY_CYCLING_USERS = "cycling_users";
    private static final String KEY_PLAYING = "playing";
    private static final String KEY_INFINITE_LOOP = "infinite_loop";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOGOUT_LIMIT = "logout_limit";
    private static final String KEY_GCM_ID = "gcm_registration_id";
    private static final String KEY_GCM_SENT = "gcm_registered_with_server";
    private static final String CHANNEL_ID = "swedebeat";
    /**
     * Set once by getImageLoader and returned by every later call.
     */
    private static ImageLoader imageLoader;

    /**
     * Every store and read below goes through here; MODE_PRIVATE keeps the file readable only by
     * this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Folders

    public static File getMusicFolder(Context context) {
        // The app-specific external Music directory, or internal storage when that is unavailable
        // (see getFolder).
        return getFolder(context, Environment.DIRECTORY_MUSIC);
    }

    /** The device's own Music folder, where songs from outside the app come from. */
    public static String getMusicFolderSystem(Context context) {
        // Unlike getMusicFolder, this is the shared Music folder at the root of external storage,
        // not the app's own; the path is returned whether or not mkdirs succeeds.
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        return music.getAbsolutePath();
    }

    public static File getFolder(Context context, String name) {
        // getExternalFilesDir returns null when shared storage is not available; the folder then
        // goes under the internal files directory. Either way mkdirs runs before return, so name
        // "tmp" gives a tmp folder under whichever base was chosen.
        File folder = context.getExternalFilesDir(name);
        if (folder == null) {
            folder = new File(context.getFilesDir(), name);
        }
        folder.mkdirs();
        return folder;
    }

    /** Creates the folder that a zip entry names under dest. */
    public static void checkDir(File dest, String name) {
        // name may hold several segments, and mkdirs creates every missing parent along it; an
        // existing directory is left as it is.
        File dir = new File(dest, name);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static void deleteFile(File file) {
        // A null or missing file is skipped, and the result of delete is not reported.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a directory that still has entries; a
        // plain file has no children, so only the final delete acts on it.
        deleteRecursiveNotSelf(fileOrDirectory);
        fileOrDirectory.delete();
    }

    public static void deleteRecursiveNotSelf(File directory) {
        // listFiles returns null for a plain file or an unreadable directory, so nothing is
        // removed then; the directory itself is kept for the caller.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
    }

    // Network and text

    /** A file named by the server is fetched from the server's base address. */
    public static String getRemoteFile(String url, Context context) {
        // null and absolute http(s) addresses pass through unchanged; anything else is treated as
        // a path relative to the server_url resource.
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = context.getString(R.string.server_url);
        // Trailing slashes of the base and leading slashes of the path are stripped before one
        // slash joins them: "base/" with "/files/a.zip" gives "base/files/a.zip", never a double
        // slash.
        return base.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
    }

    /** The address that url redirects to, or null when it does not redirect. */
    public static String resolveRedirect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Automatic following must be off, or getResponseCode would report the final target's code
        // and the Location header would be lost.
        connection.setInstanceFollowRedirects(false);
        try {
            int code = connection.getResponseCode();
            // Any 3xx code counts, 304 included; a relative Location such as "/next" is resolved
            // against the requested url, keeping its scheme and host.
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                return location == null ? null : new URL(new URL(url), location).toString();
            }
            return null;
        } finally {
            // Runs on every path, including when getResponseCode throws.
            connection.disconnect();
        }
    }

    public static Bitmap getBitmapFromURL(String src) {
        // A malformed address or any I/O failure gives null, and decodeStream also returns null
        // when the bytes are not a decodable image, so callers must handle null either way.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String secondsToString(int seconds) {
        // Minutes are not capped at 59 and seconds are zero-padded: 125 gives "2:05", 3600 gives
        // "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** 0 when the text is not hexadecimal. */
    public static int hexToDecimal(String hex) {
        try {
            // Surrounding whitespace is trimmed and either letter case is accepted: " 1A " gives
            // 26. Null, empty or non-hex text, and values past int range such as "80000000", are
            // caught and give 0.
            return Integer.parseInt(hex.trim(), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String md5(String text) {
        try {
            // The text is hashed as UTF-8 bytes, so the result does not depend on the platform's
            // default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps each signed byte to 0..255 and %02x pads to two lowercase
                // digits, so the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // The checked exceptions of getInstance and getBytes are rethrown unchecked; a null
            // text also ends here, since its NullPointerException is caught and wrapped.
            throw new IllegalStateException(e);
        }
    }

    public static String getUtcDateTimeAsString() {
        // A new formatter on each call, because SimpleDateFormat holds mutable state and must not
        // be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC gives the same string on every device whatever its own time zone, with a 24-hour
        // clock.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // UI

    public static ImageLoader getImageLoader(Context context) {
        // The first call configures the library's singleton with default settings; later calls
        // skip init and return the same instance, whatever context they pass.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            // The configuration gets the application context, so it does not keep a reference to a
            // passed Activity.
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    public static DisplayImageOptions getImageLoaderDisplayOptions() {
        // default_cover is shown while loading, for an empty address and on failure; images are
        // cached in memory and on disk, so a repeated address can be served without another fetch.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_cover)
                .showImageForEmptyUri(R.drawable.default_cover)
                .showImageOnFail(R.drawable.default_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public static ProgressDialog createEmptyProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /** A progress dialog whose content has the title and text views progressBartitle and progressBarText. */
    public static ProgressDialog createProgressDialog(Context context) {
        // An anonymous subclass, so that setContentView runs inside onCreate after the dialog's
        // own setup and the custom layout replaces the default one when the dialog is first shown.
        ProgressDialog dialog = new ProgressDialog(context) {
            @Override
            protected void onCreate(android.os.Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.progress_dialog);
            }
        };
        // Back presses and outside taps do not dismiss it; the caller must dismiss it when the
        // work ends.
        dialog.setCancelable(false);
        return dialog;
    }

    /** Creates the app's notification channel where the platform has channels; returns its id. */
    public static String createNotificationChannel(Context context) {
        // Channels exist from API 26; below that nothing is created, but the id is still returned
        // so callers can hand it to notification builders unchanged. Creating a channel whose id
        // already exists adds no second one, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    public static void showSoftKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If no input method service is returned, no keyboard is shown; SHOW_IMPLICIT is only a
        // request, which the system may decline.
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Display name of a song or playlist type: the server's mixes, else local tracks. */
    @StringRes
    public static int getNameForType(String type) {
        // Only the exact SWEDEBEAT_TYPE string selects the mixes title; null or any other string,
        // including one that differs only in case, gets local_tracks.
        return PlaylistsDatabase.SWEDEBEAT_TYPE.equals(type) ? R.string.mixes_title : R.string.local_tracks;
    }

    /**
     * Length in whole seconds: Android's metadata, else the file's own frames (mp3) or last
     * granule position (ogg, known by its first page's mark). 0 when none can be read.
     */
    public static int getSongLengthFromMetaData(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Unreadable paths or unsupported formats throw here, and the catch moves on to the
            // byte-level readers.
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds and integer division truncates, so "61500" gives 61.
            // A zero or missing value falls through to the readers below, and a non-numeric one
            // throws and is caught.
            if (duration != null && Long.parseLong(duration) > 0) {
                return (int) (Long.parseLong(duration) / 1000);
            }
        } catch (Exception e) {
            // read below
        } finally {
            try {
                // Any exception from release is swallowed so the fallback below still runs.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        try {
            byte[] mark = new byte[4];
            try (FileInputStream in = new FileInputStream(path)) {
                // One read may fill fewer than 4 bytes, as on a file shorter than 4 bytes;
                // unfilled bytes stay 0, so the comparison fails and the mp3 reader is tried.
                in.read(mark);
            }
            // ISO-8859-1 maps each byte to exactly one char, so the four bytes compare directly
            // with the Ogg page mark.
            if (new String(mark, "ISO-8859-1").equals("OggS")) {
                return oggLengthSeconds(path);
            }
            // Mp3File throws on files it cannot parse, and the catch turns that into 0.
            return (int) new Mp3File(path).getLengthInSeconds();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int oggLengthSeconds(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Only the first 4 KiB, or the whole file if it is smaller, is searched for the
            // identification header.
            byte[] head = new byte[Math.min(4096, (int) file.length())];
            file.readFully(head);
            // The first page holds the Vorbis identification packet; its sample rate follows
            // "\1vorbis", a 4-byte version and a 1-byte channel count.
            int id = indexOf(head, "\1vorbis".getBytes("ISO-8859-1"), 0);
            // The rate starts 12 bytes after the packet start: 7 for "\1vorbis", 4 for the
            // version, 1 for the channel count. Bytes 44 AC 00 00 there read as 44100. The value
            // counts only when id is not negative, which is checked below.
            long rate = readLittleEndian(head, id + 12, 4);
            // The last page must lie within the final 64 KiB, or within the whole file when it is
            // smaller; seeking to length minus tailLength makes the read end exactly at the end of
            // the file.
            int tailLength = (int) Math.min(65536, file.length());
            byte[] tail = new byte[tailLength];
            file.seek(file.length() - tailLength);
            file.readFully(tail);
            byte[] pageMark = "OggS".getBytes("ISO-8859-1");
            int last = -1;
            // Scans forward and keeps only the last match, which is taken as the header of the
            // final page.
            for (int i = indexOf(tail, pageMark, 0); i >= 0; i = indexOf(tail, pageMark, i + 1)) {
                last = i;
            }
            // A missing identification header, no page mark in the tail, or a zero rate each give
            // 0, which the caller reports as no length.
            if (id < 0 || last < 0 || rate <= 0) {
                return 0;
            }
            // The granule position, 8 bytes little-endian at offset 6 of the page header, counts
            // samples per channel up to the end of that page; dividing by the rate gives whole
            // seconds, so 2690100 / 44100 = 61.
            return (int) (readLittleEndian(tail, last + 6, 8) / rate);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // The labeled continue abandons a start position at its first mismatching byte. Returns -1
        // when the pattern is absent or longer than the data after from.
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static long readLittleEndian(byte[] data, int offset, int length) {
        long value = 0;
        // Walks from the highest byte down, shifting left each time, so data[offset] ends up least
        // significant: 44 AC 00 00 gives 0xAC44 = 44100. Masking with 0xff stops sign extension of
        // bytes above 0x7F.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    // Account

    /** [0] the user, [1] the password; an element is null when it is not stored. */
    public static String[] getCredentials(Context context) {
        SharedPreferences p = prefs(context);
        // Both values come from the same preferences object; a missing password is what logOut
        // counts as no open session.
        return new String[]{p.getString(KEY_USER, null), p.getString(KEY_PASSWORD, null)};
    }

    public static void saveCredentials(Context context, String user, String password) {
        // One editor writes both, so they are applied together; a null argument removes that key,
        // as putString with null does.
        prefs(context).edit().putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply();
    }

    public static String getAwsKey(Context context) {
        // null when no token was saved, or after logOut removed it.
        return prefs(context).getString(KEY_AWS, null);
    }

    public static void saveAwsKey(Context context, String key) {
        prefs(context).edit().putString(KEY_AWS, key).apply();
    }

    /** The token is kept by saveAwsKey, which the caller calls with it next; nothing reads it from here. */
    public static void setAwsSecret(String secret) {
    }

    public static boolean checkLogoutLimit(Context context) {
        // false by default; logOut sets it to true and clearLogoutLimit sets it back.
        return prefs(context).getBoolean(KEY_LOGOUT_LIMIT, false);
    }

    public static void clearLogoutLimit(Context context) {
        prefs(context).edit().putBoolean(KEY_LOGOUT_LIMIT, false).apply();
    }

    public static boolean logOut(Context context) {
        // Logs out without a toast.
        return logOut(context, false);
    }

    /**
     * Ends the session: the password, the server token and the subscriptions are cleared; the
     * user name stays, so a different user's login cleans the old data. Returns whether a
     * session was open. With tellUser, a toast says so.
     */
    public static boolean logOut(Context context, boolean tellUser) {
        // Must be read before the edit below removes the password.
        boolean wasLoggedIn = getCredentials(context)[1] != null;
        // A single apply, so the removals and the flag land together.
        prefs(context).edit()
                .remove(KEY_PASSWORD)
                .remove(KEY_AWS)
                .remove(KEY_SUBSCRIPTIONS)
                .putBoolean(KEY_LOGOUT_LIMIT, true)
                .apply();
        // No toast when no session was open, even with tellUser.
        if (tellUser && wasLoggedIn) {
            Toast.makeText(context, R.string.logged_out, Toast.LENGTH_SHORT).show();
        }
        return wasLoggedIn;
    }

    public static String getDeviceId(Context context) {
        // null until saveDeviceId has run.
        return prefs(context).getString(KEY_DEVICE_ID, null);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /** "" when the device has no push registration yet. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_GCM_ID, "");
    }

    public static boolean registeredGCMWithServer(Context context) {
        return prefs(context).getBoolean(KEY_GCM_SENT, false);
    }

    public static void registerInBackground(final GoogleCloudMessaging gcm, final Context context) {
        // gcm.register blocks on the network, so it runs on AsyncTask's shared pool and this
        // method returns before registration finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = gcm.register(context.getString(R.string.gcm_sender_id));
                    // On success the id and the sent flag are stored in one edit.
                    prefs(context).edit().putString(KEY_GCM_ID, regId).putBoolean(KEY_GCM_SENT, true).apply();
                } catch (IOException e) {
                    // On failure only the flag is reset; any previously stored id stays.
                    prefs(context).edit().putBoolean(KEY_GCM_SENT, false).apply();
                }
            }
        });
    }

    // Subscriptions

    /** null removes them. */
    public static void saveSubscrptions(Context context, ArrayList<FlatSubscrption> subscriptions) {
        if (subscriptions == null) {
            prefs(context).edit().remove(KEY_SUBSCRIPTIONS).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (FlatSubscrption subscription : subscriptions) {
            // Each entry is stored as its toString text, and getSubscrptions rebuilds it through
            // the FlatSubscrption(String) constructor, so the two must stay in step.
            array.put(subscription.toString());
        }
        // An empty list is stored as "[]" and reads back as an empty list, unlike null, which
        // removes the key.
        prefs(context).edit().putString(KEY_SUBSCRIPTIONS, array.toString()).apply();
    }

    /** null when none are stored. */
    public static ArrayList<FlatSubscrption> getSubscrptions(Context context) {
        String stored = prefs(context).getString(KEY_SUBSCRIPTIONS, null);
        if (stored == null) {
            return null;
        }
        ArrayList<FlatSubscrption> result = new ArrayList<>();
        try {
            // Entries come back in stored order.
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                result.add(new FlatSubscrption(array.getString(i)));
            }
        } catch (JSONException e) {
            // Stored text that does not parse as a JSON array gives null, the same as nothing
            // stored.
            return null;
        }
        return result;
    }

    // Flags

    private static void editSet(Context context, String key, String value, boolean add) {
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back. Adding a value already present, or removing an absent one, leaves the set
        // as it was.
        Set<String> set = new HashSet<>(prefs(context).getStringSet(key, new HashSet<String>()));
        if (add) set.add(value); else set.remove(value);
        prefs(context).edit().putStringSet(key, set).apply();
    }

    private static boolean inSet(Context context, String key, String value) {
        // Only read here, so no copy is needed; a missing key reads as an empty set and gives
        // false.
        return prefs(context).getStringSet(key, new HashSet<String>()).contains(value);
    }

    public static void addPublished(Context context, String playlistName) {
        // Published playlists are kept by name, so two playlists with the same name share one
        // entry.
        editSet(context, KEY_PUBLISHED, playlistName, true);
    }

    public static void deletePublished(Context context, String playlistName) {
        editSet(context, KEY_PUBLISHED, playlistName, false);
    }

    public static boolean checkPublished(Context context, String playlistName) {
        return inSet(context, KEY_PUBLISHED, playlistName);
    }

    public static void addNAErrorPath(Context context, String path) {
        editSet(context, KEY_NA_ERROR_PATHS, path, true);
    }

    public static void removeNAErrorPath(Context context, String path) {
        editSet(context, KEY_NA_ERROR_PATHS, path, false);
    }

    /**
     * An exact string match: another spelling of the same file's path is a different entry.
     */
    public static boolean checkNAErrorPath(Context context, String path) {
        return inSet(context, KEY_NA_ERROR_PATHS, path);
    }

    public static boolean getCyclingUsers(Context context) {
        return prefs(context).getBoolean(KEY_CYCLING_USERS, false);
    }

    public static void saveCyclingUsers(Context context, boolean cyclingUsers) {
        prefs(context).edit().putBoolean(KEY_CYCLING_USERS, cyclingUsers).apply();
    }

    public static void savePlaying(Context context, String playing) {
        // Any string is stored; null removes the key, so getPlaying goes back to "false".
        prefs(context).edit().putString(KEY_PLAYING, playing).apply();
    }

    /** "false" until a song has been played. */
    public static String getPlaying(Context context) {
        return prefs(context).getString(KEY_PLAYING, "false");
    }

    public static void setInfiniteLoop(Context context, boolean infiniteLoop) {
        prefs(context).edit().putBoolean(KEY_INFINITE_LOOP, infiniteLoop).apply();
    }
}
