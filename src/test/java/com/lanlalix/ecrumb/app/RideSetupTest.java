/*
 * Drives MainActivity's ride set-up screen under Robolectric, then checks what it writes to shared
 * preferences and what reaches the local test server. Each test may seed a ready ride with
 * storeReadyRide, launches the activity with startMain, and acts through clicks and dialogs using
 * the TestSupport helpers. Tests that need control over network answers swap the app's
 * EcrumbService with TestSupport.useService. One swap points at an endpoint with no server; the
 * other queues Retrofit callbacks in a list so the test decides when each answer arrives. The
 * assertions then read back the preferences, the shown fragment, the latest dialog and the
 * server's stored rides and outboxes.
 */
package com.lanlalix.ecrumb.app;

import static com.lanlalix.ecrumb.app.TestSupport.click;
import static com.lanlalix.ecrumb.app.TestSupport.latestDialogMessage;
import static com.lanlalix.ecrumb.app.TestSupport.prefs;
import static com.lanlalix.ecrumb.app.TestSupport.server;
import static com.lanlalix.ecrumb.app.TestSupport.shown;
import static com.lanlalix.ecrumb.app.TestSupport.startMain;
import static com.lanlalix.ecrumb.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanlalix.ecrumb.app.api.EcrumbService;
import com.lanlalix.ecrumb.app.api.GPSService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.misc.MessageFragment;
import com.lanlalix.ecrumb.app.misc.NavigationDrawerFragment;
import com.lanlalix.ecrumb.app.ride.CurrentRideActivity;
import com.lanlalix.ecrumb.app.ride.NewRideSummaryFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RestAdapter;

/**
 * Jobs 5, 6 and 12: setting up a ride, starting it against the server replacement, and the email
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class RideSetupTest {

    /**
     * Quick messages from the app's string array. Tests compare on-screen and server text with
     * these entries by index, so the array must hold at least three entries because index 2 is
     * picked.
     */
    private static final String[] MESSAGES = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.quick_messages);

    /**
     * Gives every test a stored UserID. The email-check tests overwrite it with an id created on
     * the server.
     */
    @Before
    public void storeProfile() {
        prefs().edit().putInt("UserID", 4).commit();
    }

    /**
     * Adds a contact by the manual-entry path: the add row opens a choice dialog, item 1 opens the
     * value prompt, and the positive button submits it. The final idle runs the queued main-looper
     * work so the list and preferences are updated before the caller asserts.
     */
    private static void addContactByHand(MainActivity activity, String value) {
        click(activity, R.id.contactAddLayout);
        // Item 0 of this same dialog is the contact-picker path used in
        // pickedNumberWithoutLabelIsSavedAsCustom.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(entry).getView().findViewById(R.id.contactValuePrompt)).setText(value);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Seeds everything Next checks, so a test can go straight to the summary. With no arguments
     * the notify list is stored empty.
     */
    private static void storeReadyRide(Contact... contacts) {
        // A length of 600 shows as "00:10:00" on the summary, i.e. ten minutes. The message index
        // 1 is the one later sent to contacts.
        prefs().edit().putFloat("initialTimerLength", 600).putInt("selectedMessage", 1).commit();
        UserPrefService.setJsonArrayForStringArray(prefs(), "messageList", new ArrayList<>(Arrays.asList(MESSAGES)));
        UserPrefService.setJsonArrayForContactArray(prefs(), "notifyList", new ArrayList<>(Arrays.asList(contacts)));
    }

    @Test
    public void nextIsStoppedUntilDurationMessageAndAContactAreSet() {
        // No ride is seeded, so each Next press shows a dialog naming the first missing item:
        // length, then message, then contact.
        MainActivity activity = startMain().get();
        click(activity, R.id.nextButton);
        assertTrue(latestDialogMessage().contains("set a length"));

        click(activity, R.id.timeLayout);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 hour 30 minutes, displayed as "01:30".
        picker.updateTime(1, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.timeTextView)).getText().toString());
        click(activity, R.id.nextButton);
        assertTrue(latestDialogMessage().contains("set the message"));

        click(activity, R.id.quickMessageLayout);
        MessageFragment messages = shown(activity);
        ((ListView) messages.getView()).performItemClick(null, 2, 2);
        TestSupport.idle();
        assertEquals(MESSAGES[2], ((TextView) activity.findViewById(R.id.quickMessageTextView)).getText().toString());

        // Toggling the stationary switch does not satisfy the contact requirement; Next still
        // stops on contacts.
        click(activity, R.id.stationarySwitch);
        click(activity, R.id.nextButton);
        assertTrue(latestDialogMessage().contains("at least one contact"));

        addContactByHand(activity, "5551234567");
        click(activity, R.id.nextButton);
        // With length, message and one contact set, Next replaces the container fragment with the
        // summary.
        assertTrue(shown(activity) instanceof NewRideSummaryFragment);
    }

    @Test
    public void contactsEnteredByHandAreListedSavedAndDeletedUpToFive() {
        Contact stored = new Contact(Contact.ContactType.phone, "Al", "mobile", "5550000000");
        // Four equal contacts are all kept, which is why one more manual entry brings the list to
        // five.
        storeReadyRide(stored, stored, stored, stored);
        MainActivity activity = startMain().get();
        // The typed value contains "@" and is saved with type email at index 4.
        addContactByHand(activity, "ann@example.com");

        ListView list = (ListView) activity.findViewById(R.id.contactsListView);
        assertEquals(5, list.getAdapter().getCount());
        // At five contacts the add row is hidden; deleting one makes it visible again.
        assertEquals(View.GONE, activity.findViewById(R.id.contactAddLayout).getVisibility());
        Contact[] saved = UserPrefService.getContactArrayFromJsonArray(prefs(), "notifyList");
        assertEquals(Contact.ContactType.email, saved[4].type);
        assertEquals("ann@example.com", saved[4].value);

        // Builds the row view for position 4 straight from the adapter and clicks its delete view.
        // The removal reaches both the adapter and the stored notify list.
        list.getAdapter().getView(4, null, list).findViewById(R.id.deleteView).performClick();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(4, UserPrefService.getContactArrayFromJsonArray(prefs(), "notifyList").length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contactAddLayout).getVisibility());
    }

    /** A picked number of a custom type without a label is saved as "custom" and read back. */
    @Test
    public void pickedNumberWithoutLabelIsSavedAsCustom() {
        // Registers a contacts content provider so the URI returned by the pick below can be
        // resolved.
        ContactsProvider.register();
        storeReadyRide();
        MainActivity activity = startMain().get();
        click(activity, R.id.contactAddLayout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The picker activity is never run. The test hands the activity a result whose data URI
        // ends in ContactsProvider.ID.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + ContactsProvider.ID)));
        TestSupport.idle();
        // Chooses item 2 of the dialog shown for the picked contact.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.idle();

        Contact[] saved = UserPrefService.getContactArrayFromJsonArray(prefs(), "notifyList");
        assertEquals(new Contact(Contact.ContactType.phone, "", "custom", ContactsProvider.UNLABELLED), saved[0]);
        // The label takes part in equality: the same contact with a null label does not match what
        // was saved.
        assertFalse(saved[0].equals(new Contact(Contact.ContactType.phone, "", null, ContactsProvider.UNLABELLED)));
    }

    @Test
    public void trackingAndStationarySwitchesNeverBothTurnOff() {
        MainActivity activity = startMain().get();
        // Tracking starts on and stationary off. Turning either one off turns the other on, and
        // both states are written to preferences at once.
        Switch tracking = (Switch) activity.findViewById(R.id.trackingSwitch);
        Switch stationary = (Switch) activity.findViewById(R.id.stationarySwitch);
        assertTrue(tracking.isChecked());
        assertFalse(stationary.isChecked());

        tracking.performClick();
        assertTrue(stationary.isChecked());
        assertFalse(UserPrefService.isTrackingEnabled(prefs()));
        assertTrue(prefs().getBoolean("enableStationaryWarning", false));

        stationary.performClick();
        assertTrue(tracking.isChecked());
        assertTrue(UserPrefService.isTrackingEnabled(prefs()));
        assertFalse(prefs().getBoolean("enableStationaryWarning", true));
    }

    @Test
    public void startedRideIsHeldByTheServerAndOpensTheRideScreen() throws Exception {
        // A single email contact. Starting the ride should send the selected message, index 1, to
        // it.
        storeReadyRide(new Contact(Contact.ContactType.email, "Ann Lee", "home", "ann@example.com"));
        MainActivity activity = startMain().get();
        click(activity, R.id.nextButton);
        assertEquals("00:10:00", ((TextView) activity.findViewById(R.id.durationTextView)).getText().toString());
        activity.findViewById(R.id.startButton).performClick();
        // Back on ride set-up, which reopens the ride: GPSService first, the ride screen 100 ms on.
        // One task at a time, so the test plays the system's part before the 100 ms are up.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
            // An idle looper means the server's answer has not yet been posted from Retrofit's
            // thread, so the loop waits briefly instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // When the service start appears, the ride is in progress and set-up is still the shown
        // fragment.
        assertTrue(UserPrefService.isRideStateInProgress(prefs()));
        assertTrue(shown(activity) instanceof RideSetupFragment);

        String token = UserPrefService.getRideToken(prefs());
        // The server holds the ride under the token stored in preferences, with the selected
        // message, and the contact's outbox holds exactly that one message.
        assertEquals(MESSAGES[1], server.ride(token).get("message"));
        assertEquals(Arrays.asList(MESSAGES[1]), server.outboxTo("ann@example.com"));
        assertFalse(activity.shouldStopService);

        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates GPSService from the captured intent, as the system would. Idling 200 ms then
        // passes the 100 ms delay, so the CurrentRideActivity start is recorded.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, serviceIntent).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(CurrentRideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void networkErrorShowsItsMessage() throws Exception {
        // Points the service at port 1 on the local host, so the start request fails with a
        // network error. The ride must then stay not in progress.
        TestSupport.useService(new RestAdapter.Builder().setEndpoint("http://127.0.0.1:1").build().create(EcrumbService.class));

        storeReadyRide(new Contact(Contact.ContactType.phone, "Al", "mobile", "5550000000"));
        MainActivity activity = startMain().get();
        click(activity, R.id.nextButton);
        click(activity, R.id.startButton);
        waitFor(() -> latestDialogMessage().contains("started. Could not contact"));
        assertFalse(UserPrefService.isRideStateInProgress(prefs()));
    }

    @Test
    public void unverifiedEmailOffersToSendTheVerificationEmail() throws Exception {
        // A real profile lets the verified check query the server. With ShouldCheckVerified true,
        // startMain runs that check.
        int id = TestSupport.createProfile("dee@example.com");
        prefs().edit().putInt("UserID", id).putBoolean("ShouldCheckVerified", true).commit();
        startMain();
        waitFor(() -> latestDialogMessage().contains("not verified"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the offer raises this address's outbox to two; the second message, index 1,
        // must carry a /verify/ link on the server's base URL.
        waitFor(() -> server.outboxTo("dee@example.com").size() == 2);
        assertTrue(server.outboxTo("dee@example.com").get(1).contains(server.baseUrl() + "/verify/"));
        assertFalse(prefs().getBoolean("ShouldCheckVerified", true));
    }

    /** The email check's answers can come after the rider has left ride set-up: they show nothing. */
    @Test
    public void emailCheckAnsweredAfterLeavingSetUp() throws Exception {
        int id = TestSupport.createProfile("eve@example.com");
        List<Runnable> answers = new ArrayList<>();
        // Runnable::run makes requests on the calling thread, while answers::add holds each
        // callback. Every answers.remove(0).run() then delivers one answer at the moment the test
        // picks.
        TestSupport.useService(new RestAdapter.Builder().setEndpoint(server.baseUrl())
                .setExecutors(Runnable::run, answers::add).build().create(EcrumbService.class));
        prefs().edit().putInt("UserID", id).putBoolean("ShouldCheckVerified", true).commit();
        MainActivity activity = startMain().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Drawer item 2 leaves ride set-up before the check's answer is delivered, so no dialog
        // appears.
        drawer.selectItem(2);
        TestSupport.idle();
        answers.remove(0).run();
        assertEquals("", latestDialogMessage());

        // Sets the flag again so that returning to set-up with item 0 starts another check.
        prefs().edit().putBoolean("ShouldCheckVerified", true).commit();
        drawer.selectItem(0);
        TestSupport.idle();
        answers.remove(0).run();
        assertTrue(latestDialogMessage().contains("not verified"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaves set-up again before the answer to the accepted offer arrives. The latest dialog
        // stays the earlier "not verified" one, and the outbox shows one verification email sent.
        drawer.selectItem(2);
        TestSupport.idle();
        answers.remove(0).run();
        assertTrue(latestDialogMessage().contains("not verified"));
        assertEquals(2, server.outboxTo("eve@example.com").size());
    }
}
