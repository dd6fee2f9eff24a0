/*
 * Checks TempFileProvider's registry of temporary files and TempFilesCleanerService. Registering
 * or deleting a file only queues a CPOExecutor start, so runCpoExecutor pulls the next started
 * intent and runs onHandleIntent on the test thread by reflection before the table is read.
 */
package bratania.android.temp_file_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bratania.android.simpleprovider.ProviderUris;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class TempFileProviderTest {

    private static final String TAG = "logos";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri tempFiles = ProviderUris.buildUri(app, TempFileProvider.class,
            TempFileProvider.TempFileColumns.class);

    private void runCpoExecutor() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        CPOExecutor service = Robolectric.buildService(CPOExecutor.class, intent).create().get();
        Method onHandleIntent = CPOExecutor.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /**
     * The file is registered first and only then created on disk, empty; createNewFile returning
     * true shows the path did not exist yet.
     */
    private File createTempFile(long expirationDate) throws Exception {
        File file = TempFileProvider.createTempFile(app, expirationDate, TAG);
        runCpoExecutor();
        assertTrue(file.createNewFile());
        return file;
    }

    private Cursor query() {
        return app.getContentResolver().query(tempFiles, null, null, null, null);
    }

    @Test
    public void tempFileIsRegisteredAndRemoved() throws Exception {
        File file = createTempFile(Long.MAX_VALUE);
        try (Cursor c = query()) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndexOrThrow("file_path")));
            assertEquals(TAG, c.getString(c.getColumnIndexOrThrow("tag")));
        }

        // Deleting removes both the file and its row, once the queued executor has run.
        TempFileProvider.deleteTempFile(app, file);
        runCpoExecutor();
        assertFalse(file.exists());
        try (Cursor c = query()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void cleanerRemovesExpiredFilesAndSchedulesTheNextExpiry() throws Exception {
        long nextExpiry = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // An expiry 1 ms after the epoch is long past, so the cleaner must delete that file, while
        // the one expiring a day from now must stay.
        File expired = createTempFile(1L);
        File kept = createTempFile(nextExpiry);

        // done is handed to the cleaner as a post pending intent, and its start is the sign that
        // cleaning has finished.
        PendingIntent done = PendingIntent.getService(app, 0, new Intent(app, CPOExecutor.class), 0);
        TempFilesCleanerService.CleanerRequestBuilder.create(app).setTag(TAG)
                .<TempFilesCleanerService.CleanerRequestBuilder>addPostPendingIntents(done).start();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TempFilesCleanerService.class, intent).create().startCommand(0, 1);
        // Polls up to 100 times, 100 ms apart, until done shows up among the started services, and
        // only then checks the outcome.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) Thread.sleep(100);

        assertFalse(expired.exists());
        assertTrue(kept.exists());
        try (Cursor c = query()) {
            assertEquals(1, c.getCount());
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is set for the remaining file's expiry.
        assertEquals(nextExpiry, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
