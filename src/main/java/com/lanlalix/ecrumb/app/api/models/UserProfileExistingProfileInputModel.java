/*
 * Gson body carrying an email; BindToken stays null unless it is assigned after construction.
 */
package com.lanlalix.ecrumb.app.api.models;

import com.google.gson.annotations.SerializedName;

public class UserProfileExistingProfileInputModel {

    @SerializedName("Email")
    public String Email;

    @SerializedName("bindToken")
    public String BindToken;

    public UserProfileExistingProfileInputModel(String email) {
        this.Email = email;
    }
}
