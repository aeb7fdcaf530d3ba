/*
 * Keeps the signed-in profile, the current ride and app settings in SharedPreferences under fixed
 * string keys, and converts between those values and durations, display sizes and stored JSON
 * arrays. Ride state is stored as an enum ordinal: a new ride writes its token, start and
 * projected end times, addCurrentRideDuration pushes that end time later, and SetRideState with
 * ENDED or EXPIRED stamps the end date that the duration getter subtracts from. Methods using
 * commit write to disk before returning, while those using apply update memory at once and write
 * in the background.
 */
package com.lanlalix.ecrumb.app.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;
import android.view.Display;

import com.google.gson.Gson;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.RideStateEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPrefService {

    private static final String mAppTag = "ecrumb.UserPrefService";
    // the preference key for which flag to use
    private static final String mRideResultFlag = "rideResultFlag";

    public static void SetProfilePreferences(SharedPreferences prefs, Map result) {
        // save your preferences
        SharedPreferences.Editor editor = prefs.edit();

        // The ID arrives as some Number subtype from the parsed response, so it is cast to Number
        // and narrowed with intValue; a missing ID throws before apply, so nothing is saved.
        editor.putInt("UserID", ((Number) result.get("ID")).intValue());
        editor.putString("FirstName", (String) result.get("FirstName"));
        editor.putString("LastName", (String) result.get("LastName"));
        editor.putString("Email", (String) result.get("Email"));
        editor.putString("City", (String) result.get("City"));
        editor.putString("State", (String) result.get("State"));
        editor.putString("Country", (String) result.get("Country"));
        editor.putString("ApiToken", (String) result.get("ApiToken"));
        editor.putString("X-ecrumb-deviceid", (String) result.get("X-ecrumb-deviceid"));
        editor.apply();
    }

    public static void LogCurrentPreferences(SharedPreferences prefs) {
        Log.d(mAppTag, "LogCurrentPreferences");
        Log.d(mAppTag, "UserID  - " + getUserID(prefs));
        Log.d(mAppTag, "RideID  - " + getRideToken(prefs));
        Log.d(mAppTag, "MapUrl  - " + prefs.getString("mapurl", null));
        Log.d(mAppTag, "RideState - " + getRideState(prefs));
        Log.d(mAppTag, "LastRideStartDate - " + prefs.getLong("lastRideStartDate", -1));
        Log.d(mAppTag, "CurrentRideStartDateTime  - " + prefs.getLong("currentRideStartDateTime", -1));
        Log.d(mAppTag, "CurrentRideEndDateTime  - " + prefs.getLong("currentRideEndDateTime", -1));
    }

    // stores the new ride and sets its end time from the initial timer length
    public static void setRideStateForNewRideWithInitialDuration(SharedPreferences prefs, final String RideToken, final String MapUrl) {
        long now = System.currentTimeMillis();
        // The stored timer length is in seconds and is cut to whole seconds: 90.7 becomes 90,
        // giving an end 90,000 ms after now. With no length stored it is 0 and the ride ends at
        // its own start time.
        float initialTimerLength = prefs.getFloat("initialTimerLength",0);

        // todo: remove int cast
        long endDateTime = now + TimeUnit.SECONDS.toMillis((int)initialTimerLength);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RideID", RideToken);
        editor.putString("mapurl", MapUrl);
        editor.putInt(mRideResultFlag, RideStateEnum.IN_PROGRESS.ordinal());
        // lastRideEndDate is set to the start time as well, so the duration getter reads 0 until
        // the ride is ended or expired.
        editor.putLong("lastRideStartDate", now);
        editor.putLong("lastRideEndDate",now);
        editor.putLong("currentRideStartDateTime",now);
        editor.putLong("currentRideEndDateTime",endDateTime);
        editor.commit();
    }

    public static boolean isRideStateExpired(SharedPreferences prefs) {
        // Reading from SharedPreferences
        RideStateEnum result = RideStateEnum.values()[prefs.getInt(mRideResultFlag, 0)];
        return (result == RideStateEnum.EXPIRED);
    }

    public static boolean isRideStateInProgress(SharedPreferences prefs) {
        // Reading from SharedPreferences
        RideStateEnum result = RideStateEnum.values()[prefs.getInt(mRideResultFlag, 0)];
        return (result == RideStateEnum.IN_PROGRESS);
    }

    public static void SetRideState(SharedPreferences prefs, RideStateEnum rideState) {
        // Writing data to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mRideResultFlag, rideState.ordinal());
        // Only these two end states stamp lastRideEndDate; any other state leaves it unchanged.
        if (rideState == RideStateEnum.ENDED || rideState == RideStateEnum.EXPIRED) {
            editor.putLong("lastRideEndDate", System.currentTimeMillis());
        }
        editor.commit();
    }

    public static RideStateEnum getRideState(SharedPreferences prefs) {
        return RideStateEnum.values()[prefs.getInt(mRideResultFlag, 0)];
    }

    public static long addCurrentRideDuration(SharedPreferences prefs, long MilliSecondsToAdd) {
        final long endDate = prefs.getLong("currentRideEndDateTime", 0);
        final long remainingMilliSeconds;
        // The extension is added to the stored end rather than to now, so time already left is
        // kept: with 60,000 ms remaining, adding 30,000 returns about 90,000. With no stored end
        // the base is 0 and the result is far negative.
        final long newEndDate = endDate + MilliSecondsToAdd;

        remainingMilliSeconds = newEndDate - System.currentTimeMillis();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("currentRideEndDateTime", newEndDate);
        editor.apply();

        return remainingMilliSeconds;
    }

    public static long getCurrentRideRemainingMilliSeconds(SharedPreferences prefs) {
        final long now = System.currentTimeMillis();
        final long endDate = prefs.getLong("currentRideEndDateTime", 0);

        // Negative once the end time has passed.
        return endDate - now;
    }

    public static String getRideToken(SharedPreferences prefs) {
        return prefs.getString("RideID",null);
    }

    public static int getUserID(SharedPreferences prefs) {
        return prefs.getInt("UserID",-1);
    }

    public static boolean isTrackingEnabled(SharedPreferences prefs) {
        // tracking defaults to enabled
        return prefs.getBoolean("enableTracking", true);
    }

    public static void setTrackingEnabled(SharedPreferences prefs, boolean trackingEnabled) {
        prefs.edit().putBoolean("enableTracking", trackingEnabled).commit();
    }

    public static long getCurrentRideDurationMilliSeconds(SharedPreferences prefs) {
        // Reads lastRideEndDate, not currentRideEndDateTime, so this is the actual length of a
        // finished ride rather than the planned one.
        long startAt = prefs.getLong( "currentRideStartDateTime", 0 );
        long endAt = prefs.getLong( "lastRideEndDate", 0 );
        return endAt - startAt;
    }

    public static String getDurationStringFromMillisSeconds(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Each unit subtracts the larger units already taken: 3,725,000 ms gives 1 hour, 62 - 60 =
        // 2 minutes and 3,725 - 3,600 - 120 = 5 seconds, formatted as "01:02:05". Hours are not
        // capped at 24.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns a named folder under the shared public Pictures directory; the File is only a path,
     * and the folder is not created here.
     */
    public static File getLockScreenStorageDir(){
        // Get the directory for the user's public pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "RoadID-Lockscreen");
    }

    @TargetApi(17)
    public static Point getDisplaySize(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point dimension = new Point();

        try {
            // getRealSize exists only from API 17 and includes system decorations; on older
            // devices the call throws NoSuchMethodError, and getSize then gives the smaller area
            // available to the app.
            display.getRealSize(dimension);
        } catch (java.lang.NoSuchMethodError e) {
            display.getSize(dimension);
        }

        return dimension;
    }

    public static void setJsonArrayForStringArray(SharedPreferences prefs, String prefsKey, ArrayList<String> contactStrings) {
        Gson gson = new Gson();
        // Gson writes the list as a JSON array of strings, which getStringArrayFromJsonArray reads
        // back.
        String json = gson.toJson(contactStrings);
        prefs.edit().putString(prefsKey, json).apply();
    }

    public static void setJsonArrayForContactArray(SharedPreferences prefs, String prefsKey, ArrayList<Contact> contacts) {
        Gson gson = new Gson();
        // Each Contact becomes a JSON object whose field names must be type, name, label and value
        // for getContactArrayFromJsonArray to rebuild it.
        String json = gson.toJson(contacts);
        prefs.edit().putString(prefsKey, json).apply();
    }

    public static String[] getStringArrayFromJsonArray(SharedPreferences prefs, String prefKey) {
        String[] values = null;
        // Returns null when the key is unset or the stored text is not a valid JSON array.
        String json = prefs.getString(prefKey, null);
        if (json != null) {

            try {
                JSONArray array = new JSONArray(json);
                values = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    values[i] = array.optString(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    public static Contact[] getContactArrayFromJsonArray(SharedPreferences prefs, String prefKey) {
        Contact[] values = null;
        String json = prefs.getString(prefKey, null);
        if (json != null) {

            try {
                JSONArray array = new JSONArray(json);
                values = new Contact[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject element = array.getJSONObject(i);
                    // The type must be the exact name of a ContactType constant; an unknown name
                    // throws IllegalArgumentException, which the JSONException handler does not
                    // catch.
                    Contact.ContactType type = Contact.ContactType.valueOf((String)element.get("type"));
                    String name = (String)element.get("name");
                    String label = (String)element.get("label");
                    String value = (String)element.get("value");
                    values[i] = new Contact(type, name, label, value);
                }
            } catch (JSONException e) {
                // A missing key throws JSONException partway through the loop, leaving later slots
                // null while the partly filled array is still returned.
                e.printStackTrace();
            }
        }
        return values;
    }
}
