// Stand-in for PRDownloader: one download. start() runs it on PRDownloader's thread pool with
// HttpURLConnection (following redirects, also between http and https), writes to
// dirPath/fileName through a ".temp" file, and posts progress, completion, errors and
// cancellation to the main thread. Exactly one of complete, error or cancel is reported.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one download on PRDownloader's shared pool and reports to listeners on the main thread;
 * unlike the library, which also offers pause and resume with their own listeners, this stub can
 * only start and cancel a download.
 */
public class DownloadRequest {
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final int TIMEOUT_MS = 20000;
    private static final int MAX_REDIRECTS = 10;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private static final int RUNNING = 0;
    private static final int FINISHED = 1;
    private static final int CANCELLED = 2;

    private final String mUrl;
    private final String mDirPath;
    private final String mFileName;
    private final AtomicInteger mState = new AtomicInteger(RUNNING);
    private OnProgressListener mProgressListener;
    private OnCancelListener mCancelListener;
    private OnDownloadListener mDownloadListener;
    private Handler mMainHandler;
    private volatile HttpURLConnection mConnection;
    private Future<?> mFuture;
    private int mId;

    DownloadRequest(String url, String dirPath, String fileName) {
        mUrl = url;
        mDirPath = dirPath;
        mFileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        mProgressListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
        return this;
    }

    /**
     * Starts the download and returns its id.
     */
    public int start(OnDownloadListener listener) {
        mDownloadListener = listener;
        mMainHandler = new Handler(Looper.getMainLooper());
        mId = sNextId.getAndIncrement();
        PRDownloader.register(mId, this);
        mFuture = PRDownloader.executor().submit(this::run);
        return mId;
    }

    /**
     * Stops the download if it is still running; the partial file is deleted and the cancel
     * listener is told.
     */
    public void cancel() {
        if (!mState.compareAndSet(RUNNING, CANCELLED)) {
            return;
        }
        PRDownloader.unregister(mId);
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        mMainHandler.post(() -> {
            if (mCancelListener != null) {
                mCancelListener.onCancel();
            }
        });
    }

    private boolean isCancelled() {
        return mState.get() == CANCELLED;
    }

    private void run() {
        File dir = new File(mDirPath);
        File temp = new File(dir, mFileName + ".temp");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mUrl);
            int redirects = 0;
            int code;
            while (true) {
                connection = (HttpURLConnection) url.openConnection();
                mConnection = connection;
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                if (isCancelled()) {
                    return;
                }
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    connection.disconnect();
                    url = new URL(url, location);
                    redirects++;
                    continue;
                }
                break;
            }
            if (code < 200 || code >= 300) {
                String body = readAll(connection.getErrorStream());
                if (body == null || body.isEmpty()) {
                    body = "HTTP " + code + (connection.getResponseMessage() != null
                            ? " " + connection.getResponseMessage() : "");
                }
                finish(Error.serverError(code, body));
                return;
            }
            long total = connection.getContentLengthLong();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create folder " + dir);
            }
            long done = 0;
            long lastPost = 0;
            // The temp file is always written again from its first byte, unlike the library, which
            // can resume a partly downloaded temp file.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastPost >= PROGRESS_INTERVAL_MS || done == total) {
                        lastPost = now;
                        postProgress(done, total);
                    }
                }
            }
            if (isCancelled()) {
                temp.delete();
                return;
            }
            File target = new File(dir, mFileName);
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
            finish(null);
        } catch (IOException e) {
            temp.delete();
            finish(Error.connectionError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            mConnection = null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }

    private void postProgress(long done, long total) {
        if (mProgressListener == null) {
            return;
        }
        final Progress progress = new Progress(done, total);
        mMainHandler.post(() -> {
            if (mState.get() != CANCELLED) {
                mProgressListener.onProgress(progress);
            }
        });
    }

    /** Reports completion (error == null) or the error, unless the download was cancelled. */
    private void finish(Error error) {
        if (!mState.compareAndSet(RUNNING, FINISHED)) {
            return;
        }
        PRDownloader.unregister(mId);
        mMainHandler.post(() -> {
            if (mDownloadListener == null) {
                return;
            }
            if (error == null) {
                mDownloadListener.onDownloadComplete();
            } else {
                mDownloadListener.onError(error);
            }
        });
    }
}
