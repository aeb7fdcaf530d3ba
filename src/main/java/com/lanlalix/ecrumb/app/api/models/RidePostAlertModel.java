/*
 * Extends the points upload with an alert message and a contact list, each contact a string-keyed
 * map, which Gson writes under the keys message and contacts. The constructor passes the shared
 * fields up and starts with no contacts.
 */
package com.lanlalix.ecrumb.app.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RidePostAlertModel extends RidePostPointsModel {

    @SerializedName("message")
    public String AlertMessage;

    @SerializedName("contacts")
    public List<HashMap<String, String>> AlertContacts;

    public RidePostAlertModel(int userID, String rideToken, int batteryLevel, String message, int pendingLocationsCount) {
        super(userID, rideToken, batteryLevel, pendingLocationsCount);
        this.AlertMessage = message;
        this.AlertContacts = new ArrayList<HashMap<String, String>>();
    }

}
