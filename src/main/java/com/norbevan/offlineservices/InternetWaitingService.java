/*
 * Runs as a foreground service while the device is offline. It shows a "waiting for internet"
 * notification and checks connectivity every five seconds on a Timer thread. When a check finds a
 * connected network, it reports the running services, starts ForegroundService unless that
 * service's static flag is set, cancels the timer and stops itself. The public static
 * isServiceRunning flag is set on start and cleared in stop(). The plugin reads this flag together
 * with ForegroundService's flag, so no second sync service is started while this one waits.
 */
package com.norbevan.offlineservices;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norbevan.offlineservices.norbevan_native_offline_services.R;

import java.util.Timer;
import java.util.TimerTask;

public class InternetWaitingService extends Service {

    private static final String TAG = "IONIC_PLUGIN";
    private static final String NOTIFICATION_CONTENT_NO_INTERNET = "Waiting for internet";
    private static final String NOTIFICATION_TITLE = "Norbevan Sync Paused";
    private static final int INTERNET_CHECK_POLLING_PERIOD = 5000;
    /**
     * Read and written from other classes and from the timer thread without locking; volatile
     * makes each write visible to them. It stays true from onStartCommand until stop().
     */
    public static volatile Boolean isServiceRunning = false;
    private String channelId;
    private Timer timer;
    /**
     * The service itself, kept for the timer task and the logging helper, which run on the timer
     * thread.
     */
    private Context context;

    /**
     * Rebuilt from scratch on each call to isNorbevanServiceRunning, so it holds only the latest
     * snapshot.
     */
    private String logs = "";

    public InternetWaitingService() {
    }

    @Override
    public void onCreate() {
        this.context = this;
        super.onCreate();
        // The app name serves as the channel id, the channel name and the channel description.
        channelId = getString(R.string.app_name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the timer starts, so a sync request that arrives meanwhile is held back by
        // the plugin's check.
        isServiceRunning = true;
        startInternetWaitingService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startInternetWaitingService() {

        logMessage("startForegroundService: No network available. Waiting for connectivity");
        // The id is the last four digits of the millisecond clock plus 1, 1 to 10000, since a
        // foreground notification id must not be 0; for example 1,234,567 gives 4568.
        int notificationId = (int)(System.currentTimeMillis() % 10000L) + 1;
        // Android 8.0 and later need a channel for the notification, so the channel is created
        // before the builder uses its id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelId);
            // A null sound makes the channel silent.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(NOTIFICATION_CONTENT_NO_INTERNET)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(getResources().getColor(R.color.notificationColor))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .build();

            // Promotes the service to the foreground with this notification; notify then posts the
            // same id again.
            startForeground(notificationId, notification);

            notificationManager.notify(notificationId, notification);
        } else {
            // Older versions get a compat notification with no channel, titled with the app name.
            startForeground(notificationId,
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(NOTIFICATION_TITLE)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build());
        }

        this.timer = new Timer();
        // The first check runs after five seconds, then every five seconds on the Timer's own
        // thread, until the listener cancels it.
        this.timer.schedule(new InternetListener(), INTERNET_CHECK_POLLING_PERIOD, INTERNET_CHECK_POLLING_PERIOD);
    }


    private class InternetListener extends TimerTask {

        @Override
        public void run() {

            // While offline the run does nothing and waits for the next tick.
            if(isNetworkConnected()) {
                // Only logs and reports the running services; its result is not used.
                isNorbevanServiceRunning();
                logMessage("Foreground service is running" + ForegroundService.isServiceRunning);
                // Starting ForegroundService only when its flag is false keeps a second sync run
                // from being started.
                if(!ForegroundService.isServiceRunning) {
                    logMessage("run: Starting norbevan file sync service");
                    Intent foregroundServiceIntent = new Intent(context, ForegroundService.class);
                    context.startService(foregroundServiceIntent);
                }
                // Cancelling the timer ends the polling, so stop() runs once for this timer.
                timer.cancel();
                stop();
            }
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network counts only once it is connected, not while connecting.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Clears the flag first so the plugin can start a sync or waiting service again;
     * stopForeground(true) also removes the notification.
     */
    void stop() {
        logMessage("Stopping internet waiting service");
        isServiceRunning = false;
        stopForeground(true);
        stopSelf();
    }

    private boolean isNorbevanServiceRunning() {
        logMessage(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "running services");
        // TODO: Unnecessary sending logs at too many places just for debugging
        logs = "runningServices-internetWaitingService::" + System.currentTimeMillis() + "{";
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the count; on Android 8.0 and later the system lists
        // only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            logs += service.service.getClassName() + "||";
            logMessage(service.service.getClassName());
        }
        // Appends both running flags, so the report shows them next to the listed class names.
        logs += "||[foregroundService]:" + ForegroundService.isServiceRunning;
        logs += "||[InternetWaitingService]:" + InternetWaitingService.isServiceRunning + "},";
        NorbevanAccessor norbevanAccessor = new NorbevanAccessor();
        // The snapshot, with || between entries, goes to NorbevanAccessor.sendLogs.
        norbevanAccessor.sendLogs(logs);
        // Always returns false, whatever the list holds.
        return false;
    }

    private void logMessage(String message) {
        Log.d(TAG, "InternetWaitingService: " + message);
    }
}
