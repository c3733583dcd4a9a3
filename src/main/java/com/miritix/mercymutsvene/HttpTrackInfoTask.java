/*
 * On an AsyncTask worker thread, rewrites the stream url to the same scheme, host and port with
 * path /7.html. It then reads at most 4096 characters and parses them. The background step returns
 * null on failure and leaves the reason in errorCode. onPostExecute runs on the UI thread after
 * that step and turns the failure into onError followed by onResult with the empty result.
 */
package com.miritix.mercymutsvene;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks the SHOUTcast server of a live stream for its status page, 7.html on the stream's host and
 * port, and hands the figures to the callback. A failed lookup reports its code and then the empty
 * result, so the caller's progress dialog always closes unless the task is cancelled.
 */
final class HttpTrackInfoTask extends AsyncTask<String, Void, ItemResult> implements PendingTask {

    /** Receives the outcome on the UI thread. */
    interface DownloadCallback {
        /** The server's figures, or ItemResult.empty() when the lookup failed. */
        void onResult(ItemResult result);

        /**
         * Called before onResult when the lookup fails. url is the stream url given to execute;
         * errorCode is -1 for an I/O or HTTP error, -2 for a timeout and -3 when the answer is
         * not a 7.html page.
         */
        void onError(String url, int errorCode);
    }

    /**
     * Applies both to connecting and to each read, so a silent server ends the lookup with code
     * -2.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is one short line; a server that sends audio instead is not read on. */
    private static final int MAX_PAGE_CHARS = 4096;

    private final DownloadCallback callback;
    private String streamUrl;
    private int errorCode;

    HttpTrackInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // Query and path of the stream url are dropped; for example, a stream on port 8000 at
            // /live becomes the same host and port at /7.html, and a missing port stays -1, the
            // scheme's default.
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers, and the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200, even another 2xx, counts as an I/O error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            // read may return fewer chars than asked, so length keeps the offset; the loop stops
            // on -1 or a full buffer.
            while (length < page.length
                    && (count = reader.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            ItemResult result = parse(new String(page, 0, length));
            if (result == null) {
                errorCode = -3;
            }
            return result;
        } catch (SocketTimeoutException e) {
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a caught exception, which has already set errorCode.
        return null;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            callback.onError(streamUrl, errorCode);
            result = ItemResult.empty();
        }
        callback.onResult(result);
    }

    /**
     * Reads a 7.html page, whose text is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE" inside the html tags. The last field may
     * hold commas or be missing. Returns null for any other page.
     */
    static ItemResult parse(String page) {
        // Html.fromHtml strips the tags, so "<html><body>5,1,9,100,7,128,Song, Live</body></html>"
        // gives "5,1,9,100,7,128,Song, Live"; the limit of 7 keeps "Song, Live" whole as the
        // seventh field.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Six fields are the fewest accepted; without a seventh, serverName is left unset.
        if (fields.length < 6) {
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length > 6) {
            // The SONGTITLE field is stored in serverName.
            result.serverName = fields[6].trim();
        }
        return result;
    }
}
