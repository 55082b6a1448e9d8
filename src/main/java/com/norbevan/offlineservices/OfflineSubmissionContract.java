/*
 * Table and column names for stored offline submissions, plus the create statement SqlHandler runs
 * on a fresh database.
 */
package com.norbevan.offlineservices;

import android.provider.BaseColumns;

class OfflineSubmissionContract {
    private OfflineSubmissionContract() {}

    static class OfflineSubmissionEntry implements BaseColumns {
        static final String TABLE_NAME = "OFFLINE_SUBMISSIONS";
        static final String COLUMN_PAYLOAD = "PAYLOAD";
        static final String NUMBER_OF_ATTEMPTS = "NUMBER_OF_ATTEMPTS";
        static final String META_DATA = "META_DATA";
    }

    /**
     * META_DATA is declared without a type, so SQLite gives it no type affinity here, while an
     * upgraded version-1 database adds it as TEXT.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + OfflineSubmissionEntry.TABLE_NAME + "("
            + OfflineSubmissionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
            + OfflineSubmissionEntry.COLUMN_PAYLOAD + " TEXT" + ","
            + OfflineSubmissionEntry.NUMBER_OF_ATTEMPTS + " INTEGER" + ","
            + OfflineSubmissionEntry.META_DATA
            + ")";
}
