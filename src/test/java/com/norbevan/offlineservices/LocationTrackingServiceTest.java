package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives LocationTrackingService through the bridge and reads TRACKING_DATA and TRACKING_STATE
 * back. It checks what a tick writes for live, expired and newly added sessions, and what destroy
 * leaves behind. It also checks that the service stops itself once no session is left.
 */
public class LocationTrackingServiceTest extends BridgeTestBase {
    /**
     * Upper bound for waiting on a tracking tick.
     */
    private static final long TICK_WAIT = 40000;

    /**
     * Latitude and longitude get the same value, so a fix of 10 is stored starting "10.0,10.0,".
     */
    private Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The coordinates of each row with that status, by trackingId. */
    private Map<String, String> coordinates(String status) {
        // Rows are read in _id order, so for a tracking id with several rows of that status the
        // latest one wins.
        Map<String, String> coordinates = new HashMap<>();
        for (ContentValues row : rows("TRACKING_DATA")) {
            if (row.getAsString("STATUS").equals(status)) {
                coordinates.put(row.getAsString("TRACKING_ID"), row.getAsString("COORDINATES"));
            }
        }
        return coordinates;
    }

    @Test
    public void everyTickWritesOneRowPerSessionAndDestroyClosesTheRest() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A starts through the plug-in, while B is seeded as an expired session.
        call("startTracking", "{trackingId: 'A', accessToken: 't'}");
        insertExpiredSession("B");
        ServiceController<LocationTrackingService> service = runNextService(LocationTrackingService.class);
        // A second start command to the same running instance, as a repeated startService gives.
        service.startCommand(0, 2);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10));
        // Two fixes from different providers, both before C exists.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.FUSED_PROVIDER, 20));
        // Makes C's start fall in a later millisecond than the timestamps on both fixes.
        Thread.sleep(5);
        call("startTracking", "{trackingId: 'C', accessToken: 't'}");

        // Waits until a tick has written C's first row.
        waitUntil(() -> coordinates("TRACKING").containsKey("C"), TICK_WAIT);
        Thread.sleep(1000);

        JSONArray fixes = new JSONArray(coordinates("TRACKING").get("A"));
        // A's row holds both fixes in the order they came, each ending with its provider's name.
        assertEquals(2, fixes.length());
        assertTrue(fixes.getString(0).startsWith("10.0,10.0,") && fixes.getString(0).endsWith(",gps"));
        assertTrue(fixes.getString(1).startsWith("20.0,20.0,") && fixes.getString(1).endsWith(",fused"));
        // C's first entry is not either fix taken before it started.
        assertTrue(new JSONArray(coordinates("TRACKING").get("C")).getString(0).startsWith("777,777,"));
        // The expired session B got a STOPPED row on the tick.
        assertTrue(coordinates("STOPPED").containsKey("B"));
        assertEquals(2, rows("TRACKING_DATA").stream().filter(row -> row.getAsString("STATUS").equals("TRACKING")).count());
        // Two TRACKING rows and two state rows means A and C remain; B's session is gone.
        assertEquals(2, rows("TRACKING_STATE").size());
        // The tick also asked for a sync pass.
        assertEquals(ForegroundService.class.getName(), nextStartedService());

        service.destroy();

        // After destroy no session is left; A and C each get a STOPPED row with no coordinates,
        // and the location listeners are removed.
        assertEquals(0, rows("TRACKING_STATE").size());
        assertEquals("[]", coordinates("STOPPED").get("A"));
        assertEquals("[]", coordinates("STOPPED").get("C"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theServiceStopsOnceNoSessionRemains() throws Exception {
        insertExpiredSession("B");
        // Only the expired session B exists when the service is resumed.
        call("resumeLocationTrackingService", "{accessToken: 't'}");
        ServiceController<LocationTrackingService> service = runNextService(LocationTrackingService.class);

        // Waits for both the service's flag to clear and a log upload to reach the server.
        waitUntil(() -> !LocationTrackingService.isServiceRunning && !server.logs.isEmpty(), TICK_WAIT);

        // The service ended by calling stopSelf, not from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, rows("TRACKING_STATE").size());
        List<ContentValues> points = rows("TRACKING_DATA");
        assertEquals(1, points.size());
        assertEquals("STOPPED", points.get(0).getAsString("STATUS"));
        assertEquals(ForegroundService.class.getName(), nextStartedService());
        assertFalse(server.logs.get(0).isEmpty());
        service.destroy();
    }
}
