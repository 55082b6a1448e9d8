/*
 * Runs the app once under Robolectric and prints what it did. Everything the app reads at start
 * (server URL, permissions, a location fix, the file to upload) is set up before MainActivity is
 * built. Plug-in calls then go through the bridge one by one. After the tracking calls,
 * runStartedServices runs each service the app asked Android to start, in the order asked. The
 * tracking service it keeps is destroyed before the final listing and the server's tally.
 */
package com.bravevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.norbevan.apiserver.NorbevanApiServer;
import com.norbevan.offlineservices.ForegroundService;
import com.norbevan.offlineservices.LocationTrackingService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric against the API server stand-in. It does only the web layer's
 * part (plug-in calls through the bridge) and Android's (a location fix, starting the services that
 * the app asks for), and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * The application Robolectric built for this run; its shadow records granted permissions and
     * the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by runStartedServices when LocationTrackingService starts; run() destroys it, so it must
     * have been set by then.
     */
    private ServiceController<? extends Service> trackingService;

    @Test
    public void run() throws Exception {
        NorbevanApiServer server = new NorbevanApiServer();
        // NorbevanAccessor reads this property on every request, so it must be set before the
        // first plug-in call.
        System.setProperty("norbevan.api.url", server.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setTime(System.currentTimeMillis());
        // The LocationManager shadow now reports this fix to location listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // 120000 zero bytes under the files directory; startFileUpload names this file and the
        // sync reads it from there.
        Files.write(new File(app.getFilesDir(), "report.pdf").toPath(), new byte[120000]);

        // setup() takes the activity through create, start and resume, so the bridge and its
        // plug-ins exist before the first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Used by both startTracking and stopTracking so both act on trip-1.
        String session = "{trackingId: 'trip-1', appId: 'app', accessToken: 'token', fieldId: 'route', submissionReferenceId: 'ref'}";
        call(activity, "submitOffline", "{payload: '{\"form\":\"inspection\"}', metadata: 'Inspection', accessToken: 'token'}");
        call(activity, "startFileUpload", "{userId: 'user-1', fileName: 'report.pdf', fileType: 'application/pdf', accessToken: 'token'}");
        // Queues LocationTrackingService, which is only started by the next runStartedServices.
        call(activity, "startTracking", session);
        call(activity, "getRunningTrackingSessions", "{}");
        // Runs the queued sync pass and starts tracking.
        runStartedServices();
        call(activity, "stopTracking", session);
        runStartedServices();
        // Destroying the tracking service ends any sessions still open; the next drain runs
        // whatever it asked for.
        trackingService.destroy();
        runStartedServices();
        call(activity, "getSyncingSubmissionInformation", "{}");

        System.out.println("Server received submissions " + server.submissions);
        for (String fileName : server.files.keySet()) {
            System.out.println("Server received file " + fileName + " of " + server.files.get(fileName).length + " bytes");
        }
        System.out.println("Server received tracking batches " + server.trackingBatches);
        server.stop();
    }

    /**
     * Dispatches a method to the plug-in by name, then idles the main looper so answers posted
     * there reach the call before its result is read. A null result is printed as a rejection with
     * the call's error message.
     */
    private void call(MainActivity activity, String method, String arguments) throws Exception {
        PluginCall call = activity.callPluginMethod("NorbevanOfflineService", method, new JSObject(arguments));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(method + " -> " + (call.getResult() != null ? "resolved " + call.getResult() : "rejected " + call.getErrorMessage()));
    }

    /** Android's part: starts each service the app asked for; a sync pass is waited for. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // The queue is polled again after each service starts, so a service started by another one
        // during this loop is run in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The intent only carries the class name, so the class is loaded by name; the cast is
            // why unchecked warnings are suppressed.
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Starting " + serviceClass.getSimpleName());
            // Mirrors Android: onCreate, then one onStartCommand with flags 0 and start id 1.
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            if (serviceClass == ForegroundService.class) {
                // Server answers are posted to the main looper, so it is idled every 20 ms until
                // the sync pass clears its running flag.
                while (ForegroundService.isServiceRunning) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            } else if (serviceClass == LocationTrackingService.class) {
                trackingService = service;
            }
        }
    }
}
