/*
 * Uploads data queued on the device to the server from a foreground service, in three stages run
 * one after another: rows of OFFLINE_SUBMISSIONS, then files listed in FILE_UPLOAD_META sent as
 * base64 chunks, then TRACKING_DATA rows that are first merged and sorted. Each stage walks its
 * list by index, and the NorbevanAccessor success and error callbacks call the same method again
 * with the next or the same index; moving past the end starts the next stage. Whenever a failure
 * happens while the device is offline, the work is handed to InternetWaitingService and this
 * service stops. At the end of the tracking stage restartSyncIfPending stops the service if all
 * three queues are empty and hands over otherwise. The static ACCESS_TOKEN goes with every
 * request, and each database helper opens its own SqlHandler and closes it before returning.
 */
package com.norbevan.offlineservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.core.app.NotificationCompat;

import com.norbevan.offlineservices.norbevan_native_offline_services.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends Service {
    /**
     * The tag to use
     */
    private static final String TAG = "IONIC_PLUGIN";
    /**
     * Set to the service itself in onCreate; every database helper and service start uses it, so
     * nothing here may run before onCreate.
     */
    private Context context = null;

    private static final String NOTIFICATION_DESCRIPTION = "Service for Norbevan offline sync";
    private static final String NOTIFICATION_TITLE = "Norbevan Sync In Progress";
    /**
     * Read each time a request is made, so a new value takes effect on the next call rather than
     * for the whole pass.
     */
    public static String ACCESS_TOKEN = "";
    /**
     * Set true in onStartCommand and false in stopForegroundService; volatile and public so it can
     * be read from other threads and classes.
     */
    public static volatile Boolean isServiceRunning = false;
    /**
     * The app name string, used as both the notification channel id and its visible name.
     */
    private String channelId;
    /**
     * Coordinate-count threshold used when getPendingTrackingData merges tracking rows into
     * batches.
     */
    private Integer MAX_BATCH_SIZE = 500;

    /**
     * Binding is not supported; every bind request throws, so the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Context and channel id must be ready here because startForegroundService reads channelId
     * when the first start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        channelId = context.getString(R.string.app_name);
    }


    /**
     * Each start command marks the service running, posts its notification and starts a new sync
     * pass from the submission stage.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        logMessage("onStartCommand: Starting foreground service");
        startForegroundService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        logMessage("ON_DESTROY ");
        super.onDestroy();
    }

    /**
     * Posts the foreground notification first, then either hands over to the waiting service or
     * begins stage one with index 0.
     */
    private void startForegroundService() {
        // The id ranges from 1 to 10000, since a foreground notification id must not be 0, and is
        // taken from the clock: a time ending in 12345 ms gives 2346.
        int NOTIFICATION_ID = (int) (System.currentTimeMillis() % 10000) + 1;
        //create notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a channel must exist before posting; the platform accepts
            // creating an existing channel again, so each start may repeat this. IMPORTANCE_MIN
            // with no sound keeps the notification quiet.
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(NOTIFICATION_DESCRIPTION);
            channel.setSound(null, null);
            mNotifyManager.createNotificationChannel(channel);
            // setProgress with indeterminate set to true shows a moving bar, so the 20 and 0
            // values are not shown.
            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setProgress(20, 0, true)
                    .setColor(getResources().getColor(R.color.notificationColor))
                    .setPriority(Notification.PRIORITY_DEFAULT);
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // Below API 26 there are no channels, so the compat builder is used without one.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);
            startForeground(NOTIFICATION_ID, mBuilder.build());
        }
        // Sync runs only with a connected network. Otherwise it waits in InternetWaitingService and
        // this service stops.
        if (!isNetworkConnected()) {
            startInternetWaitingService();
        } else {
            logMessage("Starting submissions uploads");
            offlineSubmitSubmissions(getPendingSubmissions(), 0);
        }
    }

    /**
     * Reached only when the tracking stage has passed its last entry. It reads all three queues
     * again; any leftover work is handed to InternetWaitingService, which then starts a fresh
     * pass. Reading the tracking queue also rewrites the TRACKING_DATA table, and files whose
     * attempts reached MAXIMUM_UPLOAD_ATTEMPTS are not counted, so they do not keep the cycle
     * going.
     */
    private void restartSyncIfPending() {
        ArrayList<SubmissionModel> submissions = getPendingSubmissions();
        ArrayList<FileUploadMetaModel> files = getPendingFiles();
        ArrayList<TrackingDataEntryModel> trackingData = getPendingTrackingData();
        if ((files.size() == 0 && submissions.size() == 0 && trackingData.size() == 0)) {
            stopForegroundService();
        } else {
            startInternetWaitingService();
        }
    }

    /**
     * Sends submissions one at a time; the next send starts only from the callback of the previous
     * one. On success the row is deleted and index moves on. On failure while online the attempt
     * count is raised and the same index is retried, until the stored count has reached
     * MAXIMUM_SUBMISSION_ATTEMPTS. With a limit of 3, a row starting at 0 is sent 4 times, then
     * copied to FAILED_SUBMISSIONS and deleted.
     */
    void offlineSubmitSubmissions(final ArrayList<SubmissionModel> submissions, final int index) {
        if (index >= submissions.size()) {
            logMessage("Finished uploading submissions");
            // All submissions handled; stage two reads the file queue fresh from the database.
            ArrayList<FileUploadMetaModel> files = getPendingFiles();
            logMessage("Starting file uploads");
            uploadFiles(files, 0);
        } else {
            final SubmissionModel submission = submissions.get(index);
            NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
            norbevanAccessor.saveSubmission(submission.payload, ACCESS_TOKEN, context, new Function<String, String>() {
                @Override
                public String apply(String s) {
                    // Deleting before advancing keeps a later pass from sending the same
                    // submission again.
                    deleteSubmissionFromDb(submission._id);
                    offlineSubmitSubmissions(submissions, index + 1);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String s) {
                    logMessage("apply: Error occured uploading submission");
                    if (isNetworkConnected()) {
                        // A submission that fails too often is moved to FAILED_SUBMISSIONS, so it
                        // leaves the queue without blocking the ones after it.
                        if (submission.uploadAttempts >= Constants.MAXIMUM_SUBMISSION_ATTEMPTS) {
                            logMessage("apply: Failed to uplaod submission. Adding to failed " + submission);
                            addSubmissionToFailed(submission);
                            deleteSubmissionFromDb(submission._id);
                            offlineSubmitSubmissions(submissions, index + 1);
                        } else {
                            submission.uploadAttempts += 1;
                            // The new count is written to the row so that it survives if the pass
                            // is interrupted and restarted.
                            updateSubmissionCount(submission);
                            submissions.set(index, submission);
                            offlineSubmitSubmissions(submissions, index);
                        }
                    } else {
                        // Offline: the remaining submissions stay in the table and are picked up
                        // by the next pass.
                        startInternetWaitingService();
                    }
                    return null;
                }
            });
        }
    }


    /**
     * Reads the file named in the metadata from app storage, base64-encodes it and splits the text
     * into CHUNK_SIZE pieces. Without an uploadId it first asks the server for one and stores it
     * with sequence 0. With one, it resumes from the stored uploadSequence, which relies on the
     * file and CHUNK_SIZE being unchanged so that the chunk boundaries match the earlier run.
     * Success moves to the next file; failures go through fileUploadFailed.
     */
    void uploadFiles(final ArrayList<FileUploadMetaModel> filesMetaList, final int index) {
        try {
            if (index >= filesMetaList.size()) {
                logMessage("Finished uploading files");
                ArrayList<TrackingDataEntryModel> trackingData = getPendingTrackingData();
                logMessage("Starting tracking data uploads");
                startLocationDataSync(trackingData, 0);
            } else {
                final FileUploadMetaModel fileMeta = filesMetaList.get(index);
                final String fileData;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and later read the whole file through java.nio; older versions size a
                    // buffer from File.length, cast to int, and fill it with readFully.
                    byte[] fileBytes = Files.readAllBytes(Paths.get(getFilesDir() + "/" + fileMeta.fileName));
                    // Base64.DEFAULT inserts line breaks, so the encoded length and the chunks
                    // include those characters.
                    fileData = Base64.encodeToString(fileBytes, Base64.DEFAULT);
                } else {
                    File file = new File(getFilesDir() + "/" + fileMeta.fileName);
                    byte[] bytes = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(bytes);
                    }
                    fileData = Base64.encodeToString(bytes, Base64.DEFAULT);
                }

                // The chunk count depends on the encoded length: 2500 characters with a chunk size
                // of 1000 give chunks of 1000, 1000 and 500.
                final ArrayList<String> chunks = splitStringEvery(fileData, Constants.CHUNK_SIZE);
                logMessage("startUpload: " + fileMeta.fileName + " numberOfChunks: " + chunks.size() + "uploadId " + fileMeta.uploadId + " startingChunkIndex " + fileMeta.uploadSequence);
                if (fileMeta.uploadId == null) {
                    NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
                    // The server is given the file name, the encoded text length, the chunk size
                    // and the file type, and must reply with JSON holding an uploadId.
                    norbevanAccessor.startFileUpload(fileMeta.fileName, fileData.length(), Constants.CHUNK_SIZE, fileMeta.fileType, ACCESS_TOKEN, new Function<String, String>() {
                        @Override
                        public String apply(String response) {
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                String newUploadId = responseObj.getString("uploadId");
                                fileMeta.uploadId = newUploadId;
                                fileMeta.uploadAttempts = 0;
                                fileMeta.uploadSequence = 0;
                                // The new id is stored before any chunk is sent, so an interrupted
                                // upload resumes under the same id. If no row matched, the thrown
                                // exception is caught below and counted as a failed attempt.
                                boolean isUploadMetaDataUpdated = updateUploadMetaData(fileMeta.fileName, fileMeta.uploadId, fileMeta.uploadAttempts, fileMeta.uploadSequence, null, null, false);
                                if (!isUploadMetaDataUpdated) {
                                    throw new Exception("filename not found in db " + fileMeta.fileName);
                                }
                                logMessage("Upload Id generated by server : " + newUploadId);
                                uploadChunks(chunks, fileMeta.uploadId, fileMeta.uploadSequence, fileMeta.fileName, new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(Boolean isUploaded) {
                                        if (isUploaded) {
                                            uploadFiles(filesMetaList, index + 1);
                                        } else {
                                            logMessage("apply: Error occured when updating file ref db " + fileMeta.fileName);
                                            fileUploadFailed(fileMeta.fileName, filesMetaList, index);
                                        }
                                        return null;
                                    }
                                }, new Function<String, String>() {
                                    @Override
                                    public String apply(String s) {
                                        logMessage("apply: error occured uploading chunk " + fileMeta.fileName);
                                        return fileUploadFailed(fileMeta.fileName, filesMetaList, index);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                return fileUploadFailed(fileMeta.fileName, filesMetaList, index);
                            }
                            return null;
                        }
                    }, new Function<String, String>() {
                        @Override
                        public String apply(String error) {
                            logMessage("apply: Failed to get uploadId" + error);
                            return fileUploadFailed(fileMeta.fileName, filesMetaList, index);
                        }
                    });
                } else {
                    // Resume path: chunks before uploadSequence were already accepted by the
                    // server and are skipped.
                    uploadChunks(chunks, fileMeta.uploadId, fileMeta.uploadSequence, fileMeta.fileName, new Function<Boolean, Boolean>() {
                        @Override
                        public Boolean apply(Boolean isUploaded) {
                            uploadFiles(filesMetaList, index + 1);
                            return null;
                        }
                    }, new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                            return fileUploadFailed(fileMeta.fileName, filesMetaList, index);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // A read failure, such as a missing file, counts as a failed attempt for that file,
            // just like a server error.
            fileUploadFailed(filesMetaList.get(index).fileName, filesMetaList, index);

            e.printStackTrace();
        }
    }

    /**
     * Sends merged tracking entries one at a time in sorted order. Each success deletes that row
     * by the _id it got when getPendingTrackingData inserted it again, then continues. After the
     * last entry the pass ends in restartSyncIfPending.
     */
    void startLocationDataSync(final ArrayList<TrackingDataEntryModel> trackingData, final int index) {
        if (index >= trackingData.size()) {
            logMessage("Finished uploading tracking data" + isServiceRunning);
            restartSyncIfPending();
        } else {
            final TrackingDataEntryModel trackingDataPoint = trackingData.get(index);
            logMessage("Sending data to api " + trackingDataPoint.trackingId + " " + trackingDataPoint.status + " " + trackingDataPoint.coordinates + " " + isServiceRunning);
            NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
            norbevanAccessor.updateTrackingData(trackingDataPoint, ACCESS_TOKEN, new Function<String, String>() {
                @Override
                public String apply(String response) {
                    logMessage("sent data" + isServiceRunning);
                    deleteTrackingDataFromDb(trackingDataPoint._id);
                    startLocationDataSync(trackingData, index + 1);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String error) {
                    logMessage("Error occured uploading tracking data" + error);
                    // Offline, the pass hands over to InternetWaitingService; with network up, it
                    // stops without moving to the next entry, which a later sync pass sends.
                    if (!isNetworkConnected()) {
                        startInternetWaitingService();
                    } else {
                        stopForegroundService();
                    }
                    return null;
                }
            });
        }
    }


    /**
     * Deletes one TRACKING_DATA row by its _id; it opens its own helper, so it can be called while
     * another connection is open.
     */
    private void deleteTrackingDataFromDb(int id) {
        logMessage("Deleting tracking data with _id: " + id);
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        long deletedRowCount = db.delete("TRACKING_DATA", "_id = ?",
                new String[]{"" + id});
        sqlHandler.close();
        db.close();
        logMessage("Deleted tracking data: " + deletedRowCount);

    }

    /**
     * Handles any failed file step. Online, it raises the stored attempt count and retries the
     * same file while the new count is at most MAXIMUM_UPLOAD_ATTEMPTS, then skips to the next
     * file. Each accepted chunk sets the count back to 0, so only failures in a row are counted.
     * Offline, it hands over and stops. It always returns null so callbacks can return its result
     * directly.
     */
    String fileUploadFailed(String fileName, ArrayList<FileUploadMetaModel> filesMetaList, int index) {
        if (isNetworkConnected()) {
            int uploadAttempts = incrementUploadAttempts(fileName);
            // The counter has already been written, and getPendingFiles leaves out rows at or
            // above the limit, so a skipped file is not picked up again by later passes.
            if (uploadAttempts > Constants.MAXIMUM_UPLOAD_ATTEMPTS) {
                uploadFiles(filesMetaList, index + 1);
            } else {
                logMessage("fileUploadFailed: Reattempting upload filname " + fileName + ", uploadAttempts: " + uploadAttempts);
                uploadFiles(filesMetaList, index);
            }
        } else {
            startInternetWaitingService();
        }
        return null;
    }

    /**
     * Starts the waiting service only if its own flag shows it is not running, so it is never
     * started twice. This service is stopped in both cases, which ends the current pass.
     */
    private void startInternetWaitingService() {
        logMessage("Internet waiting service is running " + InternetWaitingService.isServiceRunning);
        if (!InternetWaitingService.isServiceRunning) {
            Intent ServiceIntent = new Intent(context, InternetWaitingService.class);
            context.startService(ServiceIntent);
        }
        stopForegroundService();
    }


    /**
     * Uploads chunks in order from chunkIndex, each one started only after the previous one
     * succeeds. Past the last chunk it removes the metadata row and the local file, then reports
     * true. A failed deletion is only logged and still reports success. Any chunk failure is
     * passed to error and stops the loop at that chunk.
     */
    void uploadChunks(final ArrayList<String> chunks, final String uploadId, final int chunkIndex, final String fileName, final Function<Boolean, Boolean> callback, final Function<String, String> error) {
        if (chunkIndex >= chunks.size()) {
            // Removing the row first means getPendingFiles never lists a finished file again, even
            // if deleting the file below fails.
            boolean res = deleteUploadMetaDataEntry(fileName);
            if (!res) {
                logMessage("uploadChunks: Failed to delete file reference from db. Unable to find reference " + fileName);
            } else {
                logMessage("uploadChunks: Deleted file ref from db " + fileName);
            }

            boolean isFileDeleted = false;
            File fileToDelete = null;

            try {
                // Files.deleteIfExists returns false for a missing file, matching the exists check
                // on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    fileToDelete = new File(getFilesDir() + "/" + fileName);
                    if (fileToDelete.exists()) {
                        isFileDeleted = fileToDelete.delete();
                    }
                } else {
                    isFileDeleted = Files.deleteIfExists(Paths.get(getFilesDir() + "/" + fileName));
                }
            } catch (IOException e) {
                logMessage("uploadChunks:  IOException deleting file from internal storage " + fileName);
                e.printStackTrace();
            }

            if (isFileDeleted) {
                logMessage("uploadChunks: Deleted file from internal storage" + fileName);
            } else {
                logMessage("uploadChunks: Failed to delete file from internal storage. File not found " + fileName);
            }

            callback.apply(true);
        } else {
            uploadChunk(chunks.get(chunkIndex), uploadId, chunkIndex, fileName, new Function<String, String>() {
                @Override
                public String apply(String response) {
                    logMessage("apply: chunk upload complete");
                    uploadChunks(chunks, uploadId, chunkIndex + 1, fileName, callback, error);
                    return null;
                }
            }, new Function<String, String>() {
                @Override
                public String apply(String response) {
                    error.apply(response);
                    return null;
                }
            });
        }
    }

    /**
     * Sends one chunk under uploadId. Once the server accepts it, partNumber + 1 is stored as the
     * next sequence and attempts are reset to 0. Example: part 4 accepted stores 5, so a resumed
     * upload starts at chunk 5. If no metadata row matches, the upload is treated as failed even
     * though the server took the chunk.
     */
    void uploadChunk(String chunk, final String uploadId, final int partNumber, final String fileName, final Function<String, String> callback, final Function<String, String> error) {
        NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
        logMessage("uploadChunk: uploading chunk " + partNumber + " of uploadId: " + uploadId);
        norbevanAccessor.uploadChunk(chunk, uploadId, partNumber, ACCESS_TOKEN, new Function<String, String>() {
            @Override
            public String apply(String response) {
                logMessage("response for chunk upload: " + response);
                logMessage("apply: updating partNumber " + fileName + " " + partNumber);
                // Only attempts and sequence are written; the null arguments leave the other
                // columns as they are because addNull is false.
                boolean isDataUpdated = updateUploadMetaData(fileName, null, 0, partNumber + 1, null, null, false);
                if (isDataUpdated) {
                    callback.apply(response);
                } else {
                    logMessage("apply: Failed to update metadata");
                    error.apply(response);
                }
                return null;
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String errorMessage) {
                Log.e(TAG, "apply: Failed to upload chunk uploadID: " + uploadId + " partNumber: " + partNumber);
                error.apply(errorMessage);
                return null;
            }
        });
    }


    /**
     * Clears the running flag, removes the notification and asks the system to stop the service;
     * callers return right after calling it.
     */
    private void stopForegroundService() {
        logMessage("Stopping foreground service");
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
        logMessage("isrunning after stop" + isServiceRunning);
    }

    /**
     * Counts the active network only once it is connected; it does not check that the server is
     * reachable.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Lists files still below MAXIMUM_UPLOAD_ATTEMPTS, with any stored upload id and next chunk
     * index so interrupted uploads can resume.
     */
    private ArrayList<FileUploadMetaModel> getPendingFiles() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        Cursor cursor = db.query("FILE_UPLOAD_META", null, "UPLOAD_ATTEMPTS < ?", new String[]{Integer.toString(Constants.MAXIMUM_UPLOAD_ATTEMPTS)}, null, null, null);
        ArrayList<FileUploadMetaModel> pendingFiles = new ArrayList<FileUploadMetaModel>();
        while (cursor.moveToNext()) {
            FileUploadMetaModel file = new FileUploadMetaModel();
            file.fileName = cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"));
            file.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
            file.uploadId = cursor.getString(cursor.getColumnIndexOrThrow("UPLOAD_ID"));
            file.uploadSequence = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_SEQUENCE"));
            file.userId = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
            file.fileType = cursor.getString(cursor.getColumnIndexOrThrow("FILE_TYPE"));
            pendingFiles.add(file);
        }
        cursor.close();
        db.close();
        sqlHandler.close();
        return pendingFiles;
    }

    /**
     * Lists every queued submission. If the NUMBER_OF_ATTEMPTS or META_DATA column is missing,
     * getColumnIndexOrThrow throws and both fields fall back to 0 and "". A missing META_DATA
     * column therefore also resets an attempt count that was read.
     */
    private ArrayList<SubmissionModel> getPendingSubmissions() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        Cursor cursor = db.query("OFFLINE_SUBMISSIONS", null, null, null, null, null, null);
        ArrayList<SubmissionModel> submissions = new ArrayList<>();
        while (cursor.moveToNext()) {
            SubmissionModel tempSub = new SubmissionModel();
            tempSub.payload = cursor.getString(cursor.getColumnIndexOrThrow("PAYLOAD"));
            tempSub._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            try {
                tempSub.uploadAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("NUMBER_OF_ATTEMPTS"));
                tempSub.metadata = cursor.getString(cursor.getColumnIndexOrThrow("META_DATA"));
            } catch (IllegalArgumentException e) {
                tempSub.uploadAttempts = 0;
                tempSub.metadata = "";
            }
            submissions.add(tempSub);
        }
        cursor.close();
        db.close();
        sqlHandler.close();

        return submissions;
    }

    /**
     * Cuts s into pieces of interval characters, with a shorter last piece. "abcdefg" with 3 gives
     * "abc", "def", "g". An empty string gives an empty list, so uploadChunks finishes at once.
     */
    public ArrayList<String> splitStringEvery(String s, int interval) {
        ArrayList<String> result = new ArrayList<>();
        int length = s.length();
        int next;
        for (int start = 0; start < length; start = next) {
            next = start + interval;
            result.add(s.substring(start, Math.min(length, next)));
        }
        return result;
    }

    /**
     * Writes the in-memory attempt count to the row with the submission's _id; the result is true
     * unless update returns -1.
     */
    private boolean updateSubmissionCount(SubmissionModel submission) {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("NUMBER_OF_ATTEMPTS", submission.uploadAttempts);
        long updatedRowCount = db.update("OFFLINE_SUBMISSIONS", values, "_id = ?", new String[]{Integer.toString(submission._id)});
        sqlHandler.close();
        db.close();
        return updatedRowCount != -1;
    }

    /**
     * A null argument leaves its column unchanged unless addNull is true, in which case every null
     * argument writes NULL. Rows are matched by FILE_NAME; false when no row matched.
     */
    private boolean updateUploadMetaData(String fileName, String uploadId, Integer uploadAttempts, Integer startingChunkIndex, String userId, String fileType, boolean addNull) {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        // ContentValues.put with a null value writes SQL NULL, which is how addNull clears
        // columns.
        if (uploadAttempts != null || addNull) {
            values.put("UPLOAD_ATTEMPTS", uploadAttempts);
        }
        if (startingChunkIndex != null || addNull) {
            values.put("UPLOAD_SEQUENCE", startingChunkIndex);
        }
        if (userId != null || addNull) {
            values.put("USER_ID", userId);
        }
        if (fileType != null || addNull) {
            values.put("FILE_TYPE", fileType);
        }
        if (uploadId != null || addNull) {
            values.put("UPLOAD_ID", uploadId);
        }
        long updatedRowCount = db.update("FILE_UPLOAD_META", values, "FILE_NAME = ?", new String[]{fileName});
        sqlHandler.close();
        db.close();
        return updatedRowCount > 0;
    }

    /**
     * Reads the stored attempt count, then writes count + 1 through updateUploadMetaData on a
     * separate connection. Example: stored 2 writes 3 and returns 3. It returns -1 when no row has
     * that file name or the update matched nothing.
     */
    private int incrementUploadAttempts(String fileName) {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        final String FILE_NAME_SELECTION = "FILE_NAME = ?";
        final int attempts;
        Cursor cursor = db.query("FILE_UPLOAD_META", null, FILE_NAME_SELECTION, new String[]{fileName}, null, null, null);
        if (cursor.moveToNext()) {
            attempts = cursor.getInt(cursor.getColumnIndexOrThrow("UPLOAD_ATTEMPTS"));
        } else {
            sqlHandler.close();
            db.close();
            cursor.close();
            return -1;
        }
        cursor.close();
        sqlHandler.close();
        db.close();
        int updatedAttempts = attempts + 1;
        boolean isUpdated = updateUploadMetaData(fileName, null, updatedAttempts, null, null, null, false);
        if (isUpdated) {
            return updatedAttempts;
        } else {
            return -1;
        }
    }

    /**
     * Removes the metadata row for one file; true only if at least one row was deleted.
     */
    private boolean deleteUploadMetaDataEntry(String fileName) {
        logMessage("deleteUploadMetaDataEntry: Deleting metadata for " + fileName);
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        long deletedRowCount = db.delete("FILE_UPLOAD_META", "FILE_NAME = ?",
                new String[]{fileName});
        sqlHandler.close();
        db.close();
        return deletedRowCount > 0;
    }


    /**
     * Removes a queued submission by local _id; true only if a row was deleted.
     */
    private boolean deleteSubmissionFromDb(int local_Id) {
        logMessage("deleteSubmissionFromDb: Deleting submission local_id " + local_Id);
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        long deletedRowCount = db.delete("OFFLINE_SUBMISSIONS", "_id = ?",
                new String[]{"" + local_Id});
        sqlHandler.close();
        db.close();

        return deletedRowCount > 0;
    }

    /**
     * Copies only payload and metadata into FAILED_SUBMISSIONS; the attempt count and local _id
     * are not kept. True when the insert returned a row id.
     */
    private boolean addSubmissionToFailed(SubmissionModel submission) {
        logMessage("Adding submission to failed");
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PAYLOAD", submission.payload);
        values.put("META_DATA", submission.metadata);
        long newRowId = db.insert("FAILED_SUBMISSIONS", null, values);
        sqlHandler.close();
        db.close();
        return newRowId != -1;
    }

    /**
     * Rebuilds TRACKING_DATA before upload. Every row is read and deleted, and rows with the same
     * trackingId and status are merged by appending their JSON coordinate arrays. The key is
     * trackingId_status_n, with n counting batches per pair. The merged entries are sorted,
     * inserted again and read back, so the returned entries carry new _id values. Example:
     * A/TRACKING [p1], A/TRACKING [p2,p3], A/STARTED [p0] become A/STARTED [p0] followed by
     * A/TRACKING [p1,p2,p3].
     */
    private ArrayList<TrackingDataEntryModel> getPendingTrackingData() {
        SqlHandler sqlHandler = new SqlHandler(context);
        SQLiteDatabase db = sqlHandler.getReadableDatabase();
        ArrayList<TrackingDataEntryModel> dbTrackingDataList = readTrackingData(db);

        ArrayList<TrackingDataEntryModel> trackingDataList = new ArrayList<>();
        HashMap<String, TrackingDataEntryModel> mostRecentTrackingPoints = new HashMap<>();
        HashMap<String, Integer> idCounter = new HashMap<>();

        for (TrackingDataEntryModel dbTrackingData : dbTrackingDataList) {
            //DELETING ROWS FROM DB
            deleteTrackingDataFromDb(dbTrackingData._id);
            // First row for this trackingId and status: the counter starts at 0 and the row itself
            // becomes batch 0.
            if (!idCounter.containsKey(dbTrackingData.trackingId + "_" + dbTrackingData.status) || !mostRecentTrackingPoints.containsKey(dbTrackingData.trackingId + "_" + dbTrackingData.status + "_" + idCounter.get(dbTrackingData.trackingId + "_" + dbTrackingData.status))) {
                idCounter.put(dbTrackingData.trackingId + "_" + dbTrackingData.status, 0);
                mostRecentTrackingPoints.put(dbTrackingData.trackingId + "_" + dbTrackingData.status + "_" + 0, dbTrackingData);
            } else {
                try {
                    //adding new tracking point to previous entry
                    TrackingDataEntryModel mostRecentPoint = mostRecentTrackingPoints.get(dbTrackingData.trackingId + "_" + dbTrackingData.status + "_" + idCounter.get(dbTrackingData.trackingId + "_" + dbTrackingData.status));

                    mostRecentPoint.status = dbTrackingData.status;
                    JSONArray recentPointCoOrdinates = new JSONArray(mostRecentPoint.coordinates);
                    // The size is checked before appending, so an entry with 500 points still
                    // takes the next row and may end up larger than 500; only an entry already
                    // above 500 causes a new batch to start.
                    if (recentPointCoOrdinates.length() <= MAX_BATCH_SIZE) {
                        JSONArray dbTrackingDataCoord = new JSONArray(dbTrackingData.coordinates);
                        for (int i = 0; i < dbTrackingDataCoord.length(); i++) {
                            recentPointCoOrdinates.put(dbTrackingDataCoord.get(i));
                        }
                        mostRecentPoint.coordinates = recentPointCoOrdinates.toString();
                        mostRecentTrackingPoints.put(dbTrackingData.trackingId + "_" + dbTrackingData.status + "_" + idCounter.get(dbTrackingData.trackingId + "_" + dbTrackingData.status), mostRecentPoint);
                    } else {
                        //max length exceeded storing new entry
                        idCounter.put(dbTrackingData.trackingId + "_" + dbTrackingData.status, idCounter.get(dbTrackingData.trackingId + "_" + dbTrackingData.status) + 1);
                        mostRecentTrackingPoints.put(dbTrackingData.trackingId + "_" + dbTrackingData.status + "_" + idCounter.get(dbTrackingData.trackingId + "_" + dbTrackingData.status), dbTrackingData);
                    }

                } catch (JSONException e) {
                    logMessage(e.toString());
                    e.printStackTrace();
                }
            }
        }
        // HashMap iteration order is not defined, which is why the list is sorted before
        // reinsertion.
        for (Map.Entry<String, TrackingDataEntryModel> entry : mostRecentTrackingPoints.entrySet()) {
            logMessage(entry.getValue().toString());
            trackingDataList.add(entry.getValue());
        }


        //Sorting
        logMessage("SORTING");

        // Sort key is trackingId + "_" + a rank: STARTED 0, TRACKING 1, STOP_REQUESTED 2, anything
        // else 3. Keys compare as strings, so entries group by trackingId text, then by rank. Any
        // exception falls through to comparing trackingId alone.
        Collections.sort(trackingDataList, new Comparator<TrackingDataEntryModel>() {
            @Override
            public int compare(TrackingDataEntryModel lhs, TrackingDataEntryModel rhs) {
                try {
                    logMessage(lhs.status + " " + rhs.status);
                    String lhsSortKey = "";
                    String rhsSortKey = "";
                    if (lhs.status.equals("STARTED")) {
                        lhsSortKey = "0";
                    } else if (lhs.status.equals("TRACKING")) {
                        lhsSortKey = "1";
                    } else if (lhs.status.equals("STOP_REQUESTED")) {
                        lhsSortKey = "2";
                    } else {
                        lhsSortKey = "3";
                    }
                    if (rhs.status.equals("STARTED")) {
                        rhsSortKey = "0";
                    } else if (rhs.status.equals("TRACKING")) {
                        rhsSortKey = "1";
                    } else if (rhs.status.equals("STOP_REQUESTED")) {
                        rhsSortKey = "2";
                    } else {
                        rhsSortKey = "3";
                    }
                    lhsSortKey = lhs.trackingId + "_" + lhsSortKey;
                    rhsSortKey = rhs.trackingId + "_" + rhsSortKey;
                    logMessage(lhsSortKey + " " + rhsSortKey);
                    try {
                        // Only TRACKING batches of the same trackingId need a tie-break, since the
                        // other statuses are each merged into one batch unless that batch grows
                        // past the limit.
                        if (lhsSortKey.equals(rhsSortKey) && lhs.status.equals("TRACKING")) {
                            // Compare by the third field of the first coordinate entry
                            logMessage(new JSONArray(lhs.coordinates).getString(0).split(",", -1)[2] + " " + new JSONArray(rhs.coordinates).getString(0).split(",", -1)[2]);

                            // The fields are compared as text, not numbers, so "9" sorts after
                            // "10"; split with -1 keeps trailing empty fields so index 2 still
                            // exists when later fields are empty.
                            return new JSONArray(lhs.coordinates).getString(0).split(",", -1)[2].compareTo(new JSONArray(rhs.coordinates).getString(0).split(",", -1)[2]);
                        } else {
                            return lhsSortKey.compareTo(rhsSortKey);
                        }
                    } catch (Exception e) {
                        logMessage("Error in comparator" + e.getMessage());
                    }
                } catch (Exception e) {
                    logMessage("Error big" + e.getMessage());
                }
                // Reached only when one of the exceptions above was caught.
                return lhs.trackingId.compareTo(rhs.trackingId);
            }
        });

        logMessage("SORTING_COMPLETE");
        for (TrackingDataEntryModel entry : trackingDataList) {
            logMessage(entry.toString());
            // Rows are inserted in sorted order on the same open connection, then read back so the
            // caller gets the ids assigned to the new rows.
            insertTrackingData(entry, db);
        }
        ArrayList<TrackingDataEntryModel> combinedSortedEntries = readTrackingData(db);
        logMessage("THIS IS COMBINED SORTED DATA :" + combinedSortedEntries.toString());
        db.close();
        sqlHandler.close();
        return combinedSortedEntries;
    }

    /**
     * Writes one entry into TRACKING_DATA using the caller's open connection and leaves it open;
     * errors are logged, not thrown.
     */
    private void insertTrackingData(TrackingDataEntryModel trackingData, SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            // Insert the new row, returning the primary key value of the new row
            values.put("_id", (String) null);
            values.put("TRACKING_ID", trackingData.trackingId);
            values.put("APP_ID", trackingData.appId);
            values.put("FIELD_ID", trackingData.fieldId);
            values.put("SUBMISSION_REFERENCE_ID", trackingData.submissionReferenceId);
            values.put("COORDINATES", trackingData.coordinates);
            values.put("STATUS", trackingData.status);

            long newRowId = db.insert("TRACKING_DATA", null, values);
            logMessage("Successfully inserted in tracking data: " + newRowId);
        } catch (Exception e) {
            logMessage("Error while inserting in tracking data " + e.getMessage());
        }
    }

    /**
     * Reads every TRACKING_DATA row with no ordering clause; the cursor is closed here but the
     * database stays open for the caller.
     */
    private ArrayList<TrackingDataEntryModel> readTrackingData(SQLiteDatabase db) {
        final String TABLE_NAME = "TRACKING_DATA";
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        ArrayList<TrackingDataEntryModel> trackingDataList = new ArrayList<>();
        while (cursor.moveToNext()) {
            TrackingDataEntryModel trackingDataEntry = new TrackingDataEntryModel();
            trackingDataEntry._id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            trackingDataEntry.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            trackingDataEntry.appId = cursor.getString(cursor.getColumnIndexOrThrow("APP_ID"));
            trackingDataEntry.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("FIELD_ID"));
            trackingDataEntry.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("SUBMISSION_REFERENCE_ID"));
            trackingDataEntry.status = cursor.getString(cursor.getColumnIndexOrThrow("STATUS"));
            trackingDataEntry.coordinates = cursor.getString(cursor.getColumnIndexOrThrow("COORDINATES"));
            logMessage(trackingDataEntry._id + " " + trackingDataEntry.trackingId + " " + trackingDataEntry.status + " " + trackingDataEntry.coordinates + " " + trackingDataEntry.appId + " " + trackingDataEntry.fieldId + " " + trackingDataEntry.submissionReferenceId);
            trackingDataList.add(trackingDataEntry);
        }
        cursor.close();
        return trackingDataList;
    }

    /**
     * Every message goes to the debug log under TAG with a class prefix, so one log filter shows
     * the whole sync pass.
     */
    private void logMessage(String message) {
        Log.d(TAG, "ForegroundService: " + message);
    }
}
