/*
 * Runs playlist publishing as a bound Android service. publishPlaylist queues one AsyncTask per
 * playlist on a single-thread executor, so publishes run one after another. Each task mixes the
 * playlist's songs into one MP3 with FFmpegKit, or copies the only song, then uploads the file to
 * an S3-compatible bucket through TransferUtility and registers it with PublishProvider. The
 * background thread and the mix and upload steps hand off through a volatile flag that
 * waitTillActive polls, and errors come back through the shared mProcessException string.
 * Progress, errors and completion go out as INTENT_ACTION_PUBLISH broadcasts and as one
 * notification whose id every task shares.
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

import androidx.core.app.NotificationCompat;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.dataproviders.PublishProvider;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.util.Crypter;
import se.welriro.swedebeat.util.Utils;

import timber.log.Timber;

public class PublishService extends Service {
    private static final String TAG = PublishService.class.getName();
    /**
     * Set true by publishPlaylist and cleared when a task finishes, is cancelled or fails inside
     * waitTillActive; isProcessWorking exposes it to bound clients.
     */
    private boolean mProcessWorking = false;
    /**
     * Error text shared by all tasks. Empty means no error. The ffmpeg failure branch and the
     * upload onError callback write it, and waitTillActive and onPostExecute read it. Tasks run
     * one at a time on the executor, and doInBackground resets it to empty at its start.
     */
    private String mProcessException = "";

    public PublishService() {}
    /**
     * Notification id that every task posts under, so concurrent or successive publishes reuse one
     * notification slot. It is separate from the foreground notification id 1 used in onCreate.
     */
    private static final int UID = 3;

    /**
     * Handed to every client in onBind, so bound callers reach this same service instance through
     * getService.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Executor that runs the publish tasks
     */
    private Executor executor = Executors.newFixedThreadPool(1);

    /**
     * List with active downloads
     */
    private List<PublishTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Filled only on API 26 and later. Below that it stays empty and no foreground notification is
     * started.
     */
    private String channelId = "";

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O on. There the service creates the
        // channel and promotes itself to the foreground with a blank placeholder notification
        // under id 1. Any failure here is only printed, and the service keeps running as a
        // background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(this);
            NotificationChannel chan = new NotificationChannel(channelId,
                    getString(R.string.notif_playing_title), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                manager.createNotificationChannel(chan);
                Notification notification =
                        new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.notif_playing)
                                .setContentTitle("").setContentText("").build();
                startForeground(1, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Publish a playlist
     *
     * @param pl The playlist
     * @return false if the playlist is already being published
     */
    public boolean publishPlaylist(final Playlist pl) {
        // The flag is raised before the duplicate check, so a rejected call still leaves
        // isProcessWorking returning true.
        mProcessWorking = true;

        //If the thread has no Looper, prepare one
        if (Looper.myLooper() == null)
            Looper.prepare();

        // Duplicates are found by playlist name through getTaskFor, not by object identity.
        if (isDownloading(pl)) return false;

        PublishTask task = new PublishTask(pl);
        tasks.add(task);

        // The task receives the service as its Context argument, but doInBackground uses the
        // application context it stored in its constructor instead.
        task.executeOnExecutor(executor, PublishService.this);
        return true;
    }

    /**
     * Cancel a pending download
     *
     * @param pl The playlist
     * @return true if a task was cancelled
     */
    public boolean cancelDownload(Playlist pl) {
        // The notification is cleared before cancel(true), which interrupts the worker thread. The
        // sleep in waitTillActive then throws, and AsyncTask delivers onCancelled instead of
        // onPostExecute.
        PublishTask task = getTaskFor(pl);
        if (task == null) return false;
        clearNotification(task.getUid());
        task.cancel(true);
        tasks.remove(task);

        return true;
    }

    public boolean isProcessWorking() {
        return mProcessWorking;
    }

    /**
     * Check if the current playlist is being downloaded
     *
     * @param pl The playlist
     * @return true if a task exists for the playlist
     */
    private boolean isDownloading(Playlist pl) {
        return getTaskFor(pl) != null;
    }

    /**
     * Get the task for a specific download
     *
     * @param pl The playlist
     * @return Returns the associated downloadtask for the playlist.
     **/
    private PublishTask getTaskFor(Playlist pl) {
        // The list is a CopyOnWriteArrayList, so this loop walks a snapshot even while
        // onPostExecute removes finished tasks. A task whose playlist has a null name never
        // matches, and a null name passed in matches nothing.
        for (PublishTask task : tasks) {
            String name = task.getPlaylist().getName();
            if (name != null && name.equals(pl.getName())) return task;
        }
        return null;
    }

    /**
     * Send a broadcast that publishing has started
     *
     * @param pl The playlist
     */
    private void sendDownloadStarted(Playlist pl) {
        // Receivers tell playlists apart by OBJECT_REFERENCE, the playlist name, which is also the
        // key getTaskFor uses.
        Intent sendLevel = new Intent();
        sendLevel.setAction(SwedebeatApp.INTENT_ACTION_PUBLISH);
        sendLevel.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_DOWNLOAD_STARTED);
        sendLevel.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.getName());
        sendLevel.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.getFlatIcon_id());
        sendLevel.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        sendBroadcast(sendLevel);
    }

    /**
     * Update the download progress
     *
     * @param pl       The playlist
     * @param progress The current progress
     * @param message  The progress text
     */
    private void sendProgressUpdate(Playlist pl, float progress, String message) {
        Intent sendLevel = new Intent();
        sendLevel.setAction(SwedebeatApp.INTENT_ACTION_PUBLISH);
        sendLevel.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_PROGRESS);
        sendLevel.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.getName());
        sendLevel.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        sendLevel.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.getFlatIcon_id());
        // The float progress is rounded before sending. It runs on the internal 0 to 360 scale
        // described at onProgressUpdate, not 0 to 100.
        sendLevel.putExtra(SwedebeatApp.EXTRA_PROGRESS, Math.round(progress));
        sendLevel.putExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(sendLevel);
    }

    /**
     * If a error occures tell the world.
     *
     * @param pl    The playlist
     * @param error The errorcode.
     */
    private void sendErrorMessage(Playlist pl, int error) {
        Intent sendLevel = new Intent();
        sendLevel.setAction(SwedebeatApp.INTENT_ACTION_PUBLISH);
        sendLevel.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_ERROR);
        sendLevel.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.getName());
        sendLevel.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        sendLevel.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.getFlatIcon_id());
        sendLevel.putExtra(SwedebeatApp.EXTRA_ERROR, error);
        sendLevel.putExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE, "");
        // The shared notification is removed before the broadcast. Callers that want a failure
        // notification post it again afterwards, as the catch block in doInBackground does.
        clearNotification(UID);
        sendBroadcast(sendLevel);
    }

    /**
     * If a error occures tell the world.
     *
     * @param pl       The playlist
     * @param errormsg The error message.
     */
    private void sendErrorMessage(Playlist pl, String errormsg) {
        Intent sendLevel = new Intent();
        sendLevel.setAction(SwedebeatApp.INTENT_ACTION_PUBLISH);
        sendLevel.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_ERROR);
        sendLevel.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.getName());
        sendLevel.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        sendLevel.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.getFlatIcon_id());
        sendLevel.putExtra(SwedebeatApp.EXTRA_ERROR_MESSAGE, errormsg);
        // Same order as the int overload: clear the notification, then broadcast. The message
        // travels in EXTRA_ERROR_MESSAGE, and no EXTRA_ERROR code is set.
        clearNotification(UID);
        sendBroadcast(sendLevel);
    }

    /**
     * Get the download progress
     *
     * @param pl A playlist
     * @return Current download progress for the playlist, 0 if it has no task.
     */
    public int getDownloadProgress(Playlist pl) {
        PublishTask task = getTaskFor(pl);
        if (task == null) return 0;

        // Reads playlist.progress rather than the values the task passes to publishProgress.
        return task.getProgress();
    }

    /**
     * Cancel all downloads
     */
    private void cancelAllDownloads() {
        try {
            // Runs over a snapshot of the copy-on-write list. clear() afterwards drops every
            // entry, including tasks that were already done.
            for (PublishTask task : tasks) {
                clearNotification(task.getUid());
                task.cancel(true);
            }
            tasks.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearNotification(int uid) {
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every task uses the same id, UID, so cancelling one id removes the notification of
        // whichever task posted last.
        n.cancel(uid);
    }

    /**
     * When the user closes the activity
     *
     * @param rootIntent The start intent for the removed activity
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user swipes the app away. All pending and running publishes are cancelled,
        // and their notifications are cleared.
        cancelAllDownloads();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Task that mixes, uploads and registers a playlist
     */
    class PublishTask extends AsyncTask<Context, Float, Integer> {
        /**
         * Cleaned up in onCancelled when it is non-null.
         */
        private File dest;
        private Context context;
        private Playlist playlist;
        /**
         * Zero until onPreExecute sets it to UID, so cancelling before that clears notification 0.
         */
        private int uid;

        private PendingIntent pendingIntent;
        private NotificationCompat.Builder notificationBuilder;

        private TransferObserver transferObserver;

        /**
         * Handshake flag between the background thread and the ffmpeg and upload callbacks. True
         * means a step is still busy. It is volatile so the polling loop in waitTillActive sees
         * writes from the transfer listener's thread.
         */
        private volatile boolean mProcessWorkingInner = false;
        /**
         * Records the current step, 1 for mixing, 2 for upload and 3 for storing.
         */
        private int mProcessStep = 0;

        /**
         * A value of -2 means no outcome yet. doInBackground returns early once it changes, and
         * onPostExecute turns -1, 0 and 3 into the matching broadcast and notification.
         */
        private int success = -2;

        public PublishTask(Playlist pl) {
            playlist = pl;
            context = getApplicationContext();
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public int getUid() {
            return uid;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the start broadcast and the first
            // notification go out before any background work.
            sendDownloadStarted(playlist);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Tapping the ongoing notification opens MainActivity in a new task.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            Log.d(TAG, "PendingIntent: " + pendingIntent);

            String chanId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Below O the channel id stays empty. NotificationCompat ignores the channel on
                // those versions.
                chanId = Utils.createNotificationChannel(PublishService.this);
            }

            notificationBuilder = new NotificationCompat.Builder(context, chanId)
                    .setSmallIcon(R.drawable.notif_play_publish)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            notificationBuilder.setContentTitle(getString(R.string.notif_publish_title));
            notificationBuilder.setContentText(
                    getString(R.string.notif_publishing_start, playlist.getName()));
            notificationBuilder.setTicker(
                    getString(R.string.notif_publishing_start, playlist.getName()));

            uid = UID;
            NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            n.notify(uid, notificationBuilder.build());

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Context... details) {
            try {
                mProcessWorkingInner = false;
                mProcessException = "";
                mProcessStep = 1;

                // Both File objects point at the same tmp folder under the music folder. Its
                // contents are wiped but the folder is kept, so leftovers from a previous publish
                // cannot mix into this one.
                File folder = new File(Utils.getMusicFolder(context).getAbsolutePath(), "tmp");
                if (!folder.exists()) folder.mkdirs();
                File pathFile = new File(Utils.getMusicFolder(context).getAbsolutePath(), "tmp");

                Utils.deleteRecursiveNotSelf(pathFile);

                // Non-alphanumeric characters are stripped, so a playlist named "My Mix #1" is
                // written as "MyMix1.mp3".
                playlist.publishName =
                        playlist.getName().replaceAll("[^a-zA-Z0-9]", "") + ".mp3";

                File finalPath = new File(pathFile, playlist.publishName);
                if (finalPath.exists()) Utils.deleteFile(finalPath);
                playlist.publishPath = finalPath.getAbsolutePath();

                //Mix with ffmpeg when there is more than one song
                if (playlist.getPlaylistItems().size() > 1) {
                    int i = 0;
                    String command = "-b:a 400k -vn -filter_complex ";

                    String map = "";
                    String output = " " + playlist.publishPath;
                    String inputs = "";
                    for (PlaylistItem item : playlist.getPlaylistItems()) {
                        // The extension is taken from the last path segment. "/music/song.flac"
                        // gives "/song.flac" and then ".flac", and a name with no dot falls back
                        // to ".mp3".
                        String ext = item.getSong().path.substring(item.getSong().path.lastIndexOf(File.separator));
                        if (ext.indexOf(".") == -1) ext = ".mp3";
                        else ext = ext.substring(ext.lastIndexOf("."));
                        // Each temp copy is named by its position, for example tmp/0.flac. ffmpeg
                        // inputs are therefore numbered in list order, which the [i:a] labels
                        // depend on.
                        item.getSong().pathTmp = pathFile.getAbsolutePath()+ File.separator + i + (ext.isEmpty() || ext.equals(".") || ext.contains("null") ? ".mp3" : ext);

                        Crypter.copy(item.getSong().path, item.getSong().pathTmp);

                        inputs += "-i " + item.getSong().pathTmp + " ";
                        command += "[" + i + ":a]";

                        if (item.isTrimmed()) {
                            // Trim points are converted from samples to seconds with two decimals.
                            // Locale.US keeps a decimal point instead of a comma, so a start equal
                            // to twice SAMPLE_RATE becomes "2.00".
                            command += "atrim=" + String.format(Locale.US, "%.2f", item.getTrimStartSamples() / (float) PlaylistItem.SAMPLE_RATE) + ":" + String.format(Locale.US, "%.2f", item.getTrimEndSamples() / (float) PlaylistItem.SAMPLE_RATE) + ",";
                        }

                        float scale;
                        if (item.getCustomBpm() == null || item.getCustomBpm() == 0) {
                            // Without a custom tempo, the song's bpm is divided by itself, giving
                            // 1 for any nonzero bpm, so atempo leaves the speed unchanged.
                            scale = (float) item.getSong().bpm / (float) item.getSong().bpm;
                        }else {
                            scale = (float) item.getCustomBpm() / (float) item.getSong().bpm;
                        }

                        // The ratio is floored at 0.5, with no upper cap. A custom bpm of 60 on a
                        // 128 bpm song gives 0.46875, which becomes 0.5. The float is widened to
                        // double by the ternary, so it prints as, for example, "1.0". Each stream
                        // is labelled with getIndexString(i).
                        command +=  "atempo=" + (scale < 0.5 ? 0.5 : scale) + "[" + getIndexString(i) + "];";
                        if (i < playlist.getPlaylistItems().size() - 1) {
                            // indexOf finds the first equal item, so curIndex equals i unless an
                            // equal item appears earlier in the list. Mixpoints are looked up by
                            // this index.
                            int curIndex = playlist.getPlaylistItems().indexOf(item);
                            // The first crossfade joins streams [a] and [b]. Each later one joins
                            // the previous result [cfi] with the next stream, so the fades chain
                            // left to right.
                            map += "[" + (i == 0 ? getIndexString(i) : "cf" + i) + "][" + getIndexString(i + 1) + "]acrossfade=d=";
                            if (playlist.getMixpoints().containsKey(curIndex)) {
                                Timber.d("mixpoint %s", playlist.getMixpoints().get(curIndex));
                                map += playlist.getMixpoints().get(curIndex).durationSeconds();
                            }
                            else {
                                // Without a mixpoint the crossfade duration is 0, so the songs are
                                // joined back to back.
                                map += "0";
                            }

                            map += ":c1=tri:c2=tri";

                            // Every crossfade except the last writes to an intermediate [cf(i+1)]
                            // label. The last one writes [out], which -map selects as the output.
                            // With two items the only crossfade goes straight to [out].
                            if (i < playlist.getPlaylistItems().size() - 2) {
                                map += "[cf" + (i + 1) + "];";
                            }
                            else {
                                map += "[out] -map [out]";
                            }
                        }
                        // Posts 150, the top of the mixing range, once per item, so the bar shows
                        // step 1 while the inputs are copied.
                        publishProgress(150f);

                        i++;
                    }

                    Timber.d(TAG + " ffmpeg Command %s", inputs + command + map + output);
                    Log.d(TAG, " ffmpeg Command " + inputs + command + map + output);
                    mProcessWorkingInner = true;
                    // FFmpegKit.execute runs synchronously. The session has finished when it
                    // returns, and each branch below clears the flag before waitTillActive runs.
                    FFmpegSession session = FFmpegKit.execute(inputs + command + map + output);
                    publishProgress(150f);
                    if (ReturnCode.isSuccess(session.getReturnCode()) || session.getState().equals("COMPLETED")) {
                        String msg = String.format(
                                "ffmpeg onSuccess with state:%s, ReturnCode:%s and FailStackTrace:%s",
                                session.getState(), session.getReturnCode(),
                                session.getFailStackTrace());

                        Timber.d(TAG + msg);
                        Log.d(TAG, msg);

                        mProcessWorkingInner = false;
                        // SUCCESS
                    } else if (ReturnCode.isCancel(session.getReturnCode())) {
                        String msg = "- Cancel";
                        Timber.d(TAG + " ffmpeg onFinish %s", msg);

                        mProcessWorkingInner = false;
                        // CANCEL
                    } else {
                        String msg = String.format(
                                "ffmpeg Command failed with state:%s, ReturnCode:%s and FailStackTrace:%s",
                                session.getState(), session.getReturnCode(),
                                session.getFailStackTrace());

                        Log.d(TAG, msg);
                        Timber.d(TAG + " ffmpeg onFailure %s", msg);

                        mProcessWorkingInner = false;
                        mProcessException = msg;
                        // Keeps only the last 400 characters of the failure text. A 1000-character
                        // message becomes its substring from index 600.
                        mProcessException = mProcessException.substring(mProcessException.length() > 400 ? mProcessException.length() - 400 : 0);
                        success = 0; //Stop all
                    }

                    // waitTillActive throws when mProcessException is non-empty, so a failed mix
                    // jumps to the catch block from here.
                    waitTillActive();

                    // Temp input copies are removed after mixing and pathTmp is reset to empty. A
                    // failed mix throws before this point, so its copies stay until the next
                    // publish wipes tmp.
                    for (PlaylistItem item : playlist.getPlaylistItems()) {
                        File fileTmp = new File(item.getSong().pathTmp);
                        if (fileTmp.exists()) {
                            Utils.deleteFile(fileTmp);
                            item.getSong().pathTmp = "";
                        }
                    }
                }
                else {
                    // A single-item playlist is copied as-is with no re-encoding, crossfade, trim
                    // or tempo change. An empty list throws on get(0) and ends in the catch block.
                    Crypter.copy(playlist.getPlaylistItems().get(0).getSong().path, playlist.publishPath);
                    mProcessWorkingInner = false;
                    publishProgress(150f);
                }

                if (success != -2) return success;
                //END FFMPEG

                //Upload
                mProcessStep = 2;
                publishProgress(300f);

                // The first credential entry, stripped to letters, digits and dots, becomes the
                // key prefix. A user "a.b@c" uploads to "a.bc/MyMix1.mp3".
                String path = Utils.getCredentials(context)[0];
                path = path.replaceAll("[^a-zA-Z0-9.]", "");
                BasicAWSCredentials credentials =
                        new BasicAWSCredentials(getString(R.string.s3accesskey),
                                Utils.getAwsKey(context));
                AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(getString(R.string.s3region)));
                s3Client.setEndpoint(getString(R.string.s3_endpoint));
                // Path-style access puts the bucket in the URL path instead of the host name, for
                // the custom endpoint set just above.
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

                // Initialises the SDK's network-loss handler before TransferUtility starts the
                // upload.
                TransferNetworkLossHandler.getInstance(context);

                TransferUtility transferUtility =
                        TransferUtility.builder()
                                .s3Client(s3Client)
                                .context(context)
                                .build();

                // The object is uploaded with a private ACL into the publish bucket. The returned
                // observer holds the key used later to build publishUrl.
                transferObserver =
                        transferUtility.upload(getString(R.string.s3bucket_publish), path + "/" + finalPath.getName(), finalPath, CannedAccessControlList.Private);

                Timber.d(TAG + " AWSCredentials accessKey %s", getString(R.string.s3accesskey));
                Timber.d(TAG + " s3Client s3region %s", getString(R.string.s3region));
                Timber.d(TAG + " s3Client s3bucket %s", getString(R.string.s3bucket_publish));
                Timber.d(TAG + " s3Client Path %s", path);
                Timber.d(TAG + " s3Client Local FilePath %s", finalPath.getAbsolutePath());

                transferObserver.setTransferListener(new TransferListener() {
                    // Called when a change in state occurs
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        Timber.d(TAG + " transferObserver onStateChanged %s", state);
                        // Only COMPLETED and onError clear the flag. Every other state keeps
                        // waitTillActive polling.
                        if (state.equals(TransferState.COMPLETED)) {
                            // Sets the URL as soon as the upload completes. It is set again after
                            // waitTillActive, so both paths end with the same value.
                            playlist.publishUrl = s3Client.getUrl(context.getString(R.string.s3bucket_publish), transferObserver.getKey()).toString();
                            mProcessWorkingInner = false;
                        }
                    }

                    // Gives updates on progress
                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        // Maps upload bytes into 150 to 300 on the progress scale. Half of the
                        // file sent gives 0.5 × 150 + 150 = 225.
                        float amountDownloaded = (float) bytesCurrent / (float) bytesTotal;
                        Timber.d(TAG + " transferObserver onStateChanged %s / %s", bytesCurrent,
                                bytesTotal);
                        publishProgress(amountDownloaded * 150f + 150f);
                    }

                    // An error occurred
                    @Override
                    public void onError(int id, Exception ex) {
                        Timber.d(TAG + " transferObserver onError %s", ex.getMessage());
                        // Clearing the flag releases waitTillActive, and the message set next
                        // makes it throw.
                        mProcessWorkingInner = false;
                        mProcessException = ex.getMessage();
                        success = 0; //Stop all.
                    }
                });
                // The flag is raised only after the listener is attached. waitTillActive then
                // polls until a listener callback clears it.
                mProcessWorkingInner = true;

                waitTillActive();
                // waitTillActive returns only after COMPLETED or onError, and onError makes it
                // throw, so this line runs only for a completed upload.
                playlist.publishUrl = s3Client.getUrl(context.getString(R.string.s3bucket_publish), transferObserver.getKey()).toString();

                if (success != -2) return success;
                //END UPLOAD

                //Store
                publishProgress(350f);
                Timber.d(TAG + " s3Client publishUrl %s", playlist.publishUrl);

                // Step 3 registers the uploaded playlist, which carries publishUrl, under the
                // user's first credential entry, then deletes the local mixed file.
                mProcessStep = 3;
                mProcessWorkingInner = true;
                String usr[] = Utils.getCredentials(context);
                PublishProvider.getInstance().Publish(usr[0], playlist);
                
                publishProgress(350f);
                
                //END Store
                
                File fileTmp = new File(playlist.publishPath);
                if (fileTmp.exists()) {
                    Utils.deleteFile(fileTmp);
                }
                
                success = 3; // FINISHED
            } catch (Exception e) {
                e.printStackTrace();

                PublishService.this.sendErrorMessage(playlist, e.getMessage());
                notificationBuilder.setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_play_publish1)
                        .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false);

                notificationBuilder.setContentTitle(getString(R.string.notif_publishing_failed_title));
                notificationBuilder.setContentText(getString(R.string.video_error_title) + " " + e.getMessage());
                notificationBuilder.setTicker(e.getMessage());

                try {
                    NotificationManager n =
                            (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    n.notify(uid, notificationBuilder.build());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                success = 0;
            }

            // Returns 3 after the store step, 0 from the catch block, or the early value from
            // either guard.
            return success;
        }

        @Override
        protected void onProgressUpdate(Float... values) {

            // Maps the progress value to a step label. Below 151 is step 1 (mix), 151 up to below
            // 301 is step 2 (upload), and above 301 is step 3 (store). Exactly 301 matches no
            // branch and keeps "1", but none of the posted values is 301.
            String step = "1";

            if (values[0] < 151) {
                step = "1";
            }
            else
            {
                if (values[0] < 301) {
                    step = "2";
                } else {
                    if (values[0] > 301) {
                        step = "3";
                    }
                }
            }

            PublishService.this.sendProgressUpdate(playlist, values[0],
                    getString(R.string.notif_publishing_step,
                            step, playlist.getName()));

            // The bar's maximum of 360 matches the 360 sent on success. It is drawn as
            // indeterminate, so the value is not shown as a fill level.
            notificationBuilder.setProgress(360, Math.round(values[0]), true)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.notif_publish_title, playlist.getName()));
            notificationBuilder.setContentText(
                    getString(R.string.notif_publishing_step, step, playlist.getName()));
            notificationBuilder.setTicker(
                    getString(R.string.notif_publishing_step, step, playlist.getName()));
            NotificationManager n =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            n.notify(uid, notificationBuilder.build());
        }

        @Override
        protected void onPostExecute(Integer suc) {
            switch (suc) {
                // Shows a "not enough space" error with the last mProcessException, replacing the
                // progress bar.
                case -1: { // not enough space
                    PublishService.this.sendErrorMessage(playlist,
                            getString(R.string.not_enough_space) + " : " + mProcessException);
                    notificationBuilder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_play_publish1)
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false);

                    notificationBuilder.setContentTitle(
                            getString(R.string.notif_not_enough_space_title));
                    notificationBuilder.setContentText(
                            getString(R.string.notif_not_enough_space, playlist.getName()));
                    notificationBuilder.setTicker(
                            getString(R.string.notif_not_enough_space, playlist.getName()));
                    break;
                }
                // Failures that went through the catch block already sent one error broadcast.
                // This sends a second one that carries mProcessException.
                case 0: {
                    PublishService.this.sendErrorMessage(playlist,
                            getString(R.string.notif_publishing_failed) + " : " + mProcessException);

                    notificationBuilder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_play_publish1)
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false);

                    notificationBuilder.setContentTitle(
                            getString(R.string.notif_publishing_failed_title));
                    notificationBuilder.setContentText(
                            getString(R.string.notif_publishing_failed));
                    notificationBuilder.setTicker(
                            getString(R.string.notif_publishing_failed));

                    break;
                }
                case 3: {
                    // Sends a final progress of 360 and records the playlist name with
                    // Utils.addPublished before the done notification is posted.
                    mProcessWorking = false;
                    PublishService.this.sendProgressUpdate(playlist, (float) 360,
                            getString(R.string.notif_publishing_uploaded));
                    Utils.addPublished(context, playlist.getName());
                    Log.i(TAG, "addPublished playlistName :" + playlist.getName());

                    notificationBuilder.setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.ic_play_publish4)
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false);

                    notificationBuilder.setContentTitle(
                            getString(R.string.notif_publishing_done_title));
                    notificationBuilder.setContentText(
                            getString(R.string.notif_publishing_done, playlist.getName()));
                    notificationBuilder.setTicker(
                            getString(R.string.notif_publishing_done, playlist.getName()));
                    break;
                }
            }
            // Any other result, such as -2, skips the switch and posts the builder's last state
            // again.
            NotificationManager n =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            n.notify(uid, notificationBuilder.build());
            // The task leaves the list here, so getTaskFor stops finding it and the same playlist
            // can be published again.
            tasks.remove(this);
            mProcessWorking = false;

            playlist.publishing = false;

            super.onPostExecute(suc);
        }

        /**
         * Polls every 10 ms until a step clears mProcessWorkingInner, and throws if any step has
         * recorded mProcessException. Otherwise it raises the flag again for the next step.
         */
        private void waitTillActive() throws Exception {
            // Busy-waits in 10 ms sleeps on the background thread. If a step never clears the
            // flag, the loop never ends unless the task is cancelled.
            while (mProcessWorkingInner) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // A cancel interrupts the task; it stops here.
                    throw e;
                }
            }

            // An error recorded by any step ends the wait with an exception. It also clears both
            // busy flags so the service no longer reports work in progress.
            if (!mProcessException.equals("")) {
                mProcessWorkingInner = false;
                mProcessWorking = false;

                throw new Exception(mProcessException);
            }

            // Raises the flag again so the next step starts marked busy until its own callback
            // clears it.
            mProcessWorkingInner = true;
        }

        /**
         * When the task is cancelled
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "Task cancelled");

            // getExternalFilesDir can return null when external storage is unavailable, hence the
            // null check before mkdirs.
            File tmpFolder = context.getExternalFilesDir("tmp");
            if (tmpFolder != null && !tmpFolder.exists()) tmpFolder.mkdirs();

            // Deletes a leftover "<playlist name>.zip" in the external tmp folder, if one exists.
            File tmp = new File(tmpFolder, playlist.getName() + ".zip");
            if (tmp.exists()) Utils.deleteFile(tmp);

            if (dest != null && dest.exists()) {
                //Delete all uncompleted files
                for (File f : dest.listFiles()) {
                    Utils.deleteFile(f);
                }
                Utils.deleteFile(dest);
            }
            mProcessWorking = false;

            Log.d(TAG, "Cancel notification");
            NotificationManager n =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            n.cancel(uid);
        }


        /**
         * Labels above 25 get a leading letter from index / 26. Index 52 gives 'b' from 52 / 26 =
         * 2, plus 'a' from 52 % 26 = 0, so "ba".
         */
        public String getIndexString(int index) {
            // Letter label for an index: 0 -> a, 25 -> z, 26 -> aa, 27 -> ab
            return (index > 25 ? String.valueOf((char)((int)Math.floor(index/26) + 96)) : "") + (char)((index % 26) + 97);
        }

        public int getProgress() {
            return playlist.progress;
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Bound clients in the same process reach the service through this method and call
         * publishPlaylist, cancelDownload and getDownloadProgress directly.
         */
        public PublishService getService() {
            return PublishService.this;
        }
    }
}
