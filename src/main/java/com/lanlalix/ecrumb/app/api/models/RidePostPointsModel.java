/*
 * Gson body for uploading a batch of ride points for one user and ride token, together with the
 * battery level and a count of locations still pending. Points starts as an empty list, and
 * callers add RidePointsModel entries before serializing.
 */
package com.lanlalix.ecrumb.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RidePostPointsModel {

    @SerializedName("UserID")
    public int UserID;

    @SerializedName("RideID")
    public String RideToken;

    @SerializedName("points")
    public List<RidePointsModel> Points;

    @SerializedName("batteryEnd")
    public int BatteryEnd;

    @SerializedName("PendingLocationsCount")
    public int PendingLocationsCount;

    public RidePostPointsModel(int userID, String rideToken, int batteryLevel, int pendingLocationsCount) {
        this.UserID = userID;
        this.RideToken = rideToken;
        this.BatteryEnd = batteryLevel;
        this.PendingLocationsCount = pendingLocationsCount;
        this.Points = new ArrayList<RidePointsModel>();
    }

}
