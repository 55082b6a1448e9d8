/*
 * Defines the schema of the single local database and migrates older copies to version 3. A fresh
 * install runs onCreate with all five tables at their current shape; an existing database runs
 * onUpgrade keyed on its stored version, and a downgrade goes through the same switch.
 */
package com.norbevan.offlineservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens Norbevan.db. Every table used by the offline services is created here and shares this one
 * version number.
 */
public class SqlHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Norbevan.db";
    /**
     * Raising this number makes the next open call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String SQL_CREATE_FAILED_SUBMISSIONS =
            "CREATE TABLE FAILED_SUBMISSIONS(_id INTEGER PRIMARY KEY AUTOINCREMENT,PAYLOAD TEXT,META_DATA)";

    SqlHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; the tables it creates already have
     * their version-3 columns, so no upgrade step runs after it.
     */
    public void onCreate(SQLiteDatabase db) {
        String SQL_CREATE_FILE_UPLOAD_META =
                "CREATE TABLE FILE_UPLOAD_META("
                        + "_id INTEGER PRIMARY KEY" + ","
                        + "FILE_NAME TEXT UNIQUE" + ","
                        + "USER_ID TEXT" + ","
                        + "UPLOAD_ID TEXT" + ","
                        + "UPLOAD_SEQUENCE TEXT" + ","
                        + "FILE_TYPE TEXT" + ","
                        + "UPLOAD_ATTEMPTS INTEGER"
                        + ")";
        db.execSQL(SQL_CREATE_FILE_UPLOAD_META);
        db.execSQL(OfflineSubmissionContract.SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_FAILED_SUBMISSIONS);
        db.execSQL(TrackingDataContract.SQL_CREATE_TABLE);
        db.execSQL(TrackingStateContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case brings one starting version straight to 3.
        switch (oldVersion) {
            // The tracking tables are created here from the current statements, which already hold
            // the columns version 2 adds below, so this case breaks instead of falling through.
            case 1:
                db.execSQL("ALTER TABLE " + OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME + " ADD COLUMN " + OfflineSubmissionContract.OfflineSubmissionEntry.NUMBER_OF_ATTEMPTS + " INTEGER");
                db.execSQL("ALTER TABLE " + OfflineSubmissionContract.OfflineSubmissionEntry.TABLE_NAME + " ADD COLUMN " + OfflineSubmissionContract.OfflineSubmissionEntry.META_DATA + " TEXT");
                db.execSQL(SQL_CREATE_FAILED_SUBMISSIONS);
                db.execSQL(TrackingDataContract.SQL_CREATE_TABLE);
                db.execSQL(TrackingStateContract.SQL_CREATE_TABLE);
                break;
            // Version 2 already has both tracking tables and lacks only the session and reference
            // columns.
            case 2:
                db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_STARTED_AT + " INTEGER");
                db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_FIELD_ID + " TEXT");
                db.execSQL("ALTER TABLE " + TrackingStateContract.TrackingStateEntry.TABLE_NAME + " ADD COLUMN " + TrackingStateContract.TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT");
                db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_APP_ID + " TEXT");
                db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_FIELD_ID + " TEXT");
                db.execSQL("ALTER TABLE " + TrackingDataContract.TrackingDataEntry.TABLE_NAME + " ADD COLUMN " + TrackingDataContract.TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT");
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An old version other than 1 or 2 matches no case, so a downgrade leaves the schema as it
        // is instead of raising the default SQLiteOpenHelper error.
        onUpgrade(db, oldVersion, newVersion);
    }
}
