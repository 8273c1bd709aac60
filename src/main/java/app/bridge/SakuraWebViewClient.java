/*
 * Routes WebView navigation for the activity: same-host links load in place and update pageType,
 * lastUrl and the refresh spinner; links to other hosts go to an external app via ACTION_VIEW; and
 * hap links are dropped. Home-page paths clear history so back cannot go past them, and
 * onPageFinished clears it once more when the activity sets historyCleared. When the current or
 * last-requested page fails, quickExit is set and an error page is shown, read once from the
 * error.html asset and cached in activity.errorPage.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.bridge.url.UrlUtils;
import app.util.StringUtils;

import com.velrorio.sakura.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class SakuraWebViewClient extends WebViewClient {
    public final MainActivity activity;

    @SuppressWarnings("all")
    public SakuraWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (activity.historyCleared) {
            // The flag is reset first, so the history is cleared once per request, after the page
            // has loaded.
            activity.historyCleared = false;
            activity.webView.clearHistory();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if (Objects.equals(scheme, "hap")) {
            // 拦截hap协议，不加载
            return true;
        }
        String host = uri.getHost();
        if (StringUtils.isEmpty(host)) {
            // 没有host时交给WebView直接加载
            return false;
        }
        // Same host: the spinner is started and pageType is updated before the WebView is allowed
        // to load.
        if (Objects.equals(host, activity.host)) {
            activity.refreshLayout.setRefreshing(true);
            activity.pageType = UrlUtils.pageFromPath(uri.getPath());
            // 在同一个域名下不处理，继续向下传递
            if (activity.quickExit)
                activity.quickExit = false;
            String path = uri.getPath();
            // Any of these three paths counts as the home page, so earlier history is dropped and
            // a back press has nothing to return to.
            if (Objects.equals(path, "/") ||
                    Objects.equals(path, "/index/page/1") ||
                    Objects.equals(path, "/index")) {
                activity.webView.clearHistory();
            }
            // lastUrl lets onReceivedError recognise a failing request even when view.getUrl()
            // does not yet report it.
            activity.lastUrl = uri.toString();
            return false;
        } else {
            // 不同域名时交给外部应用打开
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setData(uri);
            try {
                // A missing handler app is ignored, and true is returned either way, so the
                // WebView never loads the foreign URL itself.
                activity.hostActivity.startActivity(viewIntent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String viewUrl = view.getUrl(), requestUrl = request.getUrl().toString();
        // 当前网页为空，或者是这个网页发生了错误
        if (StringUtils.isEmpty(viewUrl)
                || Objects.equals(viewUrl, requestUrl)
                || Objects.equals(activity.lastUrl, requestUrl)) {
            super.onReceivedError(view, request, error);
            // quickExit makes the next pull-to-refresh go back or home instead of reloading the
            // error page (see BackOrReloadTask).
            activity.quickExit = true;
            // 尝试加载错误页面
            if (StringUtils.isEmpty(activity.errorPage))
                activity.errorPage = buildErrorPage(activity);
            // 并且展示它
            view.loadDataWithBaseURL(
                    "file:///android_asset/", activity.errorPage,
                    "text/html", "utf-8", null
            );
            // 提示信息
            Toast.makeText(activity.getApplicationContext(),
                    "网络错误，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the asset line by line into one string; readLine drops the line breaks, so the HTML is
     * joined without them, and any exception is printed and yields null.
     */
    private static String buildErrorPage(MainActivity activity) {
        try {
            // 加载本地HTML
            InputStream rawPage = activity.getResources().getAssets().open("error.html");
            InputStreamReader rawPageReader = new InputStreamReader(rawPage, "utf-8");
            BufferedReader rawPageBuf = new BufferedReader(rawPageReader);
            StringBuilder rawPageBuilder = new StringBuilder();
            String line;
            // 因为是行数未知的文本，所以要重复读取直到读取不到字符为止
            while ((line = rawPageBuf.readLine()) != null) {
                rawPageBuilder.append(line);
            }
            // 读取完成，关闭Reader
            rawPageReader.close();
            rawPageBuf.close();
            // 返回完成，把StringBuilder转换为String
            return rawPageBuilder.toString();
        } catch (Exception e) {
            // 加载错误页面失败
            e.printStackTrace();
            return null;
        }
    }
}
