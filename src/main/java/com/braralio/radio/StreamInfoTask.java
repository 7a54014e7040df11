/*
 * Works in two phases. doInBackground downloads and parses the status page on a worker thread,
 * recording the stream URL and an error code in fields. onPostExecute reads those fields on the
 * main thread to call onError, then onResult. errorCode stays 0 on success, and each failure path
 * sets it before returning the empty info.
 */
package com.braralio.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of a live stream's server and parses it. A
 * failure is reported to onError with a code, then onResult gets ShoutcastInfo.empty():
 * -1 the page is not a status page, -2 the server could not be read, -3 the status values are not
 * numbers. The stream's URL is handed on with -1 and -3, so that the caller can skip a stream
 * whose status page has failed.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String streamUrl, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String streamUrl;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        streamUrl = streamUrls[0];
        String html;
        try {
            URL status = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast v1 answers the status page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops early once the task is cancelled; the partial text is still parsed
                // below.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                // ISO-8859-1 maps every byte to a character, so decoding can't fail on any input.
                html = bytes.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return ShoutcastInfo.empty();
        }
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas in the song title inside the last field, and a page without
        // a body gives no fields. For example, "<body>5,1,10,100,3,128,A, B</body>" gives seven
        // fields, the last being "A, B".
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
        try {
            // current listeners, status, peak, max, unique, bitrate, song title
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            errorCode = -3;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // For -2 the URL is passed as null because the server itself could not be read. onError
        // always comes before onResult, which still gets the empty info.
        if (errorCode != 0) listener.onError(errorCode == -2 ? null : streamUrl, errorCode);
        listener.onResult(info);
    }
}
