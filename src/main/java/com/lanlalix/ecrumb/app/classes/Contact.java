/*
 * A phone or email contact with a name, label and value, which can be turned into a readable line
 * or a JSON string. Equality compares value, label and type, and ignores the name.
 */
package com.lanlalix.ecrumb.app.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    public enum ContactType { phone, email };
    public ContactType type;
    public String name;
    public String label;
    public String value;

    public Contact(ContactType type, String name, String label, String value) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.value = value;
    }

    public ContactType getType() {
        return this.type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    /**
     * Maps the type to "email" or "phone"; a null type throws NullPointerException at the switch
     * instead of reaching the default.
     */
    public String getTypeString() {
        String result = "unknown";

        switch (this.type) {
            case email:
                result = "email";
                break;
            case phone:
                result = "phone";
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        return this.getTypeString() + ": " + this.name + " (" + this.label + ") " + this.value;
    }

    /**
     * Builds a JSON object with name, type, label and value; if put throws, it returns an empty
     * string instead.
     */
    public String toJSON() {
        String returnVal = "";
        JSONObject contact = new JSONObject();
        try {
            contact.put("name", this.name);
            contact.put("type", this.type);
            contact.put("label", this.label);
            contact.put("value",this.value);
            returnVal = contact.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnVal;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if ((o == null) || !(o instanceof Contact))
        {
        }
        else
        {
            Contact otherContact = (Contact)o;
            if (this.value != null && this.label != null && this.type != null)
            {
                if (this.value.equals(otherContact.value) &&
                        this.label.equals(otherContact.label) &&
                        this.type == otherContact.type)
                {
                    result = true;
                }
            }
        }
        return result;
    }
}
