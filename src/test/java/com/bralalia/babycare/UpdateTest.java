/*
 * Drives the in-app update check end to end. A server from UpdateServer serves a release file and
 * the settings screen's version entry is clicked. The test then follows the dialog, the
 * DownloadManager request, its progress and the install intent. The Downloads shadow fills the
 * columns the app reads back from its download query, and waitFor bridges background work and the
 * main looper. Each test gets a fresh SettingsActivity in setUp, and tearDown stops the server.
 */
package com.bralalia.babycare;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bralalia.babycare.service.Thermometer;
import com.sun.net.httpserver.HttpServer;

import im.fir.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check from the settings' version entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.Downloads.class)
public class UpdateTest {
    /**
     * The system's download list as the app queries it: Robolectric's cursor reads only the
     * status, so this one also gives the bytes so far, the local uri, the media type and the size.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // A new cursor is built on every query, so each read sees the request's status and
            // byte count as the test last set them.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] {id, request.getStatus(), request.getBytesSoFar(),
                        request.getDestination(), request.getMimeType(), request.getTotalSize()});
            }
            return cursor;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    SettingsActivity settings;

    @Before
    public void setUp() {
        Host.setUp();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // server stays null when a test never calls check; stop(0) shuts it down without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves a release and taps the version entry. */
    void check(int version) throws Exception {
        // Only the version changes between tests: per the two tests, 2 counts as newer and 1 as
        // the installed version.
        File release = folder.newFile("release.json");
        Files.write(release.toPath(), ("{\"version\": " + version + ", \"versionShort\": \"1." + version
                + "\", \"changelog\": \"Faster pairing\", \"installUrl\": \"https://fir.im/babycare.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
        server = UpdateServer.start(443, release);
        // The click starts the check, but the answer arrives later, so callers poll with waitFor.
        settings.findPreference("app_versoin").performClick(settings.getPreferenceScreen());
    }

    /**
     * Polls condition for up to 10 seconds of real time. Each round advances the main looper by 10
     * ms and then sleeps 10 ms, so both posted main-thread work and other threads can progress. A
     * condition that is already true returns at once; a timeout fails the test with the message
     * "timed out".
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        check(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster pairing", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        // The observer exists only once the download has been enqueued, so the request lookup
        // below must come after this wait.
        waitFor(() -> settings.downloadObserver != null);
        assertTrue(settings.progressDialog.isShowing());

        DownloadManager downloads = (DownloadManager) settings.getSystemService(DownloadManager.class);
        // The app stores the enqueued download's id under this key; 0 is only the default when the
        // key is absent.
        long id = App.preferences.getLong("baby_check_id", 0);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
        assertEquals("https://fir.im/babycare.apk", request.getUri().toString());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setBytesSoFar(300 * 1024);
        // Nothing tells the app about the shadow request's change by itself. This notification
        // wakes the app's observer, which queries through Downloads above.
        settings.getContentResolver().notifyChange(SettingsActivity.downloadsUri, null);
        Thermometer.idle();
        // 300 × 1024 bytes so far shows as 300, so the progress is counted in KiB.
        assertEquals(300, settings.progressDialog.getProgress());
        assertNull(shadowOf(settings).getNextStartedActivity());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion reaches the app only through this broadcast; its query then reads the status
        // set just before.
        settings.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Thermometer.idle();
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(request.getDestination(), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(settings.progressDialog.isShowing());
    }

    @Test
    public void theSameVersionIsTheLatest() throws Exception {
        check(1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.alert_update_latest), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
