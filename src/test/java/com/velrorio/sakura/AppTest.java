package com.velrorio.sakura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.JsBridge;

import host.SiteStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
