/*
 * Gson body with a single isSubscribed flag, set in the constructor and written under the same
 * key.
 */
package com.lanlalix.ecrumb.app.api.models;

import com.google.gson.annotations.SerializedName;

public class UserProfileSubscribeEndSummaryInputModel {

    @SerializedName("isSubscribed")
    public boolean isSubscribed;

    public UserProfileSubscribeEndSummaryInputModel(boolean subscribed) {
        this.isSubscribed = subscribed;
    }
}
