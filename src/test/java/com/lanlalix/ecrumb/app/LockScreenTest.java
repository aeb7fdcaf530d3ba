/*
 * Drives the lock-screen setup reached through drawer row 1. The tests cover picking a contact's
 * number and a relationship, the three-contact limit, the three-line details field, saving the
 * preview image and opening it in the gallery, and the profile row. setUp stores a profile and
 * registers ContactsProvider. openLockScreen stores the emergency contacts before MainActivity
 * starts, because the screen reads them when it is created.
 */
package com.lanlalix.ecrumb.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.lockscreen.LockScreenPreviewFragment;
import com.lanlalix.ecrumb.app.lockscreen.LockScreenTutorialFragment;
import com.lanlalix.ecrumb.app.lockscreen.LockscreenSetupFragment;
import com.lanlalix.ecrumb.app.misc.NavigationDrawerFragment;
import com.lanlalix.ecrumb.app.settings.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 13: the lock-screen card, reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Kept so that tearDown can close the activity a test started.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Reading TestSupport.server initialises TestSupport, so its server exists before the app
        // starts.
        assertNotNull(TestSupport.server);
        ContactsProvider.register();
        // The name shown in the preview is built from these first and last names.
        TestSupport.prefs().edit().putInt("UserID", 5).putString("FirstName", "Jo").putString("LastName", "Rider")
                .putString("City", "Austin").putString("State", "TX").commit();
    }

    @After
    public void tearDown() {
        // Null when a test fails before it opens the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void openLockScreen(Contact... stored) {
        // Called with no arguments, this stores an empty emergency list.
        UserPrefService.setJsonArrayForContactArray(TestSupport.prefs(), "emergencyList", new ArrayList<>(Arrays.asList(stored)));
        controller = TestSupport.startMain();
        activity = controller.get();
        ((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(1);
        TestSupport.idle();
        assertTrue(TestSupport.shown(activity) instanceof LockscreenSetupFragment);
    }

    private static Contact phone(String value) {
        // The name is "P" followed by the number, and the label is Friend.
        return new Contact(Contact.ContactType.phone, "P" + value, "Friend", value);
    }

    private static void clickLatestDialogItem(int index) {
        // Clicks a row of the newest dialog, then idles so that the click's follow-up dialog or
        // list update has run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        TestSupport.idle();
    }

    @Test
    public void pickedContactGetsRelationshipAndThirdHidesAddRow() {
        openLockScreen(phone("1"), phone("2"));
        TestSupport.click(activity, R.id.contactAddLayout);
        // The add row must start a pick activity for a result.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        TestSupport.idle();

        AlertDialog phones = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ContactsProvider.NAME, shadowOf(phones).getTitle().toString());
        // The first row is the mobile number, prefixed with its type; the custom-type number comes
        // after it.
        assertEquals("(mobile) 5551234567", shadowOf(phones).getItems()[0].toString());
        clickLatestDialogItem(0);
        // Read before the click so the label can be compared; the relationship dialog's row 1 is
        // expected to give this entry.
        String relationship = activity.getResources().getStringArray(R.array.relationships)[1];
        clickLatestDialogItem(1);

        ListView list = activity.findViewById(R.id.contactsListView);
        // The two stored contacts plus the picked one make three rows.
        assertEquals(3, list.getAdapter().getCount());
        Contact added = (Contact) list.getAdapter().getItem(2);
        assertEquals(ContactsProvider.NAME, added.name);
        assertEquals(relationship, added.label);
        Contact[] saved = UserPrefService.getContactArrayFromJsonArray(TestSupport.prefs(), "emergencyList");
        assertEquals(3, saved.length);
        // The stored third entry must carry the chosen relationship and the mobile number, not the
        // unlabelled one.
        assertEquals(new Contact(Contact.ContactType.phone, "", relationship, ContactsProvider.PHONE), saved[2]);
        // With three contacts the add row is hidden.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.contactAddLayout).getVisibility());
    }

    @Test
    public void threeStoredContactsHideAddRow() {
        openLockScreen(phone("1"), phone("2"), phone("3"));
        assertEquals(3, ((ListView) activity.findViewById(R.id.contactsListView)).getAdapter().getCount());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.contactAddLayout).getVisibility());
    }

    @Test
    public void detailsRefuseFourthLine() {
        openLockScreen();
        EditText details = activity.findViewById(R.id.detailsTextView);
        details.setText("a\nb");
        // Two lines and a new line break are accepted.
        details.append("\n");
        assertEquals("a\nb\n", details.getText().toString());
        details.setText("a\nb\nc");
        // A break that would start a fourth line is refused and the text stays as it was; the
        // accepted text is also saved to preferences.
        details.append("\n");
        assertEquals("a\nb\nc", details.getText().toString());
        assertEquals("a\nb\nc", TestSupport.prefs().getString("lockScreenMessage", null));
    }

    @Test
    public void previewSavesImageAndTutorialOpensGallery() throws Exception {
        // As on a phone, Pictures lies inside external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        openLockScreen(phone("1"));
        // Next opens the preview, which shows the name stored in setUp.
        TestSupport.click(activity, R.id.nextButton);
        assertTrue(TestSupport.shown(activity) instanceof LockScreenPreviewFragment);
        assertEquals("Jo Rider", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());

        TestSupport.click(activity, R.id.saveButton);
        // The file must sit in the directory UserPrefService reports for lock-screen images.
        File png = new File(UserPrefService.getLockScreenStorageDir(), "lockscreen.png");
        try (FileInputStream in = new FileInputStream(png)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // Only the first four bytes are read and compared with the expected start of the file.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        }
        assertTrue(TestSupport.shown(activity) instanceof LockScreenTutorialFragment);

        TestSupport.click(activity, R.id.galleryButton);
        // The gallery is opened on a content URI from the app's file provider rather than on a
        // file path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.lanlalix.ecrumb.app.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/lockscreen.png"));
    }

    @Test
    public void profileRowOpensProfile() {
        openLockScreen();
        // The profile row opens ProfileFragment.
        TestSupport.click(activity, R.id.profileLayout);
        assertTrue(TestSupport.shown(activity) instanceof ProfileFragment);
    }
}
