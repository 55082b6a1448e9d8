/*
 * Exposes Capacitor plugin methods that JavaScript calls to queue file uploads and offline
 * submissions, manage location tracking sessions, and read back pending and failed submissions.
 * Each method writes to local SQLite tables through SqlHandler, opening and closing its own
 * connection. It then starts ForegroundService for syncing or LocationTrackingService for
 * tracking, unless a static running flag shows that service is active. The access token reaches
 * those services through their static ACCESS_TOKEN fields, set just before a start. Each tracking
 * session has one TRACKING_STATE row holding its state and deadline, plus TRACKING_DATA rows
 * holding coordinate points.
 */
package com.norbevan.offlineservices;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin
public class NorbevanOfflineService extends Plugin {
    private static final String TAG = "IONIC_PLUGIN";

    FusedLocationProviderClient fusedLocationClient;

    /**
     * The id is the key under which getSyncingSubmissionInformation lists the row in its Failed
     * object.
     */
    @PluginMethod
    public void removeFailedSubmission(PluginCall call) {
        String submissionId = call.getString("submissionId");
        // parseInt throws if submissionId is missing or not numeric, and then success is never
        // sent. The call rejects when no failed submission had that id.
        logMessage("Remove failed submission call recieved " + Integer.parseInt(submissionId));
        if (!removeFailedSubmission(Integer.parseInt(submissionId))) {
            call.error("No failed submission with id " + submissionId);
            return;
        }
        call.success();
    }

    @PluginMethod
    public void startTracking(PluginCall call) {

        // This is the value JS passes to the plugin
        String trackingId = call.getString("trackingId");
        String appId = call.getString("appId");
        String accessToken = call.getString("accessToken");
        String fieldId = call.getString("fieldId");
        String submissionReferenceId = call.getString("submissionReferenceId");

        logMessage("Start tracking called for " + trackingId + " " + appId + " " + fieldId + " " + submissionReferenceId);

        // API 29 and later also need background location. The error code, "10+" or "9-", tells
        // which branch rejected the call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            // Check for background and fine location access
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                call.error("10+", "403", new Exception("MISSING_PERMISSION"));
                return;
            }
        } else {
            // Check for fine location access
            if (ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                call.error("9-", "403", new Exception("MISSING_PERMISSION"));
                return;
            }
        }

        // Create one tracking data entry
        try {
            TrackingDataEntryModel trackingData = new TrackingDataEntryModel();
            trackingData.trackingId = trackingId;
            trackingData.appId = appId;
            trackingData.fieldId = fieldId;
            trackingData.submissionReferenceId = submissionReferenceId;
            trackingData.status = "STARTED";
            saveCurrentLocation(trackingData, accessToken);
        } catch (Exception e) {
            logMessage("Error while creating tracking data entry" + e.getMessage());
        }

        // Create tracking session
        SqlHandler sqlHandler = new SqlHandler(getContext());
        // This connection is used by the state insert below and closed in its finally.
        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();

        try {
            TrackingStateEntryModel trackingState = new TrackingStateEntryModel();
            trackingState.trackingId = trackingId;
            trackingState.appId = appId;
            trackingState.fieldId = fieldId;
            trackingState.submissionReferenceId = submissionReferenceId;
            trackingState.state = "TRACKING";
            // The session expires eight hours after it starts: a startedAt of 1,000 gives an
            // activeTill of 28,801,000.
            trackingState.startedAt = System.currentTimeMillis();
            trackingState.activeTill = trackingState.startedAt + Constants.TRACKING_MAXIMUM_DURATION_IN_MILLISECONDS;
            long result = insertTrackingState(trackingState, sqlDB);

            logMessage("Inserted in tracking state " + result);
            // SQLiteDatabase.insert reports failure as -1 rather than throwing.
            if (result == -1) {
                call.error(Constants.ERROR_INSERTING_TO_DB);
                return;
            }
        } catch (Exception e) {
            logMessage("Error while creating tracking session entry" + e.getMessage());
            call.error(Constants.ERROR_INSERTING_TO_DB);
            return;
        } finally {
            // Runs on every path, including the early returns, so the connection is closed before
            // the service is started.
            sqlDB.close();
            sqlHandler.close();
        }
        // Only starts the service when its flag is false; a service that is already running keeps
        // its old token.
        startLocationTrackingService(accessToken);

        call.success();
    }

    /**
     * Writes a final STOP_REQUESTED point, then marks the TRACKING_STATE row STOPPED. An unknown
     * tracking id is answered with success and changes nothing.
     */
    @PluginMethod
    public void stopTracking(PluginCall call) {
        String trackingId = call.getString("trackingId");
        String appId = call.getString("appId");
        String accessToken = call.getString("accessToken");
        String fieldId = call.getString("fieldId");
        String submissionReferenceId = call.getString("submissionReferenceId");
        logMessage("Stop tracking called for " + trackingId);

        // Check if this tracking id is running
        SqlHandler sqlHandler = new SqlHandler(getContext());
        // This connection stays open across the lookup, the point insert and the update, and is
        // closed in the last finally.
        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();
        Long activeTill;
        // Try-with-resources closes the cursor; only the first row with this TRACKING_ID is read.
        try (Cursor cursor = sqlDB.query("TRACKING_STATE", null,
                    "TRACKING_ID = ?",
                    new String[]{trackingId}, null, null, null)) {
            // This block has no finally, so each exit from it closes the database itself.
            if (!cursor.moveToNext()) {
                logMessage("No session with this tracking Id");
                sqlDB.close();
                sqlHandler.close();
                call.success();
                return;
            }
            // getColumnIndexOrThrow throws if the column is absent, which lands in the catch below
            // and rejects the call.
            activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
        } catch (Exception e) {
            logMessage("Error while checking tracking session entry" + e.getMessage());
            sqlDB.close();
            sqlHandler.close();
            call.error(Constants.ERROR_INSERTING_TO_DB);
            return;
        }
        Long currentTime = System.currentTimeMillis();

        try {
            TrackingDataEntryModel trackingData = new TrackingDataEntryModel();
            trackingData.trackingId = trackingId;
            trackingData.appId = appId;
            trackingData.fieldId = fieldId;
            trackingData.submissionReferenceId = submissionReferenceId;
            trackingData.status = "STOP_REQUESTED";

            // Past the deadline no location is fetched. The point uses fixed values in the
            // latitude and longitude fields and the current time, in the same five-field layout as
            // getCoordinateMetadataString.
            if(currentTime > activeTill) {
                // Get expiry location point
                JSONArray coordinatesArray = new JSONArray();
                String expiredCoOrdinate = "777,777," + currentTime + ",100,0";
                coordinatesArray.put(expiredCoOrdinate);
                trackingData.coordinates = coordinatesArray.toString();
                long result = insertTrackingData(trackingData, sqlDB);
                // Sync starts only when the point was stored.
                if(result != -1) {
                    // Start file sync service
                    startDataSyncService(accessToken);
                }
            } else {
                // The fetch is asynchronous and its callback opens its own connection, because
                // this one is closed in the finally below.
                saveCurrentLocation(trackingData, accessToken);
            }
        } catch (Exception e) {
            logMessage("Error while creating tracking data entry" + e.getMessage());
        }

        // Stop tracking state
        try {
            ContentValues values = new ContentValues();
            values.put("TRACKING_ID", trackingId);
            values.put("state", "STOPPED");
            // Stores the earlier of the deadline and now: with activeTill 5,000, stopping at 3,000
            // stores 3,000, while stopping at 9,000 keeps 5,000.
            values.put("activeTill", currentTime > activeTill ? activeTill : currentTime);
            long updatedRowCount = sqlDB.update(
                    "TRACKING_STATE",
                    values,
                    "TRACKING_ID = ?",
                    new String[]{trackingId});

            if (updatedRowCount == -1) {
                logMessage("Error while updating tracking state record");
                call.error(Constants.ERROR_INSERTING_TO_DB);
                return;
            }
            // Starts the tracking service only if its flag is false, as startTracking does.
            startLocationTrackingService(accessToken);
        } catch (Exception e) {
            logMessage("Error while updating tracking session entry" + e.getMessage());
            call.error(Constants.ERROR_INSERTING_TO_DB);
            return;
        } finally {
            sqlDB.close();
            sqlHandler.close();
        }
        call.success();
    }

    /**
     * Returns every TRACKING_STATE row, stopped ones included. The value is the list's string
     * form, which depends on each model's toString.
     */
    @PluginMethod
    public void getRunningTrackingSessions(PluginCall call) {
        // Fetch all the data from tracking session table
        try {
            ArrayList<TrackingStateEntryModel> runningSessions = getRunningTrackingSessions();
            JSObject response = new JSObject();
            response.put("runningSessions", runningSessions.toString());
            call.success(response);
        } catch (Exception e) {
            logMessage("Error while fetching running sessions from tracking state table" + e.getMessage());
            call.error("INTERNAL_ERROR");
        }
    }

    /**
     * Succeeds whether or not a service was started; a service that is already running keeps its
     * earlier token.
     */
    @PluginMethod
    public void resumeDataSyncService(PluginCall call) {
        String accessToken = call.getString("accessToken");
        startDataSyncService(accessToken);
        call.success();
    }

    /**
     * Same as resumeDataSyncService, but for LocationTrackingService.
     */
    @PluginMethod
    public void resumeLocationTrackingService(PluginCall call) {
        String accessToken = call.getString("accessToken");
        startLocationTrackingService(accessToken);
        call.success();
    }


    /**
     * Queues a file as a FILE_UPLOAD_META row; the sync service is started only after the row is
     * stored.
     */
    @PluginMethod
    public void startFileUpload(PluginCall call) {
        // This is the value JS passes to the plugin
        String userId = call.getString("userId");
        String fileName = call.getString("fileName");
        String fileType = call.getString("fileType");
        String accessToken = call.getString("accessToken");

        // Insert the meta in sql

        boolean sqlInsert = insertToSql(userId, fileName, fileType);

        if (!sqlInsert) {
            call.error(Constants.ERROR_INSERTING_TO_DB);
            return;
        }
        startDataSyncService(accessToken);
        call.success();
    }

    /**
     * The JS key is "metadata" in lower case; a missing value is stored as an empty string.
     */
    @PluginMethod
    public void submitOffline(PluginCall call) {
        // This is the value JS passes to the plugin

        String payload = call.getString("payload");
        String metaData = call.getString("metadata");
        String accessToken = call.getString("accessToken");

        logMessage("submitOffline: " + payload + " metadata: " + metaData);

        // Insert the meta in sql

        boolean sqlInsert = insertOfflineSubmissionToSql(payload, metaData);

        if (!sqlInsert) {
            logMessage("submitOffline: Failed to save payload" + payload);
            call.error("Failed to save payload in local sql");
            return;
        }
        startDataSyncService(accessToken);
        call.success();
    }

    /**
     * Answers with Failed and Pending objects, each keyed by the row's local id as a string, with
     * payload and metadata inside; empty tables give empty objects. Only JSONException is caught
     * here.
     */
    @PluginMethod
    public void getSyncingSubmissionInformation(PluginCall call) {
        logMessage("Fetching file information ");
        try {
            JSONObject failedSubmissions = getFailedSubmissions();
            JSONObject pendingSubmissions = getPendingSubmissions();
            JSObject response = new JSObject();
            response.put("Failed", failedSubmissions);
            response.put("Pending", pendingSubmissions);
            call.success(response);
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected error occured", e);
            call.error("Failed to remove", e);
        }
    }


    // ------------------------------------UTILITY FUNCTIONS---------------------------------------------------------------

    // Fetch all pending submissions from the table
    private JSONObject getPendingSubmissions() throws JSONException {
        // Reads every OFFLINE_SUBMISSIONS row; for example, a row with _id 7 becomes the key "7"
        // mapped to its payload and metadata.
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDatabase = sqlHandler.getReadableDatabase();
        Cursor cursor = sqlDatabase.query("OFFLINE_SUBMISSIONS", null, null, null, null, null, null);
        JSONObject pendingSubs = new JSONObject();
        while (cursor.moveToNext()) {
            int local_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            String payload = cursor.getString(cursor.getColumnIndexOrThrow("PAYLOAD"));
            String metaData = cursor.getString(cursor.getColumnIndexOrThrow("META_DATA"));
            JSONObject submission = new JSONObject();
            submission.put("payload", payload);
            submission.put("metadata", metaData);
            pendingSubs.put(Integer.toString(local_id), submission);
        }

        cursor.close();
        sqlDatabase.close();
        return pendingSubs;
    }

    // Fetch all failed submission from the table
    private JSONObject getFailedSubmissions() throws JSONException {
        // Same shape as getPendingSubmissions, read from FAILED_SUBMISSIONS through the contract's
        // column names.
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDatabase = sqlHandler.getReadableDatabase();
        Cursor cursor = sqlDatabase.query(FailedSubmissionContract.FailedSubmissionEntry.TABLE_NAME, null, null, null, null, null, null);
        JSONObject failedSubs = new JSONObject();
        while (cursor.moveToNext()) {
            int local_id = cursor.getInt(cursor.getColumnIndexOrThrow(FailedSubmissionContract.FailedSubmissionEntry._ID));
            String payload = cursor.getString(cursor.getColumnIndexOrThrow(FailedSubmissionContract.FailedSubmissionEntry.COLUMN_PAYLOAD));
            String metaData = cursor.getString(cursor.getColumnIndexOrThrow(FailedSubmissionContract.FailedSubmissionEntry.META_DATA));
            JSONObject submission = new JSONObject();
            submission.put("payload", payload);
            submission.put("metadata", metaData);
            failedSubs.put(Integer.toString(local_id), submission);
        }

        cursor.close();
        sqlDatabase.close();
        return failedSubs;
    }


    // Insert file upload to the table
    private boolean insertToSql(String userId, String fileName, String fileType) {
        // A new upload starts at zero attempts and sequence zero, with no UPLOAD_ID. The method
        // returns true only when the insert produced a row id.
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FILE_NAME", fileName);
        values.put("UPLOAD_ATTEMPTS", 0);
        values.put("UPLOAD_SEQUENCE", 0);
        values.put("USER_ID", userId);
        values.put("FILE_TYPE", fileType);
        values.put("UPLOAD_ID", (String) null);
        long newRowId = sqlDB.insert("FILE_UPLOAD_META", null, values);
        sqlHandler.close();
        sqlDB.close();
        return newRowId != -1;
    }

    // Insert offline submission to the table
    // TODO: add user id with all the offline submission
    private boolean insertOfflineSubmissionToSql(String payload, String metaData) {
        // A missing metadata value is stored as an empty string.
        if (metaData == null) {
            metaData = "";
        }

        // Returns true only when the insert produced a row id, since insert reports failure as -1.
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("PAYLOAD", payload);
        values.put("_id", (String) null);
        values.put("NUMBER_OF_ATTEMPTS", 0);
        values.put("META_DATA", metaData);
        long newRowId = sqlDB.insert("OFFLINE_SUBMISSIONS", null, values);
        sqlHandler.close();
        sqlDB.close();
        return newRowId != -1;
    }

    // Remove from failed submission table
    private boolean removeFailedSubmission(int localId) {
        // Deletes by the _ID primary key, so at most one row is removed; returns true only when
        // one was.
        logMessage("removeFailedSubmission: Deleting submission local_id " + localId);
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();
        long deletedRowCount = sqlDB.delete(FailedSubmissionContract.FailedSubmissionEntry.TABLE_NAME, FailedSubmissionContract.FailedSubmissionEntry._ID + " = ?", new String[]{localId + ""});
        sqlHandler.close();
        sqlDB.close();
        return deletedRowCount > 0;
    }

    // Get all running tracking sessions
    private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions() {
        // No filter on state or activeTill is applied, so stopped and expired sessions are
        // included; an empty table gives an empty list.
        SqlHandler sqlHandler = new SqlHandler(getContext());
        SQLiteDatabase sqlDB = sqlHandler.getReadableDatabase();

        Cursor cursor = sqlDB.query("TRACKING_STATE", null, null, null, null, null, null);

        ArrayList<TrackingStateEntryModel> runningSessions = new ArrayList<>();
        logMessage("Running tracking sessions");

        while (cursor.moveToNext()) {
            TrackingStateEntryModel trackingState = new TrackingStateEntryModel();
            // TRACKING_ID is upper case while the other columns use camel case, matching
            // insertTrackingState.
            trackingState.trackingId = cursor.getString(cursor.getColumnIndexOrThrow("TRACKING_ID"));
            trackingState.appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"));
            trackingState.fieldId = cursor.getString(cursor.getColumnIndexOrThrow("fieldId"));
            trackingState.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow("submissionReferenceId"));
            trackingState.activeTill = cursor.getLong(cursor.getColumnIndexOrThrow("activeTill"));
            trackingState.startedAt = cursor.getLong(cursor.getColumnIndexOrThrow("startedAt"));
            trackingState.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
            logMessage(trackingState.trackingId + " " + trackingState.appId + " " + trackingState.fieldId + " " + trackingState.submissionReferenceId + " "
                    + trackingState.activeTill + " " + trackingState.state);
            runningSessions.add(trackingState);
        }

        cursor.close();
        sqlDB.close();
        sqlHandler.close();

        return runningSessions;
    }

    // Start tracking service if not already running
    private void startLocationTrackingService(String accessToken) {
        // Checks the service's static flag rather than asking the system; while the flag is true,
        // the token passed here is dropped.
        if (LocationTrackingService.isServiceRunning) {
            logMessage("Tracking service is already running");
        } else {
            // Start Location tracking foreground service
            // TODO: Save access token somewhere to avoiding passing it everytime to the service
            logMessage("Starting tracking service");
            // Set before startService so the service can read it when it begins.
            LocationTrackingService.ACCESS_TOKEN = accessToken;
            Intent serviceIntent = new Intent(getContext(), LocationTrackingService.class);
            getContext().startService(serviceIntent);
        }

    }

    // Start data sync to server service if not already running
    private void startDataSyncService(String accessToken) {
        // Also skipped while InternetWaitingService waits. That service starts ForegroundService
        // itself once online without setting ACCESS_TOKEN, so the token stored on an earlier start
        // is the one used.
        if (ForegroundService.isServiceRunning || InternetWaitingService.isServiceRunning) {
            logMessage("Sync data service is already running");
        } else {
            logMessage("Starting sync data foreground service");
            ForegroundService.ACCESS_TOKEN = accessToken;
            Intent foregroundServiceIntent = new Intent(getContext(), ForegroundService.class);
            getContext().startService(foregroundServiceIntent);
        }
    }

    // Insert record to tracking data table
    private long insertTrackingData(TrackingDataEntryModel trackingData, SQLiteDatabase sqlDB) {
        // Uses the caller's open connection and leaves it open. Returns the new row id, or -1 when
        // the insert fails or throws. TRACKING_DATA columns are upper case, unlike those of
        // TRACKING_STATE.
        try {
            ContentValues values = new ContentValues();
            values.put("_id", (String) null);
            values.put("TRACKING_ID", trackingData.trackingId);
            values.put("APP_ID", trackingData.appId);
            values.put("FIELD_ID", trackingData.fieldId);
            values.put("SUBMISSION_REFERENCE_ID", trackingData.submissionReferenceId);
            values.put("COORDINATES", trackingData.coordinates);
            values.put("STATUS", trackingData.status);

            long result = sqlDB.insert("TRACKING_DATA", null, values);
            logMessage("Successfully inserted in tracking data table: " + result);
            return result;
        } catch (Exception e) {
            logMessage("Error while inserting in tracking data table: " + e.getMessage());
        }
        return -1;
    }

    // Insert record to tracking state table
    private long insertTrackingState(TrackingStateEntryModel trackingState, SQLiteDatabase sqlDB) {
        // Same contract as insertTrackingData, for one TRACKING_STATE row holding the session's
        // state and time window.
        try {
            ContentValues values = new ContentValues();
            values.put("TRACKING_ID", trackingState.trackingId);
            values.put("appId", trackingState.appId);
            values.put("fieldId", trackingState.fieldId);
            values.put("submissionReferenceId", trackingState.submissionReferenceId);
            values.put("state", trackingState.state);
            values.put("activeTill", trackingState.activeTill);
            values.put("startedAt", trackingState.startedAt);

            long result = sqlDB.insert("TRACKING_STATE", null, values);
            logMessage("Successfully inserted in tracking data table: " + result);
            return result;
        } catch (Exception e) {
            logMessage("Error while inserting in tracking state table: " + e.getMessage());
        }
        return -1;
    }

    // Fetch current location and save to local db
    private void saveCurrentLocation(final TrackingDataEntryModel trackingData, final String accessToken) {
        // Requests a single high-accuracy fix. On success the point is stored as a one-element
        // JSON array string and sync starts; a failed or null result stores nothing.
        try {
            // Get current location
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
            // A fresh token that is never cancelled, so the request runs until the provider
            // answers.
            Task<Location> currentLocationTask = client.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,
                    new CancellationTokenSource().getToken());
            // With no executor given, the listener runs on the main thread after this method has
            // returned.
            currentLocationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Task completed successfully
                        Location location = task.getResult();
                        logMessage("Loc " + getCoordinateMetadataString(location));
                        JSONArray coordinatesArray = new JSONArray();
                        coordinatesArray.put(getCoordinateMetadataString(location));
                        // The caller's model is changed in place before it is inserted.
                        trackingData.coordinates = coordinatesArray.toString();
                        // Insert in the table
                        SqlHandler sqlHandler = new SqlHandler(getContext());
                        SQLiteDatabase sqlDB = sqlHandler.getWritableDatabase();

                        long result = insertTrackingData(trackingData, sqlDB);
                        sqlDB.close();
                        sqlHandler.close();

                        // On a failed insert the sync service is not started.
                        if(result == -1) {
                            return;
                        }

                        // Start file sync service
                        startDataSyncService(accessToken);
                    } else {
                        // Task failed
                        Log.w(TAG, "Failed to get current location.");
                    }
                }
            });
        } catch (Exception e) {
            logMessage("Error while fetching current location" + e.getMessage());
        }
    }

    // covert Location to string
    // TODO: Define separator
    private String getCoordinateMetadataString(Location location) {
        // Five comma-separated fields: latitude, longitude, fix time in milliseconds, accuracy and
        // speed, for example 12.5,77.25,1000,5.0,0.0.
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getTime() + "," + location.getAccuracy() + "," + location.getSpeed();
    }

    private void logMessage(String message) {
        Log.d(TAG, "NorbevanOfflineService: " + message);
    }
}
