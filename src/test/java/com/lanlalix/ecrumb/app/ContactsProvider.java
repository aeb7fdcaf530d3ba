/*
 * Answers the app's contact queries under the com.android.contacts authority with fixed
 * MatrixCursor rows, once register has installed it. query picks phone rows, an email row or a
 * single data row by URI path, and returns an empty cursor when the first selection argument names
 * another contact id. Inserts, deletes and updates change nothing.
 */
package com.lanlalix.ecrumb.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

/**
 * The phone's contacts (a host part) as the app's queries see them: one contact, id "7", "Ann Lee",
 * with a mobile number, a custom-type number without a label, and a home email.
 */
public class ContactsProvider extends ContentProvider {

    /**
     * ID matches the last path segment of the contact URI that LockScreenTest returns from the
     * picker.
     */
    public static final String ID = "7", NAME = "Ann Lee", PHONE = "5551234567", UNLABELLED = "5559876543", EMAIL = "ann@example.com";

    public static void register() {
        // Must run before the app queries contacts; each test registers the provider again.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The same five columns for every URI: DATA1 holds the number or address, DATA2 the type
        // and DATA3 the label.
        String[] columns = {Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1, Data.DATA2, Data.DATA3};
        MatrixCursor cursor = new MatrixCursor(columns);
        // Only the first selection argument is compared. A query without arguments gets the rows,
        // and one naming any other id gets no rows.
        if (args != null && args.length > 0 && !ID.equals(args[0])) {
            return cursor;
        }
        String path = uri.getPath();
        // Matched on the path alone, so query parameters and the projection make no difference.
        if (path.equals(Phone.CONTENT_URI.getPath())) {
            cursor.addRow(new Object[]{ID, NAME, PHONE, Phone.TYPE_MOBILE, null});
            // A custom type with a null label, which lets the app's handling of an unlabelled
            // number be exercised.
            cursor.addRow(new Object[]{ID, NAME, UNLABELLED, Phone.TYPE_CUSTOM, null});
        } else if (path.equals(Email.CONTENT_URI.getPath())) {
            cursor.addRow(new Object[]{ID, NAME, EMAIL, Email.TYPE_HOME, null});
        } else if (path.equals(Data.CONTENT_URI.getPath())) {
            // The generic data URI yields a single row holding only the id and the name.
            cursor.addRow(new Object[]{ID, NAME, null, null, null});
        }
        // Any other path gets an empty cursor.
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
