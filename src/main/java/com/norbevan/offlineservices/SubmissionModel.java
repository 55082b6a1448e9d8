/*
 * One queued submission as read from the database, with a one-line text form.
 */
package com.norbevan.offlineservices;

import androidx.annotation.NonNull;

/**
 * One OFFLINE_SUBMISSIONS row. uploadAttempts is NUMBER_OF_ATTEMPTS and metadata is META_DATA.
 */
public class SubmissionModel {
    int _id;
    String payload;
    String metadata;
    int uploadAttempts;

    @NonNull
    @Override
    public String toString() {
        // Gives e.g. "id=3::uploadAttempts=1::payload={}::metadata=m".
        return new StringBuilder()
                .append("id=").append(_id)
                .append("::uploadAttempts=").append(uploadAttempts)
                .append("::payload=").append(payload)
                .append("::metadata=").append(metadata)
                .toString();
    }
}
