/*
 * Builds the preview from stored profile values: the name, the lock-screen message and the
 * emergency contacts. Save renders the card offscreen at the full display size, writes it as
 * lockscreen.png in the lock-screen storage directory, stores that path under
 * Constants.LockScreenImage and pushes LockScreenTutorialFragment onto the back stack. A failed
 * write shows an error and stays here, leaving any earlier stored path untouched.
 */
package com.lanlalix.ecrumb.app.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.Constants;
import com.lanlalix.ecrumb.app.classes.ContactsAdapter;
import com.lanlalix.ecrumb.app.misc.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The lock-screen card as it will look. Save draws it at the display's size into a PNG and goes on
 * to the tutorial.
 */
public class LockScreenPreviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept from onCreateView so that onClick can render it.
     */
    private View cardView;

    public static LockScreenPreviewFragment newInstance() {
        return new LockScreenPreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("LockScreenPreviewFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_lockscreen_preview, container, false);
        SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        // Missing names read as empty strings, so with neither stored the text is a single space.
        cardView = view.findViewById(R.id.cardLayout);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(sp.getString("FirstName", "") + " " + sp.getString("LastName", ""));
        ((TextView) view.findViewById(R.id.detailsTextView)).setText(sp.getString("lockScreenMessage", null));

        Contact[] contacts = UserPrefService.getContactArrayFromJsonArray(sp, "emergencyList");
        // No stored list becomes an empty list, so the adapter always gets a list.
        ArrayList<Contact> contactList = contacts == null ? new ArrayList<Contact>() : new ArrayList<>(Arrays.asList(contacts));
        ((ListView) view.findViewById(R.id.contactsListView)).setAdapter(new ContactsAdapter(getActivity(),
                R.layout.row_emergency_contact, android.R.id.text1, contactList, null));

        view.findViewById(R.id.saveButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A 1080 × 1920 display gives a 1080 × 1920 ARGB_8888 bitmap of 1080 × 1920 × 4 =
        // 8,294,400 bytes.
        Point size = UserPrefService.getDisplaySize(getActivity());
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        // EXACTLY specs force the card to the full display size, whatever its size on screen, so
        // the image fills the lock screen.
        cardView.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY));
        cardView.layout(0, 0, size.x, size.y);
        cardView.draw(new Canvas(bitmap));
        // Lets the on-screen card lay itself out again at its normal size after the forced layout.
        cardView.requestLayout();

        File dir = UserPrefService.getLockScreenStorageDir();
        // If the directory cannot be made, opening the stream below throws, and that is caught
        // below.
        dir.mkdirs();
        File file = new File(dir, "lockscreen.png");
        // try-with-resources closes the stream even when writing fails; PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            EcrumbApp.logException(e);
            showError("Your lock screen image could not be saved: " + e.getMessage());
            return;
        }
        // The path is stored only after a successful write, so the tutorial opens a complete file.
        getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS)
                .edit().putString(Constants.LockScreenImage, file.getAbsolutePath()).apply();

        // On the back stack so that Back returns to this preview, playing the reverse slide.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right)
                .replace(R.id.container, LockScreenTutorialFragment.newInstance())
                .addToBackStack("lockScreenTutorial")
                .commit();
    }
}
