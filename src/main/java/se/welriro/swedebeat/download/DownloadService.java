/*
 * Downloads a playlist's zip archive, unpacks its audio files into the music folder, builds a
 * Playlist of analysed songs and stores it in PlaylistsDatabase, all inside a bound Android
 * service. A caller binds through LocalBinder, then calls downloadPlaylist, which starts one
 * DownloadTask per playlist name on a three-thread pool; cancelDownload and getDownloadProgress
 * find that task again by name in the shared tasks list. Each task downloads the archive into the
 * tmp folder, fetches the cover, extracts and tags every audio entry, then writes to the database.
 * It records how far it got in a stage counter that onPostExecute turns into a broadcast and a
 * final notification. Progress moves on a 0–360 scale, where 359 marks unzipping and 360 marks the
 * database step.
 */
package se.welriro.swedebeat.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Playlist;
import se.welriro.swedebeat.models.PlaylistItem;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.models.SwedebeatPlaylist;
import se.welriro.swedebeat.superpowered.SongInfo;
import se.welriro.swedebeat.superpowered.SuperPoweredAnalyzer;
import se.welriro.swedebeat.util.Crypter;
import se.welriro.swedebeat.util.FileUtils;
import se.welriro.swedebeat.util.Mp3TagUtils;
import se.welriro.swedebeat.util.Utils;

/**
 * Bound-only service: onBind hands out the LocalBinder, and the download tasks live in this
 * instance's tasks list, so they are reachable only while the service object exists.
 */
public class DownloadService extends Service
{
    private static final String TAG = DownloadService.class.getName();

    private final static int UID = Math.round((float) Math.random() * 100000);
    private final IBinder binder = new LocalBinder();

    /**
     * Stays empty below Android O; onCreate fills it from Utils.createNotificationChannel on O and
     * later.
     */
    private String channelId = "";

    /**
     * At most three tasks run at once; any further downloadPlaylist calls queue until a pool
     * thread is free.
     */
    private Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Copy-on-write so getTaskFor and cancelAllDownloads can iterate while tasks are added or
     * removed from other calls without a ConcurrentModificationException.
     */
    private List<DownloadTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * On Android O and later, registers a notification channel and puts the service in the
     * foreground with an empty-text notification under id 1; below O it does neither.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            channelId = Utils.createNotificationChannel(this);
            NotificationChannel chan = new NotificationChannel(channelId, getString(R.string.notif_playing_title), NotificationManager.IMPORTANCE_DEFAULT);
            try
            {
                NotificationManager service = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
                service.createNotificationChannel(chan);

                Notification notification =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.drawable.notif_playing)
                                .setContentTitle("")
                                .setContentText("")
                                .build();

                // Id 1 is fixed for the service itself; each download task posts its own
                // notification under a separate random uid.
                startForeground(1, notification);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Returns false without starting anything when a task for a playlist of the same name is
     * already in the list, so a second tap never starts a parallel download of the same mix.
     */
    public boolean downloadPlaylist(final SwedebeatPlaylist pl)
    {
        if (isDownloading(pl)) return false;

        DownloadTask task = new DownloadTask(pl);
        tasks.add(task);
        // The service is passed as the task's Context parameter, but doInBackground uses the
        // task's own context field instead of params.
        task.executeOnExecutor(executor, this);

        return true;
    }

    /**
     * Removes the notification first, then cancels with interruption; the task's onCancelled later
     * deletes the partial zip and extracted folder. Returns false when no task matches the name.
     */
    public boolean cancelDownload(SwedebeatPlaylist pl)
    {
        DownloadTask task = getTaskFor(pl);
        if (task == null)
        {
            return false;
        }
        clearNotification(task.getUid());
        task.cancel(true);
        tasks.remove(task);
        return true;
    }

    private boolean isDownloading(SwedebeatPlaylist pl)
    {
        return getTaskFor(pl) != null;
    }

    /**
     * Matching is by playlist name only, so two different SwedebeatPlaylist objects with equal
     * names count as the same download; a task whose playlist name is null never matches.
     */
    private DownloadTask getTaskFor(SwedebeatPlaylist pl)
    {
        for (DownloadTask task : tasks)
        {
            String name = task.getPlaylist().name;

            if (name != null && name.equals(pl.name))
            {
                return task;
            }
        }
        return null;
    }

    /**
     * Each broadcast uses SwedebeatApp.INTENT_ACTION and carries the playlist name and flatIcon_id
     * so receivers can tell which playlist an event belongs to.
     */
    private void sendDownloadStarted(SwedebeatPlaylist pl)
    {
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_DOWNLOAD_STARTED);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.name);
        intent.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.flatIcon_id);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        sendBroadcast(intent);
    }

    /**
     * The progress extra is an int on the 0–360 scale; for example 179.5 is sent as 180 by
     * Math.round.
     */
    private void sendProgressUpdate(SwedebeatPlaylist pl, float progress)
    {
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_PROGRESS);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.name);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        intent.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.flatIcon_id);
        intent.putExtra(SwedebeatApp.EXTRA_PROGRESS, Math.round(progress));
        sendBroadcast(intent);
    }

    /**
     * The error extra is a string resource id, such as R.string.not_enough_space, for the receiver
     * to resolve.
     */
    private void sendErrorMessage(SwedebeatPlaylist pl, int error)
    {
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_ERROR);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, pl.name);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.PLAYLIST);
        intent.putExtra(SwedebeatApp.OBJECT_MIX_LIST_PATH, pl.flatIcon_id);
        intent.putExtra(SwedebeatApp.EXTRA_ERROR, error);
        sendBroadcast(intent);
    }

    /**
     * Gives bound clients direct access to this service instance, so they can call its public
     * methods.
     */
    public class LocalBinder extends Binder
    {
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }

    /**
     * Runs one playlist download from start to finish. The success field records the last stage
     * reached: 0 before the archive is fully downloaded, 1 once unzipping starts, 2 after
     * unzipping, 3 after the database insert, and -1 when space is short. When cancelled,
     * AsyncTask calls onCancelled instead of onPostExecute, so the null returns in doInBackground
     * never reach the switch.
     */
    class DownloadTask extends AsyncTask<Context, Float, Integer>
    {
        private int success = 0;
        private SwedebeatPlaylist playlist;
        private Context context;
        private File dest;
        private NotificationCompat.Builder notificationBuilder;
        private PendingIntent pendingIntent;
        private int uid;
        private SuperPoweredAnalyzer analyzer;

        /**
         * Runs on the calling thread; the analyzer is built here with a key from resources and
         * reused for every song in this task.
         */
        public DownloadTask(SwedebeatPlaylist pl)
        {
            playlist = pl;
            context = getApplicationContext();

            analyzer = new SuperPoweredAnalyzer(getString(R.string.sp_license_key));
        }

        public SwedebeatPlaylist getPlaylist()
        {
            return playlist;
        }

        /**
         * Stays 0 until onPreExecute assigns the random id, so cancelling before then clears
         * notification id 0.
         */
        public int getUid()
        {
            return uid;
        }

        /**
         * Runs on the main thread before the work: it broadcasts the start, builds the ongoing
         * notification that later updates reuse, and shows it under a fresh random uid.
         */
        @Override
        protected void onPreExecute()
        {
            sendDownloadStarted(playlist);

            //populate intent in order to return to mainActivity on notification click
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            Log.d(TAG, "PendingIntent: " + pendingIntent);
            //prepare notification
            String notChannelId = "";
            // Below Android O the builder gets an empty channel id, which those versions do not
            // use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notChannelId = Utils.createNotificationChannel(DownloadService.this);
            }
            notificationBuilder = new NotificationCompat.Builder(context, notChannelId)
                    .setSmallIcon(R.drawable.notif_download)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.notif_downloading_title))
                    .setContentText(getString(R.string.notif_downloading, playlist.name))
                    .setTicker(getString(R.string.notif_downloading, playlist.name));

            // Set initial notification uid
            uid = Math.round((float) Math.random() * 100000);

            // Show initial notification
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(uid, notificationBuilder.build());
        }

        /**
         * Runs on a pool thread. Every step writes into the local Playlist mix, which is saved
         * only after all entries are processed, so a failure part-way leaves nothing in the
         * database.
         */
        @Override
        protected Integer doInBackground(Context... params)
        {
            // When the URL contains that marker, the Playlist gets 1 as its last constructor
            // argument, otherwise 0.
            boolean isGdl = playlist.url.contains("mygdl");
            final Playlist mix = new Playlist(playlist.name, "swedebeat", playlist.cover, playlist.sub_id, isGdl ? 1 : 0);

            String removedName;
            //check if temp dir exists, if not, create it
            File dir = Utils.getFolder(context, "tmp");
            if (dir != null && !dir.exists())
            {
                dir.mkdirs();
            }

            File tmpDir = Utils.getFolder(context, "tmp");
            // The same sanitising is used for the zip, cover and music folder names; for example
            // "Rock & Roll!" becomes "Rock  Roll", since spaces are kept and other symbols are
            // dropped.
            removedName = playlist.name.replaceAll("[^a-zA-Z0-9 ]", "");
            final File dstFile = new File(tmpDir, removedName + ".zip");

            try
            {
                long free = tmpDir.getFreeSpace();
                Log.d(TAG, "Free space: " + free);
                // delete zip file if something had went wrong earlier
                if (dstFile.exists())
                {
                    Utils.deleteFile(dstFile);
                }

                Log.d(TAG, "Get mix from " + playlist.url);
                // Utils.getRemoteFile turns the stored playlist url into the address that is
                // actually fetched.
                URL url = new URL(Utils.getRemoteFile(playlist.url, DownloadService.this));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                int size = c.getContentLength();

                Log.e(TAG, "Get mix from " + url);
                Log.d(TAG, "Size (in bytes): " + size);

                // Requires free space of over three times the archive size, for the zip plus its
                // extracted files; a 100 MB archive needs more than 300 MB free, or the task
                // returns -1.
                if (size * 3f > free)
                {
                    return -1;
                }

                byte[] buffer = new byte[1024];
                int length;

                long updatedTimestamp = 0;

                // The archive is written only when nothing is present at dstFile, which the delete
                // above normally ensures.
                if (!dstFile.exists())
                {
                    // downloading mix
                    FileOutputStream fos = new FileOutputStream(dstFile);
                    InputStream is = c.getInputStream();

                    int lengthOfFile = c.getContentLength();

                    long total = 0;
                    long progress = 0;
                    float percentage;
                    while ((length = is.read(buffer)) > 0)
                    {
                        fos.write(buffer, 0, length);
                        total += length;
                        // Download progress fills 0–359 of the scale; 512 KB of a 1024 KB file
                        // gives 179.5. Updates are sent at most once every 200 ms to avoid
                        // flooding the main thread.
                        percentage = (((float) total) / ((float) lengthOfFile)) * 359f;
                        if (System.currentTimeMillis() - progress > 200)
                        {
                            publishProgress(percentage);
                            progress = System.currentTimeMillis();
                        }

                        // Cancellation is checked after each 1 KB chunk; returning null leaves the
                        // partial zip for onCancelled to delete.
                        if (isCancelled())
                        {
                            fos.close();
                            return null;
                        }
                    }

                    fos.close();
                }

                boolean hasCover = true;
                String coverPath;
                // With no cover, songs get no albumCover and no cover is downloaded.
                if (mix.getCover() == null)
                {
                    Log.d(TAG, "Cover is null");
                    hasCover = false;
                } else
                {
                    File coverDir = Utils.getFolder(context, "covers");
                    if (coverDir != null && !coverDir.exists())
                    {
                        coverDir.mkdirs();
                    }
                    removedName = playlist.name.replaceAll("[^a-zA-Z0-9 ]", "");

                    // Takes the last four characters of the cover value as the extension, so a
                    // cover ending in "art.jpg" with playlist "My Mix" is saved as "My
                    // Mix_cover.jpg".
                    removedName += "_cover" + mix.getCover().substring(mix.getCover().length() - 4);
                    final File coverDstFile = new File(coverDir, removedName);
                    Log.d(TAG, "Cover: " + coverDstFile.getAbsolutePath());
                    try
                    {
                        // An existing cover file is reused without a download, and only its
                        // absolute path is stored.
                        if (!coverDstFile.exists())
                        {
                            mix.setCover(removedName);
                            url = new URL(Utils.getRemoteFile(playlist.cover, DownloadService.this));

                            c = (HttpURLConnection) url.openConnection();
                            c.setRequestMethod("GET");
                            c.connect();

                            size = c.getContentLength();

                            Log.d(TAG, "Size (in bytes): " + size);
                            // The cover needs twice its size to fit within 90% of the free space
                            // measured before the archive download.
                            if (size * 2 > free * .9f)
                            {
                                return -1;
                            }

                            FileOutputStream fos = new FileOutputStream(coverDstFile);
                            InputStream is = c.getInputStream();

                            int lengthOfFileCover = c.getContentLength();

                            byte[] buffer1 = new byte[1024];
                            int len1;
                            long total = 0;
                            long progress = 0;
                            float percentage = 0;
                            while ((len1 = is.read(buffer1)) > 0)
                            {
                                fos.write(buffer1, 0, len1);
                                total += len1;
                                // Cover progress reuses the same 0–359 scale, so the progress bar
                                // restarts for the cover.
                                percentage = (((float) total) / ((float) lengthOfFileCover)) * 359f;
                                if (SystemClock.uptimeMillis() - progress > 200)
                                {
                                    publishProgress(percentage);
                                    progress = SystemClock.uptimeMillis();
                                }
                                if (isCancelled())
                                {
                                    fos.close();
                                    return null;
                                }
                            }
                            fos.close();
                            coverPath = coverDstFile.getAbsolutePath();
                            mix.setCover(coverPath);
                        } else
                        {
                            coverPath = coverDstFile.getAbsolutePath();
                            mix.setCover(coverPath);
                        }
                    } catch (IOException e)
                    {
                        hasCover = false;
                        Log.e(TAG, e.getMessage(), e);
                        mix.setCover(null);
                    }
                }
                // prepare for unzipping
                success = 1;
                // Sending exactly 359 switches the notification to the unzipping text with an
                // indeterminate bar.
                publishProgress(359f);

                Log.d(TAG, "Start unzipping");
                byte[] buffer2 = new byte[2048];

                //create directory for unzipping
                removedName = playlist.name.replaceAll("[^a-zA-Z0-9 ]", "");
                File musicDir = Utils.getMusicFolder(context);
                // Songs are extracted into a folder named after the sanitised playlist name inside
                // the music folder, and every entry is checked against this folder.
                dest = new File(musicDir, removedName);
                if (!dest.exists())
                {
                    dest.mkdirs();
                }

                MediaMetadataRetriever mediaMetadataRetriever = null;
                try
                {
                    FileInputStream fis = new FileInputStream(dstFile);
                    // Reads entry names as UTF-8 and also honours Unicode extra fields in the zip.
                    ZipArchiveInputStream zis = new ZipArchiveInputStream(new BufferedInputStream(fis), "UTF-8", true);

                    // process entries in zip
                    BufferedOutputStream out;
                    ArchiveEntry zipEntry;
                    // index counts processed entries, both audio files and folders, and is used as
                    // a song's position when its file name has no two-digit prefix.
                    int currentBytes, index = 0;

                    mediaMetadataRetriever = new MediaMetadataRetriever();

                    Log.d(TAG, "Entries: " + zis.getBytesRead());
                    while ((zipEntry = zis.getNextEntry()) != null)
                    {
                        Log.v(TAG, "Unzipping " + zipEntry.getName());
                        // user was cancelled the task - let's clean up
                        if (isCancelled())
                        {
                            Log.d(TAG, "Cancelled");
                            zis.close();
                            zis.close();
                            return null;
                        }
                        String name = zipEntry.getName();
                        // Only entries with a recognised audio extension become songs; the checks
                        // go by file name, not content.
                        if (!zipEntry.isDirectory() && (FileUtils.isMp3(name) || FileUtils.isOgg(name) || FileUtils.isWav(name) || FileUtils.isAac(name)
                                || FileUtils.isM4a(name) || FileUtils.isAif(name)))
                        {
                            // Entries under the __MACOSX folder are skipped and do not advance
                            // index.
                            if (name.startsWith("__MACOSX"))
                            {
                                continue;
                            }

                            File tempPath = new File(dest, name);
                            // Entries whose resolved path leaves dest are skipped, and index does
                            // not advance for them.
                            if (!isInsideFolder(dest, tempPath))
                            {
                                Log.w(TAG, "Skipping entry outside destination: " + name);
                                continue;
                            }
                            String path = tempPath.getPath();
                            // mkdirs creates the entry's parent folders, and also the entry path
                            // itself as a folder, so the path is then passed to Utils.deleteFile
                            // whenever it exists, clearing it before the stream opens it.
                            tempPath.mkdirs();
                            if (tempPath.exists())
                            {
                                Utils.deleteFile(tempPath);
                            }
                            out = new BufferedOutputStream(new FileOutputStream(path), 2048);
                            // Reads until the current entry ends; ZipArchiveInputStream returns -1
                            // at each entry's end, not at the archive's end.
                            while ((currentBytes = zis.read(buffer2, 0, 2048)) != -1)
                            {
                                out.write(buffer2, 0, currentBytes);
                            }
                            out.flush();
                            out.close();

                            String songFilePath = path;

                            // A positive sub_id means the file goes through Crypter.decryptReturn;
                            // the returned path is used for tag reading and analysis, while the
                            // Song keeps the extracted path. If decryption throws, the extracted
                            // path is used.
                            if (mix.getSub_id() != null && mix.getSub_id() > 0)
                            {
                                Log.e(TAG, "Crypter.crypt name: " + name + " Start: " + Crypter.getDateTimeString());
                                try
                                {
                                    songFilePath = Crypter.decryptReturn(path, mix.getSub_id());
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                Log.e(TAG, "Crypter.crypt name: " + name + " Stop: " + Crypter.getDateTimeString());
                            }

                            // find the title of the song
                            String title = null;
                            // Title lookup order: ID3v2, then ID3v1, then MediaMetadataRetriever
                            // for files without ID3 tags. Any failure leaves the title null.
                            try
                            {
                                Mp3File mp3File = new Mp3File(songFilePath);
                                if (mp3File.hasId3v2Tag())
                                {
                                    ID3v2 id3v2Tag = mp3File.getId3v2Tag();
                                    title = id3v2Tag.getTitle();
                                } else if (mp3File.hasId3v1Tag())
                                {
                                    ID3v1 id3v1Tag = mp3File.getId3v1Tag();
                                    title = id3v1Tag.getTitle();
                                } else
                                {
                                    mediaMetadataRetriever.setDataSource(songFilePath);
                                    title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // create the song
                            Song song = new Song(title, path, 0);
                            // The if guards only the albumCover assignment; the braced block below
                            // always runs, so sub_id and flatIcon_id are copied even when there is
                            // no cover.
                            if (hasCover) song.albumCover = mix.getCover();
                            {
                                //read extra data
                                song.sub_id = mix.getSub_id();
                                song.flatIcon_id = mix.getFlatIcon_id();
                            }
                            if (title == null)
                            {
                                // Without a title, the file name minus its last four characters is
                                // used, so "07 Track.mp3" becomes "07 Track".
                                song.name = tempPath.getName().substring(0, tempPath.getName().length() - 4);
                            }
                            // let's try to check if we have a number in front of the file name
                            try
                            {
                                // A name such as "07 Track.mp3" gives index 7; "Intro.mp3" throws
                                // NumberFormatException, and the running entry count is used
                                // instead.
                                song.index = Integer.parseInt(tempPath.getName().substring(0, 2));
                            } catch (NumberFormatException e)
                            {
                                song.index = index;
                            }
                            // take BPM from the tags, or from the analyzer if the tags have none
                            MainActivity.setCalculatingBPMOfDownload(true);
                            Log.d(TAG, "Calculate BPM for " + song.name);
                            // The tag BPM is preferred; a value below 1 means the tag had none,
                            // and the analyzer's rounded BPM is stored. The analyzer still runs
                            // every time, because the song length comes from it.
                            float bpm = Mp3TagUtils.getBpmAndPaddingTags(new File(songFilePath), song);

                            Log.d(TAG, "BPM From Tag: " + bpm);
                            SongInfo songInfo = analyzer.analyze(songFilePath);

                            // Only overwrites song.bpm when the tag gave none; otherwise the value
                            // from Mp3TagUtils is kept.
                            if (bpm < 1)
                            {
                                Log.e(TAG, "BPM From Analyzer: " + songInfo.getBpm());
                                song.bpm = Math.round(songInfo.getBpm());
                            }

                            //let's check if flag is cancelled and quit if so
                            if (this.isCancelled())
                            {
                                Log.d(TAG, "Cancelled unZip");
                                return null;
                            }

                            MainActivity.setCalculatingBPMOfDownload(false);
                            song.type = "swedebeat";

                            Log.d(TAG, "Getting song length from analayzer");
                            song.length = (int) Math.round(songInfo.getDurationSeconds());
                            Log.d(TAG, "received song length from analayzer");

                            // let's add the song to the playlist
                            PlaylistItem playlistItem = new PlaylistItem(song);
                            // Songs are added in archive order; their index field, not this list
                            // order, carries the number parsed from the file name.
                            mix.getPlaylistItems().add(playlistItem);
                        } else if (zipEntry.isDirectory())
                        {
                            // folder: let's create it
                            if (zipEntry.getName().startsWith("__MACOSX"))
                            {
                                continue;
                            }

                            if (!isInsideFolder(dest, new File(dest, zipEntry.getName())))
                            {
                                Log.w(TAG, "Skipping entry outside destination: " + zipEntry.getName());
                                continue;
                            }

                            Utils.checkDir(dest, zipEntry.getName());
                        } else
                        {
                            // skip files that are not audio
                            continue;
                        }
                        index++;
                    }
                    zis.close();
                    // Sending 360 switches the notification to the database text; onProgressUpdate
                    // does not broadcast it, because the 360 broadcast is kept for onPostExecute's
                    // success case.
                    publishProgress(360f);
                    // Unzip stage done; from here a failure reports a database error unless
                    // success reaches 3.
                    success = 2;

                    Log.d(TAG, "Add to database");

                    // add the playlist to the database
                    final PlaylistsDatabase db = PlaylistsDatabase.getInstance();

                    // Last cancellation point: once addPlaylist runs, the playlist is stored even
                    // if cancel is called afterwards.
                    if (isCancelled())
                    {
                        Log.d(TAG, "Cancelled database");
                        return null;
                    }

                    // A false result leaves success at 2, so onPostExecute reports the database
                    // failure.
                    boolean dbSuccess = db.addPlaylist(mix);
                    if (!dbSuccess)
                    {
                        Log.d(TAG, "Failed database");
                    } else
                    {
                        success = 3;
                    }
                    Log.d(TAG, "Done");
                } catch (Exception e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
            } catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }

            // delete the downloaded zip file
            if (dstFile.exists()) Utils.deleteFile(dstFile);

            return success;
        }

        /**
         * Runs on the main thread. Values below 360 are broadcast; below 359 they set a
         * determinate bar out of 360; exactly 359 or 360 swap the notification texts for the unzip
         * or database stage.
         */
        @Override
        protected void onProgressUpdate(Float... progress)
        {
            if (progress[0] < 360)
            {
                sendProgressUpdate(playlist, progress[0]);
            }

            // Exact float comparisons work because the stage markers are published as the literals
            // 359f and 360f, while download values always fall below 359.
            if (progress[0] < 359)
            {
                notificationBuilder
                        .setProgress(360, Math.round(progress[0]), false);
            } else if (progress[0] == 359f)
            {
                notificationBuilder
                        .setProgress(360, 360, true)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.notif_unzipping_title, playlist.name))
                        .setContentText(getString(R.string.notif_unzipping, playlist.name))
                        .setTicker(getString(R.string.notif_unzipping, playlist.name));
            } else if (progress[0] == 360f)
            {
                notificationBuilder
                        .setProgress(360, 360, true)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.notif_adding_to_database_title, playlist.name))
                        .setContentText(getString(R.string.notif_adding_to_database, playlist.name))
                        .setTicker(getString(R.string.notif_adding_to_database, playlist.name));
            }
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(uid,
                    notificationBuilder.build());
        }

        /**
         * Maps the stage counter to one broadcast and a dismissible final notification that
         * replaces the progress notification under the same uid; -1, 0, 1 and 2 report errors, and
         * 3 reports completion.
         */
        @Override
        protected void onPostExecute(Integer success)
        {
            switch (success)
            {
                case -1:
                    sendErrorMessage(playlist, R.string.not_enough_space);
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.notif_download1)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle(getString(R.string.notif_not_enough_space_title))
                            .setContentText(getString(R.string.notif_not_enough_space, playlist.name))
                            .setTicker(getString(R.string.notif_not_enough_space, playlist.name));
                    break;

                case 0:
                    sendErrorMessage(playlist, R.string.download_failed);
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.notif_download1)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle(getString(R.string.notif_download_failed_title))
                            .setContentText(getString(R.string.notif_download_failed, playlist.name))
                            .setTicker(getString(R.string.notif_download_failed, playlist.name));
                    break;
                case 1:
                    sendErrorMessage(playlist, R.string.unzip_failed);
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.notif_download1)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle(getString(R.string.notif_unzip_failed_title))
                            .setContentText(getString(R.string.notif_unzip_failed, playlist.name))
                            .setTicker(getString(R.string.notif_unzip_failed, playlist.name));
                    break;

                case 2:
                    sendErrorMessage(playlist, R.string.add_to_database_failed);
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.notif_download1)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle(getString(R.string.notif_add_to_database_failed_title))
                            .setContentText(getString(R.string.notif_add_to_database_failed, playlist.name))
                            .setTicker(getString(R.string.notif_add_to_database_failed, playlist.name));
                    break;

                case 3:
                    // Completion is signalled to receivers as a progress broadcast of 360, not a
                    // separate action.
                    sendProgressUpdate(playlist, 360f);
                    notificationBuilder
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.notif_download4)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentTitle(getString(R.string.notif_download_done_title))
                            .setContentText(getString(R.string.notif_download_done, playlist.name))
                            .setTicker(getString(R.string.notif_download_done, playlist.name));
                    break;
            }
            //update notification
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(uid, notificationBuilder.build());

            // Removing the task lets the same playlist be downloaded again through
            // downloadPlaylist.
            tasks.remove(this);
            playlist.downloading = false;
        }

        /**
         * Runs on the main thread after cancel(true) instead of onPostExecute. It rebuilds the zip
         * path with the same sanitising as doInBackground, deletes the zip and the extracted
         * songs, and removes the notification.
         */
        @Override
        protected void onCancelled()
        {
            Log.d(TAG, "Task cancelled");

            File localDir = Utils.getFolder(context, "tmp");
            if (localDir != null && !localDir.exists())
            {
                localDir.mkdirs();
            }
            File zipFile = new File(localDir, playlist.name.replaceAll("[^a-zA-Z0-9 ]", "") + ".zip");
            if (zipFile.exists())
                Utils.deleteFile(zipFile);

            // dest is set only once unzipping has started; before that there is no extracted
            // folder to remove.
            if (dest != null && dest.exists())
            {
                // Deletes the entries directly inside dest and then dest itself; how nested
                // folders are handled depends on Utils.deleteFile.
                File[] files = dest.listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    Utils.deleteFile(files[i]);
                }
                Utils.deleteFile(dest);
            }

            // clear cancel notification
            Log.d(TAG, "Cancel notification");
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(uid);
        }

        /**
         * Returns the playlist's own progress field, not the value this task publishes.
         */
        public int getProgress()
        {
            return playlist.progress;
        }
    }

    /**
     * Returns 0 when no task for that playlist name is in the list, for example after the task has
     * finished.
     */
    public int getDownloadProgress(SwedebeatPlaylist pl)
    {
        DownloadTask task = getTaskFor(pl);
        if (task == null)
        {
            return 0;
        }
        return task.getProgress();
    }

    /**
     * Used when the app's task is removed; it clears every notification and cancels every
     * download, so each task's onCancelled runs its cleanup.
     */
    private void cancelAllDownloads()
    {
        try
        {
            for (DownloadTask task : tasks)
            {
                clearNotification(task.getUid());
                task.cancel(true);
            }
            tasks.clear();
        } catch (Exception e)
        {
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. With base /music/Mix, the
     * entry "../x.mp3" resolves to /music/x.mp3 and is rejected, and /music/MixB/a is rejected
     * because the prefix check includes the separator. Throws IOException if a path cannot be
     * resolved.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    private void clearNotification(int uid)
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(uid);
    }

    /**
     * Removing the app from recents cancels every running download before the service reacts to
     * the removal.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        cancelAllDownloads();
        super.onTaskRemoved(rootIntent);
    }
}
