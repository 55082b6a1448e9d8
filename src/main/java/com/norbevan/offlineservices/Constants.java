/*
 * Holds values shared across the plugin: the upload chunk size, the upload and submission retry
 * caps, the tracking session lifetime and the database error text.
 */
package com.norbevan.offlineservices;

public class Constants {
    public static final int CHUNK_SIZE = 50000;
    public static final int MAXIMUM_UPLOAD_ATTEMPTS = 10;
    public static final int MAXIMUM_SUBMISSION_ATTEMPTS = 5;
    /**
     * Eight hours in milliseconds, 28,800,000, which fits in an int before it is widened to long.
     */
    public static final long TRACKING_MAXIMUM_DURATION_IN_MILLISECONDS = 1000 * 60 * 60 * 8;
    public static final String ERROR_INSERTING_TO_DB = "Error Inserting to local db";


    // Private constructor to prevent instantiation of the class
    private Constants() {}
}
