/*
 * Checks the tracking plug-in calls: starting and stopping a session, listing sessions and
 * resuming the tracking service. A fix is supplied by simulating a location on the Android "fused"
 * provider, which the location client reads. Each test then checks the TRACKING_DATA point rows,
 * the TRACKING_STATE session rows and which service was started.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class TrackingTest extends BridgeTestBase {
    /**
     * Call arguments shared by the tests; replacing "T1" with "T2" gives a second, distinct
     * session.
     */
    private static final String SESSION = "{trackingId: 'T1', appId: 'A', accessToken: 't', fieldId: 'F', submissionReferenceId: 'S'}";

    /**
     * Grants fine and background location before simulating the fix. Without that grant
     * startTracking rejects with 403, as the second test shows. The fix is stamped with the
     * current time.
     */
    private void giveFusedFix(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void startTrackingStoresTheFixAndAnEightHourSession() throws Exception {
        giveFusedFix(12.5, 77.25);

        assertNotNull(call("startTracking", SESSION).getResult());
        // The point row is written after the call resolves, so the test waits up to 5 s for it.
        waitUntil(() -> rows("TRACKING_DATA").size() == 1, 5000);

        ContentValues point = rows("TRACKING_DATA").get(0);
        assertEquals("STARTED", point.getAsString("STATUS"));
        assertEquals("F", point.getAsString("FIELD_ID"));
        // The stored point begins with latitude and longitude as doubles print, for example
        // "12.5,77.25,".
        assertTrue(new JSONArray(point.getAsString("COORDINATES")).getString(0).startsWith("12.5,77.25,"));
        ContentValues session = rows("TRACKING_STATE").get(0);
        assertEquals("TRACKING", session.getAsString("state"));
        // 8 h × 60 × 60 × 1000 = 28,800,000 ms between startedAt and activeTill.
        assertEquals(8 * 60 * 60 * 1000L, session.getAsLong("activeTill") - session.getAsLong("startedAt"));
        assertEquals(LocationTrackingService.class.getName(), nextStartedService());
        assertEquals("t", LocationTrackingService.ACCESS_TOKEN);
    }

    @Test
    public void startTrackingRejectsWithoutPermissionAndForADuplicateId() throws Exception {
        PluginCall denied = call("startTracking", SESSION);
        assertEquals("403", denied.getErrorCode());
        assertEquals("10+", denied.getErrorMessage());
        // Running any work still posted to the main looper shows that a rejected call stores
        // nothing later either.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("TRACKING_STATE").size());
        assertEquals(0, rows("TRACKING_DATA").size());

        giveFusedFix(1, 2);
        assertNotNull(call("startTracking", SESSION).getResult());
        // A second start with the same trackingId does not resolve; it is rejected with
        // ERROR_INSERTING_TO_DB, and the session count stays at 1.
        PluginCall duplicate = call("startTracking", SESSION);
        assertNull(duplicate.getResult());
        assertEquals(Constants.ERROR_INSERTING_TO_DB, duplicate.getErrorMessage());
        assertEquals(1, rows("TRACKING_STATE").size());
    }

    @Test
    public void stopTrackingStoresTheStopFixAndEndsTheSession() throws Exception {
        giveFusedFix(1, 2);
        call("startTracking", SESSION);
        // The new fix replaces the last known one, so the stop point holds 3,4, printed as
        // "3.0,4.0,".
        giveFusedFix(3, 4);
        long before = System.currentTimeMillis();

        assertNotNull(call("stopTracking", SESSION).getResult());
        waitUntil(() -> rows("TRACKING_DATA").size() == 2, 5000);

        ContentValues point = rows("TRACKING_DATA").get(1);
        assertEquals("STOP_REQUESTED", point.getAsString("STATUS"));
        assertTrue(new JSONArray(point.getAsString("COORDINATES")).getString(0).startsWith("3.0,4.0,"));
        ContentValues session = rows("TRACKING_STATE").get(0);
        assertEquals("STOPPED", session.getAsString("state"));
        long activeTill = session.getAsLong("activeTill");
        // activeTill is moved to the moment of the stop, between the two clock readings.
        assertTrue(activeTill >= before && activeTill <= System.currentTimeMillis());
    }

    @Test
    public void stopTrackingOfAnExpiredSessionStoresTheFillerPointAtOnce() throws Exception {
        insertExpiredSession("T1");

        assertNotNull(call("stopTracking", SESSION).getResult());

        List<ContentValues> points = rows("TRACKING_DATA");
        assertEquals(1, points.size());
        // For an expired session the filler point is already stored when the call returns, with no
        // wait.
        assertTrue(new JSONArray(points.get(0).getAsString("COORDINATES")).getString(0).startsWith("777,777,"));
        // activeTill is 5000 here, not the current time as in a live stop, and the sync service is
        // started.
        assertEquals(5000L, (long) rows("TRACKING_STATE").get(0).getAsLong("activeTill"));
        assertEquals(ForegroundService.class.getName(), nextStartedService());
        // Stopping an unknown trackingId still resolves.
        assertNotNull(call("stopTracking", "{trackingId: 'unknown'}").getResult());
    }

    @Test
    public void runningSessionsListsEveryTrackingStateRow() throws Exception {
        giveFusedFix(1, 2);
        call("startTracking", SESSION);
        call("startTracking", SESSION.replace("T1", "T2"));

        // The result carries the sessions as a JSON string, listed in insertion order.
        JSONArray sessions = new JSONArray(call("getRunningTrackingSessions", "{}").getResult().getString("runningSessions"));

        assertEquals(2, sessions.length());
        assertEquals("T1", sessions.getJSONObject(0).getString("trackingId"));
        assertEquals("TRACKING", sessions.getJSONObject(1).getString("state"));
    }

    @Test
    public void resumeLocationTrackingServiceStartsItUnlessRunning() throws Exception {
        assertNotNull(call("resumeLocationTrackingService", "{accessToken: 't'}").getResult());
        assertEquals(LocationTrackingService.class.getName(), nextStartedService());

        LocationTrackingService.isServiceRunning = true;
        assertNotNull(call("resumeLocationTrackingService", "{accessToken: 't'}").getResult());
        assertNull(nextStartedService());
    }
}
