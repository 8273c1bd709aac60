/*
 * Handles the pull-to-refresh gesture: if a WebView exists and JsBridge.pullDownRefresh is on, it
 * runs BackOrReloadTask; otherwise it cancels the spinner at once.
 */
package com.velrorio.sakura;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bridge.BackOrReloadTask;
import app.bridge.JsBridge;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        if (activity.webView != null && JsBridge.pullDownRefresh) {
            new BackOrReloadTask(this).run();
        } else {
            activity.refreshLayout.setRefreshing(false);
        }
    }
}
