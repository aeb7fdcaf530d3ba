package com.lanlalix.ecrumb.app.gps.filter;

import android.util.Log;

import com.lanlalix.ecrumb.app.classes.EcrumbLocation;

/*
    To smooth the gps data we are using both the accuracy plus our understanding of our movement attributes.
    We use the business rules of the app also to make sure outliers do not damage the trail.
*/
public class KalmanSmoothing {

    private static final String mAppTag = "ecrumb.KalmanSmoothing";
    /**
     * Floor for measured accuracy in meters, so the gain denominator stays above zero even when a
     * fix reports accuracy 0.
     */
    private final float kMinAccuracy = 1;
    /**
     * Largest step, in m/s, that Q may move per point; a speed differing by more than twice this
     * drops the point.
     */
    private final float kMaxMetersPerSecondChanges = 15;

    private EcrumbLocation lastLocation;

    private double mLatitude; // state
    private double mLongitude; // state

    private long TimeStamp_milliseconds;	// timestamp
    private float Q_metres_per_second; 	// process noise covariance
    private float variance; 		// square of the uncertainty in X and Y (meters);

    public KalmanSmoothing()
    {
        Q_metres_per_second = 5;  // the Kalman "smoothing
        variance = -1; //Negative variance means IS not set.
    }

    public long get_TimeStamp() { return this.TimeStamp_milliseconds; }

    public double get_lat() { return this.mLatitude; }

    public double get_lng() { return this.mLongitude; }

    /**
     * Before any state is set, variance is -1, so this returns NaN.
     */
    public float get_accuracy() { return (float)Math.sqrt(this.variance); }

    /**
     * Seeds the filter directly; any accuracy other than 0 makes variance positive, so the next
     * call takes the update branch.
     */
    public void SetState(double lat, double lng, float accuracy, long TimeStamp_milliseconds, float Q_metres_per_second)
    {
        this.mLatitude = lat;
        this.mLongitude = lng;
        this.variance = accuracy * accuracy;
        this.TimeStamp_milliseconds = TimeStamp_milliseconds;
        this.Q_metres_per_second = Q_metres_per_second;
    }

    // Kalman filter processing for latitude and longitude
    public EcrumbLocation ProcessAndPredict(EcrumbLocation location)
    {
        long TimeInc_milliseconds = 0;
        float K = 0; //Scale factor

        //Measured positions and variance
        double dx = location.getLatitude();
        double dy = location.getLongitude();
        float dx_v = location.getAccuracySafe();
        long TimeStamp_milliseconds = location.getTime();
        // The predicted variance starts from the state's; the first point seeds it below.
        float new_variance = variance;
        dx_v = dx_v < kMinAccuracy? kMinAccuracy:dx_v;

        //predicted location
        double predicted_lat = dx;
        double predicted_lng = dy;

        /*
        To decide if we are actually getting a good signal, here are the business rules
            If metersPerSec is too big we should start to filter
            If metersPerSec is not changing we should trust it more as the system flows.
         */

        if(variance < 0)
        {
            // First point: no prior state, so the output equals the measurement and variance is
            // seeded from the floored accuracy.
            new_variance = dx_v*dx_v;
        }
        else
        {

            TimeInc_milliseconds = TimeStamp_milliseconds - this.TimeStamp_milliseconds;
            // Zero or negative gaps (repeated or out-of-order timestamps) add no process noise.
            // Example: 2000 ms at Q=5 adds 2000*5*5/1000 = 50.
            if(TimeInc_milliseconds > 0)
            {
                // note: units differ: m&sec vs mSec
                new_variance += TimeInc_milliseconds * Q_metres_per_second * Q_metres_per_second / 1000;
                this.TimeStamp_milliseconds = TimeStamp_milliseconds;
            }

            // Kalman gain: weighs the predicted variance against the measured accuracy.
            K = new_variance / (new_variance + dx_v * dx_v);
            // apply K: move from the state towards the measurement
            predicted_lat = mLatitude + K * (dx - mLatitude);
            predicted_lng = mLongitude + K * (dy - mLongitude);

            // new Covariance matrix (as theory, without the optimization)
            new_variance = (1 - K) * new_variance;
        }

        // Built from the incoming location; only latitude and longitude are replaced below.
        EcrumbLocation predictedLocation = new EcrumbLocation(location);
        predictedLocation.setLatitude(predicted_lat);
        predictedLocation.setLongitude(predicted_lng);

        /*
        Apply the business rules on the speed between the last location and this one.
         */
        if(lastLocation != null) {

            // Speed between the previous output point and this one replaces the reported speed.
            float metersPerSec = lastLocation.getSpeed(predictedLocation);
            predictedLocation.setSpeed(metersPerSec);

            // A zero speed leaves Q unchanged.
            if(metersPerSec > 0)
            {
                float metersPerSecondDiff = Math.abs(Q_metres_per_second - metersPerSec);
                // Example: Q=5 and speed 25 gives diff 20 > 15, so Q becomes 20 and the point is
                // kept. Speed 40 gives diff 35 > 30, so Q still moves to 20, but the point is
                // dropped.
                if(metersPerSecondDiff > kMaxMetersPerSecondChanges)
                {
                    Q_metres_per_second += metersPerSec > Q_metres_per_second? kMaxMetersPerSecondChanges:-kMaxMetersPerSecondChanges;
                    if(metersPerSecondDiff > 2*kMaxMetersPerSecondChanges)
                    {
                        // On a drop, lastLocation, position and variance keep their previous
                        // values, so the next point is compared against the last accepted one.
                        Log.d(mAppTag,"Kalman Smooth Dropped the Point because it was the speed jumped to much. - metersPerSec:" + metersPerSec + "  Q_metres_per_second: " + Q_metres_per_second);
                        //drop the point if the speed change is too extreme.
                        return null;
                    }
                }
                else
                {
                    // Small changes let Q follow the measured speed directly.
                    Q_metres_per_second = metersPerSec;
                }
            }
        }

        // State is committed only for points that were not dropped.
        lastLocation = new EcrumbLocation(predictedLocation);
        this.TimeStamp_milliseconds = TimeStamp_milliseconds;
        mLatitude = predicted_lat;
        mLongitude = predicted_lng;

        //Set the recent covariance
        variance = new_variance;

        //Return the new filtered location
        return predictedLocation;
    }
}
