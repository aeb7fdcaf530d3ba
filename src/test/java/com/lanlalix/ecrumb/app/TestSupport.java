package com.lanlalix.ecrumb.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.server.EcrumbServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Runs the server replacement on 127.0.0.1 and points the base-URL setting at it, before the app
 * reads it; helpers that drive the app under Robolectric.
 */
public class TestSupport {

    public static final EcrumbServer server;

    static {
        try {
            server = EcrumbServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(eCrumbsFlavorConstants.BaseUrlProperty, server.baseUrl());
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds: Retrofit answers on its own thread and then
     * through the main looper.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(Activity activity) {
        return (T) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
