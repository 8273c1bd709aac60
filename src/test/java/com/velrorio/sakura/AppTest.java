package com.velrorio.sakura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bridge.JsBridge;

import host.SiteStub;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, against the stand-in servers of stubs/host. */
public abstract class AppTest {
    protected SiteStub stub;
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetBridge() {
        JsBridge.pullDownRefresh = true;
        JsBridge.clipboardCopied = false;
    }

    @After
    public void stopStub() {
        if (stub != null) stub.close();
    }

    /** Serves the host list, starts MainActivity and waits for its first answer. */
    protected MainActivity start(String hosts) throws Exception {
        if (stub == null) stub = new SiteStub("sakura", hosts);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> activity.webView != null || activity.isFinishing());
        if (activity.webView != null) shadowOf(activity.webView).pushEntryToHistory(activity.baseUrl);
        return activity;
    }

    /** Runs the main thread until the condition holds (answers arrive on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pulls the refresh layout down as a user does. */
    protected static void pull(MainActivity activity) {
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.refreshLayout, "mListener");
        listener.onRefresh();
    }

    /** A main-frame request for the url, as the WebView hands it to its client. */
    protected static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : Boolean.TRUE);
    }

    /** Follows a link as the WebView does: asks the client, then loads what it lets through into its history. */
    protected static boolean click(MainActivity activity, String url) {
        boolean handled = shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url));
        if (!handled) {
            activity.webView.loadUrl(url);
            shadowOf(activity.webView).pushEntryToHistory(url);
        }
        return handled;
    }

    /** The WebView reports that loading the url failed. */
    protected static void loadFails(MainActivity activity, String url) {
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request(url), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "down"; }
        });
    }
}
