/*
 * Runs a ride from start to finish against TestSupport.server. startRide creates the ride on the
 * server and stores it, then starts MainActivity. It builds by hand the GPSService and
 * CurrentRideActivity that MainActivity asks for, since Robolectric only records such start
 * requests. fix feeds simulated GPS fixes through LocationManager, and fixAndPost waits until the
 * service's post reaches the server. systemFinishes destroys whatever stopped or finished itself,
 * and tearDown closes the rest.
 */
package com.lanlalix.ecrumb.app;

import static com.lanlalix.ecrumb.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanlalix.ecrumb.app.api.AlarmReceiver;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.GPSService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.api.models.NewRideResponseModel;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.EcrumbLocation;
import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.classes.RideStateEnum;
import com.lanlalix.ecrumb.app.gps.filter.MovingAverageSmoothing;
import com.lanlalix.ecrumb.app.gps.filter.PointAverageSmoothing;
import com.lanlalix.ecrumb.app.location.AlertType;
import com.lanlalix.ecrumb.app.misc.StationaryAlertDialogFragment;
import com.lanlalix.ecrumb.app.ride.CurrentRideActivity;
import com.lanlalix.ecrumb.app.ride.PostRideSummaryFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 7 to 11: a ride in progress, reopened on restart, through to its end or expiry. */
@RunWith(RobolectricTestRunner.class)
public class RideInProgressTest {

    private static final String CONTACT = "ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences sp;
    private String token;
    private ActivityController<MainActivity> main;
    private ServiceController<GPSService> service;
    private ActivityController<CurrentRideActivity> ride;
    /**
     * Starts at the current time and moves forward 10 s with each fix.
     */
    private long fixTime = System.currentTimeMillis();
    private double lat = 45.0;

    @Before
    public void setUp() throws Exception {
        assertNotNull(server);
        // Gives any media source a 100 ms length, so media the app plays can be prepared under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        sp = prefs();
    }

    /** A ride created on the server and stored IN_PROGRESS, then the app started again. */
    private void startRide(boolean stationaryWarning) throws Exception {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(new Contact(Contact.ContactType.email, "Ann", "home", CONTACT));
        // A ride of 3600 s for user 1, with the stationary warning as requested; commit writes
        // before the app starts.
        sp.edit().putFloat("initialTimerLength", 3600).putInt("UserID", 1)
                .putBoolean("enableStationaryWarning", stationaryWarning).commit();
        UserPrefService.setJsonArrayForContactArray(sp, "notifyList", contacts);
        Map<String, Object> body = new HashMap<>();
        body.put("UserID", 1);
        body.put("message", "Out for a ride");
        body.put("contacts", contacts);
        body.put("duration", 3600f);
        // Posts the ride through the service API, as NewRideSummaryFragment does, and takes the
        // body of the answer.
        NewRideResponseModel answer = TestSupport.<NewRideResponseModel>call(a -> service().postRide(body, a)).body;
        token = answer.RideToken;
        // Storing the token makes the next start of MainActivity treat the ride as in progress.
        UserPrefService.setRideStateForNewRideWithInitialDuration(sp, token, answer.MapUrl);

        main = startMain();
        // MainActivity must have asked for GPSService, and that same intent is used to create it.
        Intent gps = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), gps.getComponent().getClassName());
        service = Robolectric.buildService(GPSService.class, gps).create();
        // 100 ms lets the start of CurrentRideActivity that MainActivity posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent current = shadowOf(app).getNextStartedActivity();
        assertEquals(CurrentRideActivity.class.getName(), current.getComponent().getClassName());
        // setup runs onResume, which needs the service created above in EcrumbApp; without it the
        // screen would close itself.
        ride = Robolectric.buildActivity(CurrentRideActivity.class, current).setup();
    }

    /** One GPS fix, 10 s after the last; moved metres north of it. */
    private void fix(double moved) {
        fixTime += 10_000;
        // About 111 km per degree of latitude, so 100 m adds about 0.0009 degrees.
        lat += moved / 111_000;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(7.0);
        l.setAccuracy(5);
        l.setTime(fixTime);
        // Keeps elapsed real time in step with the fix time, so consecutive fixes are 10 s apart
        // on both clocks.
        l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private void fixAndPost(double moved) throws Exception {
        // Counted first, so waitFor holds out for a point that is new.
        int before = server.points(token).size();
        fix(moved);
        waitFor(() -> server.points(token).size() > before);
    }

    private int lastAlert() {
        List<Map<String, Object>> points = server.points(token);
        // Alert holds an AlertType ordinal, which the tests compare with ordinal().
        return ((Number) points.get(points.size() - 1).get("Alert")).intValue();
    }

    /** The system's part once the ride is over: the stopped service goes, then the finished screen. */
    private void systemFinishes() {
        // isStoppedBySelf is true once the service has called stopSelf.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        if (ride != null && ride.get().isFinishing()) {
            // The field is cleared before destroying, so tearDown does not destroy the screen
            // twice.
            ActivityController<CurrentRideActivity> finished = ride;
            ride = null;
            finished.pause().stop().destroy();
        }
    }

    @After
    public void tearDown() {
        systemFinishes();
        if (ride != null) ride.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private String distanceShown() {
        return ((TextView) ride.get().findViewById(R.id.distanceTextView)).getText().toString();
    }

    @Test
    public void restartReopensRideInProgress() throws Exception {
        startRide(false);
        // For a stored ride in progress, MainActivity must keep the service running.
        assertFalse(main.get().shouldStopService);
        // The created service must register itself with the application.
        assertSame(service.get(), ((EcrumbApp) app).gpsService);
        assertFalse(ride.get().isFinishing());

        fixAndPost(0);
        fixAndPost(100);
        String distance = distanceShown();
        // Both screens go but the service stays, as in an app restart during a ride.
        ride.pause().stop().destroy();
        main.pause().stop().destroy();
        main = startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new screen must show the distance again without a new fix.
        ride = Robolectric.buildActivity(CurrentRideActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Rules out a pass in which both readings are zero.
        assertNotEquals("0.00 km", distance);
        assertEquals(distance, distanceShown());
    }

    /** The filter follows a rider at 10 m/s: each point falls short of the fix, but not far. */
    @Test
    public void fixesArePostedWithGrowingDistance() throws Exception {
        startRide(false);
        String before = distanceShown();
        fixAndPost(0);
        fixAndPost(100);
        fixAndPost(100);
        fixAndPost(100);
        List<Map<String, Object>> points = server.points(token);
        // The first posted point carries the Start alert.
        assertEquals(AlertType.Start.ordinal(), ((Number) points.get(0).get("Alert")).intValue());
        for (int i = 0; i < points.size(); i++) {
            double d = ((Number) points.get(i).get("distance")).doubleValue();
            // Point i lies at most 0.5 m past 100·i m and less than 20 m short of it; for example,
            // the third point (i=2) must lie above 180 m and at most 200.5 m.
            assertTrue(points.toString(), d <= 100 * i + 0.5 && d > 100 * i - 20);
        }
        assertNotEquals(before, distanceShown());
    }

    /** Still fixes over more than 5 minutes; returns the countdown dialog they raise. */
    private StationaryAlertDialogFragment standStill() throws Exception {
        startRide(true);
        // 32 still fixes 10 s apart span 320 s, which is over five minutes.
        for (int i = 0; i <= 31; i++) {
            fixAndPost(0);
        }
        StationaryAlertDialogFragment dialog = (StationaryAlertDialogFragment)
                ride.get().getFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof StationaryAlertDialogFragment).findFirst().orElse(null);
        assertNotNull("no stationary countdown", dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /** The rider leaves the ride screen and comes back mid-countdown: it counts on, once a second. */
    @Test
    public void stationaryAlertGoesToContactsAfterCountdown() throws Exception {
        StationaryAlertDialogFragment dialog = standStill();
        TextView countdown = (TextView) dialog.getDialog().findViewById(R.id.countdownTextView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int before = Integer.parseInt(countdown.getText().toString());
        // onPause clears the listener and the time loop, so the dialog must keep counting on its
        // own.
        ride.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exactly ten seconds less; if it read 40, it must now read 30.
        assertEquals(before - 10, Integer.parseInt(countdown.getText().toString()));
        // Forty more seconds let the countdown run out; exactly one alert is expected, listing the
        // stored contact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        waitFor(() -> server.alerts(token).size() == 1);
        Map<String, Object> alert = server.alerts(token).get(0);
        assertEquals(CONTACT, ((Map<?, ?>) ((List<?>) alert.get("contacts")).get(0)).get("value"));
        String message = app.getString(R.string.stationary_alert_message);
        // The contact's outbox must receive the stationary alert message text.
        waitFor(() -> server.outboxTo(CONTACT).contains(message));
    }

    @Test
    public void cancelledCountdownSendsNoAlert() throws Exception {
        DialogFragment dialog = standStill();
        dialog.getDialog().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The sleep gives any background post time to reach the server before the test checks that
        // none came.
        Thread.sleep(300);
        idle();
        assertEquals(Collections.emptyList(), server.alerts(token));
    }

    /** The averaging filters: the moving average's newest full window; the point average skips gaps. */
    @Test
    public void averagingFiltersAverageTheirPoints() {
        List<EcrumbLocation> points = new ArrayList<>();
        for (double latitude : new double[]{1, 2, 6}) {
            EcrumbLocation point = new EcrumbLocation(new Location(LocationManager.GPS_PROVIDER));
            point.setLatitude(latitude);
            points.add(point);
        }
        // The average of 1, 2 and 6 is 3.
        assertEquals(3, MovingAverageSmoothing.SmoothListArrayList(points).getLatitude(), 1e-9);
        // With a null placed at the front, the point average skips it and still gives 3.
        points.add(0, null);
        assertEquals(3, PointAverageSmoothing.getAverageLocation(new ArrayList<>(points)).getLatitude(), 1e-9);
    }

    @Test
    public void rideEndWarningShowsToastAndNotification() throws Exception {
        startRide(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set at the ride's end time minus the warning offset.
        assertEquals(sp.getLong("currentRideEndDateTime", 0) - GPSService.RideEndWarningMilliSeconds,
                alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // The test calls the receiver directly, as the alarm would when it fires.
        new AlarmReceiver().onReceive(app, fired);
        assertEquals(app.getString(R.string.ride_end_warning), ShadowToast.getTextOfLatestToast());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's action is the one used later to open CurrentRideActivity after the
        // ride.
        assertEquals("com.lanlalix.ecrumb.app.rideEndWarningNotification",
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void rideExpiresAtItsEndTime() throws Exception {
        startRide(false);
        // An end time one second in the past makes the next fix expire the ride.
        sp.edit().putLong("currentRideEndDateTime", System.currentTimeMillis() - 1000).commit();
        fixAndPost(0);
        assertEquals(RideStateEnum.EXPIRED, UserPrefService.getRideState(sp));
        assertEquals(AlertType.Expired.ordinal(), lastAlert());
        // The screen finishes through rideExpired.
        assertTrue(ride.get().isFinishing());
    }

    /** With tracking off, End posts the final point alone; the stale end warning then closes. */
    @Test
    public void endedRideShowsSummaryThenSetUp() throws Exception {
        UserPrefService.setTrackingEnabled(sp, false);
        startRide(false);
        // With tracking off these fixes are not posted, which is why exactly one point is expected
        // after End.
        fix(0);
        fix(100);
        click(ride.get(), R.id.endButton);
        waitFor(() -> !server.points(token).isEmpty());
        assertEquals(RideStateEnum.ENDED, UserPrefService.getRideState(sp));
        assertEquals(1, server.points(token).size());
        assertEquals(AlertType.StoppedByUser.ordinal(), lastAlert());
        assertTrue(ride.get().isFinishing());
        systemFinishes();
        Intent warning = new Intent("com.lanlalix.ecrumb.app.rideEndWarningNotification");
        // Once the service is gone, the warning opens a screen that closes itself at once in
        // onResume.
        assertTrue(Robolectric.buildActivity(CurrentRideActivity.class, warning).setup().get().isFinishing());

        // Pausing and resuming makes MainActivity read the ended state and show the summary.
        main.pause().resume();
        idle();
        assertTrue(shown(main.get()) instanceof PostRideSummaryFragment);
        String duration = ((TextView) main.get().findViewById(R.id.durationTextView)).getText().toString();
        assertTrue(duration, duration.matches("Duration: \\d\\d:\\d\\d:\\d\\d"));
        // Done resets the ride state and returns to ride set-up.
        click(main.get(), R.id.doneButton);
        assertEquals(RideStateEnum.NOT_STARTED, UserPrefService.getRideState(sp));
        assertTrue(shown(main.get()) instanceof RideSetupFragment);
    }
}
