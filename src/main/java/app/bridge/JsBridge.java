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
    public static Boolean pullDownRefresh = true;
    public static Boolean clipboardCopied = false;

    public JsBridge(Context ctx, WebView wv) {
        this.context = ctx;
        this.webView = wv;
    }

    public final void runCallback(String commandStr, String cb, String result) {
        if (StringUtils.isEmpty(commandStr) || StringUtils.isEmpty(cb)) {
            return;
        }
        try {
            String resultX = StringUtils.isEmpty(result) ? "" : new Gson().toJson(result);
            String url = "javascript:(function(){" +
                    "window.$ultra && window.$ultra." +
                    "hasOwnProperty('callback')" +
                    " && window.$ultra.callback('" +
                    commandStr + cb
                    + "','" + resultX + "');})()";
            webView.loadUrl(url);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public String testSyn(Object msg) {
        return msg + "［syn call］";
    }

    @JavascriptInterface
    public void request(String p, String cb) {
        final RequestData data = new Gson().fromJson(p, RequestData.class);
        if (StringUtils.isEmpty(data.url)) {
            runCallback("request", cb, "");
            return;
        }
        final OkHttpClient.Builder headBuilder = new OkHttpClient.Builder();
        headBuilder.readTimeout(data.timeout, TimeUnit.MILLISECONDS);
        headBuilder.writeTimeout(data.timeout, TimeUnit.MILLISECONDS);
        headBuilder.connectTimeout(data.timeout, TimeUnit.MILLISECONDS);
        String type = "";
        if (data.header != null && !data.header.isEmpty()) {
            for (Map.Entry entry : data.header.entrySet()) {
                if ("Content-Type".equalsIgnoreCase((String) entry.getKey())) {
                    type = ((String) entry.getValue()).toLowerCase();
                    data.header.remove(entry.getKey());
                    break;
                }
            }
        }
        Request<String, ?> stringCallback = null;
        final String method = data.method.toUpperCase();
        switch (method) {
            case "GET":
            default:
                stringCallback = new GetRequest<>(data.url);
                break;
            case "POST":
                PostRequest<String> p_r;
                if (type.contains("application/json")) {
                    p_r = new PostRequest<>(data.url);
                    p_r.upJson(data.data.toString());
                } else if (type.contains("text/plain")) {
                    p_r = new PostRequest<>(data.url);
                    p_r.upString(data.data.toString());
                } else if (StringUtils.isEmpty(type) || type.contains("application/x-www-form-urlencoded")) {
                    p_r = new PostRequest<>(data.url);
                    Map<String, String> dataM = null;
                    try {
                        dataM = new Gson().fromJson(data.data, new TypeToken<Map<String, String>>() {
                        }.getType());
                    } catch (Exception ignored) {
                    }
                    if (dataM != null && !dataM.isEmpty()) {
                        for (Map.Entry<String, String> entry : dataM.entrySet()) {
                            p_r.params(entry.getKey(), entry.getValue());
                        }
                    }
                } else {
                    p_r = new PostRequest<>(data.url);
                    p_r.upString(data.data.toString(), MediaType.parse(type));
                }
                stringCallback = p_r;
                break;
        }
        stringCallback.tag(this);
        stringCallback.client(headBuilder.build());
        stringCallback.retryCount(data.retry);
        if (data.header != null && !data.header.isEmpty()) {
            for (Map.Entry<String, String> entry : data.header.entrySet()) {
                stringCallback.headers(entry.getKey(), entry.getValue());
            }
        }
        stringCallback.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                runCallback("request", cb, "");
            }

            @Override
            public void onSuccess(Response<String> response) {
                final int code = response.getRawResponse() == null ? -1 : response.getRawResponse().code();
                if (code == 200) {
                    final String body = response.body();
                    if (!StringUtils.isEmpty(body)) {
                        runCallback("request", cb, body);
                    }
                } else {
                    runCallback("request", cb, "");
                }
            }
        });
    }

    @JavascriptInterface
    public void share(String c, String to, String msg) {
        if (StringUtils.isEmpty(c)) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
        String pkg = context.getPackageName();
        String base64 = StringUtils.isEmpty(c) ? "" : new String(Base64.encode(c.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);
        String[] tmp = pkg.split("\\.");
        String text = to + tmp[tmp.length - 1] + ":/!@" + base64 + "@" + msg;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        clipboardCopied = true;
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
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
        context.startActivity(Intent.createChooser(intent, "分享到..."));
    }

    @JavascriptInterface
    public void shareContent(String c) {
        if (StringUtils.isEmpty(c)) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, c);
        intent.setType("text/plain");
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            cmb.setPrimaryClip(ClipData.newPlainText(null, c));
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
