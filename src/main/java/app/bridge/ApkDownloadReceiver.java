/*
 * Reacts to the download-complete broadcast for one known download id by finding the finished APK
 * in the public Downloads folder and installing it through the activity. onReceive builds an
 * InstallCallback for that path and either calls its onGranted directly when
 * InstallHelper.canInstall passes, or hands it to InstallHelper.install. If that callback hears a
 * denial, a dialog offers a settings button whose listener calls InstallHelper.install again with
 * a fallback callback, which either installs or shows a toast asking for a manual install. The
 * nested classes reach the activity and path by walking back through their owner references.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import app.activity.InstallHelper;

import com.velrorio.sakura.MainActivity;

import java.io.File;

public class ApkDownloadReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final long downloadId;
    public final String fileName;

    public ApkDownloadReceiver(
            MainActivity activity, long downloadId, String fileName
    ) {
        this.activity = activity;
        this.downloadId = downloadId;
        this.fileName = fileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast reaches every listener of this action, so the id check filters out other
        // downloads; a missing extra reads as -1.
        long downloadApkId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1L
        );
        // 检查是否是本次下载的任务
        if (downloadApkId == downloadId) {
            // 获取已下载的apk文件的路径
            File downApkFile = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                    ), fileName
            );
            // The path is rebuilt from fileName, the same name DownloadStarter passed to
            // setDestinationInExternalPublicDir, so it points at the finished file.
            String filePath = downApkFile.getPath();
            Activity mainActivity = activity.hostActivity;
            InstallCallback installCallback = new InstallCallback(
                    this, filePath
            );
            // Android 8.0及以上需要先允许安装未知来源应用
            if (InstallHelper.canInstall(mainActivity)) {
                // 安装apk
                installCallback.onGranted();
            } else {
                // 申请权限
                InstallHelper.install(mainActivity, installCallback);
            }
            // The toast shows for every matching broadcast, whichever install branch ran.
            Toast.makeText(
                    activity.getApplicationContext(),
                    "更新包下载完成", Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Holds the receiver and path so the install can run later, once the permission answer comes
     * back.
     */
    class InstallCallback implements InstallHelper.InstallResultCallback {

        private final ApkDownloadReceiver receiver;
        private final String apkPath;

        public InstallCallback(
                ApkDownloadReceiver receiver, String apkPath
        ) {
            this.receiver = receiver;
            this.apkPath = apkPath;
        }

        @Override
        public void onGranted() {
            receiver.activity.installApk(apkPath);
        }

        @Override
        public void onDenied() {
            new AlertDialog
                    .Builder(receiver.activity.hostActivity)
                    .setTitle("温馨提示")
                    .setMessage("必须授权才能安装APK，请设置允许安装")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("设置", new SettingsClickListener(this))
                    .create().show();
        }

        /**
         * Keeps the callback only to reach the receiver and apkPath through it.
         */
        class SettingsClickListener implements DialogInterface.OnClickListener {
            private final InstallCallback installCallback;

            SettingsClickListener(InstallCallback installCallback) {
                this.installCallback = installCallback;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 申请权限
                InstallHelper.install(
                        installCallback.receiver.activity.hostActivity,
                        new PermissionFallbackCallback(this)
                );
            }

            /**
             * Second and final attempt: there is no further dialog after this.
             */
            class PermissionFallbackCallback implements InstallHelper.InstallResultCallback {
                private final SettingsClickListener settingsListener;

                PermissionFallbackCallback(SettingsClickListener settingsListener) {
                    this.settingsListener = settingsListener;
                }

                @Override
                public void onGranted() {
                    settingsListener.installCallback.receiver.activity.installApk(
                            settingsListener.installCallback.apkPath
                    );
                }

                @Override
                public void onDenied() {
                    // A second denial ends the flow here, and the downloaded file stays in
                    // Downloads.
                    Toast.makeText(settingsListener.installCallback.receiver.activity.hostActivity,
                            "请授权安装权限或者只能手动点击任务栏安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
