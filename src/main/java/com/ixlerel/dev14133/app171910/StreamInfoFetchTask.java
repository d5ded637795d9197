package com.ixlerel.dev14133.app171910;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page {@code /7.html} of a live stream's server: seven comma-separated values,
 * current listeners, stream status, peak, max, unique listeners, bitrate and song title.
 * A stream with no answer (-1) or with no status page (-3) is reported through
 * {@link ResultListener#onError} with the stream's uri before the empty result.
 */
public class StreamInfoFetchTask extends MetadataTask<String> {

    public interface ResultListener {
        void onResult(LoadResult result);

        void onError(String uri, int code);
    }

    static final int ERROR_NO_ANSWER = -1;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final ResultListener listener;
    private String uri;
    private int error;

    public StreamInfoFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = readStatusPage(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return LoadResult.empty();
        }
        // The values sit in the page's body; the song title may hold commas itself.
        String[] values = page == null ? new String[0] : Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (RuntimeException e) {
            error = ERROR_NOT_A_STATUS_PAGE;
            return LoadResult.empty();
        }
    }

    /** The page's text, or null for an HTTP error. */
    private static String readStatusPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Stream servers serve the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onResult(result);
    }
}
