/*
 * Binds Contact items to list rows built from the layout given to the constructor, filling in the
 * name, the label and an icon for the type. Each row's delete view gets the shared click listener
 * and its position as a tag, which lets one listener tell rows apart. The two emergency layouts
 * use their own icon and show the contact's value in a phone field, and row_emergency_contact also
 * breaks the label onto lines at its spaces.
 */
package com.lanlalix.ecrumb.app.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;

import java.util.List;

public class ContactsAdapter extends ArrayAdapter<Contact> {

    private int layout;
    private View.OnClickListener mDeleteListener;
    private Boolean isTablet = false;

    /**
     * resourceTxt is the text view ArrayAdapter fills when super.getView reuses a recycled row.
     */
    public ContactsAdapter(Context context, int resource, int resourceTxt, List<Contact> objects, View.OnClickListener mDeleteListener) {
        super(context, resource, resourceTxt, objects);
        this.layout = resource;
        this.mDeleteListener = mDeleteListener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {
            // New rows are inflated with no parent; recycled rows go through ArrayAdapter, which
            // reuses convertView and sets the item's toString text before the fields below
            // overwrite it.
            if (convertView == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layout, null);
            } else {
                v = super.getView(position, convertView, parent);
            }
        } catch (Exception e) {
            EcrumbApp.logException(e);
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layout, null);
        }

        // The layout must contain text1, text2 and icon, or the calls below throw
        // NullPointerException.
        TextView t =  (TextView) v.findViewById(android.R.id.text1);
        TextView label = (TextView) v.findViewById(android.R.id.text2);
        ImageView icon = (ImageView) v.findViewById(android.R.id.icon);

        // Clears only the left padding and keeps the other three sides.
        t.setPadding(0, t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom());

        View del = v.findViewById(R.id.deleteView);
        if (del != null) {
            // The tag is set on every bind because a recycled row still carries the position of
            // the item it showed before.
            del.setTag(new Integer(position));
            del.setOnClickListener(mDeleteListener);
        }


        Contact item = getItem(position);
        if (item != null) {
            t.setText(item.name);
            label.setText(item.label);

            // Email gets the stamp icon, and phone or any other type gets the SMS icon.
            if (item.type == Contact.ContactType.email) {
                icon.setImageResource(R.drawable.stamp_icon);
            } else {
                icon.setImageResource(R.drawable.sms_icon);
            }

            // Emergency layouts replace the icon chosen just above.
            if ((layout == R.layout.row_emergency_contact) || (layout == R.layout.row_emergency_setup)) {
                icon.setImageResource(R.drawable.cadacius_icon);
                TextView p = (TextView) v.findViewById(R.id.phone);
                if(p != null)
                    p.setText(item.value);

                String lblText = label.getText().toString();

                // Only in row_emergency_contact, and every space is replaced, so "Work Mobile"
                // becomes "Work\nMobile".
                if ((layout == R.layout.row_emergency_contact) && (lblText.contains(" "))) {
                    label.setText(lblText.replace(" ", "\n"));

                }
            }
            // Populate the UI with data
        } else {
            t.setText("Name");
            label.setText("label");
            icon.setImageResource(R.drawable.sms_icon);
        }

        return v;
    }

}
