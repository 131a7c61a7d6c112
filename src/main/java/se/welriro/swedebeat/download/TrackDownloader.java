/*
 * Downloads a track's file into a Cloud subfolder of the music folder through a shared Netroid
 * request queue, then turns that file into a Song in the playlists database. download() starts the
 * transfer, and its listener broadcasts throttled progress. On success, processTrack() runs an
 * instance of this AsyncTask, whose doInBackground reads metadata, gets the BPM from an MP3 tag or
 * the Superpowered analyzer, writes tags and stores the song. Progress goes out as broadcast
 * intents keyed by the track reference: 0 to 359 while bytes arrive, 359 when processing starts
 * and 360 once the song is saved. Failures send a string resource id instead.
 */
package se.welriro.swedebeat.download;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;

import java.io.File;
import java.io.IOException;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.SwedebeatApp;
import se.welriro.swedebeat.db.PlaylistsDatabase;
import se.welriro.swedebeat.models.Song;
import se.welriro.swedebeat.models.Track;
import se.welriro.swedebeat.superpowered.SongInfo;
import se.welriro.swedebeat.superpowered.SuperPoweredAnalyzer;
import se.welriro.swedebeat.util.Mp3TagUtils;
import se.welriro.swedebeat.util.Utils;

public class TrackDownloader extends AsyncTask<Object, Void, Object>
{
    String TAG = TrackDownloader.class.getSimpleName();
    /**
     * Set by processTrack() before execute(); doInBackground ignores its varargs, so these two
     * fields are its only input.
     */
    Track track = null;
    File file = null;
    private static final String HTTP_DISK_CACHE_DIR_NAME = "SWEDEBEAT_CLOUD";
    private static final int HTTP_DISK_CACHE_SIZE = 1024 * 20;
    /**
     * Created lazily on the first download() and then shared by every later download for the life
     * of the process.
     */
    private static RequestQueue mQueue;
    /**
     * Built when the class loads, so SwedebeatApp.getInstance() must already exist at that point;
     * one analyzer serves every processing task.
     */
    static SuperPoweredAnalyzer analyzer = new SuperPoweredAnalyzer(SwedebeatApp.getInstance().getString(R.string.sp_license_key));

    /**
     * Queue a new download of a track.
     *
     * @param track - The Track object
     */
    public static void download(Track track)
    {
        if (mQueue == null)
        {
            // Initialize the request queue
            HurlStack httpStack = new HurlStack("User-Agent", null);
            BasicNetwork network = new BasicNetwork(httpStack, "UTF-8");
            DiskCache diskBasedCache = new DiskCache(new File(SwedebeatApp.getInstance().getCacheDir(), HTTP_DISK_CACHE_DIR_NAME),
                    HTTP_DISK_CACHE_SIZE);

            mQueue = new RequestQueue(network, 4, diskBasedCache);
            mQueue.start();
        }

        //Download the file to the Cloud folder
        File albumFolder = new File(Utils.getMusicFolder(SwedebeatApp.getInstance()), "Cloud");
        if (!albumFolder.exists())
        {
            albumFolder.mkdirs();
        }

        Uri.parse(track.downloadUrl);

        // track.reference becomes the file name, so it is resolved and checked against the folder
        // before anything is fetched.
        final File file = new File(albumFolder, track.reference);
        // A reference such as "../x.mp3" canonicalises to the music folder itself and is rejected
        // with only a log warning; no error broadcast is sent.
        if (!isInsideFolder(albumFolder, file))
        {
            Log.w(TrackDownloader.class.getSimpleName(), "Track reference resolves outside the Cloud folder: " + track.reference);
            return;
        }

        final Track finalTrack = track;
        addFileDownload(file, track, new Listener<Void>()
        {
            // Time of the last progress broadcast; starting at 0 makes the first callback always
            // send, and later ones go out at most about once a second.
            long last = 0L;

            @Override
            public void onProgressChange(long fileSize, long downloadedSize)
            {
                super.onProgressChange(fileSize, downloadedSize);
                if (System.currentTimeMillis() - last > 1000)
                {
                    // Scales the fraction to 0..359, e.g. 5 MB of 10 MB gives 179.5, rounded to
                    // 180 when sent; 360 is kept for the stored song.
                    sendProgressUpdate(finalTrack, ((float) downloadedSize / (float) fileSize) * 359.0f);
                    last = System.currentTimeMillis();
                }
            }

            @Override
            public void onSuccess(Void response)
            {
                //We have downloaded the file, now process it
                processTrack(finalTrack, file);
            }

            @Override
            public void onError(Exception error)
            {
                sendErrorMessage(finalTrack, R.string.download_failed);
            }
        });

    }

    private static boolean isInsideFolder(File folder, File candidate)
    {
        try
        {
            // The separator is appended so that a sibling such as Cloud2/a.mp3 cannot pass a
            // prefix test against Cloud; any IOException while resolving counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return candidate.getCanonicalPath().startsWith(base);
        } catch (IOException e)
        {
            return false;
        }
    }

    private static void processTrack(Track track, File file)
    {
        TrackDownloader trackDownloader = new TrackDownloader();
        trackDownloader.track = track;
        trackDownloader.file = file;
        trackDownloader.execute();
    }

    private static FileDownloader.DownloadController addFileDownload(File storeFilePath, Track track, Listener<Void> listener)
    {
        FileDownloader filedownloader = new FileDownloader(mQueue, 2);
        return filedownloader.add(storeFilePath.getPath(), track.downloadUrl, listener);
    }

    @Override
    protected Object doInBackground(Object... files)
    {
        sendProgressUpdate(track, 359.0f);
        MediaMetadataRetriever mmd = new MediaMetadataRetriever();
        String title;
        // A file the retriever cannot read gives a null title, which later falls back to the track
        // title.
        try
        {
            mmd.setDataSource(file.getPath());
            title = mmd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e)
        {
            e.printStackTrace();
            title = null;
        }
        try
        {
            mmd.release();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        Song song = new Song(title, file.getPath(), 0);
        if (title == null)
        {
            song.name = track.title;
        }
        try
        {
            // The track number comes from the first two characters of the title: "07 Intro" gives
            // 7, while "Intro" (not a number) or a one-character title gives 0.
            song.index = Integer.parseInt(track.title.substring(0, 2));
        } catch (NumberFormatException | IndexOutOfBoundsException e)
        {
            song.index = 0;
        }
        song.type = "swedebeat";
        if (track.artist != null && track.artist.title != null)
        {
            song.artist = track.artist.title;
        } else
        {
            song.artist = "";
        }
        song.albumCover = track.cover;
        // Length from the file's own metadata when it can be read, otherwise the duration reported
        // for the track.
        try
        {
            song.length = Utils.getSongLengthFromMetaData(file.getPath());
        } catch (Exception e)
        {
            song.length = track.duration;
        }

        song.reference = track.reference;


        // The flag is raised for the BPM and tagging steps and lowered before the database write.
        MainActivity.setCalculatingBPMOfDownload(true);
        Log.d(TAG, "Calculate BPM for " + song.name);
        // Same path as the field, rebuilt from song.path; it shadows the field for the rest of the
        // method.
        File file = new File(song.path);

        float bpmfromTag = Mp3TagUtils.getBpmFromTag(file);
        Log.d(TAG, "BPM From Tag: " + bpmfromTag);
        // A tag BPM above zero wins and is rounded (127.6 becomes 128); otherwise the whole file
        // is analysed.
        if (bpmfromTag > 0.0f)
        {
            song.bpm = Math.round(bpmfromTag);
        } else
        {
            SongInfo songInfo = analyzer.analyze(song.path);
            Log.d(TAG, "BPM From Analyzer: " + songInfo.getBpm());
            song.bpm = Math.round(songInfo.getBpm());
        }


        Mp3TagUtils.applyPaddingTags(file, song);
        MainActivity.setCalculatingBPMOfDownload(false);

        PlaylistsDatabase.getInstance().addSong(song);

        // 360 tells listeners the song is stored, so it is sent only after addSong.
        sendProgressUpdate(track, 360.0f);

        return null;
    }

    private static void sendDownloadStarted(Track track)
    {
        //Notify
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_DOWNLOAD_STARTED);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, track.reference);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.TRACK);

        SwedebeatApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Receivers tell messages apart by the ACTION extra and tracks by OBJECT_REFERENCE; the float
     * progress is rounded to an int extra.
     */
    private static void sendProgressUpdate(Track track, float progress)
    {
        Log.d("Progress", "Progress = " + progress);
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_PROGRESS);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, track.reference);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.TRACK);
        intent.putExtra(SwedebeatApp.EXTRA_PROGRESS, Math.round(progress));

        SwedebeatApp.getInstance().sendBroadcast(intent);
    }

    /**
     * Sends a string resource id rather than text, so the receiver decides how to show it.
     */
    private static void sendErrorMessage(Track track, int stringRes)
    {
        //We have hit an error
        Intent intent = new Intent();
        intent.setAction(SwedebeatApp.INTENT_ACTION);
        intent.putExtra(SwedebeatApp.OBJECT_REFERENCE, track.reference);
        intent.putExtra(SwedebeatApp.OBJECT_TYPE, SwedebeatApp.TRACK);
        intent.putExtra(SwedebeatApp.ACTION, SwedebeatApp.ACTION_ERROR);
        intent.putExtra(SwedebeatApp.EXTRA_ERROR, stringRes);

        SwedebeatApp.getInstance().sendBroadcast(intent);
    }
}
