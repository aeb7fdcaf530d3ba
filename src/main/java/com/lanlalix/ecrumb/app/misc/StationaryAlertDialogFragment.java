/*
 * Shows a full-screen countdown dialog that beeps and vibrates once per second until it finishes
 * or the user cancels it. The countdown length comes in through the arguments bundle. The timer
 * counts from that value and shows "Sending" when it ends. The cancel button is the only way to
 * cancel: it runs the cancel path (logging, then the external listener) and then dismisses.
 * Dismissal clears a shared-preferences flag and frees the timer, sound and vibration.
 */
package com.lanlalix.ecrumb.app.misc;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.EcrumbApp;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link com.lanlalix.ecrumb.app.misc.StationaryAlertDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StationaryAlertDialogFragment extends DialogFragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "timeParam";
    private static final String mAppTag = "ecrumb.StatAlertDialogFrag";
    /**
     * Holds the seconds left. It starts at the argument, drops by one on each tick and is reset to
     * 60 on dismissal.
     */
    private int mTimeParam;
    private CountDownTimer timer;
    /**
     * Keeps onStart from restarting the countdown when the dialog is started again.
     */
    private boolean timerStarted = false;
    private TextView countdownTextView;
    private MediaPlayer mediaPlayer;
    /**
     * This is an optional callback set by the host. It is run from onCancel after logging.
     */
    private DialogInterface.OnCancelListener onCancelListener = null;
    private Vibrator vibrator;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param timeParam Countdown in seconds.
     * @return A new instance of fragment StationaryAlertDialogFragment.
     */
    public static StationaryAlertDialogFragment newInstance(int timeParam) {
        StationaryAlertDialogFragment fragment = new StationaryAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, timeParam);
        fragment.setArguments(args);
        return fragment;
    }

    public StationaryAlertDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The beep player is created up front here. playSound creates it again if onDismiss has
        // released it.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.beep);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (getArguments() != null) {
            mTimeParam = getArguments().getInt(ARG_PARAM1);
            // For example, with an argument of 30 the timer runs 30000 ms with a tick every 1000
            // ms. The display is driven by decrementing mTimeParam, not by millisUntilFinished, so
            // it drops by exactly one per tick.
            timer = new CountDownTimer(mTimeParam * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    --mTimeParam;
                    countdownTextView.setText(String.format("%d", mTimeParam));
                    playSound();
                }

                public void onFinish() {
                    countdownTextView.setText("Sending");
                }
            };
        }

        // Applies the dialog's own theme with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StationaryAlertDialog);
    }

    /**
     * Each call pairs a 400 ms vibration, when a vibrator is present, with one play of the beep.
     */
    private void playSound() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.beep);
            mediaPlayer.setVolume(90, 90);
        }
        if (vibrator != null) {
            vibrator.vibrate(400);
        }
        mediaPlayer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Crashlytics.getInstance().core.log("StationaryAlertDialogFragment onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stationary_alert_dialog, container, false);

        countdownTextView = (TextView) view.findViewById(R.id.countdownTextView);
        // Shows the starting value before the first tick. This relies on onCreate having read the
        // argument.
        countdownTextView.setText(String.format("%d", mTimeParam));
        Button cancelBtn = (Button) view.findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(this);


        // With cancellation blocked, Back and outside touches do nothing, and cancelling is left
        // to the button.
        setCancelable(false);
        return view;
    }

    public DialogInterface.OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first beep plays as soon as the dialog starts, before the timer's first tick. The
        // timer starts once: coming back to the dialog must not restart the countdown.
        playSound();
        if (timer != null && !timerStarted) {
            timerStarted = true;
            timer.start();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelButton:
                // onCancel is called by hand because the dialog is not cancelable. It runs before
                // dismiss so that the logged mTimeParam is still the seconds left, before
                // onDismiss resets it to 60.
                onCancel(getDialog());
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null) {
            // This multi-process preference flag is marked inactive so other parts of the app
            // reading it see that the alert has ended. apply writes it in the background.
            SharedPreferences sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
            sp.edit().putBoolean("stationaryAlertActive", false).apply();
        }
        timer.cancel();
        mediaPlayer.stop();
        mediaPlayer.release();
        // The player is nulled after release so that a later playSound builds a new one.
        mediaPlayer = null;
        mTimeParam = 60;
        vibrator.cancel();
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EcrumbApp.logEvent("StationaryAlert", "Cancelled", mTimeParam);
        Log.d(mAppTag, "Stationary Alert Dialog Fragment onCancel");

        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

}
