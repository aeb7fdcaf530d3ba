/*
 * Turns one EcrumbLocation and an AlertType into a point that Gson can serialize, with
 * coordinates, whole-number measurements, a GPS flag, a satellite count and a UTC timestamp
 * string. The constructor goes through setClientTimestamp, which stores the Date and at once
 * derives utcTimestamp from it, so the serialized Timestamp follows the last Date set.
 */
package com.lanlalix.ecrumb.app.api.models;

import android.os.Bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;
import com.lanlalix.ecrumb.app.location.AlertType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RidePointsModel {

    @SerializedName("Latitude")
    public double Latitude;
    @SerializedName("Longitude")
    public double Longitude;
    /**
     * Local Date kept only so that utcTimestamp can be derived from it.
     */
    @Expose(serialize = false)
    private Date clientTimestamp;
    @SerializedName("Timestamp")
    private String utcTimestamp;
    @SerializedName("distance")
    public int Distance;
    @SerializedName("altitude")
    public int Altitude;
    @SerializedName("accuracy")
    public int Accuracy;
    @SerializedName("speed")
    public double Speed;
    @SerializedName("isgps")
    public boolean IsGPS;
    @SerializedName("satcount")
    public int SatCount;
    @SerializedName("Alert")
    public int StationaryAlert;

    public RidePointsModel(EcrumbLocation location, AlertType type) {
        super();
        this.Latitude = location.getLatitude();
        this.Longitude = location.getLongitude();
        setClientTimestamp(new Date(location.getTime()));
        // These int casts truncate toward zero, so 12.9 m becomes 12.
        this.Distance = (int) location.getDistance();
        this.Altitude = (int) location.getAltitude();
        this.Accuracy = (int) location.getAccuracy();
        this.Speed = location.getSpeed();
        this.IsGPS = location.getProvider().equalsIgnoreCase("gps");
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            // -1 when the extras lack a satellites entry; stays 0 when there are no extras at all.
            this.SatCount = bundle.getInt("satellites", -1);
        }
        // The server gets the enum's position, so reordering AlertType constants changes the value
        // sent.
        this.StationaryAlert = type.ordinal();
    }

    public void setClientTimestamp(Date timestamp) {
        clientTimestamp = timestamp;
        utcTimestamp = getUtcTimestamp();
    }

    /**
     * Formats in GMT as yyyy-MM-dd HH:mm:ss; a time of 0 or less is replaced by the current time,
     * so an unset location time still yields a real timestamp.
     */
    public String getUtcTimestamp() {
        SimpleDateFormat mDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        mDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        long mMillis = clientTimestamp.getTime();

        if (mMillis > 0)
            return mDateFormat.format(new Date(mMillis));
        else
            return mDateFormat.format(new Date());
    }
}
