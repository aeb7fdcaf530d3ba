/*
 * Gson fills RideToken from the JSON key RideID and MapUrl from the key mapurl.
 */
package com.lanlalix.ecrumb.app.api.models;

import com.google.gson.annotations.SerializedName;

public class NewRideResponseModel {

    @SerializedName("RideID")
    public String RideToken;

    @SerializedName("mapurl")
    public String MapUrl;

}
