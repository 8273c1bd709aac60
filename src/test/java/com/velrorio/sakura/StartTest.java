package com.velrorio.sakura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void loadsOneHostOfTheList() throws Exception {
        MainActivity activity = start("a.example, b.example");
        assertTrue(activity.host, activity.host.matches("[ab]\\.example"));
        assertEquals("http://" + activity.host + "/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" Ultra/1.0.0 Mark/sakura"));
    }
}
