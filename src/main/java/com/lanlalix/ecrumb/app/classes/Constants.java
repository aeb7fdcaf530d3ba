/*
 * Gathers app-wide constants: notification IDs, preference and intent keys, location intervals,
 * JSON and header field names and a base URL taken from the flavor constants. Two small helpers
 * read the installed package version, and a third scales a color's alpha. Changing any string
 * value changes every lookup that uses it, so values are effectively part of stored data and the
 * server contract. The class holds only static members and cannot be instantiated.
 */
package com.lanlalix.ecrumb.app.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.eCrumbsFlavorConstants;

import java.util.concurrent.TimeUnit;

public final class Constants {

    /**
     * These notification IDs are all different; Android replaces a posted notification when
     * another is posted with the same ID, so any new ID must also differ from these.
     */
    public static final int ForegroundServiceNotificationID = 191666;
    public static final int GPSFailureNotificationID = 191686;
    public static final int PostPointsFailureNotificationID = 191676;

    public static final int RideExpiredNotificationID = 191636;
    public static final int RideEndWarningNotificationID = 191646;
    public static final int StationaryWarningNotificationID = 191656;
    /**
     * Action-style strings carry the package-name prefix, unlike the short preference keys below.
     */
    public static final String RideEndWarningNotification = "com.lanlalix.ecrumb.app.rideEndWarningNotification";
    public static final String StationaryWarningNotification = "com.lanlalix.ecrumb.app.stationaryWarningNotification";

    public static final String UnauthorizedNotification = "UnauthorizedNotification";

    public static final String LockScreenMessage = "lockScreenMessage";
    public static final String LockScreenPresentedBefore = "lockScreenPresentedBefore";
    public static final String CountryIndex = "CountryIndex";
    public static final String StateIndex = "StateIndex";

    public static final String SharedPrefsKey = "com.lanlalix.ecrumb";
    public static final String PrevStartupVersions = "prevStartupVersions";
    public static final String FacebookLoggedIn = "FacebookLoggedIn";
    public static final String TwitterLoggedIn = "FacebookLoggedIn";


    public static final String BatteryEnd = "batteryEnd";
    public static final String BatteryStart = "batteryStart";

    public static final String SelectedMessage = "selectedMessage";
    public static final String MessageList = "messageList";
    public static final String SelectedEndMessage = "selectedEndMessage";
    public static final String EndMessageList = "endMessageList";
    public static final String selectedSocialEndMessage = "selectedSocialEndMessage";
    public static final String socialEndMessageList = "socialEndMessageList";

    public static final String EnableEndMessage = "enableEndMessage";
    public static final String EndMessageNotifyEnabledKey = "EndMessageNotifyEnabled";
    public static final String EndMessageDeclinePromptShown = "EndMessageDeclinePromptShown";

    public static final String MapUrl = "mapurl";
    public static final String LockScreenImage = "lockscreenImage";
    public static final String LockScreenBackgroundImage = "lockscreenBackgroundImage";

    public static final String HasCreatedECrumb = "hasCreatedECrumb";
    public static final String AppStartDate = "appStartDate";
    public static final String LastPostDate = "lastPostDate";
    public static final String LastStatusMessage = "lastStatusMessage";

    public static final String EnableStationaryWarning = "enableStationaryWarning";
    public static final String EnableTracking = "enableTracking";
    public static final String LocationActive = "locationActive";

    public static final String DistanceLabelModeKey = "DistanceLabelMode";
    public static final String EnableBatterySaver = "enableBatterySaver";

    public static final String HasStationarySwitchPlayedSound = "hasStationarySwitchPlayedSound";
    public static final String EmptyCheck = "emptyCheck";

    /**
     * In milliseconds: 2000 for the medium point frequency and the update interval, 1000 for the
     * fastest interval.
     */
    public static final long GPSPointFrequencyMedium = TimeUnit.SECONDS.toMillis(2);
    public static final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(2);
    public static final long FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    public static final String StationaryAlertActive = "stationaryAlertActive";
    public static final String StationaryAlertDate = "stationaryAlertDate";
    public static final String RunningTime = "runningTime";
    public static final String InitialTimerLength = "initialTimerLength";
    public static final String UpdateFrequency = "updateFrequency";
    public static final String CurrentRideStartDateTime = "currentRideStartDateTime";
    public static final String CurrentRideEndDateTime = "currentRideEndDateTime";
    public static final String LastRideStartDate = "lastRideStartDate";
    public static final String LastRideEndDate = "lastRideEndDate";
    public static final String FirstLocation = "firstLocation";

    public static final String NotifyList = "notifyList";
    public static final String StationaryMessageList = "stationaryMessageList";
    public static final String StationaryMessage = "stationaryMessage";
    public static final String StationarySelectedMessage = "stationarySelectedMessage";
    public static final String EmergencyList = "emergencyList";
    public static final String HavePromptedForLockScreen = "lockScreenPrompt";

    public enum DistanceLabelMode {
        DistanceLabelModeMiles,
        DistanceLabelModeKilometers,
    }

    /**
     * Must stay above BaseURL, because static fields initialize in source order; if BaseURL came
     * first, FlavorConstants would still be null and GetBaseURL would throw NullPointerException
     * during class loading.
     */
    public static final eCrumbsFlavorConstants FlavorConstants = new eCrumbsFlavorConstants();

    public static final String BaseDomain = "http://tracking.example";
    public static final String BaseURL = Constants.FlavorConstants.GetBaseURL();
    public static final String ID = "ID";
    public static final String Value = "Value";
    public static final String Abbreviation = "Abbreviation";
    public static final String NewRide = "newride";
    /**
     * Same key as the RideID serialized name in NewRideResponseModel and RidePostPointsModel.
     */
    public static final String RideID = "RideID";
    public static final String SubType = "subType";
    public static final String Timestamp = "clientTimestamp";
    /**
     * distance, speed, Latitude, Longitude, accuracy and altitude match the serialized names of
     * the RidePointsModel fields, so renaming one side alone breaks the match.
     */
    public static final String Distance = "distance";
    public static final String Name = "Name";
    public static final String Speed = "speed";
    public static final String Latitude = "Latitude";
    public static final String Longitude = "Longitude";
    public static final String Accuracy = "accuracy";
    public static final String Altitude = "altitude";
    public static final String Country = "Country";
    public static final String Type = "Type";
    public static final String City = "City";
    public static final String State = "State";
    public static final String FirstName = "FirstName";
    public static final String LastName = "LastName";
    public static final String Email = "Email";
    public static final String EmailVerified = "EmailVerified";
    public static final String ShouldCheckVerified = "ShouldCheckVerified";
    public static final String UserAPIKey = "ApiToken";
    public static final String PhoneType = "phoneType";
    public static final String PhoneNumber = "phoneNumber";
    public static final String EmailType = "emailType";
    public static final String Relationship = "relationship";
    public static final String UserID = "UserID";
    public static final String FirstTime = "FirstTime";
    /**
     * Header-style name with an X- prefix, unlike the JSON keys around it.
     */
    public static final String DeviceID = "X-ecrumb-deviceid";
    public static final String BindToken = "bindToken";
    public static final String BindTokenNotification = "bindTokenNotification";
    public static final String SmsStartMessageLength = "SmsStartMessageLength";
    public static final String SmsEndMessageLength = "SmsEndMessageLength";

    /**
     * Matches the serialized name Alert of RidePointsModel.StationaryAlert.
     */
    public static final String StationaryAlert = "Alert";


    public static final String PendingCreate = "pendingCreate";
    public static final String LogDate = "logDate";
    public static final String NetworkAvailable = "networkAvailable";
    public static final String TwitterEnabledKey = "TwitterEnabled";
    public static final String FacebookEnabledKey = "FacebookEnabled";
    public static final String SubscribedEndSummaryEmail = "SubscribedEndSummaryEmail";
    public static final String GoogleTrackingId = "UA-00000000-0";

    /**
     * Because it throws, even a call through reflection fails, which keeps the class a holder of
     * statics only.
     */
    private Constants() {
        // this prevents even the native class from
        // calling this ctor as well :
        throw new AssertionError();
    }

    /**
     * Returns the versionName of the installed package; any lookup failure is logged and caught
     * here, so callers get null instead of an exception.
     */
    public static String appVersion(Context context)
            throws PackageManager.NameNotFoundException {
        String versionName = null;

        try {
            // Flag 0 asks for the basic package info only, which is all that is read here.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            EcrumbApp.logException(e);
        }
        return versionName;
    }

    /**
     * Returns -1 when the lookup fails; the exception is logged, not rethrown.
     */
    public static int appVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            EcrumbApp.logException(e);
        }
        return versionCode;
    }


    /**
     * Scales only the alpha channel and keeps RGB; for 0x80FF0000 and factor 0.5, alpha 128
     * becomes round(64.0) = 64, giving 0x40FF0000. Color.argb does not clamp its inputs, so alpha
     * times factor has to stay within 0 to 255.
     */
    public static int adjustColorAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

}
