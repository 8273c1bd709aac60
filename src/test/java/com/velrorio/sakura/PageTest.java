/*
 * Covers page-type and host parsing in UrlUtils and the WebView clients of a started activity.
 * Same-host links load inside with refreshing shown. Other hosts go to an outside app, and some
 * schemes are dropped. Only a failure of the shown page replaces it with the error page. Progress
 * above 20 reveals the WebView. Full-screen video swaps out the refresh layout, and alerts become
 * toasts.
 */
package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import app.bridge.url.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTest {
    @Test
    public void pageTypeAndHostRules() {
        // The page type is the first path segment in lower case, ignoring the query; an empty path
        // counts as index.
        assertEquals("index", UrlUtils.pageFromUrl("http://a.example/"));
        assertEquals("index", UrlUtils.pageFromPath(""));
        assertEquals("show", UrlUtils.pageFromUrl("http://a.example/Show/12?x=1"));
        assertEquals("download", UrlUtils.pageFromPath("/download/x.apk"));
        // A one-entry list is trimmed; an empty list gives an empty string.
        assertEquals("b.example", UrlUtils.pickRandom(" b.example "));
        assertEquals("", UrlUtils.pickRandom(""));
    }

    @Test
    public void sameHostLinkStaysInTheWebView() throws Exception {
        MainActivity activity = start("a.example");
        // Refreshing is switched off first so the check below proves the click itself turned it
        // on.
        activity.refreshLayout.setRefreshing(false);
        assertFalse(click(activity, "http://a.example/list/3"));
        assertTrue(activity.refreshLayout.isRefreshing());
        assertEquals("list", activity.pageType);
        // History is kept for list pages and cleared only when the index page loads.
        assertFalse(shadowOf(activity.webView).wasClearHistoryCalled());
        click(activity, "http://a.example/index");
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void otherLinksOpenOutsideOrAreBlocked() throws Exception {
        MainActivity activity = start("a.example");
        // A link to another host is handled, and so kept out of the WebView, and is opened by an
        // ACTION_VIEW intent.
        assertTrue(click(activity, "http://b.example/x"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://b.example/x", outside.getDataString());
        // The hap: link is also handled, but the null check below shows no activity was started
        // for it.
        assertTrue(click(activity, "hap://app/com.example/page"));
        // about:blank is not handled and loads in the WebView.
        assertFalse(click(activity, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // no installed app opens it: the tap is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no activity able to open the URL, the click still returns true and does not throw.
        assertTrue(click(activity, "http://c.example/x"));
    }

    @Test
    public void loadErrorOfThePageShowsTheErrorPage() throws Exception {
        MainActivity activity = start("a.example");
        // The fake request reports every URL as main frame, so only the URL decides: a failed
        // image is not the shown page and changes nothing.
        loadFails(activity, "http://a.example/img/logo.png");
        assertFalse(activity.quickExit);
        assertNull(shadowOf(activity.webView).getLastLoadDataWithBaseURL());
        loadFails(activity, "http://a.example/");
        assertTrue(activity.quickExit);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        // The error page is loaded from the app's assets, with the base URL matching.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data, page.data.contains("网络错误"));
        assertEquals("网络错误，请检查网络或稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressShowsTheWebViewAndStopsRefreshing() throws Exception {
        MainActivity activity = start("a.example");
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // At 20 the WebView stays hidden and the spinner keeps running; 21 is the first value that
        // shows it and stops refreshing.
        chrome.onProgressChanged(activity.webView, 20);
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertTrue(activity.refreshLayout.isRefreshing());
        chrome.onProgressChanged(activity.webView, 21);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void fullScreenViewShowsAndHides() throws Exception {
        MainActivity activity = start("a.example");
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View video = new View(activity);
        // The custom view is added next to the refresh layout, which is hidden with GONE; the view
        // gets a black background and the screen turns to landscape.
        chrome.onShowCustomView(video, () -> { });
        assertEquals(activity.refreshLayout.getParent(), video.getParent());
        assertEquals(View.GONE, activity.refreshLayout.getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) video.getBackground()).getColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Hiding detaches the view and restores the layout's visibility and an unspecified
        // orientation.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.refreshLayout.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void alertBecomesAToast() throws Exception {
        MainActivity activity = start("a.example");
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = true);
        // Returning true tells the WebView the client handled the alert; the message becomes a
        // toast and the result is confirmed so the page's script continues.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onJsAlert(activity.webView, "http://a.example/", "你好", result));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);
    }
}
