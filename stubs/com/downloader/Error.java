// Stand-in for PRDownloader: why a download failed. A server error is a non-2xx response (with
// its code and body); a connection error is an IOException while connecting, reading or writing.
package com.downloader;

public class Error {
    private boolean mServerError;
    private boolean mConnectionError;
    private String mServerErrorMessage;
    private int mResponseCode;
    private Throwable mConnectionException;

    static Error serverError(int responseCode, String message) {
        Error error = new Error();
        error.mServerError = true;
        error.mResponseCode = responseCode;
        error.mServerErrorMessage = message;
        return error;
    }

    static Error connectionError(Throwable cause) {
        Error error = new Error();
        error.mConnectionError = true;
        error.mConnectionException = cause;
        return error;
    }

    public boolean isServerError() {
        return mServerError;
    }

    public boolean isConnectionError() {
        return mConnectionError;
    }

    public String getServerErrorMessage() {
        return mServerErrorMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Throwable getConnectionException() {
        return mConnectionException;
    }
}
