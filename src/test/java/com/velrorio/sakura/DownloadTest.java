/*
 * Follows an APK update from the WebView download listener through DownloadManager, the completion
 * broadcast and InstallHelper. completeDownload sets the install permission in the package
 * manager, queues x.apk and reads the id kept by the receiver. It then broadcasts
 * DOWNLOAD_COMPLETE with that id and returns the activity started in reply: either the installer
 * intent or the settings page that asks for the permission.
 */
package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
    /**
     * Both steps must run before start, so the app resolves the download folder and FileProvider
     * roots against this test's storage.
     */
    @Before
    public void storage() {
        // as on a device, the public Download folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps the roots it found for the whole process; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static void download(MainActivity activity, String url) {
        // Arguments mimic the WebView: user agent "ua", an empty content disposition, the APK MIME
        // type and a length of 10.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "ua", "", "application/vnd.android.package-archive", 10);
    }

    private static int queued(MainActivity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** Queues x.apk and announces its completion, with or without the install permission. */
    private static Intent completeDownload(MainActivity activity, boolean mayInstall) {
        // This flag is what canRequestPackageInstalls, and so InstallHelper.canInstall, reports.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        download(activity, "http://a.example/download/x.apk");
        // The receiver exists only after a download was queued and holds the id of that request.
        long id = ((app.bridge.ApkDownloadReceiver) activity.receiver).downloadId;
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void queuesOnlyDownloadsOfTheAppsOwnHost() throws Exception {
        MainActivity activity = start("a.example");
        // Another host, and the own host outside /download/, are both ignored, so nothing is
        // queued and no receiver is created.
        download(activity, "http://b.example/download/x.apk");
        download(activity, "http://a.example/files/x.apk");
        assertEquals(0, queued(activity));
        assertNull(activity.receiver);
        download(activity, "http://a.example/download/x.apk");
        assertEquals(1, queued(activity));
        // The toast confirms the one request that passed both checks.
        assertEquals("更新包已添加到下载队列中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedDownloadStartsTheInstallWhenAllowed() throws Exception {
        MainActivity activity = start("a.example");
        Intent install = completeDownload(activity, true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI authority equals InstallHelper.AUTHORITY, so the file went through FileProvider.
        assertEquals("com.velrorio.sakura.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/x.apk"));
    }

    @Test
    public void completedDownloadAsksForThePermissionAndTellsOfADenial() throws Exception {
        MainActivity activity = start("a.example");
        Intent ask = completeDownload(activity, false);
        // Without the permission the app opens InstallHelper.install's settings page for its own
        // package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:com.velrorio.sakura", ask.getDataString());
        // the user comes back from the settings screen without allowing it
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("必须授权才能安装APK，请设置允许安装", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void installOfAFileOutsideTheSharedFolderToastsFailure() throws Exception {
        MainActivity activity = start("a.example");
        // This path lies outside the FileProvider roots, so no content URI can be made and the
        // install ends in the failure toast.
        activity.installApk("/nowhere/x.apk");
        assertEquals("安装失败 请在官方网站手动下载更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWithAndWithoutADownload() throws Exception {
        // Destroying must work both with no receiver and with one registered; in the end none
        // remains registered.
        start("a.example");
        controller.destroy();
        MainActivity activity = start("a.example");
        download(activity, "http://a.example/download/x.apk");
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
