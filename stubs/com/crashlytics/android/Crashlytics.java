/*
 * Stand-in for the Crashlytics crash-reporting service, which is not served here: only the
 * members the app calls, and its log lines go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final Crashlytics instance = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static class Core {
        public void log(String message) {
            Log.i("Crashlytics", message);
        }
    }
}
