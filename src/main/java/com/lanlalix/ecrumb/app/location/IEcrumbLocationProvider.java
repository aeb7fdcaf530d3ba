/*
 * Package-private start and stop contract, which GooglePlayLocationProvider implements with fused
 * location update requests.
 */
package com.lanlalix.ecrumb.app.location;

interface IEcrumbLocationProvider {
    void startLocationUpdates();
    void stopLocationUpdates();
}
