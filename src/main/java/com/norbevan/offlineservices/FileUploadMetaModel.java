package com.norbevan.offlineservices;

/**
 * One FILE_UPLOAD_META row. uploadSequence is the next chunk to send and uploadId stays null until
 * the server has given one.
 */
public class FileUploadMetaModel {
    String fileName;
    String userId;
    String uploadId;
    int uploadSequence;
    String fileType;
    int uploadAttempts;
}
