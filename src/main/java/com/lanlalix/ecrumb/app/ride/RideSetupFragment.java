/*
 * Runs the ride setup screen, where the user sets a duration, picks a quick message, builds a
 * notify list of up to five contacts and sets the tracking and stationary-warning switches, all
 * kept in the "com.lanlalix.ecrumb" shared preferences. onCreateView wires the listeners and the
 * sp field. onResume then reloads the saved values into the views and checks the stored ride
 * state, which may redirect to a ride summary, reopen a ride in progress or start a profile
 * verification check. Contacts reach contactList either from the system contact picker (through
 * onActivityResult, handlePickedContact and a chooser dialog) or from a manual entry dialog. Each
 * add or delete updates the list, the adapter's own copy and the "notifyList" preference together.
 * The Next button validates the settings, Google Play services and GPS before replacing the
 * container with the new ride summary fragment.
 */
package com.lanlalix.ecrumb.app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;
import com.lanlalix.ecrumb.app.api.EcrumbService;
import com.lanlalix.ecrumb.app.api.GPSService;
import com.lanlalix.ecrumb.app.api.UserPrefService;
import com.lanlalix.ecrumb.app.classes.Contact;
import com.lanlalix.ecrumb.app.classes.ContactsAdapter;
import com.lanlalix.ecrumb.app.classes.LifecycleHandler;
import com.lanlalix.ecrumb.app.classes.MainActivity;
import com.lanlalix.ecrumb.app.classes.RideStateEnum;
import com.lanlalix.ecrumb.app.classes.Utils;
import com.lanlalix.ecrumb.app.misc.BaseFragment;
import com.lanlalix.ecrumb.app.misc.MessageFragment;
import com.lanlalix.ecrumb.app.misc.StationaryAlertDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RideSetupFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Log tag shared by the Log calls in this class.
     */
    private static final String mAppTag = "ecrumb.NativeLocProv";
    /**
     * Request code passed to startActivityForResult by launchContactPicker and matched again in
     * onActivityResult; both places must use the same value.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    /**
     * Holds the candidate emails and phones of the last picked contact, in dialog order, so that
     * contactChoiceListener can turn a clicked index back into a Contact;
     * showContactDetailsChooser sets it before the dialog opens.
     */
    private ArrayList<Contact> tempContactChoiceList = null;
    /**
     * Working copy of the notify list and the source written to "notifyList" by saveContactList;
     * the list view's adapter holds its own clone, so every change must be applied to both.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Set in onCreateView, so checkFlags, saveContactList and checkProfileVerified depend on the
     * view having been created first.
     */
    private SharedPreferences sp;
    private ListView contactsListView;
    /**
     * Created in onCreateView, which runs on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private Handler retryHandler;

    /**
     * Handles a tap in the contact details chooser: index i selects from tempContactChoiceList.
     * Contact equality decides whether it is a duplicate, which only shows a toast. A phone value
     * shorter than 10 characters (for example "5551234", 7 chars) shows a warning, but the contact
     * is still added.
     */
    private DialogInterface.OnClickListener contactChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Contact selectedContact = tempContactChoiceList.get(i);
            if(contactList.contains(selectedContact)){
                Toast.makeText(getActivity(),"Already added!", Toast.LENGTH_SHORT).show();
            }else{
                if(selectedContact.type == Contact.ContactType.phone && selectedContact.value.length() < 10){
                    new AlertDialog.Builder(getActivity()).setTitle("Whoa There").setMessage(String.format("%s doesn't seem to be a full phone number, this may cause issues with SMS delivery!", selectedContact.value)).setNeutralButton("Ok",null).create().show();
                }
                addContact(selectedContact);
            }
        }
    };
    /**
     * Row delete handler: the clicked view's tag holds the row index, which is resolved through
     * the adapter to a Contact. That Contact is then removed from both the adapter and
     * contactList, and the shortened list is saved. When the count drops below five, the add row
     * is shown again, undoing what addContact hides at five.
     */
    private View.OnClickListener contactDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer)view.getTag();
            ContactsAdapter adapter = (ContactsAdapter)contactsListView.getAdapter();
            Contact contact = adapter.getItem(index);
            adapter.remove(contact);
            contactList.remove(contact);
            saveContactList();
            Utils.setListViewHeightBasedOnChildren(contactsListView);
            if (contactList.size() < 5){
                getActivity().findViewById(R.id.contactAddLayout).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Both parameters are ignored; it returns a plain new instance with no arguments bundle.
     */
    public static RideSetupFragment newInstance(String param1, String param2) {
        RideSetupFragment fragment = new RideSetupFragment();
        return fragment;
    }
    public RideSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Crashlytics.getInstance().core.log("RideSetupFragment onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ride_setup, container, false);

        // MODE_MULTI_PROCESS makes reads pick up changes written by other processes, such as the
        // GPS service, to this same preferences file.
        sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        LinearLayout timeLayout = (LinearLayout) view.findViewById(R.id.timeLayout);
        timeLayout.setOnClickListener(this);
        LinearLayout quickMessage = (LinearLayout) view.findViewById(R.id.quickMessageLayout);
        quickMessage.setOnClickListener(this);
        LinearLayout contactAdd = (LinearLayout) view.findViewById(R.id.contactAddLayout);
        contactAdd.setOnClickListener(this);

        retryHandler = new Handler();

        //set adapter
        contactsListView = (ListView) view.findViewById(R.id.contactsListView);
        // The adapter starts from a clone of contactList (empty at this point); loadSavedSettings
        // replaces it in onResume with one built from the saved notify list.
        ContactsAdapter adapter = new ContactsAdapter(getActivity(), R.layout.row_contact, android.R.id.text1, (ArrayList<Contact>)contactList.clone(),contactDeleteListener);
        contactsListView.setAdapter(adapter);


        View contactAddInfoButton = view.findViewById(R.id.contactInfoButton);
        // The four info buttons share onClick, which routes them all to showInfoForView.
        contactAddInfoButton.setOnClickListener(RideSetupFragment.this);

        View trackingInfoButton = view.findViewById(R.id.trackingInfoButton);
        trackingInfoButton.setOnClickListener(RideSetupFragment.this);

        View stationaryInfoButton = view.findViewById(R.id.stationaryInfoButton);
        stationaryInfoButton.setOnClickListener(RideSetupFragment.this);

        View endMessageInfoButton = view.findViewById(R.id.endMessageToggleInfoButton);
        endMessageInfoButton.setOnClickListener(RideSetupFragment.this);

        Switch trackingSwitch = (Switch)view.findViewById(R.id.trackingSwitch);
        // Both switches report through onCheckedChanged to handleSwitch, which keeps at least one
        // of them on.
        trackingSwitch.setOnCheckedChangeListener(this);

        Switch stationarySwitch = (Switch)view.findViewById(R.id.stationarySwitch);
        stationarySwitch.setOnCheckedChangeListener(this);

        View nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //Look for a title string that matches the simple class name
        String resname = "title_"+getClass().getSimpleName();
        // getIdentifier returns 0 when no string named, for example, "title_RideSetupFragment"
        // exists, so the resid > 0 test picks the fallback title.
        int resid = getResources().getIdentifier(resname, "string", getActivity().getPackageName());
        //if we found one, set it
        if(resid > 0)
            getActivity().getActionBar().setTitle(resid);
        //otherwise, fall back to the app name
        else
            getActivity().getActionBar().setTitle(R.string.app_name);

        // Settings are loaded before checkFlags, so the views are filled even when checkFlags goes
        // on to replace this fragment.
        loadSavedSettings();
        checkFlags();
    }

    /**
     * Acts only while the app is in the foreground, so a fragment transaction or activity launch
     * is never begun from the background. ENDED and EXPIRED rides go to the post-ride summary, and
     * IN_PROGRESS reopens the live ride. NOT_STARTED runs the verification check only when the
     * "ShouldCheckVerified" flag is set.
     */
    private void checkFlags() {
        //check for various flags, indicating transitional states.
        if(LifecycleHandler.isApplicationInForeground()){
            RideStateEnum rideState = UserPrefService.getRideState(sp);
            switch (rideState)
            {
                case ENDED:
                case EXPIRED:{
                    showPostRideSummary();
                }break;
                case IN_PROGRESS:{
                    reopenRideInProgress();
                }break;
                case NOT_STARTED:{
                    boolean checkIsProfileVerified = sp.getBoolean("ShouldCheckVerified", false);
                    if(checkIsProfileVerified)
                        checkProfileVerified();
                }break;
                default:break;
            }

        }
    }

    /**
     * Brings the user back to CurrentRideActivity when the stored state says a ride is running;
     * without a stored ride token it does nothing. A null activity is logged as an exception and
     * skipped, because every step below needs it.
     */
    private void reopenRideInProgress() {
        final Activity activity = getActivity();
        if(activity == null)
        {
            EcrumbApp.logException(new Exception("RideSetup Launch Activity Null"));
            return;
        }
        String rideToken = UserPrefService.getRideToken(sp);
        if(rideToken != null)
        {
            // The exact-class test means only a MainActivity instance, not a subclass, gets
            // shouldStopService cleared before leaving it.
            if(activity.getClass() == MainActivity.class)
                    ((MainActivity)activity).shouldStopService = false;

            Log.d(mAppTag, "reopenRideInProgress to fix issue where activity wasn't restored correctly.");
            EcrumbApp.logEvent("ERROR", "reopenRideInProgress", 0);
            final Intent intent = new Intent(activity, CurrentRideActivity.class);

            Intent startIntent = new Intent(activity, GPSService.class);
            activity.startService(startIntent);
            // The GPS service is started first, and EcrumbApp.appInstance.gpsService is only read
            // 100 ms later on the UI thread, when monitoring is started and the ride activity is
            // launched.
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EcrumbApp.appInstance.gpsService.startMonitoringLocation();
                    startActivity(intent);
                }
            },100);

        }
    }

    /**
     * Uses a local preferences handle on the same file as the sp field. The selected message index
     * is shown only if it falls inside the saved "messageList" array; for example, index 2 with a
     * three-entry list shows the third message. A stored timer of -1 or 0 leaves the time text
     * untouched.
     */
    private void loadSavedSettings() {
        SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        int quickMessageID = sp.getInt("selectedMessage", -1);
        if(quickMessageID >= 0){
            TextView quickMessageTextView = (TextView)getActivity().findViewById(R.id.quickMessageTextView);
            String[] messages = UserPrefService.getStringArrayFromJsonArray(sp, "messageList");
            if(messages != null && quickMessageID < messages.length)
                quickMessageTextView.setText(messages[quickMessageID]);
        }

        float time = sp.getFloat("initialTimerLength", -1);
        if(time > 0){
            setTimeText(time);
        }

        // contactList is rebuilt from "notifyList" on each resume, and a fresh adapter clone is
        // attached, so the list and the adapter start in step.
        contactList = new ArrayList<>();
        Contact[] savedContacts = UserPrefService.getContactArrayFromJsonArray(sp, "notifyList");
        if(savedContacts != null){
            Collections.addAll(contactList, savedContacts);
        }
        ContactsAdapter adapter = new ContactsAdapter(getActivity(), R.layout.row_contact, android.R.id.text1, (ArrayList<Contact>)contactList.clone(), contactDeleteListener);
        contactsListView.setAdapter(adapter);
        // A failure while resizing the list view is logged and does not stop the rest of the
        // settings from loading.
        try{
            Utils.setListViewHeightBasedOnChildren(contactsListView);
        }
        catch(Exception e){
            EcrumbApp.logException(e);
        }
        // At five saved contacts, the add row is hidden, enforcing the five-contact limit stated
        // in the info dialog.
        if(contactList.size() >= 5)
            getView().findViewById(R.id.contactAddLayout).setVisibility(View.GONE);
        //reset the tracking and stationary switches
        // Both are read first: setting one switch stores the other's state through handleSwitch.
        boolean trackingEnabled = UserPrefService.isTrackingEnabled(sp);
        boolean stationaryEnabled = sp.getBoolean("enableStationaryWarning", false);
        Switch tracking = (Switch)getActivity().findViewById(R.id.trackingSwitch);
        tracking.setChecked(trackingEnabled);

        Switch stationary = (Switch)getActivity().findViewById(R.id.stationarySwitch);
        stationary.setChecked(stationaryEnabled);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(compoundButton.getId() == R.id.endMessageToggleSwitch)
            handleEndToggle(compoundButton);
        else
            handleSwitch(compoundButton);
    }

    @Override
    public void onClick(View v) {
        try
        {
            // getResourceEntryName throws NotFoundException for ids with no resource name; the
            // empty catch keeps logging from blocking the click.
            EcrumbApp.logEvent("ViewClicked", getClass().getName() + " " +getResources().getResourceEntryName(v.getId()),v.getId());
        }
        catch (Resources.NotFoundException e)
        {}

        getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        switch(v.getId()){
            case R.id.contactAddLayout:{
                contactPrompt();
            }break;
            // The end-message switch saves its state and then falls through into the Next
            // handling, so tapping it also runs validation and may open the summary.
            case R.id.endMessageToggleSwitch:
                handleEndToggle(v);//no break, fallthrough
            case R.id.nextButton:{
                nextClicked();
            }break;
            case R.id.endMessageLayout:{
                showPostRideSummary();
            }break;
            case R.id.timeLayout:{
                showTimePicker();
            }break;
            case R.id.quickMessageLayout:{
                showQuickMessageSetup();
            }break;
            case R.id.contactInfoButton:
            case R.id.trackingInfoButton:
            case R.id.stationaryInfoButton:
            case R.id.endMessageToggleInfoButton:{
                showInfoForView(v);
            }break;
            case R.id.trackingSwitch:
            case R.id.stationarySwitch:{
                handleSwitch(v);
            }break;
            // Any unmatched view shows a toast with its description and id.
            default:{
                showMessage(v.toString()+" "+v.getId());
            }break;
        }
    }

    /**
     * Replaces the shared container with the quick-message editor and adds it to the back stack,
     * so Back returns here and onResume reloads the chosen message.
     */
    private void showQuickMessageSetup() {
        //grab the fragment
        Fragment quickMessageFragment = MessageFragment.newInstance(MessageFragment.MessageMode.MODE_QUICK_MESSAGE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(R.id.container, quickMessageFragment);
        ft.addToBackStack("quickMessage");
        ft.commit();
    }

    /**
     * Same container swap as the quick-message screen, opening the post-ride summary with false as
     * its argument; reached from checkFlags for ended or expired rides.
     */
    private void showPostRideSummary() {
        //grab the fragment
        Fragment summaryFragment = PostRideSummaryFragment.newInstance(false);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(R.id.container, summaryFragment);
        ft.addToBackStack("postRideSummary");
        ft.commit();
    }

    private void showMessage(String s) {
        Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps at least one of tracking and the stationary warning on: turning tracking off forces
     * the stationary switch on, and turning stationary off forces tracking on. Calling setChecked
     * on the other switch fires onCheckedChanged again when its state changes, so this method can
     * run nested. Both saves then record the final state of both switches.
     */
    private void handleSwitch(View v) {
        SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();

        Switch trackingSwitch = (Switch)getActivity().findViewById(R.id.trackingSwitch);
        Switch stationarySwitch = (Switch)getActivity().findViewById(R.id.stationarySwitch);
        if(v == trackingSwitch && !trackingSwitch.isChecked()){
            stationarySwitch.setChecked(true);
        }
        else if(v == stationarySwitch && !stationarySwitch.isChecked()){
            trackingSwitch.setChecked(true);
        }



        //store the settings, new context
        editor.putBoolean("enableStationaryWarning", stationarySwitch.isChecked());

        // The stationary flag is written here with apply; tracking is saved separately through
        // UserPrefService using the same preferences object.
        editor.apply();
        UserPrefService.setTrackingEnabled(sp, trackingSwitch.isChecked());

    }

    /**
     * Acts only on the end-message switch, saving its state as "enableEndMessage"; onClick's
     * fallthrough relies on this guard so that other views are ignored.
     */
    private void handleEndToggle(View v) {
        if(v.getId() == R.id.endMessageToggleSwitch)
        {
            SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
            Switch endMessageSwitch = (Switch) v;
            sp.edit().putBoolean("enableEndMessage",endMessageSwitch.isChecked()).apply();
        }
    }

    /**
     * Builds an info dialog for whichever info button was tapped. The stationary entry gets an OK
     * button plus a "Sample Countdown" button that calls testCountdown. The other entries get a
     * single OK button. An unmatched id leaves the title null, so no dialog is shown.
     */
    private void showInfoForView(View view)
    {
        String title = null;
        String message = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch(view.getId())
        {

            case R.id.contactInfoButton:
            {
                title = "Notify List";
                message = "Specify which contacts (5 max) you want to receive your Notifications (SMS or email).";
                builder.setNeutralButton("OK",null);
            }
            break;
            case R.id.trackingInfoButton:
            {
                title = "eCrumb Tracking";
                message = "eCrumb tracking allows your chosen contacts to track your progress on a map.";
                builder.setNeutralButton("OK",null);
            }
            break;
            case R.id.stationaryInfoButton:
            {
                title = "Stationary Alert";
                message = "If you stop moving for 5 minutes, your App will activate an audible " +
                        "60-second Countdown. If you do not cancel the Countdown, an Alert " +
                        "Message will be sent to your chosen contacts. You can customize your " +
                        "Alert Message in Settings.";
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)     {}
                });
                builder.setPositiveButton("Sample Countdown", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        testCountdown();
                    }
                });
            }
            break;
            case R.id.endMessageToggleInfoButton:
            {
                title = "End Message";
                message = "Ask to send a message to your contacts at the end of your eCrumb.";
                builder.setNeutralButton("OK",null);
            }
            break;
        }
        if(title != null && message != null && message.length() >0)
        {
            builder.setTitle(title).setMessage(message);
            AlertDialog d = builder.create();
            d.show();
        }
    }
    /**
     * Shows the stationary alert dialog fragment with argument 10 as a sample, so the user can try
     * the countdown without a ride running.
     */
    private void testCountdown()
    {
        FragmentManager fm = getFragmentManager();

        StationaryAlertDialogFragment.newInstance(10).show(fm, "testStationaryAlertDialog");
    }

    /**
     * Opens a 24-hour time picker used as a duration picker, preset from the stored length in
     * seconds. For example, 5400 gives hours 5400/3600 = 1 and minutes 5400/60 % 60 = 30. Without
     * a positive stored length, the picker starts at 0:00.
     */
    private void showTimePicker(){
        int hours = 0;
        int minutes = 0;
        float time = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS).getFloat("initialTimerLength", -1);
        if(time > 0){
            hours = (int) time / 3600;
            minutes = (int)time/60%60;
        }

        TimePickerDialog picker = new TimePickerDialog(getActivity(),this,hours,minutes,true);
        picker.setTitle("Activity Duration");
        picker.setMessage("Hours : Minutes");
        picker.show();
        // The message view can only be looked up after show(), because the dialog content exists
        // only then; the lookup may return null, which is checked.
        TextView textView = (TextView) picker.findViewById(android.R.id.message);
        if(textView != null){
            textView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        float time = (hour*3600)+(minute*60);
        SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        sp.edit().putFloat("initialTimerLength",time).apply();
        setTimeText(time);
    }

    /**
     * Formats seconds as HH:MM with integer truncation. For example, 8100 gives 8100/3600 = 2 and
     * 8100/60 % 60 = 15, shown as "02:15". Leftover seconds are dropped.
     */
    private void setTimeText(float seconds) {
        TextView timeText = (TextView) getActivity().findViewById(R.id.timeTextView);
        String timeString = String.format("%02d:%02d", (int)(seconds/3600), (int)((seconds/60)%60));
        if(timeText != null)
            timeText.setText(timeString);
    }
    /**
     * The summary opens only when every validation step passes; each failing step has already
     * shown its own dialog.
     */
    private void nextClicked() {
        if(validateEcrumbSetup()){
            launchEcrumbSummary();
        }
    }

    /**
     * Checks, in order: a positive duration, a selected message (index 0 or more), and at least
     * one contact when the stationary warning is on. Then it checks Google Play services, and GPS
     * only when Play services report SUCCESS. The first failure shows a dialog and returns false,
     * so only one problem is reported per tap.
     */
    private boolean validateEcrumbSetup() {
        SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);

        if(sp.getFloat("initialTimerLength", -1) <= 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Whoa There!")
                    .setMessage("You need to set a length for your eCrumb! Something bigger than 0 should be good.")
                    .setNeutralButton("OK", null)
                    .create().show();
            return false;
        }else if(sp.getInt("selectedMessage", -1) < 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Whoa There!")
                    .setMessage("You need to set the message your eCrumb!")
                    .setNeutralButton("OK", null)
                    .create().show();
            return false;
        }
        else if(sp.getBoolean("enableStationaryWarning", false) && contactList.size() == 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("Who you gonna call?")
                    .setMessage("You must select at least one contact to receive alerts!")
                    .setNeutralButton("OK", null)
                    .create().show();
            return false;
        }
        // check for google play services
        int googleAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if(googleAvailable != ConnectionResult.SUCCESS){
            if(GooglePlayServicesUtil.isUserRecoverableError(googleAvailable)){
                Dialog d = GooglePlayServicesUtil.getErrorDialog(googleAvailable, getActivity(), 0);
                if(d != null){
                    d.show();
                }else{
                    //dialog was null, so this error is not being handled.
                    String message = GooglePlayServicesUtil.getErrorString(googleAvailable);
                    if(message == null) message = "An unknown Google Play Service error has occurred, code: "+googleAvailable;
                    new AlertDialog.Builder(getActivity()).setTitle("Google Play Services Error").setMessage(message).setNeutralButton("Ok",null).create().show();
                }
            }else{
                //not a recoverable error, so let's just report.
                String message = GooglePlayServicesUtil.getErrorString(googleAvailable);
                if(message == null) message = "An unknown Google Play Service error has occurred, code: "+googleAvailable;
                AlertDialog d = new AlertDialog.Builder(getActivity()).setTitle("Google Play Services Error").setMessage(message).setNeutralButton("Ok",null).create();
                d.show();
            }
            return false;
        }else{
            // check for gps available
            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            // An exception from isProviderEnabled leaves gps_enabled false, so it is treated the
            // same as GPS being off.
            try{
                gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }catch (Exception e){}
            if(!gps_enabled){
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("Oh Noes!\nFor this app to work, please turn on GPS High Accuracy Mode or Device Only Mode");
                dialog.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                dialog.show();
                return false;

            }

        }
        return true;
    }

    /**
     * Only reached after validateEcrumbSetup passes; it pushes the new-ride summary onto the back
     * stack so Back returns to setup.
     */
    private void launchEcrumbSummary() {
        Crashlytics.getInstance().core.log("RideFragment launchEcrumbSummary");
        //grab the fragment
        Fragment summaryFragment = NewRideSummaryFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                R.animator.slide_in_left, R.animator.slide_out_right);
        ft.replace(R.id.container, summaryFragment);
        ft.addToBackStack("summary");
        ft.commit();
    }

    /**
     * Offers two sources for a new contact: index 0 opens the system contact picker, and index 1
     * opens manual entry without the name field.
     */
    private void contactPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] list = {"Choose from contacts", "Manually enter contact"};

        builder.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    //launch the existing from contacts UI
                    launchContactPicker(null);
                }else if(which ==1){
                    //launch custom input
                    launchManualContactEntry(false);
                }else if(which == 2){
                    //launch custom input with a name field
                    launchManualContactEntry(true);
                }
            }
        });
        builder.setTitle("Add Phone or Email");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * The picked contact comes back through onActivityResult under CONTACT_PICKER_RESULT; the view
     * parameter is not used.
     */
    private void launchContactPicker(View view){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    /**
     * The name field is hidden when withName is false, so it then yields an empty string. The
     * dialog cannot be dismissed by tapping outside it; only Add passes the two field values to
     * handleManualContactEntry, and Cancel does nothing.
     */
    private void launchManualContactEntry(boolean withName){
        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogLayout = li.inflate(R.layout.dialog_manual_contact_entry, null);

        final TextView namePrompt = (TextView) dialogLayout.findViewById(R.id.contactNamePrompt);
        final TextView valuePrompt = (TextView) dialogLayout.findViewById(R.id.contactValuePrompt);

        if(!withName)
            namePrompt.setVisibility(View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Add a Contact").setView(dialogLayout).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                handleManualContactEntry(namePrompt.getText().toString(),valuePrompt.getText().toString());
            }
        }).create();
        dialog.show();
    }

    /**
     * Splits a typed name on single spaces: one word becomes the last name, two words become first
     * and last, and with more words the last one is the last name and the rest form the first name
     * ("Mary Ann Smith" gives "Mary Ann" and "Smith"). With no name, the value itself becomes the
     * last name.
     */
    private void handleManualContactEntry(String contactName, String contactValue)
    {
        String firstname = "";
        String lastname = contactValue;

        if(contactName != null && contactName.length() > 0){
            String[] components = contactName.split(" ");
            //if there's only one, assume last name
            if(components.length == 1){
                lastname = contactName;
            }
            else if(components.length == 2)
            {
                firstname = components[0];
                lastname = components[1];
            }
            else{
                firstname = TextUtils.join(" ", Arrays.copyOf(components, components.length-1));
                lastname = components[components.length-1];
            }
        }

        // Any value containing "@" is treated as an email, and anything else as a phone. This path
        // calls addContact directly, without the duplicate check or the short-number warning
        // applied in contactChoiceListener. The label is always "manual".
        Contact.ContactType type = contactValue.contains("@")?Contact.ContactType.email:Contact.ContactType.phone;
        Contact contact = new Contact(type,firstname+" "+lastname,"manual",contactValue);
        addContact(contact);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK responses are handled; a cancelled picker just logs a warning. The picked
        // contact URI comes from data.getData().
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    Uri result = Uri.parse(data.getData().toString());
                    handlePickedContact(result);
                    break;
            }
        } else {
            Log.w(mAppTag,"Warning: activity result not ok");
        }


    }

    /**
     * Uses the last segment of the picked URI as the contact ID and queries three tables with it:
     * the generic data table for the display name (first row only), then every email, then every
     * phone. Each address or number becomes one Contact with a readable label, emails first and
     * then phones, and the user then chooses among them.
     */
    private void handlePickedContact(Uri contactURI)
    {
        String id = contactURI.getLastPathSegment();
        String emailValue, phoneValue;
        String name="";
        String label = "";
        ArrayList<Contact> temp = new ArrayList<>();

        Cursor nameCursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,null, ContactsContract.Data.CONTACT_ID + "=?", new String[] {id}, null);
        if (nameCursor.moveToFirst()) {
            int columnIndex = nameCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            name = nameCursor.getString(columnIndex);
        }
        nameCursor.close();

        Cursor emailCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {id}, null);
        if (emailCursor.moveToFirst()) {
            do	{
                int columnIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                emailValue = emailCursor.getString(columnIndex);
                columnIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                int type = emailCursor.getInt(columnIndex);
                // Custom email types use their stored label, falling back to "custom" when it is
                // null. Known types map to fixed words, and any unlisted type also becomes
                // "custom".
                if(type==ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM){
                    columnIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                    label = emailCursor.getString(columnIndex);
                    if(label == null)
                        label = "custom";
                }else{
                    switch(type){
                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:label="home";break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:label="work";break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:label="other";break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:label="mobile";break;
                        default :label="custom";
                    }
                }
                temp.add(new Contact(Contact.ContactType.email,name,label,emailValue));
            }while (emailCursor.moveToNext());
        }
        Cursor phoneCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {id}, null);
        if (phoneCursor.moveToFirst()) {
            do	{
                int columnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                phoneValue = phoneCursor.getString(columnIndex);
                columnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int type = phoneCursor.getInt(columnIndex);
                // As in the email branch, a custom phone label falls back to "custom" when null.
                if(type==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
                    columnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                    label = phoneCursor.getString(columnIndex);
                    if(label == null)
                        label = "custom";
                }else{
                    // Phone types other than home, mobile and work, or custom, are labelled
                    // "other", unlike emails, where unknown types become "custom".
                    switch(type){
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:label="home";break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:label="mobile";break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:label="work";break;
                        default :label="other";
                    }
                }
                temp.add(new Contact(Contact.ContactType.phone,name,label,phoneValue));
            }while (phoneCursor.moveToNext());
        }
        // The name cursor was closed right after use; the email and phone cursors stay open until
        // both loops are done.
        emailCursor.close();
        phoneCursor.close();

        Log.v(mAppTag,temp.toString());
        //prompt for the appropriate one
        showContactDetailsChooser(name,temp);

    }

    /**
     * With no choices, it explains that the contact has no phone or email and stops. Otherwise it
     * remembers the choices for contactChoiceListener and lists each as "(label) value", for
     * example "(mobile) 5551234567", titled with the contact's name.
     */
    private void showContactDetailsChooser(String name, ArrayList<Contact> choices) {
        if(choices == null || choices.isEmpty()){
            new AlertDialog.Builder(getActivity()).setTitle("Whoops").setMessage("That contact does not have any phone numbers or emails.").setNeutralButton("Ok",null).create().show();
            return;
        }
        tempContactChoiceList = choices;
        String[] array = new String[choices.size()];
        for(int i = 0; i < choices.size(); i++){
            array[i] = "("+choices.get(i).label+") "+choices.get(i).value;
        }
        AlertDialog chooser = new AlertDialog.Builder(getActivity()).setTitle(name).setItems(array,contactChoiceListener).create();
        chooser.show();
    }

    /**
     * Adds to both contactList and the adapter's separate copy so the two stay in step. It then
     * resizes the list view (logging any failure), hides the add row once five contacts are
     * reached, and saves the list.
     */
    private void addContact(Contact contact) {
        contactList.add(contact);
        ((ContactsAdapter)contactsListView.getAdapter()).add(contact);
        try{
            Utils.setListViewHeightBasedOnChildren(contactsListView);
        }
        catch(Exception e){
            EcrumbApp.logException(e);
        }
        //if we're at 5, hide the button.
        if(contactList.size() >= 5)
            getActivity().findViewById(R.id.contactAddLayout).setVisibility(View.GONE);
        //save contact to prefs
        saveContactList();
    }

    /**
     * Serialises contactList into "notifyList". On failure, the error is logged, and a dialog is
     * shown only when the app is in the foreground and the fragment still has an activity.
     */
    private void saveContactList() {
        try {
            UserPrefService.setJsonArrayForContactArray(sp, "notifyList", contactList);
        }
        catch(Exception e)
        {
            EcrumbApp.logException(e);
            if(LifecycleHandler.isApplicationInForeground() && getActivity() != null)
                new AlertDialog.Builder(getActivity())
                        .setTitle("Whoops!")
                        .setMessage("There was an error saving your contact list, please try again!")
                        .setNeutralButton("OK",null)
                        .create().show();
        }
    }

    /**
     * The "ShouldCheckVerified" flag is cleared with a synchronous commit before the request, so
     * each time the flag is set leads to at most one check. The server is asked only for a
     * positive UserID that is not already marked verified.
     */
    private void checkProfileVerified() {
        sp.edit().putBoolean("ShouldCheckVerified", false).commit();
        final int id = sp.getInt("UserID", -1);
        final boolean alreadyVerified = sp.getBoolean("EmailVerified",false);
        if(id > 0 && !alreadyVerified)
        {
            EcrumbApp app = (EcrumbApp) getActivity().getApplication();
            EcrumbService service = app.getEcrumbService();
            Callback<Map<String, Object>> callback = new Callback<Map<String, Object>>() {
                @Override
                public void success(Map<String, Object> stringObjectMap, Response response) {
                    if(stringObjectMap != null && stringObjectMap.containsKey("verified"))
                    {
                        Object obj = stringObjectMap.get("verified");
                        // Only a String "verified" value is used; "true" in any letter case is
                        // saved as verified, and any other string prompts the user and offers to
                        // resend the email. The prompt is shown only while the app is in the
                        // foreground and the fragment is attached.
                        if(obj.getClass() == String.class){
                            boolean verified = ((String)obj).toLowerCase().equals("true");
                            if(verified)
                                sp.edit().putBoolean("EmailVerified",verified).commit();
                            else {
                                if(LifecycleHandler.isApplicationInForeground() && isAdded())
                                    new AlertDialog.Builder(getActivity())
                                        .setTitle("Verify Email")
                                        .setMessage("It looks like you have not verified your Road ID App email address. Please check your inbox for the verification email. Or, we can send you a new email now.")
                                        .setNeutralButton("Will Do!", null)
                                        .setPositiveButton("Send Email",new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                sendProfileVerifyEmail(id);
                                            }
                                        }).create().show();
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError e) {
                    Log.w(mAppTag,"GET profile is verified fail");
                }
            };
            service.isProfileVerified(id,callback);
        }
    }

    /**
     * Asks the server to resend the verification email for the given user ID. Success shows a
     * confirmation. Failure logs a warning and offers "Try Again", which calls this method again
     * with the same ID, so the user can retry any number of times. Both dialogs require the app to
     * be in the foreground and the fragment to be attached.
     */
    private void sendProfileVerifyEmail(final int id) {
        EcrumbApp app = (EcrumbApp) getActivity().getApplication();
        EcrumbService service = app.getEcrumbService();
        Callback<Map<String, Object>> callback = new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> stringObjectMap, Response response) {
                if(LifecycleHandler.isApplicationInForeground() && isAdded())
                new AlertDialog.Builder(getActivity())
                        .setTitle("Email Sent")
                        .setMessage("We have sent the verification email to you as fast as appifily possible!")
                        .setNeutralButton("Awesome!", null)
                        .create().show();
            }

            @Override
            public void failure(RetrofitError e) {
                Log.w(this.getClass().getName(), "GET profile send verify fail");
                if(LifecycleHandler.isApplicationInForeground() && isAdded())
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Email Boo Boo")
                            .setMessage("There was a problem getting the verification email to you. Sorry!")
                            .setNeutralButton("Cancel",null)
                            .setPositiveButton("Try Again",new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sendProfileVerifyEmail(id);
                                }
                            }).create().show();
            }
        };
        service.sendProfileVerify(id,callback);
    }

}
