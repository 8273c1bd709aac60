/*
 * Ends a pull-to-refresh: when the activity's quickExit flag is set it steps back in WebView
 * history, or returns home if there is nothing earlier; otherwise it reloads the page.
 */
package app.bridge;

import android.webkit.WebBackForwardList;

import com.velrorio.sakura.RefreshListener;

public class BackOrReloadTask implements Runnable {
    public final RefreshListener owner;

    public BackOrReloadTask(RefreshListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        // 返回上一页或刷新本页
        if (owner.activity.quickExit) {
            WebBackForwardList backForwardList =
                    owner.activity.webView.copyBackForwardList();
            // Index 0 means the current page is the first entry, so there is no page to go back
            // to.
            if (backForwardList != null && backForwardList.getCurrentIndex() > 0) {
                owner.activity.webView.goBack();
            } else {
                owner.activity.returnToHome();
            }
        } else {
            owner.activity.webView.reload();
        }
        owner.activity.refreshLayout.setRefreshing(false);
    }
}
