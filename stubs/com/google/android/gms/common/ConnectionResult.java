/*
 * Stand-in for Google Play services' ConnectionResult: Google Play services is an app on the
 * phone, a host these machines lack. Only the member the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
