/*
 * Callback contract: one method takes a location, and three take no arguments and signal events.
 */
package com.lanlalix.ecrumb.app.location;

import android.location.Location;

public interface IEcrumbLocationListener {
    void locationUpdated(Location location);
    void stationaryWarningTriggered();
    void stationaryWarningSent();
    void rideExpired();
}
