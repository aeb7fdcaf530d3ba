package com.lanlalix.ecrumb.app.gps.filter;

import android.location.Location;

import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooths a list with a centered window and returns its last smoothed point.
 */
public class MovingAverageSmoothing {
    /*
     The filter range is the number of contiguous points to be used in local averaging.
     */
    private static int kSmoothingRange = 3;

    public static EcrumbLocation SmoothListArrayList(List<EcrumbLocation> items)
    {
        ArrayList<EcrumbLocation> pointList = new ArrayList<EcrumbLocation>();
        for(EcrumbLocation p : items)
        {
            // Results go into these new objects, while the sums below read the unchanged items
            // list, so each window averages raw points.
            pointList.add(new EcrumbLocation(p));
        }

        int numberToAverageBy = pointList.size();
        for (int slidingWindowIndex = 0; slidingWindowIndex < numberToAverageBy; slidingWindowIndex++) {
            Location currentLocation = pointList.get(slidingWindowIndex);
            double sumLat = 0;
            double sumLong = 0;
            float sumSpeed = 0;
            double sumAlt = 0;

            // With range 3 the index must be at least 1 and less than size-1. Example: with 5
            // points, indices 1 to 3 are smoothed.
            if (slidingWindowIndex >= (kSmoothingRange / 2) && slidingWindowIndex < (numberToAverageBy - (kSmoothingRange / 2)))
            {
                for (int i = slidingWindowIndex - (kSmoothingRange / 2); i <= (kSmoothingRange / 2) + slidingWindowIndex; i++) {
                    sumLat += items.get(i).getLatitude();
                    sumLong += items.get(i).getLongitude();
                    sumAlt += items.get(i).getAltitude();
                    sumSpeed += items.get(i).getSpeed();
                }


                // Dividing by kSmoothingRange matches the summed count only while it is odd: range
                // 3 sums indices i-1 to i+1.
                double smoothedLat = sumLat / kSmoothingRange;
                double smoothedLong = sumLong / kSmoothingRange;
                double smoothedAlt = sumAlt / kSmoothingRange;

                float smoothedSpeed = sumSpeed / kSmoothingRange;
                currentLocation.setLatitude(smoothedLat);
                currentLocation.setLongitude(smoothedLong);
                currentLocation.setAltitude(smoothedAlt);
                currentLocation.setSpeed(smoothedSpeed);
            }
        }
        // An empty list throws here.
        return pointList.get(Math.max(0, pointList.size() - 1 - (kSmoothingRange / 2))); //return the last smoothed point of the array.
    }
}
