package com.norbevan.offlineservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Checks file uploads through the plug-in: a new row is queued, a sync sends a file and cleans up,
 * and a file that can't be sent is given up on.
 */
public class FileUploadTest extends BridgeTestBase {
    @Test
    public void startFileUploadQueuesTheFileAndAsksForSync() throws Exception {
        assertNotNull(call("startFileUpload", "{userId: 'u1', fileName: 'photo.jpg', fileType: 'image/jpeg', accessToken: 't'}").getResult());

        List<ContentValues> rows = rows("FILE_UPLOAD_META");
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals("photo.jpg", row.getAsString("FILE_NAME"));
        assertEquals("u1", row.getAsString("USER_ID"));
        assertEquals("image/jpeg", row.getAsString("FILE_TYPE"));
        assertEquals(0, (int) row.getAsInteger("UPLOAD_ATTEMPTS"));
        // A new row starts at sequence 0 with no upload id, as the server has not yet answered.
        assertEquals(0, (int) row.getAsInteger("UPLOAD_SEQUENCE"));
        assertNull(row.getAsString("UPLOAD_ID"));
        // Queuing a file asks Android to start the sync service.
        assertEquals(ForegroundService.class.getName(), nextStartedService());
    }

    @Test
    public void syncUploadsAFileInChunksAndDeletesIt() throws Exception {
        // 90000 bytes from a seeded generator, so every run uploads the same content.
        byte[] bytes = new byte[90000];
        new Random(7).nextBytes(bytes);
        File file = new File(app.getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);
        call("startFileUpload", "{userId: 'u1', fileName: 'photo.jpg', fileType: 'image/jpeg', accessToken: 't'}");

        runNextService(ForegroundService.class);
        // The sync service clears its flag when its pass ends; 10 s bounds the wait.
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);

        // Byte-for-byte equality shows every part arrived and was put back in order.
        assertArrayEquals(bytes, server.files.get("photo.jpg"));
        assertEquals(0, rows("FILE_UPLOAD_META").size());
        // A file that uploaded is removed from local storage as well as from the queue.
        assertFalse(file.exists());
    }

    @Test
    public void aFileThatKeepsFailingIsGivenUpAfterMoreThanTenAttempts() throws Exception {
        // No file is written, so every attempt fails.
        call("startFileUpload", "{userId: 'u1', fileName: 'missing.jpg', fileType: 'image/jpeg', accessToken: 't'}");

        runNextService(ForegroundService.class);
        waitUntil(() -> !ForegroundService.isServiceRunning, 10000);

        List<ContentValues> rows = rows("FILE_UPLOAD_META");
        // The row is kept with its attempt count at 11 and no further tries are made.
        assertEquals(11, (int) rows.get(0).getAsInteger("UPLOAD_ATTEMPTS"));
        assertTrue(server.files.isEmpty());
    }
}
