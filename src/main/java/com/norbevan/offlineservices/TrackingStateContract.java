/*
 * Names and create statement for TRACKING_STATE, whose rows the location service treats as running
 * sessions until they expire or the service is destroyed.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class TrackingStateContract {
    private TrackingStateContract() {}

    static class TrackingStateEntry implements BaseColumns {
        static final String TABLE_NAME = "TRACKING_STATE";
        static final String COLUMN_TRACKING_ID = "TRACKING_ID";
        /**
         * Unlike TRACKING_ID these names are mixed case; SQLite matches column names without
         * regard to case.
         */
        static final String COLUMN_APP_ID = "appId";
        static final String COLUMN_STATE = "state";
        static final String COLUMN_FIELD_ID = "fieldId";
        static final String COLUMN_SUBMISSION_REFERENCE_ID = "submissionReferenceId";
        static final String COLUMN_STARTED_AT = "startedAt";
        static final String COLUMN_ACTIVE_TILL = "activeTill";
    }

    /**
     * TRACKING_ID is UNIQUE, so a second insert with the same id fails; activeTill and startedAt
     * hold millisecond times compared directly with fix times.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TrackingStateEntry.TABLE_NAME + "("
            + TrackingStateEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + TrackingStateEntry.COLUMN_TRACKING_ID + " TEXT UNIQUE" + ","
            + TrackingStateEntry.COLUMN_APP_ID + " TEXT" + ","
            + TrackingStateEntry.COLUMN_STATE + " TEXT" + ","
            + TrackingStateEntry.COLUMN_FIELD_ID + " TEXT" + ","
            + TrackingStateEntry.COLUMN_SUBMISSION_REFERENCE_ID + " TEXT" + ","
            + TrackingStateEntry.COLUMN_ACTIVE_TILL + " INTEGER" + ","
            + TrackingStateEntry.COLUMN_STARTED_AT + " INTEGER"
            + ")";
}
