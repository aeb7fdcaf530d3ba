/*
 * Robolectric tests that drive MainActivity through the welcome screen: creating and editing a
 * profile, logging in with an emailed code, falling back to account creation for an unknown email,
 * and paging the tutorial. Each test starts the activity with startMain, then clicks buttons and
 * types into fields by view id. Replies from the in-memory server that TestSupport exposes come
 * back later, so the tests poll with waitFor for the dialog or fragment they expect. They then
 * check the same facts twice: once in the server's own records and once in the app's prefs.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.misc.TutorialFragment;
import com.lanlalix.ecrumb.app.ride.RideSetupFragment;
import com.lanlalix.ecrumb.app.settings.LoginFragment;
import com.lanlalix.ecrumb.app.settings.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Jobs 2, 3 and 4: the welcome screen's profile, log-in and tutorial, against the server
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the prompt, and only then reads the code, which the server has emailed by then. */
    private static void answerCodePrompt(Callable<String> code) throws Exception {
        waitFor(() -> latestDialogMessage().contains("authorization code we just emailed"));
        // The dialog matched by the wait above is the latest one, and its custom view is the
        // EditText that takes the code.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code.call());
        // The positive button hands the typed code back to the app.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileCreatedFromWelcomeIsTheServersAndCanBeEdited() throws Exception {
        MainActivity activity = startMain().get();
        click(activity, R.id.startButton);
        assertTrue(shown(activity) instanceof ProfileFragment);
        type(activity, R.id.firstNameEditText, "Bo");
        type(activity, R.id.lastNameEditText, "Berg");
        click(activity, R.id.saveButton);
        // The first save carries no email, so the server's createProfile answers 422 and the app
        // shows this error.
        waitFor(() -> latestDialogMessage().equals("There was an error creating your profile."));
        type(activity, R.id.emailEditText, "bo@example.com");
        click(activity, R.id.saveButton);
        waitFor(() -> shown(activity) instanceof RideSetupFragment);
        // A new profile makes the server mail a verify link of the form
        // baseUrl/verify/<ID>/<token>, so the first message to this address holds it.
        assertTrue(server.outboxTo("bo@example.com").get(0).contains(server.baseUrl() + "/verify/"));

        Map<String, Object> profile = server.profileByEmail("bo@example.com");
        // Casting through Number keeps the check valid whether the stored ID is an Integer or a
        // Double.
        assertEquals(((Number) profile.get("ID")).intValue(), prefs().getInt("UserID", -1));
        assertEquals(profile.get("ApiToken"), prefs().getString("ApiToken", null));
        // The server sets a fresh UUID in this response header on each profile answer, and the app
        // must have kept one.
        assertNotNull(prefs().getString("X-ecrumb-deviceid", null));

        // The fragment is put on screen by hand rather than through a button, and idle lets the
        // committed transaction run before its views are read.
        activity.getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(false))
                .addToBackStack(null).commit();
        TestSupport.idle();
        // "Bo" shows the form was filled from the saved profile.
        assertEquals("Bo", ((TextView) activity.findViewById(R.id.firstNameEditText)).getText().toString());
        type(activity, R.id.cityEditText, "Oslo");
        click(activity, R.id.saveButton);
        waitFor(() -> shown(activity) instanceof RideSetupFragment);
        assertEquals("Oslo", server.profileByEmail("bo@example.com").get("City"));
        assertEquals("Oslo", prefs().getString("City", null));
    }

    @Test
    public void loginAsksForTheEmailedCodeAndRefusesAWrongOne() throws Exception {
        int id = TestSupport.createProfile("cy@example.com");
        MainActivity activity = startMain().get();
        click(activity, R.id.loginButton);
        assertTrue(shown(activity) instanceof LoginFragment);
        type(activity, R.id.emailEditText, "cy@example.com");
        click(activity, R.id.loginButton);
        // The server answers a wrong code with 400, which the app must report as incorrect.
        answerCodePrompt(() -> "000000");
        waitFor(() -> latestDialogMessage().contains("incorrect"));

        // Each log-in sent without a code makes the server draw a new one and overwrite the stored
        // code. lastCodeFor must therefore be read only after this second prompt appears, which
        // answerCodePrompt ensures.
        click(activity, R.id.loginButton);
        answerCodePrompt(() -> server.lastCodeFor("cy@example.com"));
        waitFor(() -> shown(activity) instanceof RideSetupFragment);
        // Logging in must store the ID of the profile created earlier, not make a new one.
        assertEquals(id, prefs().getInt("UserID", -1));
    }

    @Test
    public void unknownEmailOffersCreateAccount() throws Exception {
        MainActivity activity = startMain().get();
        click(activity, R.id.loginButton);
        type(activity, R.id.emailEditText, "nobody@example.com");
        click(activity, R.id.loginButton);
        // The server answers 404 for an email it has no profile for.
        waitFor(() -> latestDialogMessage().contains("does not exist"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(shown(activity) instanceof ProfileFragment);
    }

    @Test
    public void tutorialIndicatorFollowsThePage() {
        MainActivity activity = startMain().get();
        click(activity, R.id.tutorialButton);
        assertTrue(shown(activity) instanceof TutorialFragment);
        TextView indicator = (TextView) activity.findViewById(R.id.indicator);
        // The indicator counts pages from 1, so setCurrentItem(2), the third page, must read "3 /
        // 3".
        assertEquals("1 / 3", indicator.getText().toString());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("3 / 3", indicator.getText().toString());
    }
}
