package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Covers submissions end to end. submitOffline queues rows in OFFLINE_SUBMISSIONS and asks for
 * ForegroundService; a sync pass posts and deletes them. A submission the server keeps refusing
 * ends up in FAILED_SUBMISSIONS. Listing and removal read and edit those tables by row id.
 */
public class SubmissionsTest extends BridgeTestBase {
    @Test
    public void submitOfflineQueuesTheSubmissionAndAsksForSync() throws Exception {
        assertNotNull(call("submitOffline", "{payload: '{\"a\":1}', metadata: 'form A', accessToken: 't'}").getResult());
        // No metadata here, to check what is stored when it is missing.
        assertNotNull(call("submitOffline", "{payload: '{\"b\":2}', accessToken: 't'}").getResult());

        List<ContentValues> rows = rows("OFFLINE_SUBMISSIONS");
        assertEquals(2, rows.size());
        assertEquals("{\"a\":1}", rows.get(0).getAsString("PAYLOAD"));
        assertEquals("form A", rows.get(0).getAsString("META_DATA"));
        // Missing metadata is stored as an empty string, not as null.
        assertEquals("", rows.get(1).getAsString("META_DATA"));
        assertEquals(0, (int) rows.get(1).getAsInteger("NUMBER_OF_ATTEMPTS"));
        assertEquals(ForegroundService.class.getName(), nextStartedService());
        // The sync service reads the token from a static field the last submitOffline set.
        assertEquals("t", ForegroundService.ACCESS_TOKEN);
    }

    @Test
    public void syncSendsEachSubmissionAndDeletesIt() throws Exception {
        call("submitOffline", "{payload: '{\"a\":1}', accessToken: 'token'}");
        call("submitOffline", "{payload: '{\"b\":2}', accessToken: 'token'}");

        runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);

        // Submissions reach the server in the order they were queued.
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), server.submissions);
        assertEquals(0, rows("OFFLINE_SUBMISSIONS").size());
    }

    @Test
    public void aSubmissionRefusedSixTimesMovesToFailed() throws Exception {
        // The empty token makes the server refuse every request.
        call("submitOffline", "{payload: '{\"a\":1}', metadata: 'm', accessToken: ''}");

        runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);

        assertTrue(server.submissions.isEmpty());
        // Six refusals, after which the row moved with its metadata and no further request was
        // made.
        assertEquals(6, server.refusedRequests.get());
        assertEquals(0, rows("OFFLINE_SUBMISSIONS").size());
        List<ContentValues> failed = rows("FAILED_SUBMISSIONS");
        assertEquals(1, failed.size());
        assertEquals("m", failed.get(0).getAsString("META_DATA"));
    }

    @Test
    public void listingShowsPendingAndFailedSubmissions() throws Exception {
        call("submitOffline", "{payload: 'p1', metadata: 'm1', accessToken: 't'}");
        // Written straight to FAILED_SUBMISSIONS, bypassing the plug-in.
        insertFailed("p2", "m2");

        JSObject result = call("getSyncingSubmissionInformation", "{}").getResult();

        JSONObject pending = result.getJSONObject("Pending");
        JSONObject failed = result.getJSONObject("Failed");
        // Both lists key by row id, and each table numbers its rows on its own, so both entries
        // are "1".
        assertEquals("p1", pending.getJSONObject("1").getString("payload"));
        assertEquals("m1", pending.getJSONObject("1").getString("metadata"));
        assertEquals("p2", failed.getJSONObject("1").getString("payload"));
        assertEquals("m2", failed.getJSONObject("1").getString("metadata"));
    }

    @Test
    public void removeFailedSubmissionDeletesTheRowOrRejectsAnUnknownId() throws Exception {
        insertFailed("p", "m");
        insertFailed("q", "n");
        // Fresh table, so the two inserts get ids 1 and 2.
        assertTrue(call("getSyncingSubmissionInformation", "{}").getResult().getJSONObject("Failed").has("2"));

        // The id is passed as text.
        PluginCall removal = call("removeFailedSubmission", "{submissionId: '2'}");

        assertNotNull(removal.getResult());
        JSONObject failed = call("getSyncingSubmissionInformation", "{}").getResult().getJSONObject("Failed");
        assertFalse(failed.has("2"));
        assertTrue(failed.has("1"));

        PluginCall unknown = call("removeFailedSubmission", "{submissionId: '2'}");
        // Removing an id that no longer exists rejects the call: no result, only an error message.
        assertNull(unknown.getResult());
        assertNotNull(unknown.getErrorMessage());
    }

    private void insertFailed(String payload, String metadata) {
        // Only payload and metadata are set; the table fills _id.
        ContentValues values = new ContentValues();
        values.put("PAYLOAD", payload);
        values.put("META_DATA", metadata);
        insert("FAILED_SUBMISSIONS", values);
    }
}
