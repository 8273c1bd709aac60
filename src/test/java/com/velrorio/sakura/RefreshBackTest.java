/*
 * Checks the pull-to-refresh and back-key rules of a started activity. A pull reloads the page,
 * but after a load error it goes back, or returns home when the first page failed. It does nothing
 * while the page has switched pulling off through the bridge's static flag, which the base class
 * resets before each test. Back first stops a running refresh, then goes back within one page
 * type, returns home from another type, and on home needs a second press to exit.
 */
package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import app.bridge.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RefreshBackTest extends AppTest {
    private static void back(MainActivity activity) {
        // A full press is a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pullReloadsAndStopsRefreshing() throws Exception {
        MainActivity activity = start("a.example");
        pull(activity);
        // One pull reloads exactly once and leaves the spinner off.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void pullAfterLoadErrorGoesBack() throws Exception {
        MainActivity activity = start("a.example");
        click(activity, "http://a.example/list/2");
        loadFails(activity, "http://a.example/list/2");
        pull(activity);
        // The failed list page has an entry before it, so the pull goes back instead of reloading.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void pullAfterLoadErrorOfTheFirstPageReturnsHome() throws Exception {
        MainActivity activity = start("a.example");
        loadFails(activity, "http://a.example/");
        pull(activity);
        // With only the first page, there is nothing to go back to; the pull clears history and
        // loads home.
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void pullDoesNothingWhilePageTurnedItOff() throws Exception {
        MainActivity activity = start("a.example");
        ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("ultra")).setPullDownRefreshStatus("false");
        pull(activity);
        // With pulling switched off, the gesture neither reloads nor leaves the spinner running.
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    public void backStopsRefreshThenGoesBackWithinPageType() throws Exception {
        MainActivity activity = start("a.example");
        click(activity, "http://a.example/list/1");
        click(activity, "http://a.example/list/2");
        assertTrue(activity.refreshLayout.isRefreshing());
        // The first back only stops the refresh started by the click, without going back.
        back(activity);
        assertFalse(activity.refreshLayout.isRefreshing());
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        back(activity);
        // Both entries are list pages, so the second back goes back in history.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void backFromOtherPageTypeReturnsHome() throws Exception {
        MainActivity activity = start("a.example");
        click(activity, "http://a.example/list/1");
        // Refreshing is stopped here so the back press is not spent on the spinner.
        activity.refreshLayout.setRefreshing(false);
        back(activity);
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(0, web.getGoBackInvocations());
        // From list to index the app loads the root URL and clears history instead of calling
        // goBack.
        assertEquals("http://a.example/", web.getLastLoadedUrl());
        assertEquals("index", activity.pageType);
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void secondBackOnHomePageExits() throws Exception {
        MainActivity activity = start("a.example");
        activity.refreshLayout.setRefreshing(false);
        back(activity);
        // The first back on home only warns, and the activity stays open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
