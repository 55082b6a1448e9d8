package com.norbevan.offlineservices;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Checks SqlHandler's schema on a fresh install and on upgrade from versions 1 and 2.
 * leaveDatabaseAt writes an old-version file with raw SQL and stamps its version. Opening it
 * through SqlHandler must then reach version 3 with five tables. The old rows must stay readable,
 * and new rows must go in through the plug-in.
 */
public class SqlHandlerTest extends BridgeTestBase {
    /**
     * The version-1 FILE_UPLOAD_META table, used by both upgrade tests; UPLOAD_SEQUENCE is TEXT
     * here.
     */
    private static final String V1_FILE_UPLOAD_META = "CREATE TABLE FILE_UPLOAD_META(_id INTEGER PRIMARY KEY,FILE_NAME TEXT UNIQUE,USER_ID TEXT,UPLOAD_ID TEXT,UPLOAD_SEQUENCE TEXT,FILE_TYPE TEXT,UPLOAD_ATTEMPTS INTEGER)";

    private void leaveDatabaseAt(int version, String... statements) {
        // SQLite does not create missing directories, so the databases folder is made first.
        app.getDatabasePath("Norbevan.db").getParentFile().mkdirs();
        // Opening the file directly skips SqlHandler, so no create or upgrade runs. setVersion
        // stamps the user version SQLiteOpenHelper compares on its next open.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Norbevan.db"), null)) {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            db.setVersion(version);
        }
    }

    private List<String> tables() {
        List<String> tables = new ArrayList<>();
        try (SqlHandler sqlHandler = new SqlHandler(app)) {
            SQLiteDatabase db = sqlHandler.getReadableDatabase();
            // Getting the database runs create or upgrade, after which the version must be 3.
            assertEquals(3, db.getVersion());
            // User tables only: SQLite's internal tables and Android's android_metadata are
            // excluded, and names are sorted.
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' ORDER BY name", null)) {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            }
        }
        return tables;
    }

    @Test
    public void aFreshInstallCreatesAllTables() {
        // The five tables in name order.
        assertEquals(List.of("FAILED_SUBMISSIONS", "FILE_UPLOAD_META", "OFFLINE_SUBMISSIONS", "TRACKING_DATA", "TRACKING_STATE"), tables());
    }

    @Test
    public void versionOneIsUpgradedWithItsRowsKept() throws Exception {
        // Version 1 has no attempt or metadata columns and no failed or tracking tables.
        leaveDatabaseAt(1, V1_FILE_UPLOAD_META,
                "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT)",
                "INSERT INTO OFFLINE_SUBMISSIONS(PAYLOAD) VALUES ('old')",
                "INSERT INTO FILE_UPLOAD_META(FILE_NAME, UPLOAD_ATTEMPTS) VALUES ('f.jpg', 0)");

        assertEquals(5, tables().size());
        JSObject listing = call("getSyncingSubmissionInformation", "{}").getResult();
        // Pending entries are keyed by row id as text, so the one old row is "1".
        assertEquals("old", listing.getJSONObject("Pending").getJSONObject("1").getString("payload"));
        assertEquals("f.jpg", rows("FILE_UPLOAD_META").get(0).getAsString("FILE_NAME"));
        // A new submission writes the columns version 1 lacked, so this insert needs the upgrade
        // to have added them.
        call("submitOffline", "{payload: 'new', accessToken: 't'}");
        assertEquals(2, rows("OFFLINE_SUBMISSIONS").size());
    }

    @Test
    public void versionTwoIsUpgradedWithItsRowsKept() throws Exception {
        // Version 2 lacks TRACKING_STATE.startedAt and TRACKING_DATA.FIELD_ID.
        leaveDatabaseAt(2, V1_FILE_UPLOAD_META,
                "CREATE TABLE OFFLINE_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,NUMBER_OF_ATTEMPTS INTEGER,META_DATA TEXT)",
                "CREATE TABLE FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)",
                "CREATE TABLE TRACKING_DATA(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT,COORDINATES TEXT,STATUS TEXT)",
                "CREATE TABLE TRACKING_STATE(_id INTEGER PRIMARY KEY AUTOINCREMENT,TRACKING_ID TEXT UNIQUE,appId TEXT,state TEXT,activeTill INTEGER)",
                "INSERT INTO TRACKING_STATE(TRACKING_ID, appId, state, activeTill) VALUES ('T1', 'A', 'TRACKING', 5000)",
                "INSERT INTO TRACKING_DATA(TRACKING_ID, COORDINATES, STATUS) VALUES ('T1', '[]', 'TRACKING')");

        JSONArray sessions = new JSONArray(call("getRunningTrackingSessions", "{}").getResult().getString("runningSessions"));

        assertEquals(1, sessions.length());
        assertEquals("T1", sessions.getJSONObject(0).getString("trackingId"));
        // The old session keeps its activeTill through the upgrade.
        assertEquals(5000, sessions.getJSONObject(0).getLong("activeTill"));
        assertEquals("T1", rows("TRACKING_DATA").get(0).getAsString("TRACKING_ID"));
        call("stopTracking", "{trackingId: 'T1', appId: 'A', accessToken: 't', fieldId: 'F'}");
        // stopTracking adds a second row carrying FIELD_ID, a column only the upgrade provides.
        assertEquals("F", rows("TRACKING_DATA").get(1).getAsString("FIELD_ID"));
    }
}
