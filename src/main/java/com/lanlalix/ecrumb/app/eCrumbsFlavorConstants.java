package com.lanlalix.ecrumb.app;

import com.lanlalix.ecrumb.app.classes.Constants;

/**
 * Settings of this build flavor. The server's base URL is the "ecrumb.baseUrl" system property
 * when it is set, else Constants.BaseDomain.
 */
public class eCrumbsFlavorConstants {

    public static final String BaseUrlProperty = "ecrumb.baseUrl";

    public String GetBaseURL() {
        return System.getProperty(BaseUrlProperty, Constants.BaseDomain);
    }
}
