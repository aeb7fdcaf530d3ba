package com.lanlalix.ecrumb.app.gps.filter;

import android.location.Location;

import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

import java.util.ArrayList;

public class PointAverageSmoothing {
    /**
     * Averages latitude, longitude, speed and altitude over the non-null entries.
     */
    public static EcrumbLocation getAverageLocation(ArrayList<EcrumbLocation> items)
    {
        int numberToAverageBy = items.size();
        int NumberOFNullPoints = 0;
        double total_Lat = 0;
        double total_Long = 0;
        float total_Speed = 0;
        double total_Altitude = 0;
        EcrumbLocation firstLocation = null;
        for (int index = 0; index < numberToAverageBy; index++) {

            Location locationDict  = items.get(index);
            if(locationDict == null)
            {
                NumberOFNullPoints++;
                continue;
            }
            if (firstLocation == null)
                firstLocation = items.get(index);
            total_Lat += locationDict.getLatitude();
            total_Long += locationDict.getLongitude();
            total_Speed += locationDict.getSpeed();
            total_Altitude += locationDict.getAltitude();
        }
        // Null entries are left out of the divisor.
        numberToAverageBy = numberToAverageBy - NumberOFNullPoints;
        // An empty or all-null list throws here.
        EcrumbLocation avgLocation =  new EcrumbLocation(firstLocation); //The remaining fields are taken from the first non-null point.
        avgLocation.setLatitude(total_Lat / numberToAverageBy);
        avgLocation.setLongitude(total_Long / numberToAverageBy);
        avgLocation.setSpeed(total_Speed / numberToAverageBy);
        avgLocation.setAltitude(total_Altitude / numberToAverageBy);
        return avgLocation;
    }
}
