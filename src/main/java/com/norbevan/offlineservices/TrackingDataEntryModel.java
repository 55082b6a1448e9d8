/*
 * Plain holder for one TRACKING_DATA row; fields are package-private and set directly, and
 * toString renders them as key=value pairs for logging.
 */
package com.norbevan.offlineservices;

import androidx.annotation.NonNull;

public class TrackingDataEntryModel {
    /**
     * Left at 0 by LocationTrackingService, since the database assigns the key on insert.
     */
    int _id;
    String trackingId;
    String appId;
    String fieldId;
    String submissionReferenceId;
    String coordinates;
    String status;

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder()
                .append("id=").append(_id)
                .append("::trackingId=" ).append(trackingId)
                .append("::status=" ).append(status)
                .append("::coordinates=" ).append(coordinates)
                .append("::appId=" ).append(appId)
                .append("::fieldId=" ).append(fieldId)
                .append(":submissionReferenceId=" ).append(submissionReferenceId)
                .toString();
    }
}
