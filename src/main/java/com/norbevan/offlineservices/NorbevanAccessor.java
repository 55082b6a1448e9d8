/*
 * Sends queued data to the API server. Each public method builds a JSON body and hands it to post,
 * which runs the request on a fresh thread. answer then delivers the outcome. A body that can't be
 * built goes to onError through answer too. This keeps a caller's callbacks on the main looper
 * either way. The callbacks' return values are never used.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.arch.core.util.Function;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Norbevan API. Every request is a JSON POST made on its own thread; its answer goes
 * back on the main looper, to onSuccess with the body of a 2xx answer and to onError with a message
 * for any other answer or an I/O failure. The base URL is the system property norbevan.api.url.
 */
public class NorbevanAccessor {
    /**
     * Log tag for the warnings sendLogs writes.
     */
    private static final String TAG = "IONIC_PLUGIN";
    /**
     * Read on each request rather than stored, so a URL set later applies to the next request.
     */
    private static final String API_URL_PROPERTY = "norbevan.api.url";

    public void saveSubmission(String payload, String accessToken, Context context, Function<String, String> onSuccess, Function<String, String> onError) {
        // The payload string is the request body as it stands; nothing wraps it.
        post("/submissions", payload, accessToken, onSuccess, onError);
    }

    /**
     * fileSize is the length of the encoded file; the answer holds the new "uploadId".
     */
    public void startFileUpload(String fileName, int fileSize, int chunkSize, String fileType, String accessToken, Function<String, String> onSuccess, Function<String, String> onError) {
        try {
            JSONObject body = new JSONObject()
                    .put("fileName", fileName)
                    .put("fileSize", fileSize)
                    .put("chunkSize", chunkSize)
                    .put("fileType", fileType);
            // POST to /uploads; the size and chunk size let the server expect the parts that
            // uploadChunk sends next.
            post("/uploads", body.toString(), accessToken, onSuccess, onError);
        } catch (JSONException e) {
            // A failed build is reported the same way as a failed request, on the main looper.
            answer(onError, e.toString());
        }
    }

    public void uploadChunk(String chunk, String uploadId, int partNumber, String accessToken, Function<String, String> onSuccess, Function<String, String> onError) {
        try {
            JSONObject body = new JSONObject().put("chunk", chunk);
            // The part number goes in the path; for uploadId "u1" and partNumber 3 the path is
            // "/uploads/u1/parts/3".
            post("/uploads/" + uploadId + "/parts/" + partNumber, body.toString(), accessToken, onSuccess, onError);
        } catch (JSONException e) {
            answer(onError, e.toString());
        }
    }

    public void updateTrackingData(TrackingDataEntryModel trackingData, String accessToken, Function<String, String> onSuccess, Function<String, String> onError) {
        try {
            JSONObject body = new JSONObject()
                    .put("trackingId", trackingData.trackingId)
                    .put("appId", trackingData.appId)
                    .put("fieldId", trackingData.fieldId)
                    .put("submissionReferenceId", trackingData.submissionReferenceId)
                    .put("status", trackingData.status)
                    .put("coordinates", new JSONArray(trackingData.coordinates));
            // The coordinates go out as a JSON array, not as a string.
            post("/tracking", body.toString(), accessToken, onSuccess, onError);
        } catch (JSONException e) {
            answer(onError, e.toString());
        }
    }

    /**
     * Diagnostic logs go without a token; a failure to send them is only logged.
     */
    public void sendLogs(String logs) {
        try {
            JSONObject body = new JSONObject().put("logs", logs);
            // No token means no Authorization header, and a null onSuccess means success is
            // ignored.
            post("/logs", body.toString(), null, null, new Function<String, String>() {
                @Override
                public String apply(String error) {
                    Log.w(TAG, "NorbevanAccessor: Failed to send logs " + error);
                    return null;
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "NorbevanAccessor: Failed to send logs " + e);
        }
    }

    private void post(final String path, final String body, final String accessToken, final Function<String, String> onSuccess, final Function<String, String> onError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(API_URL_PROPERTY) + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Only null skips the header; an empty token still sends "Bearer " with
                    // nothing after it.
                    if (accessToken != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    }
                    // The body stream is closed before getResponseCode, which sends the request
                    // and waits for the answer.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Integer division maps 200 to 299 to 2, so any 2xx counts as success.
                    if (status / 100 == 2) {
                        answer(onSuccess, read(connection.getInputStream()));
                    } else {
                        // A 401 with body "denied" reaches onError as "HTTP 401 denied". A missing
                        // error stream reads as empty text.
                        answer(onError, "HTTP " + status + " " + read(connection.getErrorStream()));
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // Connection failures and unreadable answers reach onError as the exception's
                    // text.
                    answer(onError, e.toString());
                }
            }
        }).start();
    }

    /**
     * Returns "" for a null stream. Otherwise it reads to the end in 8192-byte blocks, closes the
     * stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * A null callback drops the message. Otherwise the callback runs on the main looper, after the
     * worker thread has moved on.
     */
    private static void answer(final Function<String, String> callback, final String message) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.apply(message);
            }
        });
    }
}
