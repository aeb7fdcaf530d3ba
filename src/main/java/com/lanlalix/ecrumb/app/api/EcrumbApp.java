/*
 * Keeps a static handle to the running Application, so services and fragments can reach the shared
 * REST client and the GPSService slot without a Context. onCreate sets that handle and installs
 * the foreground tracker, and the REST client is built lazily on first request.
 */
package com.lanlalix.ecrumb.app.api;

import android.app.Application;
import android.util.Log;

import com.lanlalix.ecrumb.app.classes.Constants;
import com.lanlalix.ecrumb.app.classes.LifecycleHandler;

import retrofit.RestAdapter;

/**
 * The application: holds the running GPSService and the server's API client.
 */
public class EcrumbApp extends Application {

    private static final String mAppTag = "ecrumb.EcrumbApp";
    public static EcrumbApp appInstance;

    /**
     * Set by GPSService when it is created.
     */
    public GPSService gpsService;
    private EcrumbService ecrumbService;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    public EcrumbService getEcrumbService() {
        // Built on the first call and cached, so every later call reuses it and the endpoint stays
        // at Constants.BaseURL as read at that moment.
        if (ecrumbService == null) {
            ecrumbService = new RestAdapter.Builder()
                    .setEndpoint(Constants.BaseURL)
                    .build()
                    .create(EcrumbService.class);
        }
        return ecrumbService;
    }

    public static void logException(Exception e) {
        Log.e(mAppTag, "Exception", e);
    }

    public static void logEvent(String category, String action, double value) {
        Log.i(mAppTag, category + " - " + action + " - " + value);
    }
}
