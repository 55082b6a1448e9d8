/*
 * Checks how stored work reaches the local test server. The tests put rows into TRACKING_DATA,
 * resolve a plug-in call that starts ForegroundService, run that service and wait for it to
 * finish. They then read what the server recorded (tracking batches, submissions, refused
 * requests, logs) and which rows remain. The static isServiceRunning flags of ForegroundService
 * and InternetWaitingService are state shared with the services. The tests use them to wait for a
 * service to end, and set them to stand in for a service that is already running.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class SyncTest extends BridgeTestBase {
    /**
     * Stores one queued row whose COORDINATES column is a JSON array of the given point strings;
     * for example, ("T1", "TRACKING", "1,1,2000,5,0") stores ["1,1,2000,5,0"].
     */
    private void insertPoints(String trackingId, String status, String... points) {
        ContentValues values = new ContentValues();
        values.put("TRACKING_ID", trackingId);
        values.put("STATUS", status);
        values.put("COORDINATES", new JSONArray(List.of(points)).toString());
        insert("TRACKING_DATA", values);
    }

    /**
     * The call must resolve and start the service before runNextService can run it. The wait then
     * lasts up to 10 s, until the service clears its static flag.
     */
    private void syncAll() throws Exception {
        assertNotNull(call("resumeDataSyncService", "{accessToken: 't'}").getResult());
        runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);
    }

    /**
     * Reads one field from every batch in the order the server received them; getString throws if
     * a batch lacks the field.
     */
    private List<String> sent(String field) throws Exception {
        List<String> values = new ArrayList<>();
        for (JSONObject batch : server.trackingBatches) {
            values.add(batch.getString(field));
        }
        return values;
    }

    @Test
    public void trackingRowsAreSentAsMergedBatchesInOrder() throws Exception {
        // The rows are inserted out of status order. The two TRACKING rows are not next to each
        // other, yet they are expected to arrive as one batch in insertion order.
        insertPoints("T1", "TRACKING", "1,1,2000,5,0,gps");
        insertPoints("T1", "STOP_REQUESTED", "3,3,4000,5,0");
        insertPoints("T1", "TRACKING", "2,2,3000,5,0,fused");
        insertPoints("T1", "STARTED", "0,0,1000,5,0");

        syncAll();

        assertEquals(List.of("STARTED", "TRACKING", "STOP_REQUESTED"), sent("status"));
        assertEquals(List.of("[\"0,0,1000,5,0\"]", "[\"1,1,2000,5,0,gps\",\"2,2,3000,5,0,fused\"]", "[\"3,3,4000,5,0\"]"), sent("coordinates"));
        // Each batch the server accepted leaves no row behind.
        assertEquals(0, rows("TRACKING_DATA").size());
    }

    @Test
    public void aBatchTakesRowsWhileItHoldsAtMostFiveHundredPoints() throws Exception {
        // Trace: the first row fills 500 points, so it may still take the next row, giving 501.
        // After that the batch is over the limit, so the "3,3,3000" row opens the second batch. T2
        // never shares a batch with T1.
        String[] full = new String[500];
        for (int i = 0; i < full.length; i++) {
            // Prefixing "1" to the index keeps all 500 timestamps distinct.
            full[i] = "1,1,1" + i + ",5,0";
        }
        insertPoints("T1", "TRACKING", full);
        insertPoints("T1", "TRACKING", "2,2,2000,5,0");
        insertPoints("T1", "TRACKING", "3,3,3000,5,0");
        insertPoints("T2", "TRACKING", "4,4,4000,5,0");

        syncAll();

        assertEquals(List.of("T1", "T1", "T2"), sent("trackingId"));
        assertEquals(501, server.trackingBatches.get(0).getJSONArray("coordinates").length());
        assertEquals("3,3,3000,5,0", server.trackingBatches.get(1).getJSONArray("coordinates").getString(0));
    }

    @Test
    public void aRefusedTrackingBatchEndsThePassAndStaysQueued() throws Exception {
        insertPoints("T1", "TRACKING", "1,1,2000,5,0");
        // With an empty token the server refuses the batch and counts it in refusedRequests.
        call("resumeDataSyncService", "{accessToken: ''}");

        ServiceController<ForegroundService> service = runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Exactly one refusal shows that the pass stopped at the first refused batch and did not
        // try again; the row stays queued.
        assertEquals(1, server.refusedRequests.get());
        assertEquals(1, rows("TRACKING_DATA").size());
    }

    @Test
    public void resumeDataSyncServiceStartsItUnlessSyncOrWaitingRuns() throws Exception {
        // The first call starts the service and hands it the token through the static
        // ACCESS_TOKEN.
        assertNotNull(call("resumeDataSyncService", "{accessToken: 'new'}").getResult());
        assertEquals(ForegroundService.class.getName(), nextStartedService());
        assertEquals("new", ForegroundService.ACCESS_TOKEN);

        // With either flag set, the call still resolves but must start nothing; the null at the
        // end covers both calls.
        InternetWaitingService.isServiceRunning = true;
        assertNotNull(call("resumeDataSyncService", "{accessToken: 't'}").getResult());
        InternetWaitingService.isServiceRunning = false;
        ForegroundService.isServiceRunning = true;
        assertNotNull(call("resumeDataSyncService", "{accessToken: 't'}").getResult());
        assertNull(nextStartedService());
    }

    @Test
    public void offlineSyncWaitsForTheNetworkThenResumes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept so it can be restored once the wait service has been seen idling.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call("submitOffline", "{payload: '{\"a\":1}', accessToken: 't'}");

        // Offline, the sync service stops at once and hands over to InternetWaitingService.
        runNextService(ForegroundService.class);
        assertFalse(ForegroundService.isServiceRunning);
        ServiceController<InternetWaitingService> waiting = runNextService(InternetWaitingService.class);
        assertEquals("Norbevan Sync Paused", shadowOf(waiting.get()).getLastForegroundNotification().extras.getString("android.title"));
        // After 6 s the wait service is still running and has started nothing else.
        Thread.sleep(6000);
        assertTrue(InternetWaitingService.isServiceRunning);
        assertNull(nextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the wait service stops itself after a request has reached
        // /logs. It then starts ForegroundService again, which sends the stored payload.
        waitUntil(() -> !InternetWaitingService.isServiceRunning && !server.logs.isEmpty(), 10000);
        assertTrue(shadowOf(waiting.get()).isStoppedBySelf());

        runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);
        assertEquals(List.of("{\"a\":1}"), server.submissions);
    }
}
