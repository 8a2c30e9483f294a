/*
 * Drives the update flow end to end: a local HTTP server hands out a 5000-byte file, each test
 * launches MainActivity with versionCode and downloadUrl extras, and clicks on the Robolectric
 * alert dialogs move through offer, progress and then install or cleanup. The server handler
 * blocks on a latch, so a test can act while the download thread is still waiting; finishDownload
 * opens the latch and joins that thread. Package signatures are set through the shadow package
 * manager to choose between install and deletion.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final byte[] apk = new byte[5000];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile boolean breakOff;
    private HttpServer server;
    private String url;

    @Before
    public void serveTheApk() throws Exception {
        // Fills the payload with i cast to byte, which wraps every 256 entries, so a byte-for-byte
        // compare catches misplaced chunks.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; the real one is read back when building url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/inkWord.apk", exchange -> {
            try {
                // Holds every request until the test counts the latch down, which keeps the
                // download in progress for the cancel test.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (breakOff) {
                // Drops a chunked answer halfway, so the app's read throws.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(apk, 0, apk.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("broken off");
            }
            // A fixed length equal to apk.length, so a full read ends exactly at the payload's
            // end.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/inkWord.apk";
        // Reports external storage as mounted before any test launches the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServing() {
        // Opens the latch first so any handler still waiting can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private static void launch(int versionCode, String downloadUrl) {
        Intent intent = new Intent().putExtra("versionCode", versionCode).putExtra("downloadUrl", downloadUrl);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the main-looper tasks the click queued, so the next dialog is already shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts the offer; the download thread then waits for the server's answer. */
    private ProgressBar startDownload() {
        // Version 5 with the server URL is the case that produces the offer, as
        // offersOnlyANewerVersionWithAUrl shows.
        launch(5, url);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog progressDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progressDialog.isShowing());
        assertEquals("正在更新...", shadowOf(progressDialog).getTitle());
        return progressDialog.findViewById(R.id.update_progress);
    }

    private void finishDownload() throws InterruptedException {
        release.countDown();
        // Finds the downloader by its class's simple name and joins it, so the file is complete or
        // abandoned before assertions read it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("DownloadApkThread")) {
                thread.join();
            }
        }
    }

    private static File apkFile() {
        return new File(MainActivity.SDPath + "/download/inkWord.apk");
    }

    private static void signArchive(String signature) {
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {new Signature(signature)};
        ShadowPackageManager packageManager = shadowOf(MainActivity.mainActivity.getPackageManager());
        packageManager.setPackageArchiveInfo(apkFile().getPath(), archive);
        // The installed package always gets this same signature, so passing that value to
        // signArchive makes the signers match and any other value makes them differ.
        packageManager.getInternalMutablePackageInfo("cn.lanrevik.lshaoapp").signatures = new Signature[] {new Signature("0a0b")};
    }

    @Test
    public void offersOnlyANewerVersionWithAUrl() {
        launch(5, url);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("发现新版本，立即下载更新吗？", shadowOf(offer).getMessage());
        assertEquals("更新", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offer.isShowing());

        // An older version code and an empty URL both launch without a new dialog, so the count
        // stays at the one from the first launch.
        launch(1, url);
        launch(5, "");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void downloadsToTheBarsEndAndInstallsWhenSignersMatch() throws Exception {
        ProgressBar bar = startDownload();
        finishDownload();
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));

        signArchive("0a0b");
        // Runs what the download thread posted to the main looper; only after this are the bar's
        // progress and the install intent checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, bar.getProgress());
        Intent install = shadowOf(MainActivity.mainActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.aditya.filebrowser.provider/download/inkWord.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void deletesAnApkWithOtherSigners() throws Exception {
        startDownload();
        finishDownload();
        signArchive("0c0d");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apkFile().exists());
        assertNull(shadowOf(MainActivity.mainActivity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsTheDownloadWithoutInstalling() throws Exception {
        startDownload();
        // Cancels while the server is still holding its answer, before the download can complete.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        finishDownload();
        signArchive("0a0b");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(apkFile().length() < apk.length);
        assertNull(shadowOf(MainActivity.mainActivity).getNextStartedActivity());
    }

    @Test
    public void aBrokenDownloadLeavesTheFileClosedAndInstallsNothing() throws Exception {
        breakOff = true;
        startDownload();
        finishDownload();
        assertTrue(apkFile().length() < apk.length);
        // Lists the process's open descriptors; none may resolve to the apk, which shows the
        // output stream was closed after the read failed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(apkFile().getCanonicalPath(), fd.getCanonicalPath());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(MainActivity.mainActivity).getNextStartedActivity());
    }
}
