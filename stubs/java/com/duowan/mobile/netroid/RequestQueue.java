// Replacement for Netroid's request queue: a pool of threads that run the downloads.
package com.duowan.mobile.netroid;

import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    final BasicNetwork network;
    private final int threads;
    private ExecutorService executor;

    public RequestQueue(BasicNetwork network, int threads, DiskCache cache) {
        this.network = network;
        this.threads = threads;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threads);
        }
    }

    /**
     * Starts the pool on its own, unlike Netroid, whose queue handles nothing until start() is
     * called.
     */
    public void add(Runnable request) {
        start();
        executor.execute(request);
    }

    public BasicNetwork getNetwork() {
        return network;
    }
}
