/*
 * Holder for one TRACKING_STATE row, filled by getRunningTrackingSessions. toString writes a
 * JSON-style object with string fields quoted as they are, so a null fieldId prints as
 * "fieldId":"null".
 */
package com.norbevan.offlineservices;

import androidx.annotation.NonNull;

public class TrackingStateEntryModel {
    String trackingId;
    String appId;
    String state;
    String fieldId;
    String submissionReferenceId;
    /**
     * Milliseconds since the epoch, compared directly with Location.getTime in the service.
     */
    long activeTill;
    long startedAt;

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "\"appId\":\"" + appId + '\"' +
                ",\"trackingId\":" + '\"' + trackingId + '\"' +
                ",\"fieldId\":" + '\"' + fieldId + '\"' +
                ",\"submissionReferenceId\":" + '\"' + submissionReferenceId + '\"' +
                ",\"state\":" + '\"' + state + '\"' +
                ",\"activeTill\":" + activeTill +
                ",\"startedAt\":" + startedAt +
                '}';
    }
}
