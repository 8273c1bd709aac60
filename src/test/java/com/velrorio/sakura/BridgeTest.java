/*
 * Exercises the JsBridge the WebView exposes as "ultra". bridge() starts the app on host a.example
 * and fetches that interface. request() sends a JSON request, waits for the javascript: URL that
 * delivers the answer, then resets the last loaded URL so the next call waits for its own answer.
 * The tests cover HTTP body kinds and failures, a shared link that is offered back after a
 * clipboard change, and the smaller calls.
 */
package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.bridge.JsBridge;

import com.google.gson.Gson;

import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTest {
    private MainActivity activity;

    private JsBridge bridge() throws Exception {
        activity = start("a.example");
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("ultra");
    }

    /** Sends a request through the bridge and returns what it hands back to window.$ultra.callback. */
    private String request(JsBridge bridge, String json) throws Exception {
        // The id "7" comes back as the callback name 'request7', which the assertion below looks
        // for.
        bridge.request(json, "7");
        // The answer arrives from another thread; await pumps the main looper until the WebView
        // has loaded a javascript: URL.
        await(() -> shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:"));
        String js = shadowOf(activity.webView).getLastLoadedUrl();
        // Loading the base URL replaces the javascript: URL as the last loaded one; without this a
        // second request on the same bridge would match the first answer at once.
        activity.webView.loadUrl(activity.baseUrl);
        assertTrue(js, js.contains("window.$ultra.callback('request7','"));
        // For callback('request7','"abc"'); this takes "abc" with its quotes, and Gson then reads
        // that as a JSON string, giving abc.
        String answer = js.substring(js.indexOf("','") + 3, js.lastIndexOf("');"));
        // An empty payload means the bridge had no answer and is returned as is, since Gson cannot
        // parse it.
        return answer.isEmpty() ? "" : new Gson().fromJson(answer, String.class);
    }

    @Test
    public void requestGetsWithHeaders() throws Exception {
        // Keys are unquoted and strings single-quoted, so the bridge must accept lenient JSON; the
        // echo reports no content type for GET and shows the header as X-token.
        String answer = request(bridge(), "{url:'http://a.example/echo',method:'get',header:{'X-Token':'t'},timeout:5000,retry:1}");
        assertEquals("GET null X-token=t ", answer);
    }

    @Test
    public void requestPostsEachBodyKind() throws Exception {
        JsBridge bridge = bridge();
        String url = "{url:'http://a.example/echo',method:'post',";
        // A JSON content type gains ";charset=utf-8" and the data object is sent serialized as
        // JSON.
        assertEquals("POST application/json;charset=utf-8 {\"a\":1}",
                request(bridge, url + "header:{'Content-Type':'application/json'},data:{a:1}}"));
        // A lowercase content-type key is matched too, and text/plain receives the same charset
        // suffix.
        assertEquals("POST text/plain;charset=utf-8 {\"a\":1}",
                request(bridge, url + "header:{'content-type':'text/plain'},data:{a:1}}"));
        // Without a content type the object is form-encoded, with the space in "x y" sent as %20.
        assertEquals("POST application/x-www-form-urlencoded a=1&b=x%20y",
                request(bridge, url + "data:{a:'1',b:'x y'}}"));
        // Other types come back as "; charset=utf-8" with a space, while the body is still the
        // JSON text.
        assertEquals("POST application/xml; charset=utf-8 {\"x\":2}",
                request(bridge, url + "header:{'Content-Type':'application/xml'},data:{x:2}}"));
    }

    @Test
    public void requestAnswersEmptyWithoutUrlOnOtherCodesAndErrors() throws Exception {
        JsBridge bridge = bridge();
        // A request with no url still answers, with an empty payload.
        assertEquals("", request(bridge, "{method:'get'}"));
        // The path answers with a non-success status, which also gives an empty payload.
        assertEquals("", request(bridge, "{url:'http://config.example/missing'}"));
        // Closing the server makes the next request fail to connect; the callback must still fire,
        // with an empty payload.
        stub.close();
        assertEquals("", request(bridge, "{url:'http://a.example/echo'}"));
    }

    @Test
    public void sharedLinkIsOfferedAfterTheClipboardChanges() throws Exception {
        JsBridge bridge = bridge();
        // Arguments are the path, a title placed before the link and a text placed after it.
        bridge.share("/show/12", "来自", "快来看");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("来自sakura:/!@L3Nob3cvMTI=@快来看", link);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // the app copied it itself: focus only waits for the next change, with one listener
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(true);
        Collection<?> listeners = ReflectionHelpers.getStaticField(ShadowClipboardManager.class, "listeners");
        assertEquals(1, listeners.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A clipboard change fires the listener, which unregisters itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, link));
        assertTrue(listeners.isEmpty());
        // The next focus offers the shared content and empties the clipboard, as the assertion on
        // the empty text below shows.
        activity.onWindowFocusChanged(true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到一个内容分享，是否打开？", shadowOf(dialog).getMessage().toString());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Accepting opens the shared path on the current host.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://a.example/show/12", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void smallCalls() throws Exception {
        JsBridge bridge = bridge();
        // testSyn returns its argument with a fixed suffix appended.
        assertEquals("hi［syn call］", bridge.testSyn("hi"));
        bridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"packageName\":\"com.velrorio.sakura\"}", bridge.system());
        // The content goes both to the clipboard and, through a chooser, into the text extra of
        // the wrapped intent.
        bridge.shareContent("内容");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("内容", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("内容", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // This bridge call queues a /files/ URL, which the WebView download listener in
        // DownloadTest ignores.
        bridge.download("http://a.example/files/a.zip", "a.zip");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
