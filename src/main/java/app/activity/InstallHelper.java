/*
 * Gets this app the right to install packages and starts the system installer for a downloaded
 * APK. canInstall decides whether asking is needed. install opens the settings page through
 * startForResult, and on return InstallResult rechecks canInstall. startForResult keeps one
 * headless ResultFragment per activity and stores the callback in its callbacks map under the
 * callback's hash cut to its low 16 bits (0x12345678 gives 0x5678, 22136). It then starts the
 * intent from that fragment, so the result comes back there.
 */
package app.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.activity.result.ActivityResultCallback;
import app.activity.result.ResultFragment;

import java.io.File;

public class InstallHelper {
    // 与 AndroidManifest 中 FileProvider 的声明一致
    public static final String AUTHORITY = "com.velrorio.sakura.fileprovider";

    /**
     * Both methods default to no-ops, so a caller overrides only the outcome it cares about.
     */
    public interface InstallResultCallback {
        default void onGranted() {
        }

        default void onDenied() {
        }
    }

    // 按此应用现在能否安装应用回调
    public static class InstallResult implements ActivityResultCallback {
        private final Activity activity;
        private final InstallResultCallback callback;

        public InstallResult(Activity activity, InstallResultCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(int resultCode, Intent data) {
            // resultCode and data are ignored; the outcome rests only on a fresh canInstall check,
            // so a RESULT_CANCELED return still reaches onGranted when the permission is now on.
            if (canInstall(activity)) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }

    // Android 8.0 起须先允许本应用安装未知来源应用
    public static boolean canInstall(Activity activity) {
        // Below API 26 the expression short-circuits to true and never reaches
        // canRequestPackageInstalls, which only exists from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    // APK 安装意图
    public static Intent installIntent(Context context, String apkPath) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI without any file permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    // 打开本应用的"安装未知应用"设置页, 返回后回调
    public static void install(Activity activity, InstallResultCallback callback) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        startForResult(activity, intent, new InstallResult(activity, callback));
    }

    // 经 ResultFragment 启动意图, 结果交给 callback
    public static void startForResult(Activity activity, Intent intent, ActivityResultCallback callback) {
        FragmentManager fm = activity.getFragmentManager();
        // A fixed tag lets later calls find and reuse the fragment added by an earlier one.
        String TAG = "on_act_result_event_dispatcher";
        Fragment proxyFragment = fm.findFragmentByTag(TAG);
        // 若 proxyFragment 为 null 时 则添加 Fragment
        if(proxyFragment == null) {
            proxyFragment = new ResultFragment();
            fm.beginTransaction().add(proxyFragment, TAG).commitAllowingStateLoss();
            // Runs the add at once so the fragment is attached before startActivityForResult
            // below, which fails on a fragment not yet attached.
            fm.executePendingTransactions();
        }
        // 再 callbacks 中新增一个监听
        // requestCode 须非负, 否则不会返回结果
        int requestCode = callback.hashCode() & 0xffff;
        ((ResultFragment) proxyFragment).callbacks.put(
                requestCode, callback);

        // 跳转到意图
        proxyFragment.startActivityForResult(intent, requestCode);
    }
}
