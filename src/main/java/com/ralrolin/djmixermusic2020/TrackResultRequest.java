/*
 * Opens one connection to the item's url on a background thread and reads the response code; on
 * success it takes the final address, type and length. A failure is recorded in errorCode and
 * errorMessage and signalled by a null result, which onPostExecute turns into onError; otherwise
 * onResult is called. Use a new instance per lookup, since an AsyncTask runs only once.
 */
package com.ralrolin.djmixermusic2020;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks a track up at its address on a worker thread and calls its listener back on the main
 * thread.
 */
final class TrackResultRequest extends AsyncTask<Void, Void, TrackResult> {

    interface Listener {
        void onResult(TrackResult result);

        void onError(String message, int errorCode);
    }

    /**
     * The address could not be reached.
     */
    static final int ERROR_NETWORK = -1;
    /**
     * The address is not one that can be looked up.
     */
    static final int ERROR_ADDRESS = -2;
    /**
     * The server answered with an error status.
     */
    static final int ERROR_STATUS = -3;

    private final String url;
    private final Listener listener;
    private String errorMessage;
    private int errorCode;

    TrackResultRequest(AudioItem item, Listener listener) {
        // The url is copied now, so later changes to the item do not affect this lookup.
        this.url = item.url;
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request. Only the status line and headers are used; the
            // body is never read.
            int status = connection.getResponseCode();
            if (status >= 400) {
                return fail(ERROR_STATUS, "HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            // After the response, getURL reflects any redirect that was followed.
            return new TrackResult(connection.getURL().toString(), connection.getContentType(),
                    connection.getContentLengthLong());
        } catch (MalformedURLException | ClassCastException e) {
            return fail(ERROR_ADDRESS, url);
        } catch (IOException e) {
            // The exception's message may be null, so onError can receive a null message.
            return fail(ERROR_NETWORK, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * These fields are written on the worker thread and read in onPostExecute; AsyncTask makes
     * them visible there.
     */
    private TrackResult fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            listener.onError(errorMessage, errorCode);
        }
    }
}
