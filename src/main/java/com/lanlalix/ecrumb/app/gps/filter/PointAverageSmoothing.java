/*
 * Averages a list of locations into one point. Latitude, longitude, speed and altitude are each
 * the mean of the non-null entries, and every other field is copied from the first non-null entry.
 */
package com.lanlalix.ecrumb.app.gps.filter;

import android.location.Location;

import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

import java.util.ArrayList;

public class PointAverageSmoothing {
    public static EcrumbLocation getAverageLocation(ArrayList<EcrumbLocation> items)
    {
        int numberToAverageBy = items.size();
        int numberOfNullPoints = 0;
        double total_Lat = 0;
        double total_Long = 0;
        float total_Speed = 0;
        double total_Altitude = 0;
        EcrumbLocation firstLocation = null;
        for (int index = 0; index < numberToAverageBy; index++) {

            Location location  = items.get(index);
            if(location == null)
            {
                numberOfNullPoints++;
                continue;
            }
            // Only the first non-null point is kept, so later points never replace it as the copy
            // source.
            if (firstLocation == null)
                firstLocation = items.get(index);
            total_Lat += location.getLatitude();
            total_Long += location.getLongitude();
            // Speed is summed as a float, so its mean has float precision, while the other sums
            // are doubles.
            total_Speed += location.getSpeed();
            total_Altitude += location.getAltitude();
        }
        // Null entries are left out of the divisor.
        numberToAverageBy = numberToAverageBy - numberOfNullPoints;
        // An empty or all-null list throws here.
        EcrumbLocation avgLocation =  new EcrumbLocation(firstLocation); //The remaining fields are taken from the first non-null point.
        // Example: latitudes 10, null and 20 give a divisor of 2 and a mean latitude of 15.
        avgLocation.setLatitude(total_Lat / numberToAverageBy);
        avgLocation.setLongitude(total_Long / numberToAverageBy);
        avgLocation.setSpeed(total_Speed / numberToAverageBy);
        avgLocation.setAltitude(total_Altitude / numberToAverageBy);
        return avgLocation;
    }
}
