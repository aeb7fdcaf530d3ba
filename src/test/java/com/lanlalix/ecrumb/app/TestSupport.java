package com.lanlalix.ecrumb.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.os.Looper;

import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.EcrumbService;

import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.server.EcrumbServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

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

    /**
     * Clicks, then lets a second pass so that screen transitions finish.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * The answer of one call: its body and device-id header, or its HTTP status.
     */
    public static class Answer<T> implements Callback<T> {
        public T body;
        public String deviceId;
        public int status;

        @Override
        public void success(T t, Response response) {
            body = t;
            for (Header h : response.getHeaders()) {
                if ("X-ecrumb-deviceid".equalsIgnoreCase(h.getName())) {
                    deviceId = h.getValue();
                }
            }
            status = response.getStatus();
        }

        @Override
        public void failure(RetrofitError error) {
            status = error.getResponse() == null ? -1 : error.getResponse().getStatus();
        }
    }

    public static <T> Answer<T> call(Consumer<Answer<T>> request) throws Exception {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        waitFor(() -> answer.status != 0);
        return answer;
    }

    public static EcrumbService service() {
        return ((EcrumbApp) RuntimeEnvironment.getApplication()).getEcrumbService();
    }

    /**
     * Puts the given service in place of the app's own, for the calls that follow.
     */
    public static void useService(EcrumbService service) throws Exception {
        Field field = EcrumbApp.class.getDeclaredField("ecrumbService");
        field.setAccessible(true);
        field.set(RuntimeEnvironment.getApplication(), service);
    }

    /**
     * Creates a profile on the server replacement and answers its id.
     */
    public static int createProfile(String email) throws Exception {
        Map<String, Object> profile = new HashMap<>();
        profile.put("FirstName", "Ann");
        profile.put("LastName", "Lee");
        profile.put("Email", email);
        Answer<Map<String, Object>> created = call(a -> service().postProfile(profile, a));
        return ((Number) created.body.get("ID")).intValue();
    }
}
