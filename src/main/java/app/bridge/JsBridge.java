/*
 * Exposes Android operations to script running in a WebView: the JavaScript interface methods run
 * HTTP requests, open share choosers while copying text to the clipboard, show toasts, report the
 * package name, queue downloads and toggle a pull-down refresh flag. Asynchronous results return
 * through runCallback, which posts a javascript: URL onto the WebView so the page's
 * window.$ultra.callback receives a key built from the command name and the caller's cb token. The
 * context and WebView given to the constructor are kept for the instance's lifetime. The two
 * Boolean flags are static, so every instance shares them and other classes can read them.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.bridge.info.SystemInfo;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.velrorio.sakura.data.RequestData;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class JsBridge {
    public final WebView webView;
    public final Context context;
    /**
     * Static, so one value is shared process-wide; it starts as true and is changed from the page
     * through setPullDownRefreshStatus.
     */
    public static Boolean pullDownRefresh = true;
    /**
     * Set to true by share when it writes to the clipboard; nothing in this class sets it back.
     */
    public static Boolean clipboardCopied = false;

    public JsBridge(Context ctx, WebView wv) {
        this.context = ctx;
        this.webView = wv;
    }

    /**
     * Sends nothing when either commandStr or cb is empty. The callback key is commandStr followed
     * by cb, so request with cb "7" calls callback('request7', ...). A non-empty result is first
     * serialized by Gson as a JSON string literal, quotes and escapes included. An empty or null
     * result becomes an empty string. The script only calls back if window.$ultra exists and has a
     * callback property.
     */
    public final void runCallback(String commandStr, String cb, String result) {
        if (StringUtils.isEmpty(commandStr) || StringUtils.isEmpty(cb)) {
            return;
        }
        try {
            String resultJson = StringUtils.isEmpty(result) ? "" : new Gson().toJson(result);
            String url = "javascript:(function(){" +
                    "window.$ultra && window.$ultra." +
                    "hasOwnProperty('callback')" +
                    " && window.$ultra.callback('" +
                    commandStr + cb
                    + "','" + resultJson + "');})()";
            // Interface methods run off the UI thread, so loading the URL is posted to the
            // WebView's own thread.
            webView.post(() -> webView.loadUrl(url));
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void request(String json, String cb) {
        final RequestData data = new Gson().fromJson(json, RequestData.class);
        if (StringUtils.isEmpty(data.url)) {
            runCallback("request", cb, "");
            return;
        }
        // A new client is built for each call so that the same timeout, in milliseconds, covers
        // connect, read and write; timeout 5000 gives five seconds for each.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(data.timeout, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(data.timeout, TimeUnit.MILLISECONDS);
        clientBuilder.connectTimeout(data.timeout, TimeUnit.MILLISECONDS);
        String type = "";
        // Finds the first Content-Type header regardless of case and keeps its lowercased value to
        // choose how the body is encoded. It then removes that header so it is not copied onto the
        // request below. The break right after remove ends the loop before the changed map is
        // iterated again.
        if (data.header != null && !data.header.isEmpty()) {
            for (Map.Entry<String, String> entry : data.header.entrySet()) {
                if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    type = entry.getValue().toLowerCase();
                    data.header.remove(entry.getKey());
                    break;
                }
            }
        }
        Request<String, ?> request = null;
        final String method = data.method.toUpperCase();
        // Any method other than POST, such as "PUT" or "DELETE", falls to the default and is sent
        // as GET, which sends no body.
        switch (method) {
            case "GET":
            default:
                request = new GetRequest<>(data.url);
                break;
            case "POST":
                PostRequest<String> postRequest;
                // contains is used so that values with parameters, such as "application/json;
                // charset=utf-8", still match.
                if (type.contains("application/json")) {
                    postRequest = new PostRequest<>(data.url);
                    postRequest.upJson(data.data.toString());
                } else if (type.contains("text/plain")) {
                    postRequest = new PostRequest<>(data.url);
                    postRequest.upString(data.data.toString());
                } else if (StringUtils.isEmpty(type) || type.contains("application/x-www-form-urlencoded")) {
                    postRequest = new PostRequest<>(data.url);
                    Map<String, String> formData = null;
                    try {
                        formData = new Gson().fromJson(data.data, new TypeToken<Map<String, String>>() {
                        }.getType());
                    } catch (Exception ignored) {
                    }
                    if (formData != null && !formData.isEmpty()) {
                        for (Map.Entry<String, String> entry : formData.entrySet()) {
                            postRequest.params(entry.getKey(), entry.getValue());
                        }
                    }
                } else {
                    // Any other type is passed on as the body's media type, e.g. "application/xml"
                    // with data sent as raw text.
                    postRequest = new PostRequest<>(data.url);
                    postRequest.upString(data.data.toString(), MediaType.parse(type));
                }
                request = postRequest;
                break;
        }
        request.tag(this);
        request.client(clientBuilder.build());
        // The retry count is taken directly from the page's data.retry.
        request.retryCount(data.retry);
        if (data.header != null && !data.header.isEmpty()) {
            for (Map.Entry<String, String> entry : data.header.entrySet()) {
                request.headers(entry.getKey(), entry.getValue());
            }
        }
        request.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                runCallback("request", cb, "");
            }

            @Override
            public void onSuccess(Response<String> response) {
                // A missing raw response counts as code -1. Only an HTTP 200 with a non-empty body
                // passes the body through; any other status gives an empty result.
                final int code = response.getRawResponse() == null ? -1 : response.getRawResponse().code();
                if (code == 200) {
                    final String body = response.body();
                    if (!StringUtils.isEmpty(body)) {
                        runCallback("request", cb, body);
                    } else {
                        runCallback("request", cb, "");
                    }
                } else {
                    runCallback("request", cb, "");
                }
            }
        });
    }

    @JavascriptInterface
    public void share(String content, String to, String msg) {
        if (StringUtils.isEmpty(content)) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        String pkg = context.getPackageName();
        String base64 = StringUtils.isEmpty(content) ? "" : new String(Base64.encode(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
        String[] packageParts = pkg.split("\\.");
        String text = to + packageParts[packageParts.length - 1] + ":/!@" + base64 + "@" + msg;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        clipboardCopied = true;
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard failures are swallowed so that the toast and chooser still appear.
        try {
            cmb.setPrimaryClip(ClipData.newPlainText(null, text));
            if (cmb.hasPrimaryClip()) {
                ClipData cp = cmb.getPrimaryClip();
                ClipData.Item item = cp.getItemAt(0);
                item.getText();
            }
        } catch (Exception ignored) {
        }
        clipboardCopied = true;
        Toast.makeText(context, "已经自动复制到剪贴板，也可点击分享", Toast.LENGTH_SHORT).show();
        // createChooser shows the picker even when a default share target is set.
        context.startActivity(Intent.createChooser(intent, "分享到..."));
    }

    @JavascriptInterface
    public void shareContent(String content) {
        if (StringUtils.isEmpty(content)) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            cmb.setPrimaryClip(ClipData.newPlainText(null, content));
            if (cmb.hasPrimaryClip()) {
                ClipData cp = cmb.getPrimaryClip();
                ClipData.Item item = cp.getItemAt(0);
                item.getText();
            }
        } catch (Exception ignored) {
        }
        Toast.makeText(context, "已经自动复制到剪贴板，也可点击分享", Toast.LENGTH_SHORT).show();
        context.startActivity(Intent.createChooser(intent, "分享到..."));
    }

    @JavascriptInterface
    public void showToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String system() {
        SystemInfo info = new SystemInfo();
        String versionName = "";
        try {
            info.packageName = context.getPackageName();
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(info.packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception ignored) {
        }
        return new Gson().toJson(info);
    }

    @JavascriptInterface
    public void download(String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);//设置下载中通知栏的提示消息
        request.setAllowedOverMetered(true);
        request.setVisibleInDownloadsUi(true);
        request.setAllowedOverRoaming(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
        Toast.makeText(context, "已添加到下载队列中", Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void setPullDownRefreshStatus(String status) {
        pullDownRefresh = Objects.equals(status, "true");
    }
}
