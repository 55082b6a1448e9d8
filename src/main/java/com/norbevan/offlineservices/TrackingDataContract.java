/*
 * Names and create statement for TRACKING_DATA, which the location service fills with one row per
 * session per timer run. COORDINATES holds JSON array text of comma-joined coordinate strings, and
 * STATUS holds TRACKING or STOPPED as that service writes it.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class TrackingDataContract {
    private TrackingDataContract() {}

    static class TrackingDataEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_DATA";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        static final String COLUMN_APP_ID = "APP_ID";
        static final String COLUMN_FIELD_ID = "FIELD_ID";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "SUBMISSION_REFERENCE_ID";
        static final String COLUMN_COORDINATES = "COORDINATES";
        static final String COLUMN_STATUS = "STATUS";
    }

    /**
     * AUTOINCREMENT never reuses a key, so _id grows in insert order even after rows are deleted.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TrackingDataEntry.TABLE_NAME + "("
            + TrackingDataEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + TrackingDataEntry.COLUMN_TRACKING_ID + " TEXT" + ","
            + TrackingDataEntry.COLUMN_APP_ID + " TEXT" + ","
            + TrackingDataEntry.COLUMN_FIELD_ID + " TEXT" + ","
            + TrackingDataEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT" + ","
            + TrackingDataEntry.COLUMN_COORDINATES + " TEXT" + ","
            + TrackingDataEntry.COLUMN_STATUS + " TEXT"
            + ")";
}
