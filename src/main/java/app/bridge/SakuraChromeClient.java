/*
 * Handles the WebView's fullscreen custom view, page-load progress and JavaScript alerts for the
 * activity. onShowCustomView hides the refresh layout, forces landscape, makes the window
 * fullscreen and adds the supplied view to a container two levels above the WebView.
 * onHideCustomView undoes those steps, with customView and activity.customViewShown as the shared
 * record of what is on screen. Progress above 20 reveals the WebView the first time and stops the
 * refresh spinner.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrorio.sakura.MainActivity;
import com.velrorio.sakura.R;

@SuppressWarnings("all")
public class SakuraChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public View customView = null;

    public SakuraChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // The container is two levels above the WebView; onHideCustomView later finds the same
        // container through customView.getParent().
        ViewGroup contentView = (ViewGroup) activity.webView.getParent().getParent();
        activity.refreshLayout.setVisibility(View.GONE);
        // 显示自定义View的时候需要横向显示全屏View
        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 设置View背景为黑色
        view.setBackgroundColor(activity.hostActivity.getResources().getColor(R.color.black));
        Window window = activity.hostActivity.getWindow();
        // FLAG_FULLSCREEN is set directly on the attributes and FLAG_LAYOUT_NO_LIMITS through
        // addFlags; the hide path clears both in the same two ways.
        window.getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        contentView.addView(view);
        customView = view;
        activity.customViewShown = true;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // 隐藏自定义View
        if (activity.customViewShown && customView != null) {
            View childView = activity.getCurrentFocus();
            if (childView != null) {
                IBinder binder = childView.getWindowToken();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
                // The keyboard is closed using the focused view's window token before the custom
                // view is removed.
                imm.hideSoftInputFromWindow(binder, 0);
            }
            // 获取焦点
            activity.webView.requestFocus();
            activity.webView.requestFocusFromTouch();
            // 删除自定义View，恢复原样
            ViewGroup contentView = (ViewGroup) customView.getParent();
            contentView.removeView(customView);
            activity.refreshLayout.setVisibility(View.VISIBLE);
            // 恢复Activity的样式
            Window window = activity.hostActivity.getWindow();
            window.getAttributes().flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 最后恢复状态
            customView = null;
            activity.customViewShown = false;
            // Unspecified lets the device choose the orientation again; an existing portrait
            // request is left as it is.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The page is shown before it has fully loaded, and the webViewShown flag makes that
        // reveal happen only once.
        if (newProgress > 20) {
            if (!activity.webViewShown) {
                activity.webView.setVisibility(View.VISIBLE);
                activity.webViewShown = true;
            }
            activity.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        // Confirming releases the page's alert call, and returning true suppresses the WebView's
        // own dialog, so alerts appear only as toasts.
        jsResult.confirm();
        return true;
    }
}
