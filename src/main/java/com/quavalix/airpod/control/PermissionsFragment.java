/*
 * Full-screen dialog that walks the user through notification access, fine location and, on newer
 * Android, background location. Continuing is allowed only once LaunchActivity reports all
 * permissions granted and no competitor apps installed. The grant button asks for the next missing
 * permission in that order. A Timer polls every 500 ms on its own thread and calls handleButtons,
 * which switches to the UI thread to set what is visible. The flags dismissed and
 * grantingNotificationPermission are shared between the click handlers and the timer thread.
 */
package com.quavalix.airpod.control;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class PermissionsFragment extends DialogFragment {

    public static final String TAG = "PermissionsFragment";

    private TextView textViewPermissions;
    private TextView textViewCompetitorsApps;
    private Button buttonGrantPermission;
    private Button buttonContinue;
    /**
     * Set when the notification access settings screen is opened, so the timer can request fine
     * location once access shows up after the user returns.
     */
    private boolean grantingNotificationPermission;
    private Timer timer;
    /**
     * Set before dismiss() so the timer cancels itself on its next tick and queued handleButtons
     * runnables leave the views alone.
     */
    private boolean dismissed = false;

    public static PermissionsFragment createInstance() {
        return new PermissionsFragment();
    }

    public PermissionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_permissions, container, false);

        buttonGrantPermission =
                mainView.findViewById(R.id.permissionsFragment_button_grantPermissions);

        buttonContinue = mainView.findViewById(R.id.permissionsFragment_button_continue);

        textViewPermissions = mainView.findViewById(R.id.permissionsFragment_textView_permissions);

        textViewCompetitorsApps =
                mainView.findViewById(R.id.permissionsFragment_textView_competitorApps);

        // Each click asks only for the first missing permission, in the order notification access,
        // fine location, background location; later clicks move on as earlier ones are granted.
        buttonGrantPermission.setOnClickListener(v -> {
            if (!LaunchActivity.hasNotificationAccess(getActivity().getApplicationContext())) {
                grantingNotificationPermission = true;
                // Notification listener access is granted in system settings rather than through a
                // runtime dialog, so the user is sent to that settings list.
                startActivity(
                        new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

            } else if (!LaunchActivity.hasFineLocationPermission(
                    getActivity().getApplicationContext())) {

                // Request code 1 is used for every request, and no result callback is handled
                // here; the timer's polling picks up the new state instead.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                    !LaunchActivity.hasBackgroundLocationPermission(
                            getActivity().getApplicationContext())) {
                // SDK_INT above Q means API 30 and up, where background location must be requested
                // on its own after fine location, so the all-time location hint is shown first.
                textViewPermissions.setText(getString(R.string.hint_alltime_location_access));
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        1);
            }
        });


        buttonContinue.setOnClickListener(v -> {

            // Dismiss only when everything is granted and no competitor app is installed;
            // otherwise refresh the view to show what still blocks continuing.
            if (LaunchActivity.arePermissionsGranted(getActivity().getApplicationContext()) &&
                    !LaunchActivity.areCompetitorAppsInstalled(getActivity().getApplicationContext()))
            {
                dismissed = true;
                dismiss();
            } else {
                // Update view
                handleButtons();
            }

        });

        // Make sure current state is reflected in view.
        handleButtons();

        timer = new Timer();
        // The first tick runs at once (delay 0) and later ones every 500 ms on the Timer thread,
        // so all view changes go through handleButtons.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (dismissed) {
                    timer.cancel();
                    return;
                }

                // Read once, since the fragment may detach on the UI thread during this tick.
                final Activity activity = getActivity();
                if (activity == null) {
                    Log.d(TAG, "run: NULL");
                }

                if (activity == null) return;

                if (LaunchActivity.arePermissionsGranted(
                        activity.getApplicationContext()))
                {
                    grantingNotificationPermission = false;
                } else if (grantingNotificationPermission &&
                        LaunchActivity.hasNotificationAccess(
                        activity.getApplicationContext()))
                {
                    // Notification access appeared after the settings round trip. The flag is
                    // cleared first so fine location is requested only once. The request runs on
                    // the UI thread, where the fragment cannot detach in between.
                    grantingNotificationPermission = false;
                    activity.runOnUiThread(() -> {
                        if (isAdded()) requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    });

                } else if (LaunchActivity.arePermissionsGranted(
                        activity.getApplicationContext()) &&
                        !LaunchActivity.areCompetitorAppsInstalled(
                                activity.getApplicationContext()))
                {

                    timer.cancel();
                }

                // Refreshing on every tick lets changes made in settings or system dialogs show up
                // without any user action.
                handleButtons();
            }
        }, 0, 500);

        return mainView;
    }


    /**
     * Callable from the timer thread or the UI thread. The dismissed flag and the activity are
     * checked again inside the runnable because they may change before it runs.
     */
    private void handleButtons() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            if (dismissed || getActivity() == null) return;
            if (LaunchActivity.arePermissionsGranted(
                    getActivity().getApplicationContext())) {

                // All granted: the permission hint and grant button are hidden. The competitor
                // hint shows if competitor apps are installed; otherwise the continue button
                // appears.
                textViewPermissions.setVisibility(View.GONE);
                buttonGrantPermission.setVisibility(View.GONE);

                if (LaunchActivity.areCompetitorAppsInstalled(
                        getActivity().getApplicationContext())) {
                    textViewCompetitorsApps.setVisibility(View.VISIBLE);
                } else {
                    textViewCompetitorsApps.setVisibility(View.GONE);
                    buttonContinue.setVisibility(View.VISIBLE);
                }

            } else {
                // Something is still missing, so only the permission hint and the grant button are
                // shown.
                textViewPermissions.setVisibility(View.VISIBLE);
                buttonGrantPermission.setVisibility(View.VISIBLE);
                textViewCompetitorsApps.setVisibility(View.GONE);
                buttonContinue.setVisibility(View.GONE);
            }
        });
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen once the dialog exists.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling when the fragment is destroyed without the continue path; timer is null if
        // no view was ever created.
        if (timer != null) timer.cancel();
    }
}
