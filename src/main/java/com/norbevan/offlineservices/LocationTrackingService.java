/*
 * Foreground service that collects location fixes from two sources and, every 30 seconds, writes
 * them into the TRACKING_DATA table for each session listed in TRACKING_STATE. onStartCommand
 * calls startLocationListener, which posts the notification, registers a GPS listener and a
 * fused-provider callback that push fixes into two concurrent queues, and schedules SaveToDbTask
 * on a Timer. Each timer run drains both queues up to the current time, matches fixes to sessions
 * by their startedAt to activeTill window, expires finished sessions and hands off to the sync
 * service through startDataSyncService. When no session remains, the task stops the service, and
 * onDestroy releases the listeners and writes a final STOPPED row for any session still in the
 * table.
 */
package com.norbevan.offlineservices;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.norbevan.offlineservices.norbevan_native_offline_services.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

public class LocationTrackingService extends Service {
    private static final String TAG = "IONIC_PLUGIN";
    private static final String NOTIFICATION_TITLE = "Live tracking in progress";

    /**
     * Used by both the GPS listener and the fused request: 5000 ms minimum interval and 20 m
     * minimum displacement between updates.
     */
    private static final Integer MINIMUM_TIME_IN_MILLISECONDS = 5000;
    private static final Integer MINIMUM_DISTANCE_IN_METERS = 20;

    /**
     * Set to the service itself in onCreate; SaveToDbTask uses it on the timer thread for the
     * content resolver, the database and service calls.
     */
    private Context context;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Kept across starts so a repeated start can unregister the previous listener before
     * registering a new one.
     */
    public LocationListener locationListener;
    public LocationManager locationManager;
    /**
     * Set true on each start and false in stopLocationTrackingService; volatile so any thread
     * reads the latest value.
     */
    public static volatile Boolean isServiceRunning = false;
    private String channelId;
    /**
     * Static and only read here: copied into ForegroundService.ACCESS_TOKEN just before
     * startDataSyncService starts that service.
     */
    public static String ACCESS_TOKEN = "";
    /**
     * Replaced on each start; cancelled on a repeated start and in onDestroy.
     */
    private static Timer timer;
    /**
     * Reset at the start of each SaveToDbTask run to the device id, then grows with tracking ids
     * and the running-service list before startDataSyncService sends it.
     */
    private String logs = "";

    /**
     * Holds GPS listener fixes plus fixed entries from the provider and memory callbacks, added on
     * the main thread. SaveToDbTask drains it from the head in arrival order on the timer thread,
     * so it is a thread-safe queue.
     */
    private Queue<Location> locationData = new ConcurrentLinkedQueue<>();
    /**
     * Holds fused-provider fixes only; drained like locationData but tagged fused in the stored
     * coordinates.
     */
    private Queue<Location> fusedLocationData = new ConcurrentLinkedQueue<>();

    /**
     * Started-only service: binding returns no binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Used as both the channel id and the visible channel name in startLocationListener.
        channelId = getString(R.string.app_name) + "location_tracker_notification";
    }

    /**
     * Every start call runs startLocationListener again, which replaces the listeners and the
     * timer of the previous start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceRunning = true;
        startLocationListener();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the Timer thread, first 30 seconds after a start and then every 30 seconds; each run
     * opens its own database connection and closes it before starting or stopping any service.
     */
    private class SaveToDbTask extends TimerTask {

        @Override
        public void run() {
            logMessage("Queue Data: " + locationData + "something");
            // ANDROID_ID only heads the log text for this run; it is not written to the database.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            logs = deviceId + "trackingIds::";
            SqlHandler sqlHandler = new SqlHandler(context);
            SQLiteDatabase db = sqlHandler.getWritableDatabase();
            // Every row in the state table counts as a running session, whatever its state column
            // holds.
            ArrayList<TrackingStateEntryModel> trackingSessions = getRunningTrackingSessions(db);
            if (trackingSessions.size() > 0) {
                int numberOfActiveSessions = trackingSessions.size();
                boolean shouldStartSyncService = false;
                ArrayList<Location> currentLocations = new ArrayList<>();
                // The current time in milliseconds serves as both the drain cutoff and the expiry
                // check.
                long currentTime = System.currentTimeMillis();
                ArrayList<Location> currentFusedLocations = new ArrayList<>();

                // Only the head is checked, so a fix stamped at or after currentTime stops the
                // drain, and it and everything queued behind it wait for the next run.
                while (fusedLocationData.size() > 0 && fusedLocationData.peek().getTime() < currentTime) {
                    currentFusedLocations.add(fusedLocationData.remove());
                }

                while (locationData.size() > 0 && locationData.peek().getTime() < currentTime) {
                    currentLocations.add(locationData.remove());
                }

                logMessage("current batch: " + currentLocations);

                // A fix can go to several sessions: a fix at time 4000 lands in a session with
                // startedAt 1000 and activeTill 5000 but not in one with activeTill 3000; fixes
                // outside every window are discarded after this run.
                for (TrackingStateEntryModel entry : trackingSessions) {
                    TrackingDataEntryModel trackingDataEntry = new TrackingDataEntryModel();
                    trackingDataEntry.trackingId = entry.trackingId;
                    trackingDataEntry.appId = entry.appId;
                    trackingDataEntry.fieldId = entry.fieldId;
                    trackingDataEntry.submissionReferenceId = entry.submissionReferenceId;
                    JSONArray coordArray = new JSONArray();
                    logs += entry.trackingId + ",";

                    for (Location loc: currentLocations) {
                        if (entry.activeTill >= loc.getTime() && loc.getTime() >= entry.startedAt) {
                            coordArray.put(getCoordinateMetadataString(loc, "gps"));
                        }
                    }

                    for(Location loc: currentFusedLocations) {
                        if (entry.activeTill >= loc.getTime() && loc.getTime() >= entry.startedAt) {
                            coordArray.put(getCoordinateMetadataString(loc, "fused"));
                        }
                    }

                    // When no fix falls in the window, one entry in the five-field form
                    // lat,lng,time,accuracy,speed with fixed values and currentTime is stored
                    // instead, so every session gets a row each run.
                    if(coordArray.length() == 0) {
                        String fillerCoordinate = "777" + "," + "777" + "," + currentTime + "," + "100" + "," + "0";
                        coordArray.put(fillerCoordinate);
                    }

                    trackingDataEntry.coordinates = coordArray.toString();

                    String status = "TRACKING";
                    // A session whose activeTill is at or before currentTime gets this batch
                    // marked STOPPED and its state row removed; for example activeTill 1000 with
                    // currentTime 1000 stops.
                    if (entry.activeTill <= currentTime) {
                        status = "STOPPED";
                        deleteTrackingStateEntry(entry.trackingId, db);
                        numberOfActiveSessions--;
                    }
                    trackingDataEntry.status = status;

                    // The filler above keeps the array non-empty, so this branch runs for every
                    // session and the sync service is started on every run that has sessions.
                    if (coordArray.length() > 0 || status.equals("STOPPED")) {
                        insertTrackingData(trackingDataEntry, db);
                        shouldStartSyncService = true;
                    }
                }

                // Closed before startDataSyncService and stopLocationTrackingService, since
                // stopping leads to onDestroy, which opens its own connection.
                db.close();
                sqlHandler.close();

                if (shouldStartSyncService) {
                    startDataSyncService();
                }

                // Only sessions that expired in this run are subtracted, so the service stops once
                // every listed session has expired.
                if (numberOfActiveSessions == 0) {
                    logMessage("Stopping location tracking service");
                    stopLocationTrackingService();
                }
            } else {
                // With no sessions at all, the service stops without draining the queues.
                db.close();
                sqlHandler.close();
                stopLocationTrackingService();
            }
        }
    }

    /**
     * Adds a fixed-value entry stamped now to the GPS queue, so the next run stores it as a gps
     * coordinate for each session whose window covers that moment.
     */
    @Override
    public void onLowMemory() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(703);
        location.setLongitude(703);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(100);
        location.setSpeed(0);
        locationData.add(location);
        logMessage("ON_LOW_MEMORY");
        super.onLowMemory();
    }

    /**
     * Same as onLowMemory with its own fixed values; it adds one entry for each trim level the
     * system reports.
     */
    @Override
    public void onTrimMemory(int level) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(704);
        location.setLongitude(704);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(100);
        location.setSpeed(0);
        locationData.add(location);
        logMessage("ON_TRIM_MEMORY");
        super.onTrimMemory(level);
    }

    /**
     * Listeners and timer are released first so no further SaveToDbTask run is scheduled; fixes
     * still queued at this point are not written.
     */
    @Override
    public void onDestroy() {
        logMessage("ON_DESTROY ");
        // Any exception here, such as fields still null when startLocationListener never ran, is
        // logged so the session cleanup below still runs.
        try {
            logMessage("Stopping tracking service");
            timer.cancel();
            locationManager.removeUpdates(locationListener);
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (Exception ex) {
            logMessage("Error while closing location updates" + ex.getMessage());
        }

        SqlHandler sqLiteHandler = new SqlHandler(context);
        SQLiteDatabase db = sqLiteHandler.getWritableDatabase();
        try {
            // Each session still listed is closed with a STOPPED row holding an empty coordinate
            // array and its state row is deleted, whether or not its activeTill has passed.
            ArrayList<TrackingStateEntryModel> runningTrackingSessions = getRunningTrackingSessions(db);
            for (TrackingStateEntryModel trackingSession : runningTrackingSessions) {
                logMessage("Stopping tracking with session id " + trackingSession.trackingId);
                deleteTrackingStateEntry(trackingSession.trackingId, db);

                TrackingDataEntryModel trackingDataEntry = new TrackingDataEntryModel();
                trackingDataEntry.trackingId = trackingSession.trackingId;
                trackingDataEntry.appId = trackingSession.appId;
                trackingDataEntry.fieldId = trackingSession.fieldId;
                trackingDataEntry.submissionReferenceId = trackingSession.submissionReferenceId;
                trackingDataEntry.coordinates = "[]";
                trackingDataEntry.status = "STOPPED";

                insertTrackingData(trackingDataEntry, db);
            }

            // start data sync;
            if (runningTrackingSessions.size() > 0) {
                startDataSyncService();
            }
        } catch (Exception ex) {
            logMessage("Error while marking submissions active." + ex.getMessage());
        }

        db.close();
        sqLiteHandler.close();
        super.onDestroy();
    }

    /**
     * Called from onStartCommand on the main thread, so Looper.myLooper and the GPS request both
     * deliver their callbacks on the main looper.
     */
    @SuppressLint("MissingPermission")
    void startLocationListener() {
        logMessage("Initializing location listener");
        // Id is the current time modulo 10000, plus 1 since a foreground notification id must not
        // be 0, so it lies in 1..10000; for example 1700000012345 gives 2346.
        int notificationId = (int) (System.currentTimeMillis() % 10000) + 1;
        // Android O and later need a channel before the notification; creating a channel id that
        // already exists does not add a second one, and the null sound keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelId);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            Notification notification =
                    new Notification.Builder(this, channelId)
                            .setContentTitle(NOTIFICATION_TITLE)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setColor(getResources().getColor(R.color.notificationColor))
                            .build();
            startForeground(notificationId, notification);
            notificationManager.notify(notificationId, notification);
        } else {
            // Older versions have no channels, so the compat builder is used without one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            Notification notification = builder.build();
            startForeground(notificationId, notification);
        }

        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A repeated start releases the timer and listeners of the previous one first.
            if (locationListener != null) {
                timer.cancel();
                locationManager.removeUpdates(locationListener);
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
            // GPS fixes and provider on or off events all go into locationData; on and off events
            // add a fixed-value entry stamped now, like the memory callbacks.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location lastLocation) {
                    logMessage("LastLocation gps: " + lastLocation);
                    locationData.add(lastLocation);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    logMessage("onStatusChanged" + provider + status + extras);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(701);
                    location.setLongitude(701);
                    location.setTime(System.currentTimeMillis());
                    location.setAccuracy(100);
                    location.setSpeed(0);
                    locationData.add(location);
                    logMessage("GPS enabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(702);
                    location.setLongitude(702);
                    location.setTime(System.currentTimeMillis());
                    location.setAccuracy(100);
                    location.setSpeed(0);
                    locationData.add(location);
                    logMessage("GPS disabled");
                }
            };

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            // Fused request with the same 5 s interval and 20 m displacement as the GPS listener,
            // at high accuracy.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(MINIMUM_TIME_IN_MILLISECONDS);
            locationRequest.setFastestInterval(MINIMUM_TIME_IN_MILLISECONDS);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setSmallestDisplacement(MINIMUM_DISTANCE_IN_METERS);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    logMessage("LastLocation: fused " + locationResult.getLastLocation());
                    // Only the last fix of each result is queued; earlier fixes in a batched
                    // result are not kept.
                    fusedLocationData.add(locationResult.getLastLocation());
                }
            };

            // Scheduled before the location requests, so the timer still runs if a request below
            // throws and is caught.
            timer = new Timer();
            timer.schedule(new SaveToDbTask(), 30000, 30000); // delay and period both 30 seconds

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_IN_MILLISECONDS, MINIMUM_DISTANCE_IN_METERS, locationListener);

            mFusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    mLocationCallback,
                    Looper.myLooper());


        } catch (SecurityException ex) {
            // No fixes arrive after this, but the notification and the timer stay in place.
            logMessage("Failed to request for location updates: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            logMessage("Illegal argument " + ex.getMessage());
        }

    }

    /**
     * Reads the whole state table with no filter; an empty table gives an empty list, and
     * getColumnIndexOrThrow throws if a column is absent.
     */
    private ArrayList<TrackingStateEntryModel> getRunningTrackingSessions(SQLiteDatabase db) {
        Cursor cursor = db.query(
                TrackingStateContract.TrackingStateEntry.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null
        );

        ArrayList<TrackingStateEntryModel> trackingDataList = new ArrayList<>();
        logMessage("Running sessions");
        while (cursor.moveToNext()) {
            TrackingStateEntryModel model = new TrackingStateEntryModel();
            model.trackingId = cursor.getString(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_TRACKING_ID));
            model.appId = cursor.getString(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_APP_ID));
            model.fieldId = cursor.getString(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_FIELD_ID));
            model.submissionReferenceId = cursor.getString(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID));
            model.activeTill = cursor.getLong(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_ACTIVE_TILL));
            model.startedAt = cursor.getLong(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_STARTED_AT));
            model.state = cursor.getString(cursor.getColumnIndexOrThrow(TrackingStateContract.TrackingStateEntry.COLUMN_STATE));
            logMessage(model.trackingId + " " + model.appId + " " + model.fieldId + " " + model.submissionReferenceId + " " + model.activeTill + " " + model.state);
            trackingDataList.add(model);
        }
        cursor.close();
        return trackingDataList;
    }

    /**
     * A null _id lets AUTOINCREMENT assign the key. SQLiteDatabase.insert returns -1 on a failed
     * insert rather than throwing, so a -1 in the log marks a row that was not written.
     */
    private void insertTrackingData(TrackingDataEntryModel trackingDataEntry, SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            values.put(BaseColumns._ID, (String) null);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_TRACKING_ID, trackingDataEntry.trackingId);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_APP_ID, trackingDataEntry.appId);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_FIELD_ID, trackingDataEntry.fieldId);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID, trackingDataEntry.submissionReferenceId);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_COORDINATES, trackingDataEntry.coordinates);
            values.put(TrackingDataContract.TrackingDataEntry.COLUMN_STATUS, trackingDataEntry.status);
            long id = db.insert(TrackingDataContract.TrackingDataEntry.TABLE_NAME, null, values);
            logMessage("Successfully inserted in tracking data: " + id);
        } catch (Exception ex) {
            logMessage("Error while inserting in tracking data " + ex.getMessage());
        }
    }

    /**
     * Removes the state row through a bound argument; the UNIQUE constraint on TRACKING_ID means
     * at most one row matches.
     */
    private void deleteTrackingStateEntry(String trackingId, SQLiteDatabase db) {
        String selection = TrackingStateContract.TrackingStateEntry.COLUMN_TRACKING_ID + " = ?";
        String[] selectionArgs = {trackingId + ""};
        logMessage("Deleting tracking state entry for tracking id " + trackingId);
        long deletedRows = db.delete(TrackingStateContract.TrackingStateEntry.TABLE_NAME, selection, selectionArgs);
        logMessage("Successfully deleted from tracking state entry: " + deletedRows);
    }

    /**
     * Adds a timestamped list of running services and both sync flags to logs and passes the text
     * to sendLogs, then starts ForegroundService only when neither it nor InternetWaitingService
     * reports running, copying the access token across first.
     */
    private void startDataSyncService() {
        logs += "runningServices-locationTrackingService::" + System.currentTimeMillis() + "{";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            logs += service.service.getClassName() + "||";
        }
        logs += "||[foregroundService]:" + ForegroundService.isServiceRunning;
        logs += "||[InternetWaitingService]:" + InternetWaitingService.isServiceRunning;
        logs += "},";
        logMessage("Location service logs:" + logs);
        new NorbevanAccessor().sendLogs(this.logs);

        if (!ForegroundService.isServiceRunning && !InternetWaitingService.isServiceRunning) {
            ForegroundService.ACCESS_TOKEN = ACCESS_TOKEN;
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            context.startService(serviceIntent);
            logMessage("Starting sync data foreground service");
        } else {
            logMessage("Sync data service is already running");
        }
    }

    /**
     * Produces lat,lng,time,accuracy,speed,type; a fix at 12.5, 77.25 taken at 1700000000000 with
     * accuracy 4.0 and speed 1.5 gives 12.5,77.25,1700000000000,4.0,1.5,gps.
     */
    private String getCoordinateMetadataString(Location location, String type) {
        return location.getLatitude()
                + "," + location.getLongitude()
                + "," + location.getTime()
                + "," + location.getAccuracy()
                + "," + location.getSpeed()
                + "," + type;
    }

    /**
     * Clears the running flag, removes the notification and asks the system to stop the service,
     * which then calls onDestroy.
     */
    private void stopLocationTrackingService() {
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * All output goes to logcat at debug level under one tag, prefixed with the class name.
     */
    private void logMessage(String message) {
        Log.d(TAG, "LocationTrackingService: " + message);
    }
}
