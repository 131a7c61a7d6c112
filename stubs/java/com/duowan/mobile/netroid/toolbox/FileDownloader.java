// Replacement for Netroid's file downloader: fetches a URL into a file over HTTP on the queue's
// threads, reports onProgressChange(fileSize, downloadedSize) and then onSuccess or onError on
// the main thread.
package com.duowan.mobile.netroid.toolbox;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class FileDownloader {

    private final RequestQueue queue;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Ignores parallelTaskCount, which Netroid uses to cap concurrent downloads; here only the
     * queue's thread count limits them.
     */
    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        this.queue = queue;
    }

    public class DownloadController {
        private volatile boolean discarded;

        public void discard() {
            discarded = true;
        }
    }

    public DownloadController add(final String storeFilePath, final String url, final Listener<Void> listener) {
        final DownloadController controller = new DownloadController();
        queue.add(new Runnable() {
            @Override
            public void run() {
                File target = new File(storeFilePath);
                try {
                    HttpURLConnection connection = queue.getNetwork().stack.open(url);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    final long fileSize = connection.getContentLengthLong();
                    long downloaded = 0;
                    // Writes the target afresh on every run, unlike Netroid, which resumes a
                    // partial download.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0 && !controller.discarded; ) {
                            out.write(buffer, 0, n);
                            downloaded += n;
                            final long soFar = downloaded;
                            mainThread.post(() -> listener.onProgressChange(fileSize, soFar));
                        }
                    }
                    if (controller.discarded) {
                        target.delete();
                        return;
                    }
                    mainThread.post(() -> listener.onSuccess(null));
                } catch (final IOException e) {
                    target.delete();
                    mainThread.post(() -> listener.onError(e));
                }
            }
        });
        return controller;
    }
}
