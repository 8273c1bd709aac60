package com.velrorio.sakura;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity activity;

    public RefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        if (activity.webView != null) {
            activity.webView.reload();
        }
    }
}
