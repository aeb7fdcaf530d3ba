package com.lanlalix.ecrumb.app.classes;

import android.location.Location;
import android.os.Build;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A Location that also carries a ride distance and a filter reset flag.
 */
public class EcrumbLocation extends Location {

    public double distance;
    public boolean resetFilter = false; 

    /**
     * Wrapping a plain Location starts distance at 0 and resetFilter at false.
     */
    public EcrumbLocation(Location loc) {
        super(loc);
    }

    /**
     * distance is copied, but resetFilter is not; the copy starts at false.
     */
    public EcrumbLocation( EcrumbLocation eloc) {
        super(eloc);
        this.distance = eloc.distance;
    }

    public double getDistance() {
        return this.distance;
    }
    public void setDistance(double dist) {
        this.distance = dist;
    }

    public void setResetFilter(boolean reset)
    {
        resetFilter = reset;
    }

    public String toString() {
        String stringAccuracy = this.hasAccuracy() ? ""+this.getAccuracy() : "N/A";
        String time = new Date(this.getTime()).toString();

        return String.format("%1$s Lat: %2$f, Long: %3$f, Acc: %4$s, Dist: %5$f, Provider %6$s",
                time, this.getLatitude(), this.getLongitude(), stringAccuracy, this.getDistance(), this.getProvider());
    }

    /***
     *
     * @return accuracy or float max, used for quality comparison
     */
    public float getAccuracySafe(){
        // A missing accuracy maps to Float.MAX_VALUE, so it loses any smaller-is-better
        // comparison.
        return this.hasAccuracy() ? getAccuracy() : Float.MAX_VALUE;
    }

    /***
     * get the instant speed between the first and second location.
     * Prefer getSpeed, if hasSpeed, use third party calculation, if not base on lat / long
     * @param loc second ecrumb location
     * @return calculate speed
     */
    public float getSpeed(EcrumbLocation loc ){
        // A reported speed of zero is skipped in favour of the computed one.
        if (loc.hasSpeed() && loc.getSpeed()  > 0)
            return loc.getSpeed();

        // A NaN latitude on either side yields 0.
        if (!Double.isNaN(this.getLatitude()) && !Double.isNaN(loc.getLatitude())) {
            long timediff = this.timeDifferenceTo(loc);
            float distance = this.distanceTo(loc);//in meters
            float speed = 0;

            // meters per millisecond, converted to meters per second below
            if(timediff > 0 && distance > 0){
                // For example, 50 m over 10,000 ms is 0.005 m/ms, and times 1000 that gives 5 m/s.
                // Zero time or zero distance gives 0.
                speed = distance / timediff;
            }
            return speed*1000;
        }
        return 0;
    }

    /***
     * @param end
     * @return the time in milliseconds difference between start and end
     */
    public long timeDifferenceTo(EcrumbLocation end){
        long timeMS;
        // From API 17 on, the elapsed-realtime clock is used, which wall-clock changes don't
        // affect. Older devices fall back to fix times.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            timeMS = TimeUnit.NANOSECONDS.toMillis(end.getElapsedRealtimeNanos() - this.getElapsedRealtimeNanos());
        else
            timeMS = end.getTime() - this.getTime();

        // Absolute value, so the order of the two locations doesn't matter.
        return Math.abs(timeMS);
    }

    /***
     *
     * @param seconds duration, to give a lower bound for
     * @return true of the location is older than the passed in second
     */
    public boolean isTimeOlderThanSeconds ( int seconds){
        // Compares the fix's wall-clock time with now. For example, with seconds 30 this is true
        // once the fix is more than 30,000 ms old; exactly 30,000 ms gives false.
        long time = getTime();
        long locationBufferMillis = TimeUnit.SECONDS.toMillis(seconds);
        long currentTimeMillis = System.currentTimeMillis();
        float timeDiff = currentTimeMillis - time;
        if(timeDiff > locationBufferMillis){
            return true;
        } else {
            return false;
        }
    }

}
