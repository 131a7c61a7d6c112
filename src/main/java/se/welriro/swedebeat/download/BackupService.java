/*
 * Backs up and restores the app's music folder and playlist database to Google Drive, as a bound
 * Android service. googleBackup and googleRestore each start a BackupTask on a thread pool. Its
 * doInBackground runs one Drive step at a time: it raises the shared mBackupworking flag, starts
 * an asynchronous DriveServiceHelper call, then blocks in waitTillActive until that call's
 * listener clears the flag or stores mBackupException. A backup empties and recreates the Drive
 * folder, then uploads a JSON dump of the playlists, every file, and finally a JSON manifest of
 * all items with their Drive ids. A restore checks ownership, wipes local data, downloads the
 * manifest, the dump and each listed file, then re-adds the playlists; progress and errors go out
 * as broadcasts and notifications.
 */
package se.welriro.swedebeat.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.BackupItem;
import se.welriro.swedebeat.models.Mixpoint;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.util.DriveServiceHelper;
import se.welriro.swedebeat.util.Utils;

public class BackupService extends Service {
    private static final String TAG = BackupService.class.getCanonicalName();

    protected static final int REQUEST_CODE_OPEN_ITEM = 1;

    /**
     * Handed to every client in onBind, so callers in the same process reach this instance through
     * LocalBinder.getService.
     */
    private final LocalBinder binder = new LocalBinder();
    private Context context;
    private PlaylistsDatabase db;
    /**
     * Tasks are appended on start and removed only by cancelDownload or cancelAllDownloads. The
     * copy-on-write list lets cancelAllDownloads iterate while another thread adds or removes
     * tasks without a ConcurrentModificationException.
     */
    private List<BackupTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * Total bytes for the current run, used as the divisor for progress. Backup fills it from the
     * folder scan and external files; restore fills it from the manifest sizes.
     */
    private long mBackupFolderSize;
    /**
     * Bytes handled so far in the current run, including the sizes of folders and skipped items.
     */
    private long mBackupFolderSizeUpd;
    /**
     * Volatile because Drive listeners clear it off the task's thread while waitTillActive polls
     * it on the task's thread.
     */
    private volatile boolean mBackupworking = false;
    /**
     * Set by both start methods and cleared in onPostExecute or onCancelled; isProcessWorking
     * reports it.
     */
    private boolean mProcessWorking = false;
    /**
     * Set when no Drive copy of a requested file carries this account's owner properties; restore
     * stops on it before deleting anything.
     */
    private boolean mBackupUserMisMatch = false;
    /**
     * Outstanding child deletions; deleteFolder's callbacks count it down and the one reaching
     * zero ends the wait.
     */
    private int mPendingDeletes;
    /**
     * Name of the Drive backup folder, set by each new task's constructor and read by the upload
     * helpers.
     */
    private String mBackupFolderName;
    private String mBackupFolderUser;
    private String mBackupFolderId;
    private String mBackupGoogleId;
    /**
     * Empty means no error. Drive callbacks set it to the failing name plus message, and
     * waitTillActive throws it.
     */
    private String mBackupException;
    private DriveServiceHelper mDriveClient;
    /**
     * Every Drive call goes through this helper; each googleBackup or googleRestore call replaces
     * it.
     */
    private DriveServiceHelper mDriveResourceClient;
    /**
     * Time fields are separated by hyphens rather than colons, with US month abbreviations.
     */
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH-mm-ss", Locale.US);
    private static final int UID = Math.round((float) Math.random() * 100000.0F);
    /**
     * Runs tasks with executeOnExecutor, allowing up to five at once.
     */
    private Executor executor = Executors.newFixedThreadPool(5);
    /**
     * Stays empty below API 26, where notification channels do not exist.
     */
    private String channelId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // From API 26 the service goes into the foreground with a placeholder notification under
        // id 1, on the channel from Utils. That channel id is also registered here under the
        // playing title. Any failure is only printed, and the service then keeps running without
        // being in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(this);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notif_playing)
                    .setContentTitle("")
                    .setContentText("")
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.notif_playing_title), NotificationManager.IMPORTANCE_DEFAULT);
            try{
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
                startForeground(1, notification);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Android creates services through a public no-argument constructor; setup happens in
     * onCreate.
     */
    public BackupService() {
    }

    /**
     * Allows in-process binding only; the binder returns the live service object itself.
     */
    public class LocalBinder extends Binder {
        public BackupService getService() {
            // Return this instance so clients can call public methods
            return BackupService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts a backup on the executor and returns true at once; the outcome arrives later as
     * broadcasts. The account and Drive helper replace the service-wide ones, which every task
     * shares.
     */
    public boolean googleBackup(String account, String backupFolder,
                                DriveServiceHelper driveResourceClient){
        mProcessWorking = true;
        // Looper.prepare throws if the thread already has a looper, so it is called only when
        // myLooper is null.
        if (Looper.myLooper() == null) Looper.prepare();
        mBackupFolderUser = account;
        mBackupUserMisMatch = false;
        mDriveResourceClient = driveResourceClient;
        // Only the task at the head of the list is cancelled; the new task is appended behind it.
        if(tasks.size()>0)tasks.get(0).cancel(true);
        BackupTask newTask = new BackupTask("backup", backupFolder);
        tasks.add(newTask);
        newTask.executeOnExecutor(executor, this);
        return true;
    }
    /**
     * Same start-up as googleBackup with the type "restore"; doInBackground treats any type other
     * than "backup" as a restore.
     */
    public boolean googleRestore(String account, String backupFolder,
                                 DriveServiceHelper driveResourceClient){
        mProcessWorking = true;
        if (Looper.myLooper() == null) Looper.prepare();
        mBackupFolderUser = account;
        mBackupUserMisMatch = false;
        mDriveResourceClient = driveResourceClient;
        if(tasks.size()>0)tasks.get(0).cancel(true);
        BackupTask newTask = new BackupTask("restore", backupFolder);
        tasks.add(newTask);
        newTask.executeOnExecutor(executor, this);
        return true;
    }

    /**
     * True from a start call until the task's onPostExecute or onCancelled runs.
     */
    public boolean isProcessWorking() {
        return mProcessWorking;
    }

    /**
     * Cancels the head task with interruption, removes its notification and drops it from the
     * list; returns false when no task is held. The interrupt makes a sleeping waitTillActive
     * throw. AsyncTask then calls onCancelled rather than onPostExecute.
     */
    public boolean cancelDownload() {
        BackupTask myTask = tasks.isEmpty() ? null : tasks.get(0);
        if (myTask == null)
            return false;
        clearNotification(myTask.getUid());
        myTask.cancel(true);
        tasks.remove(myTask);

        return true;
    }

    /**
     * Every broadcast in this class uses INTENT_ACTION_BACKUP and is told apart by the ACTION
     * extra. Any type other than "backup" is announced as a restore.
     */
    private void sendProcessStarted(String taskType) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        if (taskType.equals("backup")) {
            broadCastIntent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.BACKUP_STARTED);
        } else {
            broadCastIntent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.RESTORE_STARTED);
        }
        sendBroadcast(broadCastIntent);
    }

    private void sendProcessEnded(String taskType) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        if (taskType.equals("backup")) {
            broadCastIntent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.BACKUP_ENDED);
        } else {
            broadCastIntent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.RESTORE_ENDED);
        }
        sendBroadcast(broadCastIntent);
    }

    /**
     * The percentage is rounded to a whole number, e.g. 51.4f is sent as 51, with the task type
     * under OBJECT_TYPE.
     */
    private void sendProgress(String taskType, float progress) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        broadCastIntent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_PROGRESS);
        broadCastIntent.putExtra(SwedebeatApp.OBJECT_TYPE, taskType);
        broadCastIntent.putExtra(SwedebeatApp.EXTRA_PROGRESS, Math.round(progress));
        sendBroadcast(broadCastIntent);
    }



    private void sendErrorMessage(String error) {
        Intent i = new Intent();
        i.setAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        i.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_ERROR);
        i.putExtra(SwedebeatApp.EXTRA_ERROR, error);
        sendBroadcast(i);
    }
    /**
     * Carries the text under EXTRA_ERROR, like sendErrorMessage; only the ACTION value marks it as
     * a status line.
     */
    private void sendStatusMessage(String message) {
        Intent i = new Intent();
        i.setAction(SwedebeatApp.INTENT_ACTION_BACKUP);
        i.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_MESSAGE);
        i.putExtra(SwedebeatApp.EXTRA_ERROR, message);
        sendBroadcast(i);
    }

    /**
     * Cancels every held task with interruption, removes each notification and empties the list.
     * Failures are only printed.
     */
    private void cancelAllDownloads() {
        try {
            for (BackupTask asyncTask : tasks) {
                clearNotification(asyncTask.getUid());
                asyncTask.cancel(true);
            }
            tasks.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getDateTimeString() {
        GregorianCalendar now = new GregorianCalendar();
        return mDateTimeFormat.format(now.getTime());
    }

    /**
     * Removes the notification posted under that id; errors are only printed.
     */
    private void clearNotification(int cncl) {
        NotificationManager nMgr;
        try {
            nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nMgr.cancel(cncl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the user removes the app's task, every running backup or restore is cancelled along
     * with its notification.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelAllDownloads();
        super.onTaskRemoved(rootIntent);
    }

    private DriveServiceHelper getDriveClient() {
        return mDriveClient;
    }

    private DriveServiceHelper getDriveResourceClient() {
        return mDriveResourceClient;
    }

    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets a download report to a caller. When null is passed, as everywhere in doInBackground,
     * success or failure clears mBackupworking instead.
     */
    private abstract class SaveFileCallback {
        public abstract void onSuccess(String fileName);

        public abstract void onError(Exception exception);
    }

    /**
     * Guesses a MIME type from a path's extension and falls back to generic binary. The platform
     * helper is tried first, then the text after the last dot. A lookup only happens in the
     * empty-extension branch, on the last three characters, or later on the last four characters.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // With no dot, lastIndexOf returns -1, so substring(0) takes the whole string as the
        // extension.
        if (extension == null || extension.equals("")) {
            extension = url.substring(url.lastIndexOf(".") + 1);
        }
        // An extension found so far skips this branch; only an empty one, e.g. a path ending in a
        // dot, falls back to the last three characters.
        if (extension != null && !extension.equals("")) {
        } else {
            extension = url.substring(url.length() - 3);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // Looks up the last four characters, e.g. "flac" for "a/song.flac". For a three-letter
        // extension those four characters include the dot.
        if (type == null || type.equals("")) {
            extension = url.substring(url.length() - 4);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null || type.equals("")) type = "application/octet-stream";
        return type;

    }

    /**
     * Walks the folder depth-first, adding one item per file or subfolder to the given list and
     * returning that same list. Each path is the absolute path with parentPath removed. E.g. with
     * parentPath /m/Swedebeat, the file /m/Swedebeat/pl1/a.mp3 gives path /pl1/a.mp3 and parent
     * pl1. Every entry's length, directories included, is added to mBackupFolderSize.
     */
    private List<BackupItem> getBackupItems(String parentPath, File file, List<BackupItem> allBackupItems) {
        File[] fList = file.listFiles();
        List<BackupItem> backupItemList = allBackupItems;
        for (File fileEntry : fList) {
            if (fileEntry.isFile()) {
                Log.d("Files", "FileName:" + fileEntry.getName());
                mBackupFolderSize = mBackupFolderSize + fileEntry.length();

                backupItemList.add(new BackupItem("file", fileEntry.getName(), file.getName(),
                        fileEntry.getAbsolutePath().replace(parentPath, ""), fileEntry.length()));
            } else {
                backupItemList.add(new BackupItem("folder", fileEntry.getName(), file.getName(),
                        fileEntry.getAbsolutePath().replace(parentPath, ""), fileEntry.length()));

                mBackupFolderSize = mBackupFolderSize + fileEntry.length();
                // The recursive call returns the same list, so reassigning keeps all entries in
                // one list.
                backupItemList = getBackupItems(parentPath, fileEntry, backupItemList);
            }
        }
        return backupItemList;
    }

    /**
     * Builds the manifest {"BackupItem":[...]} with one object per item. Because putOpt is used,
     * any field whose value is null is left out.
     */
    private String getBackupItemFile(List<BackupItem> allBackupItems) {
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        for (BackupItem bi : allBackupItems) {
            JSONObject jItemObject = new JSONObject();

            AddToJSONObject(jItemObject, "type", bi.type);
            AddToJSONObject(jItemObject, "name", bi.name);
            AddToJSONObject(jItemObject, "parent", bi.parent);
            AddToJSONObject(jItemObject, "path", bi.path);
            AddToJSONObject(jItemObject, "size", bi.size);
            AddToJSONObject(jItemObject, "ext", bi.ext);
            AddToJSONObject(jItemObject, "googleId", bi.googleId);
            jArray.put(jItemObject);
        }
        AddToJSONObject(jObject, "BackupItem", jArray);
        return jObject.toString();
    }

    /**
     * Serialises every playlist, with its items and mixpoints, into {"PlayLists":[...]}. Paths
     * under parentPath are stored relative to it. A song or album cover elsewhere is stored by
     * bare file name and added to allBackupItems as an external item with its full path. Its
     * length is also added to mBackupFolderSize.
     */
    private String MakeBdbBackup(String parentPath, List<BackupItem> allBackupItems) {
        // Keeps the database singleton in the service field as well as using it here.
        db = PlaylistsDatabase.getInstance();
        List<Playlist> playlists = db.getAllPlaylists();
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        for (Playlist list : playlists) {
            JSONObject jItemObject = new JSONObject();

            AddToJSONObject(jItemObject, "name", list.getName());
            AddToJSONObject(jItemObject, "type", list.getType());

            // A playlist with no cover gets an empty "path" entry and no "cover" key.
            if (list.getCover() == null) {
                AddToJSONObject(jItemObject, "path", "");
            } else {
                AddToJSONObject(jItemObject, "cover", list.getCover().replace(parentPath, ""));
            }
            AddToJSONObject(jItemObject, "sub_id", list.getSub_id());
            AddToJSONObject(jItemObject, "flatIcon_id", list.getFlatIcon_id());

            JSONArray jArray2 = new JSONArray();
            for (PlaylistItem item : list.getPlaylistItems()) {
                JSONObject jItemObject2 = new JSONObject();
                AddToJSONObject(jItemObject2, "customBpm", item.getCustomBpm());
                AddToJSONObject(jItemObject2, "trimStartSamples", item.getTrimStartSamples());
                AddToJSONObject(jItemObject2, "trimEndSamples", item.getTrimEndSamples());

                AddToJSONObject(jItemObject2, "reference", item.getSong().reference);
                AddToJSONObject(jItemObject2, "name", item.getSong().name);
                if (item.getSong().path == null) {
                    AddToJSONObject(jItemObject2, "path", "");
                } else {
                    // replace removes every occurrence of parentPath, e.g. /m/Swedebeat/pl1/a.mp3
                    // becomes /pl1/a.mp3.
                    if (item.getSong().path.contains(parentPath)) {
                        AddToJSONObject(jItemObject2, "path", item.getSong().path.replace(parentPath, ""));
                    } else {
                        // An external song is stored under its file name alone, e.g.
                        // /sdcard/Download/x.mp3 as x.mp3. Its full path goes into the new item,
                        // so the upload loop can read it.
                        File fileEntry = new File(item.getSong().path);
                        mBackupFolderSize += fileEntry.length();

                        allBackupItems.add(new BackupItem("file", fileEntry.getName(), "", fileEntry.getName(),
                                fileEntry.length(), fileEntry.getAbsolutePath()));
                        AddToJSONObject(jItemObject2, "path", fileEntry.getName());
                    }

                }
                AddToJSONObject(jItemObject2, "bpm", item.getSong().bpm);
                AddToJSONObject(jItemObject2, "type", item.getSong().type);
                if (item.getSong().albumCover == null) {
                    AddToJSONObject(jItemObject2, "albumCover", "");
                } else {
                    if (item.getSong().albumCover.contains(parentPath)) {
                        AddToJSONObject(jItemObject2, "albumCover", item.getSong().albumCover.replace(parentPath, ""));
                    } else {
                        // Album covers outside parentPath are handled the same way as external
                        // songs.
                        File fileEntry = new File(item.getSong().albumCover);
                        mBackupFolderSize += fileEntry.length();

                        allBackupItems.add(new BackupItem("file", fileEntry.getName(), "", fileEntry.getName(),
                                fileEntry.length(), fileEntry.getAbsolutePath()));
                        AddToJSONObject(jItemObject2, "albumCover", fileEntry.getName());
                    }
                }
                AddToJSONObject(jItemObject2, "playlist", item.getSong().playlist);
                AddToJSONObject(jItemObject2, "artist", item.getSong().artist);
                AddToJSONObject(jItemObject2, "index", item.getSong().index);
                AddToJSONObject(jItemObject2, "id", item.getSong().id);
                AddToJSONObject(jItemObject2, "length", item.getSong().length);
                AddToJSONObject(jItemObject2, "encoderDelay", item.getSong().encoderDelay);
                AddToJSONObject(jItemObject2, "encoderPadding", item.getSong().encoderPadding);
                AddToJSONObject(jItemObject2, "sub_id", item.getSong().sub_id);
                AddToJSONObject(jItemObject2, "flatIcon_id", item.getSong().flatIcon_id);
                jArray2.put(jItemObject2);
            }
            AddToJSONObject(jItemObject, "playlistItems", jArray2);

            JSONArray jArray3 = new JSONArray();
            for (Mixpoint mixpoint : list.getMixpoints().values()) {
                JSONObject jItemObject3 = new JSONObject();

                AddToJSONObject(jItemObject3, "playlistName", mixpoint.playlistName());
                // Mixpoint paths are shortened by the same rule, but no backup item is added for
                // them here.
                if (mixpoint.outSongPath().contains(parentPath)) {
                    AddToJSONObject(jItemObject3, "outSongPath", mixpoint.outSongPath().replace(parentPath, ""));
                } else {
                    AddToJSONObject(jItemObject3, "outSongPath", new File(mixpoint.outSongPath()).getName());
                }
                if (mixpoint.inSongPath().contains(parentPath)) {
                    AddToJSONObject(jItemObject3, "inSongPath", mixpoint.inSongPath().replace(parentPath, ""));
                } else {
                    AddToJSONObject(jItemObject3, "inSongPath", new File(mixpoint.inSongPath()).getName());
                }
                AddToJSONObject(jItemObject3, "outIndex", mixpoint.outIndex());
                AddToJSONObject(jItemObject3, "inIndex", mixpoint.inIndex());

                AddToJSONObject(jItemObject3, "durationSeconds", mixpoint.durationSeconds());
                AddToJSONObject(jItemObject3, "fadeOutEnd", mixpoint.fadeOutEnd());
                AddToJSONObject(jItemObject3, "fadeInStart", mixpoint.fadeInStart());
                AddToJSONObject(jItemObject3, "fadeOutEndVolume", mixpoint.fadeOutEndVolume());
                AddToJSONObject(jItemObject3, "fadeInStartVolume", mixpoint.fadeInStartVolume());
                jArray3.put(jItemObject3);
            }
            AddToJSONObject(jItemObject, "mixpoints", jArray3);
            // Each playlist is added as a string holding its JSON object, not as a nested object.
            jArray.put(jItemObject.toString());
        }
        AddToJSONObject(jObject, "PlayLists", jArray);
        return jObject.toString();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, so an entry such as
     * ../x that leads outside is rejected. The added separator stops /m/Swedebeat2/a from passing
     * for the base /m/Swedebeat. An IOException counts as outside.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * putOpt stores nothing when the key or value is null. A JSONException, e.g. from a NaN or
     * infinite double, is printed and that field skipped.
     */
    private void AddToJSONObject(JSONObject jObject, String a, Object o) {
        try {
            jObject.putOpt(a, o);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one Drive file by id. Either outcome decrements mPendingDeletes, and the callback
     * that brings it to zero or below clears mBackupworking. A failure message is stored without a
     * name prefix and surfaces once the wait ends.
     */
    public void deleteFolder(final String fileId) {
        getDriveResourceClient().deleteFile(fileId)
                .addOnSuccessListener(
                        aVoid -> {
                            if (--mPendingDeletes <= 0) mBackupworking = false;
                        })
                .addOnFailureListener(
                        e -> {
                            Log.e(TAG, "Unable to delete file", e);
                            mBackupException = e.getMessage();
                            if (--mPendingDeletes <= 0) mBackupworking = false;
                        });
    }

    /**
     * The child deletions are started here, and the last of them to end clears mBackupworking; an
     * empty folder clears it at once. A failure is recorded with the folder name prefixed.
     */
    public void deleteBackupFolder(final String folderName) {
        mBackupException = "";
        getDriveResourceClient().queryChildrenFolder(folderName)
                .addOnSuccessListener(
                        metadataBuffer -> {
                            // Set before the deletes start, so each callback counts down from this
                            // run's total.
                            mPendingDeletes = metadataBuffer.getFiles().size();
                            if (!metadataBuffer.getFiles().isEmpty()) {
                                for (com.google.api.services.drive.model.File fl : metadataBuffer.getFiles()) {
                                    // Each delete's callbacks count down mPendingDeletes and may
                                    // set mBackupException.
                                    deleteFolder(fl.getId());
                                }
                            } else {
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(executor,
                        e -> {
                            // This failure listener runs on the service's executor.
                            mBackupworking = false;
                            mBackupException = folderName + e.getMessage();
                            Log.e(TAG, "Error retrieving files", e);

                        });
    }

    /**
     * Creates the backup folder inside Drive's appDataFolder for the given owner. On success the
     * new id is kept in mBackupFolderId. On failure that id is nulled and the folder name plus
     * message becomes the error.
     */
    private void createFolder(final String folderName, final String owner) {
        mBackupException = "";
        getDriveResourceClient().createSubFolder(folderName, "appDataFolder", owner)
                .addOnSuccessListener(
                        driveFolder -> {
                            mBackupFolderId = driveFolder;
                            mBackupworking = false;
                        })
                .addOnFailureListener(
                        e -> {
                            mBackupworking = false;
                            mBackupFolderId = null;
                            mBackupException = folderName + e.getMessage();
                            Log.e(TAG, "Unable to create file", e);
                        });
    }

    /**
     * Finds the folder by name and updates the metadata of the first match with folderOwner. With
     * no match, the wait ends without an error.
     */
    private void updateFolder(final String folderName, final String folderOwner) {
        mBackupException = "";
        getDriveResourceClient().queryChildrenFolder(folderName)
                .addOnSuccessListener(
                        metadataBuffer -> {
                            if (!metadataBuffer.getFiles().isEmpty()) {
                                getDriveResourceClient().updateMetadata(metadataBuffer.getFiles().get(0), folderOwner)
                                        .addOnSuccessListener(
                                                updFileMatadata -> {
                                                    mBackupworking = false;
                                                })
                                        .addOnFailureListener(
                                                e -> {
                                                    Log.e(TAG, "Unable to update folder", e);
                                                    mBackupworking = false;
                                                    mBackupException = e.getMessage();
                                                });
                            } else {
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            mBackupworking = false;
                            mBackupException = folderName + e.getMessage();
                            Log.e(TAG, "Error uploading files", e);
                        });
    }

    /**
     * Uploads msg as a plain-text file named fileName into the first folder named
     * mBackupFolderName. If no such folder is found, the wait ends with no error and nothing
     * uploaded.
     */
    private void uploadFileContent(final String fileName, final String msg) {
        mBackupException = "";
        getDriveResourceClient().queryChildrenFolder(mBackupFolderName)
                .addOnSuccessListener(
                        metadataBuffer -> {
                            if (!metadataBuffer.getFiles().isEmpty()) {
                                // ByteArrayContent.fromString encodes the string as UTF-8 bytes.
                                ByteArrayContent content = ByteArrayContent.fromString("text/plain", msg);
                                getDriveResourceClient().createContentFile(fileName, metadataBuffer.getFiles().get(0).getId(), mBackupFolderUser, content)
                                        .addOnSuccessListener(
                                                driveFileCreated -> {
                                                    mBackupworking = false;
                                                })
                                        .addOnFailureListener(
                                                e -> {
                                                    Log.e(TAG, "Unable to create file" + String.valueOf(e));
                                                    mBackupworking = false;
                                                    mBackupException = fileName + ":" + String.valueOf(e);
                                                });
                            } else {
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            mBackupworking = false;
                            mBackupException = fileName + e.getMessage();
                            Log.e(TAG, "Error uploading files", e);
                        });
    }

    /**
     * Streams a local file into the first folder named mBackupFolderName under the item's name,
     * with the guessed MIME type. With no folder found, the wait ends and nothing is uploaded.
     */
    private void uploadFile(final BackupItem fileName, final String mime, final java.io.File file) {
        getDriveResourceClient().queryChildrenFolder(mBackupFolderName)
                .addOnSuccessListener(
                        metadataBuffer -> {
                            if (!metadataBuffer.getFiles().isEmpty()) {
                                FileContent content = new FileContent(mime, file.getAbsoluteFile());
                                getDriveResourceClient().createContentFile(fileName.name, metadataBuffer.getFiles().get(0).getId(), mBackupFolderUser, content)
                                        .addOnSuccessListener(
                                                driveFileCreated -> {
                                                    mBackupworking = false;
                                                    // The Drive id is stored on the item itself, so the
                                                    // manifest written after the upload loop records it.
                                                    fileName.googleId = driveFileCreated;
                                                })
                                        .addOnFailureListener(
                                                e -> {
                                                    Log.e(TAG, "Unable to create file" + String.valueOf(e));
                                                    mBackupworking = false;
                                                    mBackupException = fileName.name + ":" + String.valueOf(e);
                                                });
                            } else {
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            mBackupworking = false;
                            mBackupException = fileName.name + e.getMessage();
                            Log.e(TAG, "Error uploading files", e);
                        });
    }

    /**
     * Looks up files named fileItem1 for the current account and downloads each accepted one into
     * pathItem. A fileSize of 0 accepts any size. An empty result stores a backup_missing error.
     */
    private void retrieveContentsAndSave(final String fileItem1, final String pathItem,
                                         final SaveFileCallback myCallback, final Long fileSize) {
        mBackupException = "";
        getDriveResourceClient().queryFiles(fileItem1, mBackupFolderUser)
                .addOnSuccessListener(
                        metadataBuffer -> {
                            if (!metadataBuffer.getFiles().isEmpty()) {
                                boolean matched = false;
                                for (com.google.api.services.drive.model.File fl : metadataBuffer.getFiles()) {
                                    // A Drive file is accepted only if it has the same name, the
                                    // owner property equals the uppercased literal, and ownerUser
                                    // equals the current account. When fileSize is not 0, the size
                                    // must also match. Every match is downloaded to the same local
                                    // name. With no match the backup is another account's.
                                    if (fl.getName().equals(fileItem1) &&
                                            fl.getProperties() != null &&
                                            fl.getProperties().containsKey("owner") &&
                                            "swedebeat".toUpperCase().equals(fl.getProperties().get("owner")) &&
                                            fl.getProperties().containsKey("ownerUser") &&
                                            mBackupFolderUser.equals(fl.getProperties().get("ownerUser")) &&
                                            (fileSize.equals(0L) || fl.getSize().equals(fileSize))) {
                                        matched = true;
                                        retrieveContentsAndSave(fl.getId(), fileItem1, pathItem, myCallback);
                                    }
                                }
                                // No result passed the checks: the wait ends with no error, and
                                // the caller reads mBackupUserMisMatch.
                                if (!matched) {
                                    mBackupUserMisMatch = true;
                                    mBackupworking = false;
                                }
                            } else {
                                mBackupException = fileItem1 + ": " + getString(R.string.backup_missing);
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            Log.e(TAG, "Unable to read contents", e);
                            if (myCallback != null) {
                                myCallback.onError(e);
                            } else {
                                mBackupworking = false;
                                mBackupException = fileItem1 + e.getMessage();
                            }
                        });
    }

    /**
     * Downloads a Drive file by id into pathItem under the given name. With no callback it ends
     * the wait in waitTillActive instead of notifying.
     */
    private void retrieveContentsAndSave(final String fileItem, final String fileItem1, final String pathItem,
                                         final SaveFileCallback myCallback) {
        // Writes to java.io.File(pathItem, fileItem1), so the local file takes the backup name,
        // not the Drive id.
        getDriveResourceClient().readFile(fileItem, new java.io.File(pathItem, fileItem1))
                .addOnSuccessListener(
                        fileoutPut -> {
                            if (myCallback != null) {
                                myCallback.onSuccess(fileItem1);
                            } else {
                                mBackupworking = false;
                            }
                        })
                .addOnFailureListener(
                        e -> {
                            Log.e(TAG, "Unable to read contents", e);
                            if (myCallback != null) {
                                myCallback.onError(e);
                            } else {
                                mBackupworking = false;
                                mBackupException = fileItem1 + e.getMessage();
                            }
                        });
    }

    /**
     * Runs one backup or restore. The Context passed at start is not read. Progress values are
     * float percentages. The result is 1 on success and 0 after a caught failure or an account
     * mismatch.
     */
    @SuppressWarnings({"WeakerAccess", "StatementWithEmptyBody", "ResultOfMethodCallIgnored"})
    class BackupTask extends AsyncTask<Context, Float, Integer> {
        private PendingIntent pendingIntent;
        private NotificationCompat.Builder notificationBuilder;
        // Random notification id chosen in onPreExecute; cancelDownload and onCancelled remove the
        // notification by it.
        private int uid;
        private String taskType;
        // Absolute path of the app music folder, without a trailing separator.
        private String parentPath;
        // System music folder with a trailing slash, unlike parentPath; restore compares pathItem
        // against each form as stored.
        private String parentPathMusic;

        // Resets the service-wide size counters and sets mBackupFolderName, state that every task
        // shares. Also creates the app music folder if it is missing.
        public BackupTask(String taskType, String backupFolder) {
            mBackupFolderSize = 0;
            mBackupFolderSizeUpd = 0;

            mBackupFolderName = backupFolder;
            this.taskType = taskType;
            java.io.File musicDir = Utils.getMusicFolder(context);
            if (!musicDir.exists()) {
                musicDir.mkdirs();
            }
            parentPath = musicDir.getAbsolutePath();
            parentPathMusic = Utils.getMusicFolderSystem(context) + "/";
        }

        public int getUid() {
            return uid;
        }

        public String getTaskType() {
            return taskType;
        }

        // Runs on the main thread before doInBackground. It announces the start and posts an
        // ongoing notification whose tap opens MainActivity.
        @Override
        protected void onPreExecute() {
            sendProcessStarted(taskType);
            if (Looper.myLooper() == null) Looper.prepare();
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            Log.d(TAG, "PendingIntent: " + pendingIntent);
            String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Utils.createNotificationChannel(BackupService.this) : "";
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.notif_download)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.notif_playing_title))
                    .setContentText(taskType.equals("backup") ? getString(R.string.notif_backup_uploading) : getString(R.string.notif_backup_restoring))
                    .setTicker(taskType.equals("backup") ? getString(R.string.notif_backup_uploading) : getString(R.string.notif_backup_restoring));

            // A random id from 0 to 100000, inclusive. The progress, error and completion
            // notifications of this task all use it.
            uid = Math.round((float) Math.random() * 100000.0F);
            NotificationManager nMgr;
            try {
                nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                nMgr.notify(uid, notificationBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(Context... c) {
            try {
                if (taskType.equals("backup")) {
                    // Leftover local copies from an earlier run are removed first; this branch
                    // builds both JSON documents in memory.
                    Utils.deleteFile(new java.io.File(parentPath, "backupfiles.json"));
                    Utils.deleteFile(new java.io.File(parentPath, "dbbackup.json"));

                    publishProgress(1f);
                    sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + "1" + "%");

                    // The flag is raised before the Drive call starts, because its listener may
                    // clear it before waitTillActive starts polling. Raising it afterwards could
                    // overwrite that signal and leave the wait spinning.
                    mBackupworking = true;
                    // Deletes, one by one, each file that queryChildrenFolder returns for the
                    // folder name.
                    deleteBackupFolder(mBackupFolderName);
                    waitTillActive();
                    publishProgress(2f);
                    sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + "2" + "%");

                    mBackupworking = true;
                    createFolder(mBackupFolderName, mBackupFolderUser);
                    waitTillActive();
                    publishProgress(3f);
                    sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + "3" + "%");
                    // The scan also fills mBackupFolderSize, which the progress formula below
                    // divides by.
                    List<BackupItem> allBackupItems = getBackupItems(parentPath, Utils.getMusicFolder(context), new ArrayList<BackupItem>());
                    publishProgress(4f);
                    sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + "4" + "%");
                    // Must run before the upload loop. Songs and covers stored outside parentPath
                    // are appended to allBackupItems here as external items, so they get uploaded
                    // too.
                    String szDbJson = MakeBdbBackup(parentPath, allBackupItems);
                    // No flag is raised here: the previous waitTillActive left mBackupworking
                    // true.
                    uploadFileContent("dbbackup.json", szDbJson);
                    waitTillActive();

                    // Folders and nameless items are not uploaded, but their sizes still count
                    // toward progress.
                    for (BackupItem backupItem : allBackupItems) {
                        mBackupworking = true;
                        if (backupItem.type.equals("file") && backupItem.name != null && !backupItem.name.equals("")) {
                            if (backupItem.ext) {
                                // External items are read from their full original path; others
                                // from parentPath plus the relative path.
                                uploadFile(backupItem, getMimeType(backupItem.pathFull), new java.io.File(backupItem.pathFull));
                            } else {
                                uploadFile(backupItem, getMimeType(parentPath + backupItem.path), new java.io.File(parentPath, backupItem.path));
                            }
                            waitTillActive();
                            Log.e(TAG, "doInBackground Uploaded: " + allBackupItems.size() + "/" + allBackupItems.indexOf(backupItem) + " : " + backupItem.name + " : " + backupItem.googleId);
                        }

                        // Progress runs from 5 to 97: done over total, times 92, plus 5. E.g.
                        // 1,048,576 of 2,097,152 bytes gives 512 / 1024 * 92 + 5 = 51. With a
                        // total of 0 the quotient is NaN, and Math.round reports 0.
                        mBackupFolderSizeUpd = mBackupFolderSizeUpd + backupItem.size;
                        float doneKiB = mBackupFolderSizeUpd;
                        doneKiB = doneKiB / 1024f;
                        float totalKiB = mBackupFolderSize;
                        totalKiB = totalKiB / 1024f;
                        float percentage = doneKiB / totalKiB * 92 + 5;

                        sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + Math.round(percentage) + "%");
                        publishProgress(percentage);
                    }
                    mBackupworking = true;
                    // The manifest goes up last, after every upload has set its item's googleId.
                    uploadFileContent("backupfiles.json", getBackupItemFile(allBackupItems));
                    waitTillActive();
                    // 99 is not below the cutoff in onProgressUpdate, so it changes nothing;
                    // onPostExecute shows completion.
                    publishProgress(99f);
                    sendStatusMessage(getString(R.string.notif_backup_uploading_text) + ": " + "100" + "%");
                } else {
                    publishProgress(1f);
                    sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + "1" + "%");

                    mBackupworking = true;
                    // This first download only checks ownership: it sets mBackupUserMisMatch when
                    // no Drive copy carries this account's properties. Nothing local has been
                    // deleted yet.
                    retrieveContentsAndSave("backupfiles.json", parentPath, null, 0L);
                    waitTillActive();
                    if (mBackupUserMisMatch) {
                        sendErrorMessage(getString(R.string.notif_backup_mismatch));
                        notificationBuilder.setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.notif_download1)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setOngoing(false)
                                .setContentTitle(getString(R.string.notif_playing_title))
                                .setContentText(getString(R.string.video_error_title))
                                .setTicker(getString(R.string.notif_backup_mismatch));

                        try {
                            NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                            nMgr.notify(uid, notificationBuilder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returns before any local data is touched. With 0, onPostExecute shows no
                        // completion notification.
                        return 0;
                    }
                    // Wipes the app music folder, including the manifest just fetched, and clears
                    // the database. That is why the manifest is downloaded again below.
                    Utils.deleteRecursive(new java.io.File(parentPath));
                    PlaylistsDatabase.getInstance().cleanBeforeRestore();
                    new java.io.File(parentPath).mkdir();

                    publishProgress(2f);
                    sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + "2" + "%");

                    mBackupworking = true;
                    retrieveContentsAndSave("backupfiles.json", parentPath, null, 0L);
                    waitTillActive();
                    List<BackupItem> allBackupItems = BackupItem.parseJsonObject(new java.io.File(parentPath, "backupfiles.json"));
                    publishProgress(3f);
                    sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + "3" + "%");

                    mBackupworking = true;
                    retrieveContentsAndSave("dbbackup.json", parentPath, null, 0L);
                    waitTillActive();
                    // Builds the playlists in memory from the dump; they reach the database only
                    // after the files are downloaded.
                    List<Playlist> newPlaylists = Playlist.parseJsonObject(new java.io.File(parentPath, "dbbackup.json"), allBackupItems, parentPath, parentPathMusic);
                    publishProgress(5f);
                    sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + "5" + "%");

                    // Restore totals come from the manifest sizes, summed before the loop so every
                    // step can compute a percentage.
                    if (allBackupItems != null && allBackupItems.size() > 0) {
                        for (BackupItem item : allBackupItems) {
                            mBackupFolderSize = mBackupFolderSize + item.size;
                        }
                        for (BackupItem backupItem : allBackupItems) {
                            if (backupItem.type.equals("file")) {
                                // The directory part of the target: the item's path with its name
                                // and both base paths removed, prefixed by the base. E.g. a
                                // non-external path /pl1/a.mp3 named a.mp3 gives parentPath +
                                // "/pl1/". An external item whose path is just its name gives
                                // parentPathMusic itself.
                                final String pathItem;
                                if (backupItem.ext) {
                                    pathItem = parentPathMusic + backupItem.path.
                                            replace(backupItem.name, "").replace(parentPath, "")
                                            .replace(parentPathMusic, "");
                                } else {
                                    pathItem = parentPath + backupItem.path.
                                            replace(backupItem.name, "").replace(parentPath, "")
                                            .replace(parentPathMusic, "");
                                }
                                java.io.File baseDir = new java.io.File(backupItem.ext ? parentPathMusic : parentPath);
                                // Entries whose target resolves outside the chosen base are
                                // skipped, not written.
                                if (backupItem.name != null && isWithinFolder(baseDir, new java.io.File(pathItem, backupItem.name))) {
                                    // Only subfolders are created here. parentPath was recreated
                                    // above, and parentPathMusic is left as found.
                                    if (!pathItem.equals("") && !pathItem.equals(parentPath) && !pathItem.equals(parentPathMusic)) {
                                        java.io.File myParent = new java.io.File(pathItem);
                                        if (!myParent.exists()) myParent.mkdirs();
                                    }

                                    mBackupworking = true;
                                    Log.e(TAG, getString(R.string.notif_backup_downloaing_text) + ": " + allBackupItems.size() + "/" + allBackupItems.indexOf(backupItem) + " : " + backupItem.name + " : " + backupItem.googleId);

                                    // Items with a recorded Drive id are fetched by id. Without
                                    // one, the file is found by name, with the manifest size as a
                                    // filter.
                                    if (backupItem.googleId == null || backupItem.googleId.equals("")) {
                                        retrieveContentsAndSave(backupItem.name, pathItem, null, backupItem.size);
                                    } else {
                                        retrieveContentsAndSave(backupItem.googleId, backupItem.name, pathItem, null);
                                    }
                                    waitTillActive();
                                } else {
                                    Log.e(TAG, "Skipping backup item outside target folder: " + backupItem.name);
                                }
                            }
                            // Folders and skipped items still advance the counter. Progress here
                            // spans 5 to 90: done over total, times 85, plus 5. E.g. half done
                            // gives 47.5, shown as 48.
                            mBackupFolderSizeUpd = mBackupFolderSizeUpd + backupItem.size;

                            float doneKiB = mBackupFolderSizeUpd;
                            doneKiB = doneKiB / 1024f;
                            float totalKiB = mBackupFolderSize;
                            totalKiB = totalKiB / 1024f;
                            float percentage = doneKiB / totalKiB * 85 + 5;

                            sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + Math.round(percentage) + "%");
                            publishProgress(percentage);
                        }
                    }

                    // Each playlist moves progress from 90 toward 99: nlCount over count, times 9,
                    // plus 90. With 3 playlists that is 93, 96 and 99, and the 99 step falls at
                    // the onProgressUpdate cutoff. A failed add is only logged.
                    try {
                        int nlCount = 1;
                        for (Playlist nl : newPlaylists) {
                            if (!PlaylistsDatabase.getInstance().addPlaylist(nl)) {
                                Log.d(TAG, "Failed database adding playlist:" + nl.getName());
                            }
                            float percentage = (float) nlCount / (float) newPlaylists.size() * 9 + 90;
                            publishProgress(percentage);
                            sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + String.valueOf(Math.round(percentage)) + "%");
                            nlCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendStatusMessage(getString(R.string.notif_backup_downloaing_text) + ": " + "100" + "%");
                    // The downloaded manifest and dump are removed from the restored folder.
                    Utils.deleteFile(new java.io.File(parentPath, "backupfiles.json"));
                    Utils.deleteFile(new java.io.File(parentPath, "dbbackup.json"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorMessage(e.getMessage());
                notificationBuilder.setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.notif_download1)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentTitle(getString(R.string.notif_playing_title))
                        .setContentText(getString(R.string.video_error_title) + " " + e.getMessage())
                        .setTicker(e.getMessage());

                try {
                    NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    nMgr.notify(uid, notificationBuilder.build());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return 0;
            }
            return 1;
        }

        // Blocks until the pending Drive callback clears mBackupworking, then rethrows any reported error
        private void waitTillActive() throws Exception {
            // Polls every 10 ms. The listeners that clear the flag run off this blocked thread.
            while (mBackupworking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // A cancel interrupts the task; it stops here.
                    throw e;
                }
            }
            // Any stored error clears the flag, is broadcast, and is thrown to doInBackground's
            // catch.
            if (!mBackupException.equals("")) {
                mBackupworking = false;
                sendErrorMessage(mBackupException);
                throw new Exception(mBackupException);
            }
            // Leaves the flag raised, so the next Drive call may start without raising it first,
            // as the dbbackup.json upload does.
            mBackupworking = true;
        }

        // Runs on the main thread for each publishProgress. Values of 99 or more are ignored, so
        // the final steps neither move the bar nor send a progress broadcast.
        @Override
        protected void onProgressUpdate(Float... values) {
            if (values[0] < 99f) {
                notificationBuilder.setProgress(100, Math.round(values[0]), false);
                sendProgress(getTaskType(), values[0]);
                NotificationManager nMgr;
                try {
                    nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    nMgr.notify(uid, notificationBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // AsyncTask calls this only when the task was not cancelled.
        @Override
        protected void onPostExecute(Integer result) {


            // Only a result of 1 shows the completion notification and the end broadcast.
            // mProcessWorking is cleared either way.
            if (result == 1) {

                notificationBuilder.setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.notif_download4)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentTitle(getString(R.string.notif_playing_title))
                        .setContentText(taskType.equals("backup") ? getString(R.string.notif_backup_uploaded) : getString(R.string.notif_backup_restored))
                        .setTicker(taskType.equals("backup") ? getString(R.string.notif_backup_uploaded) : getString(R.string.notif_backup_restored));

                try {
                    NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    nMgr.notify(uid, notificationBuilder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendProcessEnded(taskType);
            }

            mProcessWorking = false;
        }

        // AsyncTask calls this instead of onPostExecute once cancel was requested, even if
        // doInBackground ran to its end. It removes the task's notification, including any error
        // notification from the catch, and announces the end.
        @Override
        protected void onCancelled() {
            Log.d(TAG, "Cancel notification");
            try {
                NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                nMgr.cancel(uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mProcessWorking = false;
            sendProcessEnded(taskType);
        }
    }
}
