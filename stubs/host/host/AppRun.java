/*
 * The app's host here: Robolectric stands in for the Android device. Started by the README's command
 * (mvn test -Dtest=AppRun -Dhosts=a.example,b.example), it serves the given host list from SiteStub,
 * starts MainActivity as Android does and prints what the app did.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.velrorio.sakura.AppTest;
import com.velrorio.sakura.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        try (SiteStub stub = new SiteStub("sakura", System.getProperty("hosts", ""))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTest.await(() -> activity.webView != null || activity.isFinishing());
            if (activity.webView != null) {
                AppTest.await(() -> !activity.getSharedPreferences("UltraSakura", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
                System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
                System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
            } else {
                System.out.println("finished after the toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("/install called: " + stub.installs.get() + " time(s)");
        }
    }
}
