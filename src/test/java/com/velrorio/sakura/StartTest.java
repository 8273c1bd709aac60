/*
 * Checks startup of MainActivity against the SiteStub host list. It covers one host picked from
 * the list and the WebView's settings, clients and bridge. It checks that the install ping is sent
 * once across launches, and that an empty list or an unreachable server ends the activity after a
 * toast or a dialog.
 */
package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import app.bridge.DownloadStarter;
import app.bridge.JsBridge;
import app.bridge.SakuraChromeClient;
import app.bridge.SakuraWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void loadsOneHostOfTheListInTheBuiltWebView() throws Exception {
        // Either host may be picked, so the check accepts both.
        MainActivity activity = start("a.example, b.example");
        assertTrue(activity.host, activity.host.matches("[ab]\\.example"));
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://" + activity.host + "/", web.getLastLoadedUrl());
        // The user agent ends with the app's own suffix.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" Ultra/1.0.0 Mark/sakura"));
        assertFalse(activity.webView.getSettings().getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        assertTrue(web.getWebViewClient() instanceof SakuraWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof SakuraChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadStarter);
        assertTrue(web.getJavascriptInterface("ultra") instanceof JsBridge);
    }

    @Test
    public void pingsInstallOnTheFirstLaunchOnly() throws Exception {
        MainActivity first = start("a.example");
        // isFirstIn turns false once the first launch is recorded, which is when the ping has been
        // counted.
        await(() -> !first.getSharedPreferences("UltraSakura", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
        assertEquals(1, stub.installs.get());
        // start reuses the same server, and the preferences persist within the test, so this
        // launch is not a first one.
        MainActivity second = start("a.example");
        assertFalse(second.firstLaunch);
        // The pause gives a stray second ping time to arrive before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, stub.installs.get());
    }

    @Test
    public void emptyHostListToastsAndFinishes() throws Exception {
        // An empty host list ends the activity with the network-error toast and no WebView.
        MainActivity activity = start("");
        assertTrue(activity.isFinishing());
        assertEquals("网络错误，请检查网络或稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorShowsDialogWhoseButtonFinishes() throws Exception {
        // Built without start, so no server exists and loading the host list fails.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // no WebView yet: a touch on the splash must not fail
        assertFalse(controller.get().refreshLayout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络错误，请检查网络或稍后再试", shadowOf(dialog).getMessage().toString());
        // The dialog's only way out is the positive button, which finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }
}
