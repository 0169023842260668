// Stand-in for PRDownloader: downloads files over HTTP/HTTPS on a background thread pool and
// reports back on the main thread. download(url, dirPath, fileName).build().start(listener)
// starts one download; cancelAll stops all that are running.
package com.downloader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PRDownloader {
    private static final Map<Integer, DownloadRequest> sRunning = new ConcurrentHashMap<>();
    private static ExecutorService sExecutor;

    public static void initialize(Context context) {
        executor();
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void cancelAll() {
        for (DownloadRequest request : new ArrayList<>(sRunning.values())) {
            request.cancel();
        }
    }

    /** The pool that runs downloads; its threads are daemons. */
    static synchronized ExecutorService executor() {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "PRDownloader");
                t.setDaemon(true);
                return t;
            });
        }
        return sExecutor;
    }

    static void register(int id, DownloadRequest request) {
        sRunning.put(id, request);
    }

    static void unregister(int id) {
        sRunning.remove(id);
    }
}
