/*
 * Base for tests that drive the plug-in through the bridge. Each test gets cleared service flags
 * and its own server, with the app pointed at it and MainActivity launched; the server stops
 * afterwards. Subclasses call plug-in methods by name and start the services the app queued. They
 * wait on the main looper for answers, and read or seed the SQLite tables directly through
 * SqlHandler.
 */
package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.bravevel.MainActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.norbevan.apiserver.NorbevanApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Launches MainActivity against the API server stand-in; calls reach the plug-in through the bridge
 * as the web layer makes them, and services run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected Application app;
    protected MainActivity activity;
    protected NorbevanApiServer server;

    @Before
    public void launch() throws Exception {
        // These flags are static, so they are cleared so that every test starts with no service
        // marked running.
        ForegroundService.isServiceRunning = false;
        InternetWaitingService.isServiceRunning = false;
        LocationTrackingService.isServiceRunning = false;
        server = new NorbevanApiServer();
        // Set before the activity is built, since requests read the URL when they are made.
        System.setProperty("norbevan.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected PluginCall call(String method, String arguments) throws Exception {
        // The looper is not idled here, so the result is only there at once for calls that answer
        // synchronously; others need waitUntil.
        return activity.callPluginMethod("NorbevanOfflineService", method, new JSObject(arguments));
    }

    /** The service the app asked Android to start next, or null. */
    protected String nextStartedService() {
        // Polling removes the intent from the queue, so each call consumes one start request.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Plays Android's part for the next service the app asked to start, which must be serviceClass. */
    protected <T extends Service> ServiceController<T> runNextService(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the app asked for a different service first.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Same lifecycle Android gives a started service: onCreate, then onStartCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper, where server answers and fixes arrive, until the condition holds. */
    protected void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so answers the idle delivered count. A passed
            // deadline also ends the loop.
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            // Gives worker threads, such as HTTP requests, time to post their answers.
            Thread.sleep(20);
        }
        // Fails with this message if the deadline passed before the condition held.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    protected void insert(String table, ContentValues values) {
        try (SqlHandler sqlHandler = new SqlHandler(app)) {
            // SQLiteDatabase.insert returns -1 when the row could not be written.
            assertTrue(sqlHandler.getWritableDatabase().insert(table, null, values) != -1);
        }
    }

    /** A tracking session that ran from 1000 to 5000 ms after the epoch. */
    protected void insertExpiredSession(String trackingId) {
        // A TRACKING row whose activeTill is long past, so the session is already over when the
        // service reads it.
        ContentValues expired = new ContentValues();
        expired.put("TRACKING_ID", trackingId);
        expired.put("state", "TRACKING");
        expired.put("startedAt", 1000L);
        expired.put("activeTill", 5000L);
        insert("TRACKING_STATE", expired);
    }

    /**
     * Rows in _id order, so index 0 is the row inserted first; each row holds every column by
     * name.
     */
    protected List<ContentValues> rows(String table) {
        List<ContentValues> rows = new ArrayList<>();
        try (SqlHandler sqlHandler = new SqlHandler(app);
             Cursor cursor = sqlHandler.getReadableDatabase().query(table, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
