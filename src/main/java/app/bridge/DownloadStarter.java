/*
 * Handles WebView download requests, acting only on URLs from the activity's own host whose path
 * UrlUtils maps to the "download" page. Such a request is queued with DownloadManager as an APK
 * saved to the public Downloads folder. An ApkDownloadReceiver for the returned id is then
 * registered for the download-complete broadcast and stored in activity.receiver; that receiver
 * installs the file later. Other URLs are ignored without notice, except that a URL with no host
 * shows a failure toast.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.bridge.url.UrlUtils;
import app.util.StringUtils;

import com.velrorio.sakura.MainActivity;
import com.velrorio.sakura.R;

import java.util.Objects;

public class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(
            String url, String userAgent,
            String contentDisposition, String mimeType, long contentLength
    ) {
        if (!StringUtils.isEmpty(url)) {
            // 准备下载必要的参数和环境
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (StringUtils.isEmpty(host)) {
                // 无法解析host时提示下载失败
                Toast.makeText(activity.getApplicationContext(),
                        "下载失败，请重试或手动下载", Toast.LENGTH_LONG).show();
                return;
            }
            // Both the host and the page type must match; for example, a same-host link to any
            // other page starts no download.
            if (Objects.equals(host, activity.host)
                    && Objects.equals(UrlUtils.pageFromPath(uri.getPath()), "download")) {
                // 准备下载对象和环境
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );
                request.setTitle(activity.getString(R.string.app_name));
                request.setAllowedOverMetered(true);
                request.setVisibleInDownloadsUi(true);
                request.setAllowedOverRoaming(true);
                // 获取下载文件名
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // The MIME type is set to APK whatever mimeType the server sent, so the system
                // treats the file as an installable package.
                request.setMimeType("application/vnd.android.package-archive");
                // 设置下载到公共目录下的Downloads文件夹中
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName
                );
                DownloadManager downloadManager =
                        (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // 开始下载apk安装包
                long downloadId = downloadManager.enqueue(request);
                // 注册下载完成的广播接收器
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // Registration follows enqueue because the receiver needs the id to match against;
                // the assignment also keeps the receiver in activity.receiver.
                activity.registerReceiver(
                        activity.receiver = new ApkDownloadReceiver(activity, downloadId, fileName),
                        filter
                );
                Toast.makeText(activity.getApplicationContext(),
                        "更新包已添加到下载队列中", Toast.LENGTH_LONG).show();
            }
        }
    }
}
