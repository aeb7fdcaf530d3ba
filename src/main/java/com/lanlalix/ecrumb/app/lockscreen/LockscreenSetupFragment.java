/*
 * Lets the user keep up to three emergency phone contacts and a short details message, then move
 * on to a lock screen preview. Both are stored in the shared preferences file. Adding a contact is
 * a chain of steps. The system contact picker returns a contact URI. The name and phone numbers
 * are read from the contacts provider. The user picks one number in a dialog and then a
 * relationship in a second dialog. Only then is the contact added and saved. contactList and the
 * adapter's cloned list change together, and the whole list is rewritten after each add or delete.
 * The details text is saved on IME back, on next, and when the line filter rejects a line break.
 */
package com.lanlalix.ecrumb.app.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.ContactsAdapter;
import com.lanlalix.ecrumb.app.classes.EditTextBackEvent;
import com.lanlalix.ecrumb.app.classes.Utils;
import com.lanlalix.ecrumb.app.misc.BaseFragment;
import com.lanlalix.ecrumb.app.settings.ProfileFragment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The first fragment in the Lock Screen flow.
 * User provides a list of (up to 3) emergency contacts, and an optional detail lockscreen message.
 *
 */
public class LockscreenSetupFragment extends BaseFragment implements View.OnClickListener {

  /**
   * The only request code onActivityResult dispatches on. The picker result comes back with this
   * value.
   */
  private static final int CONTACT_PICKER_RESULT = 1001;
  private static final String mAppTag = "ecrumb.LockscreenSetupFragment";
  private static final int IMAGE_PICKER_RESULT = 1005;
  private static final int IMAGE_SAVE_RESULT = 1009;
  private static final int IMAGE_SAVE_ERROR = 1011;
  
  private ListView contactsListView;

  /**
   * Candidate numbers for the contact just picked. The number dialog's which position indexes
   * straight into this list.
   */
  private ArrayList<Contact> tempContactChoiceList = null;
  /**
   * The contact chosen in the number dialog, held until the relationship dialog gives it a label.
   */
  private Contact tempRelationshipContact = null;

  /**
   * The working copy of the saved emergency contacts. populateProfile rebuilds it from preferences
   * and saveContactList writes it back whole. The adapter holds a separate clone, so every change
   * has to be made to both.
   */
  private ArrayList<Contact> contactList;

  public LockscreenSetupFragment() {
    // Not null from construction on. populateProfile replaces it on every resume.
    contactList = new ArrayList<>();
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of this fragment.
   */
  public static LockscreenSetupFragment newInstance() {
    LockscreenSetupFragment fragment = new LockscreenSetupFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  /**
   * Handles response from dialog showing possible relationships for the chosen contact.
   */
  private DialogInterface.OnClickListener relationshipChoiceListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
      try {
        // This is the same array the relationship dialog was built from, so which indexes it
        // directly. For example, which 2 picks the third relationship.
        String[] choices = getActivity().getResources().getStringArray(R.array.relationships);

        String relationship = choices[which];

        Contact contact = tempRelationshipContact;
        // Replaces the phone-type label (such as mobile) with the relationship before the
        // duplicate check. That check relies on Contact's equality.
        contact.label = relationship;

        
        // Check to see if contact already exists
        if (contactList.contains(contact)) {
          Toast.makeText(getActivity(), "Already added!", Toast.LENGTH_SHORT).show();
        }
        else {
          // The contact goes into contactList and into the adapter's own list. The list view is
          // then resized to the new row count.
          contactList.add(contact);
          ((ContactsAdapter)contactsListView.getAdapter()).add(contact);
          Utils.setListViewHeightBasedOnChildren(contactsListView);
          // Reaching three contacts hides the add row. This is what keeps the limit, and
          // contactDeleteListener shows the row again below three.
          if (contactList.size() >= 3)
            getActivity().findViewById(R.id.contactAddLayout).setVisibility(View.GONE);
          saveContactList();
        }

      } catch (final Exception e) {
        // Any exception while adding is logged, and the contact is not saved.
        EcrumbApp.logException(e);
      }
    }
  };

  /**
   * Handles response from dialog showing possible phone numbers from contact selection intent.
   */
  private DialogInterface.OnClickListener contactChoiceListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {

      // which is a row of the array built from tempContactChoiceList in the same order.
      Contact contact = tempContactChoiceList.get(which);
      // Check to see if contact already exists
      if (contactList.contains(contact)) {
        Toast.makeText(getActivity(), "Already added!", Toast.LENGTH_SHORT).show();
      }
      else {
        // Kept for relationshipChoiceListener, which completes the add once a relationship is
        // picked.
        tempRelationshipContact = contact;
        if (contact != null && contact.name != null) {
          showContactRelationshipChooser(contact.name);
        }
        else {
          AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
          .setTitle("Error!")
          .setMessage("Your contact didn't have a name...\nDon't know how that happens but please retry!");
          AlertDialog a = b.create();
          a.show();
        }
      }

    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Leaves a breadcrumb in the crash log.
    Crashlytics.getInstance().core.log("LockScreenSetupFragment onCreateView");

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_lockscreen_setup, container, false);

    View contactsLayout = rootView.findViewById(R.id.profileLayout);
    contactsLayout.setOnClickListener(this);

    rootView.findViewById(R.id.contactAddLayout).setOnClickListener(this);
    rootView.findViewById(R.id.emergencyDetailsInfoButton).setOnClickListener(this);
    rootView.findViewById(R.id.nextButton).setOnClickListener(this);

    // Key listener for emergency details text entry
    EditTextBackEvent details = ((EditTextBackEvent)rootView.findViewById(R.id.detailsTextView));
    // Closing the keyboard with the back key saves the details text.
    details.setOnEditTextImeBackListener(backListener);

    ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

    // setFilters replaces the whole array, so any filters already on the view are kept and the
    // line filter is appended after them.
    InputFilter[] oldFilters = details.getFilters();
    if(oldFilters != null) {
      Collections.addAll(filters, oldFilters);
    }
    filters.add(multilineLimitFilter);
    
    details.setFilters(filters.toArray(new InputFilter[filters.size()]));
    
    // The adapter is attached later, in populateProfile, which runs from onResume.
    contactsListView = (ListView) rootView.findViewById(R.id.contactsListView);
 
    return rootView;
  }

  @Override
  public void onResume() {   
    super.onResume();
    
    // Show title from resource based on class name
    String resname = "title_"+getClass().getSimpleName();
    // getIdentifier returns 0 when no string resource named title_LockscreenSetupFragment exists,
    // and then the app name is shown.
    int resid = getResources().getIdentifier(resname, "string", this.getActivity().getPackageName()); 
    if (resid != 0) {
      this.getActivity().getActionBar().setTitle(resid);
    }
    else {
      this.getActivity().getActionBar().setTitle(R.string.app_name);
    }
    
    // Runs on every resume. Returning from the profile or preview screen therefore reloads the
    // contacts and details from preferences.
    populateProfile();
    
    // Keeps the keyboard closed when the screen appears, even though the details field can take
    // focus.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
  }
  

  
  /**
   * Callback from clicking one of the fragment's buttons.
   *
   * @param view
   *          associated with the onclick event.
   */
  @Override
  public void onClick(View view) {
    
    try {
      // getResourceEntryName throws for an id with no resource name. Only the logging is skipped,
      // and the click is still dispatched.
      EcrumbApp.logEvent("ViewClicked", this.getClass().getName()+" "+this.getResources().getResourceEntryName(view.getId()),view.getId());
    }
    catch (android.content.res.Resources.NotFoundException snfe) {
      // View has no resource name; skip logging
    }

    switch (view.getId()) {
    
    case R.id.profileLayout:
      showProfileFragment(view);
      break;
      
    case R.id.contactAddLayout:
      launchContactPicker(view);
      break;

    case R.id.emergencyDetailsInfoButton:
      showInfoForView(view);
      break;

    case R.id.nextButton:
      nextButtonClicked();
      break;
      
    default:
      break;
    }

  }

  private void showProfileFragment(View sender) {

    Fragment profileFragment = ProfileFragment.newInstance(false);

    // Setup animation and add fragment to container
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    // Enter and exit animators, then the reverse pair used when the back stack pops.
    ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
    ft.replace(R.id.container, profileFragment);
    // The back stack entry lets back return to this screen, where onResume repopulates it.
    ft.addToBackStack("showProfile");
    ft.commit();
  }

  private void showInfoForView(View view) {
    String title = null;
    String message = null;
    
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    switch (view.getId()) {
    case R.id.emergencyDetailsInfoButton:
      title = "Emergency Details";
      message = "Use this space to list important medical information. EXAMPLES: NKA ('No Known Allergies'), NO MED HX ('No Medical History'), Penicillin Allergy, Diabetic Type 2, Bypass 1999, Date of Birth (DOB 6/2/73)";
      break;
      
    default:
      break;
    
    }

    // Only emergencyDetailsInfoButton sets a title and message. Any other view shows no dialog.
    if (title != null && message != null && message.length() > 0) {
      builder.setTitle(title)
      .setMessage(message);
      builder.setNeutralButton("OK", null);

      AlertDialog d = builder.create();
      d.show();
    }
  }

  void nextButtonClicked() {

    // Saved before the replace, because the view holding the text goes away with this fragment's
    // layout.
    saveDetailsText();
    
    // Setup animation and add fragment to container
    Fragment previewFragment = LockScreenPreviewFragment.newInstance();
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
    ft.replace(R.id.container, previewFragment);
    ft.addToBackStack("preview");
    ft.commit();
  }

  void populateProfile() {
    // MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process changed it.
    // Every read and write here uses this same file name.
    SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
    String firstName = sp.getString("FirstName", null);
    String lastName = sp.getString("LastName", null);
    String city = sp.getString("City", null);
    String state = sp.getString("State", null);
    // Name and location are filled only when both names are saved. Otherwise the views keep their
    // layout text.
    if (firstName != null && lastName != null) {
      TextView name = (TextView) getActivity().findViewById(R.id.profileNameTextView);
      name.setText( firstName +" " +lastName);

      TextView location = (TextView) getActivity().findViewById(R.id.profileLocationTextView);
      // A state that is empty or equals the literal "State" counts as unset, so only the city is
      // shown. A null city shows as empty text.
      if (state != null && !state.isEmpty() && !state.equals("State")) {
        location.setText(city+", "+state);
      }
      else 
        location.setText(city);
    }

    // Put contacts in the list view
    contactList = new ArrayList<>();

    // Null when no list has been saved yet. In that case contactList stays empty.
    Contact[] savedContacts = UserPrefService.getContactArrayFromJsonArray(sp, "emergencyList");
    if (savedContacts != null) {
      Collections.addAll(contactList, savedContacts);
    }
    
    // Hides the add row when three or more contacts are already saved.
    if (contactList.size() >= 3) {
      getView().findViewById(R.id.contactAddLayout).setVisibility(View.GONE);
    }

    // The adapter gets a clone. It and contactList are separate lists that share the same Contact
    // objects.
    contactsListView.setAdapter(new ContactsAdapter(getActivity(), R.layout.row_emergency_setup,
        android.R.id.text1, (ArrayList<Contact>)contactList.clone(), contactDeleteListener));

    // Recomputes the list view's height from its rows after each data change.
    Utils.setListViewHeightBasedOnChildren(contactsListView);

    // A missing message leaves the field as it is. An empty saved string clears it.
    String details = sp.getString("lockScreenMessage", null);
    if (details != null) {
      TextView detailsTextView = (TextView) getActivity().findViewById(R.id.detailsTextView);
      detailsTextView.setText(details);
    }
  }

  private void launchContactPicker(View view) {
    // Show contact picker screen and get the selected contact back
    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
    // The result arrives in onActivityResult with CONTACT_PICKER_RESULT.
    startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
  }

  /**
   * Handles return from activity initiated with startActivityForResult(). Dispatches to the
   * appropriate handler based on the request code in the result.
   * 
   * @param reqCode the code passed to startActivityForResult()
   * @param result code indicating whether the called activity was successful
   */
  @Override
  public void onActivityResult(final int reqCode, final int result, final Intent data) {

    // A cancelled picker only logs a warning, and the flow ends.
    if (result == Activity.RESULT_OK) {
      switch (reqCode) {
      case CONTACT_PICKER_RESULT:
        // On RESULT_OK the returned intent's data URI is used as the picked contact.
        handlePickedContact(Uri.parse(data.getData().toString()));
        break;
      default:
        break;
      }
    }
    else {
      Log.w(mAppTag, "Warning: activity result not ok");
    }
  }

  private void handlePickedContact(final Uri resultUri) {
    // The URI's last segment is taken as the contact id. It is the selection argument for both
    // provider queries.
    String contactId = resultUri.getLastPathSegment();

    // Stays empty if no data row matches the id.
    String name = "";
    
    ArrayList<Contact> temp = new ArrayList<Contact>();

    // Find contact's name
    Cursor nameCursor = getActivity().getContentResolver().query(
        ContactsContract.Data.CONTENT_URI, null, 
        ContactsContract.Data.CONTACT_ID+"=?", new String[]{contactId}, null);

    // Only the first matching data row is read for the display name.
    if (nameCursor.moveToFirst()) {
      int indexNumber = nameCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
      name = nameCursor.getString(indexNumber);
    }
    nameCursor.close();

    // Process possible phone numbers
    Cursor phoneCursor = getActivity().getContentResolver().query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?", new String[]{contactId}, null);

    // Each phone row becomes its own Contact. A contact with three numbers gives three choices.
    if (phoneCursor.moveToFirst()) {
      do {
        int indexNumber = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String number = phoneCursor.getString(indexNumber);

        String label = null;
        // Get phone label
        int phoneTypeIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        int phoneTypeInt = phoneCursor.getInt(phoneTypeIndex);
        // A custom type uses the user-entered label. The other types map to one of four words, so
        // a work fax shows as "other".
        if (phoneTypeInt == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
          int index = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
          label = phoneCursor.getString(index);
        }
        else {
          switch (phoneTypeInt) {
          case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            label = "home";
            break;
          case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            label = "mobile";
            break;
          case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            label = "work";
            break;
          default:
            label = "other";
            break;
          }
        }

        // This label is the phone type for now. relationshipChoiceListener overwrites it later.
        temp.add(new Contact(Contact.ContactType.phone, name, label, number));
        
      }
      while (phoneCursor.moveToNext());
    }
    phoneCursor.close();

    Log.v(mAppTag, temp.toString());

    showContactDetailsChooser(name, temp);
  }

  private void showContactDetailsChooser(final String name, final ArrayList<Contact> choices) {
    
    // A contact with no phone rows ends the flow here, and nothing is saved.
    if (choices == null || choices.isEmpty()) {
      new AlertDialog.Builder(getActivity())
      .setTitle("Whoops")
      .setMessage("That contact does not have any phone numbers.")
      .setNeutralButton("Ok", null)
      .create().show();
      return;
    }
    
    // Read back by contactChoiceListener, which indexes it by the row tapped.
    tempContactChoiceList = choices;
    String[] array = new String[choices.size()];
    for (int i = 0; i < choices.size(); i++) {
      // A number stored as mobile shows as "(mobile) " followed by the number.
      array[i] = "("+choices.get(i).label + ") " + choices.get(i).value;
    }
    
    AlertDialog chooser = new AlertDialog.Builder(getActivity())
    .setTitle(name)
    .setItems(array, contactChoiceListener)
    .create();

    chooser.show();
  }

  private void showContactRelationshipChooser(final String name) {

    try {
      // Any exception while building or showing the dialog is logged, and the pending contact is
      // dropped.
      String[] choices = getActivity().getResources().getStringArray(R.array.relationships);

      AlertDialog chooser = new AlertDialog.Builder(getActivity())
      .setCancelable(false)
      .setTitle(name+" is a...")
      .setItems(choices, relationshipChoiceListener)
      .create();

      chooser.show();
      
    }
    catch (Exception e) {
      EcrumbApp.logException(e);
    }

  }

  // Deletes a contact from list view
  private View.OnClickListener contactDeleteListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // The button's tag is read as the contact's row position in the adapter.
      int id = (Integer)v.getTag();
      EcrumbApp.logEvent("Contacts", "LockscreenSetupFragment Contact Removed", id);

      ContactsAdapter adapter = (ContactsAdapter) contactsListView.getAdapter();
      Contact contact = adapter.getItem(id);
      // Removed from the adapter's list and from contactList. The second removal relies on
      // Contact's equality.
      adapter.remove(contact);
      contactList.remove(contact);
      saveContactList();
      Utils.setListViewHeightBasedOnChildren(contactsListView);
      // Dropping below three shows the add row again.
      if (contactList.size() < 3)
        getActivity().findViewById(R.id.contactAddLayout).setVisibility(View.VISIBLE);
    }
  };
  
  // Rejects new line breaks once the details text has more than two lines
  private InputFilter multilineLimitFilter = new InputFilter() { 
    @Override
    public CharSequence filter(CharSequence source, int start,
                               int end, Spanned dest, int dstart, int dend) { 

      // Runs on every edit. Only inserted text that contains a line break is checked.
      if (source.toString().contains("\n")){ 

        // dest is the text before the edit. For example, "a\nb\nc" splits into 3 parts, so one
        // more break is rejected and the text never passes three lines.
        String [] arr = TextUtils.split(dest.toString(), "\n");
        if (arr.length > 2){ 
          // Saves the text as it is when a break is rejected.
          saveDetailsText();
          // Returning "" drops the whole inserted text, not just the break. Returning null accepts
          // the input unchanged.
          return "";
        }

      } 
      return null; 
    } 
  }; 
  
  private EditTextBackEvent.EditTextImeBackListener  backListener = new EditTextBackEvent.EditTextImeBackListener() {
    @Override
    public void onImeBack(EditTextBackEvent ctrl, String text) {
        // Saves the details text whenever back closes the keyboard.
        saveDetailsText();
    }
  };

  
  /**
   * Saves the emergency contact list
   */
  private void saveContactList() {
    SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
    // Writes the full current list under emergencyList, replacing any previous value.
    UserPrefService.setJsonArrayForContactArray(sp, "emergencyList", contactList);
  }
  
  /**
   * Saves the text in detailsTextView.
   */
  private void saveDetailsText() {
    TextView detailsTextView = (TextView) getActivity().findViewById(R.id.detailsTextView);
    String details = detailsTextView.getText().toString();

    // Get user preferences
    SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
    // apply updates the in-memory preferences at once and writes to disk in the background.
    sp.edit().putString("lockScreenMessage", details).apply();
  }
  
  /**
   * Hides the keyboard only when an EditText has focus. The given view supplies the window token.
   */
  private void hideSoftKeyboard(View view){
    if (getActivity().getCurrentFocus()!=null && getActivity().getCurrentFocus() instanceof EditText){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
  

}
