/*
 * Defines the FAILED_SUBMISSIONS table, with an autoincrement _id, a TEXT payload and a metadata
 * column, and the SQL text that creates it.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

public class FailedSubmissionContract {
    private FailedSubmissionContract() {
    }

    static class FailedSubmissionEntry implements BaseColumns {
        static final String TABLE_NAME = "FAILED_SUBMISSIONS";
        static final String COLUMN_PAYLOAD = "PAYLOAD";
        static final String META_DATA = "META_DATA";
    }

    /**
     * META_DATA is declared with no type, so SQLite gives it no affinity and keeps each value as
     * it is stored.
     */
    static final String SQL_CREATE_TABLE = "CREATE TABLE " + FailedSubmissionEntry.TABLE_NAME + "(" +
            FailedSubmissionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            FailedSubmissionEntry.COLUMN_PAYLOAD + " TEXT," +
            FailedSubmissionEntry.META_DATA +
            ")";
}
