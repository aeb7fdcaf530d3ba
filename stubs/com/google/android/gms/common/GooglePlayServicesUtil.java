/*
 * Stand-in for Google Play services' availability check. Google Play services is an app on the
 * phone, a host these machines lack; the location stand-ins in this folder serve its calls, so it
 * always answers available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }

    public static String getErrorString(int errorCode) {
        return null;
    }
}
