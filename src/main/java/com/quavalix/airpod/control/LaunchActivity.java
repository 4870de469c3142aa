/*
 * Runs the start-up and settings screen: it checks notification access, location permissions and a
 * fixed list of installed packages, lets the user pick tap actions and toggle options stored in
 * Repository, and offers a pro unlock through a one-time trial or Google Play Billing. onCreate
 * wires every control and, unless opened in settings mode, polls every 250 ms to forward to
 * MainActivity once nothing blocks it. Any setting change sets restartNeeded, which blocks that
 * forward so the user leaves through the done button, and that button restarts the service.
 * Purchases are picked up on three paths: the purchase listener, the connection setup, and a
 * manual tap on the greeting text. Each path sets the purchased and trial-over flags in Repository
 * and calls updateView, which derives the pro section's visibility from those flags. The broadcast
 * receiver and the timer are released in onDestroy.
 */
package com.quavalix.airpod.control;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Read only by updateView; when true it hides the get-pro section whatever the purchase or
     * trial state.
     */
    private static final boolean QUAVALIX_PRO_DISABLED = false;
    /**
     * Product id matched against both the queried SKU details and every returned purchase; a
     * purchase for any other id is ignored.
     */
    private static final String SKU_QUAVALIX_PRO = "quavalix_pro_01";

    // Settings mode is for when launch activity is launched by the user, and not by the app
    private boolean isInSettingsMode = false;

    /**
     * The two pro containers are toggled as a pair by updateView: the get-pro box holds the buy
     * and test buttons, and the settings box holds the pro-only switches.
     */
    private ConstraintLayout constraintLayoutGetPro;
    private ConstraintLayout constraintLayoutProSettings;
    private Button buttonGetPro;
    private Button buttonTestPro;
    private Button buttonDone;
    private TextView textViewHello;

    /**
     * Built in setupBillingClient during onCreate and rebuilt by the greeting tap if it is null;
     * the same client sends purchase acknowledgements.
     */
    private BillingClient billingClient;
    /**
     * Stays null until the asynchronous SKU query after a successful connection returns this
     * product, so a buy tap made before then only shows a toast.
     */
    private SkuDetails skuDetailsQuavaLixPro;

    private Repository repository;
    private FirebaseAnalytics firebaseAnalytics;
    private BroadcastReceiver serviceBroadcastReceiver;

    /**
     * Set when the permissions fragment is opened at start-up; once true it keeps the polling
     * timer from forwarding and makes the back button skip its direct jump to MainActivity.
     */
    private boolean permissionsEdited = false;
    /**
     * Set by any setting change or pro button tap; it stops the automatic forward, so the user has
     * to leave through the done button.
     */
    private boolean restartNeeded = false;
    /**
     * Only ever set to true, in openPermissionsFragment; onBackPressed uses it to close the
     * activity instead of popping the fragment while requirements are unmet.
     */
    private boolean isPermissionsFragmentOpened = false;
    /**
     * Created only outside settings mode; its task runs on the timer's own thread and is cancelled
     * either by the task itself on success or in onDestroy.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        constraintLayoutGetPro = findViewById(R.id.launchActivity_constraintLayout_getPro);
        constraintLayoutProSettings = findViewById(R.id.launchActivity_constraintLayout_proSettings);
        buttonGetPro = findViewById(R.id.launchActivity_button_getPro);
        buttonTestPro = findViewById(R.id.launchActivity_button_testPro);
        buttonDone = findViewById(R.id.launchActivity_button_done);
        textViewHello = findViewById(R.id.launchActivity_textView_hello);

        // Check if the activity is called form settings
        Bundle bundle = getIntent().getExtras();
        // Each extra is checked with containsKey and getBoolean, so a missing key or a false value
        // leaves the flag unchanged; any of the three true extras turns on settings mode and with
        // it disables the automatic forward.
        if (bundle != null && bundle.containsKey("isInSettingsMode") && bundle.getBoolean("isInSettingsMode")) {
            isInSettingsMode = true;
        }

        // Scroll down to the pro section
        if (bundle != null && bundle.containsKey("testPro") && bundle.getBoolean("testPro")) {
            isInSettingsMode = true;

            ScrollView scrollView = findViewById(R.id.launchActivity_scrollView);
            // Posting defers the scroll until after the first layout pass, when the scroll view
            // knows its content height.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }

        // Show the buy button
        if (bundle != null && bundle.containsKey("getPro") && bundle.getBoolean("getPro")) {
            isInSettingsMode = true;

            ScrollView scrollView = findViewById(R.id.launchActivity_scrollView);
            // These visibilities can be replaced by the updateView call later in onCreate, which
            // sets the get-pro box and buttons from Repository state; they stay only where its
            // branches leave them untouched.
            constraintLayoutGetPro.setVisibility(View.VISIBLE);
            buttonGetPro.setVisibility(View.VISIBLE);
            buttonTestPro.setVisibility(View.GONE);

            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }

        // Get an instance of the repository
        repository = Repository.getInstance(getApplicationContext());

        // Enable Firebase logging
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Setup Google Play Billing client
        setupBillingClient();

        // Start onClick listener for buy button
        buttonGetPro.setOnClickListener(v -> {
            // Besides logging, the tap starts the billing flow and marks the screen as changed,
            // even when startQuavaLixProPurchase returns early because the product details are
            // missing.
            firebaseAnalytics.logEvent("onGetPro_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

            startQuavaLixProPurchase();
            restartNeeded = true;
            buttonDone.setText("Save changes");
        });

        // Start onClick listener for test button
        buttonTestPro.setOnClickListener(v -> {
            firebaseAnalytics.logEvent("onTestPro_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

            // If the trial is running don't do anything but show a message
            if (repository.isQuavaLixProTrialRunning()) {
                // Only the trial-over branch returns; a running trial still falls through to mark
                // changes and refresh the view.
                Toast.makeText(getApplicationContext(), R.string.trial_is_running, Toast.LENGTH_LONG).show();

                // If the trial is over don't do anything as well
            } else if (repository.isQuavaLixProTrialOver()) {
                Toast.makeText(getApplicationContext(), R.string.trial_already_used, Toast.LENGTH_LONG).show();
                return;

                // If neither running nor over, grant a one time test
            } else {
                // Records the running flag and the start time in Repository; the two checks above
                // read the trial state first, so this branch is reached only while the trial is
                // neither running nor over.
                repository.setQuavaLixProTrialRunning(true);
                repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis());
                Toast.makeText(getApplicationContext(), R.string.pro_unlocked, Toast.LENGTH_LONG).show();
            }

            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
            // updateView redraws the pro section from the new trial state, then the next step
            // hides the get-pro box whichever branch updateView took.
            updateView();

            // No need to show the buy button if we are testing pro
            constraintLayoutGetPro.setVisibility(View.GONE);
        });

        // If there are permissions to grant or competitor apps to uninstall, then open the permissions fragment
        if (!arePermissionsGranted(getApplicationContext()) || areCompetitorAppsInstalled(getApplicationContext())) {
            // Opened when any requirement is unmet at creation; the fragment then sits on top of
            // the settings, and permissionsEdited becomes true.
            openPermissionsFragment();
            // This class never clears the flag, so a start-up that needed the fragment never
            // forwards through the timer; the user leaves through the done or back button instead.
            permissionsEdited = true;
        }

        // If the launch activity was not called from settings, then open main activity as soon as all the permissions are granted
        if (!isInSettingsMode) {
            timer = new Timer();
            // Zero delay and a 250 ms period: the first check runs at once, so a start-up that is
            // already ready forwards almost immediately; otherwise it re-checks four times a
            // second.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (arePermissionsGranted(getApplicationContext()) && !permissionsEdited && !restartNeeded && !areCompetitorAppsInstalled(getApplicationContext())) {
                        // Log event
                        firebaseAnalytics.logEvent("openLaunchActivity_standardLaunch", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                        // Cancelling inside the task stops further runs, so the forward and finish
                        // happen once even though the timer is fixed-rate.
                        timer.cancel();

                        // Transition to main activity
                        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                        Bundle extras = new Bundle();
                        // The appLaunch extra is set only on this automatic path; the done and
                        // back paths start MainActivity without it.
                        extras.putBoolean("appLaunch", true);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                    }
                }
            }, 0, 250);
        } else {
            // Log event
            firebaseAnalytics.logEvent("openLaunchActivity_settingsMode", QuavaLixService.getEventBundle(getApplicationContext(), repository));
        }

        // Setup spinner for double tap
        Spinner doubleTapSpinner = findViewById(R.id.launchActivity_spinner_doubleTap);

        // The array order must line up with TapAction ids, because the spinner position is passed
        // to tapActionFromId and setSelection uses getId; picking the third entry stores whatever
        // tapActionFromId(2) returns, which must be NEXT_SONG for the label to be right.
        String[] spinnerActions = new String[] {
                getString(Repository.TapAction.NONE.getStringRes()),
                getString(Repository.TapAction.PLAY_PAUSE.getStringRes()),
                getString(Repository.TapAction.NEXT_SONG.getStringRes()),
                getString(Repository.TapAction.PREVIOUS_SONG.getStringRes()),
                getString(Repository.TapAction.VOLUME_UP.getStringRes()),
                getString(Repository.TapAction.VOLUME_DOWN.getStringRes())
        };

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerActions);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        doubleTapSpinner.setAdapter(spinnerAdapter);
        // The stored action is selected before the listener is attached.
        doubleTapSpinner.setSelection(repository.getDoubleTapAction().getId());

        doubleTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners report their initial selection through onItemSelected after layout;
                // comparing with the stored action keeps that callback, and re-picks of the same
                // item, from writing or flagging a change.
                if (Repository.TapAction.tapActionFromId(position) != repository.getDoubleTapAction()) {
                    repository.setDoubleTapAction(Repository.TapAction.tapActionFromId(position));
                    restartNeeded = true;
                    buttonDone.setText(R.string.save_changes);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Setup the show battery notification switch
        Switch showBatteryNotificationSwitch = findViewById(R.id.launchActivity_switch_showBatteryNotification);
        // The checked state is set before the listener is attached, so loading the saved value
        // does not count as a user change.
        showBatteryNotificationSwitch.setChecked(repository.showBatteryNotification());

        showBatteryNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            repository.setShowBatteryNotification(isChecked);
            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
        });

        // Setup the textonly battery notification switch
        Switch keepTextualBatteryNotificationSwitch = findViewById(R.id.launchActivity_switch_keepTextualBatteryNotification);
        keepTextualBatteryNotificationSwitch.setChecked(repository.isTextOnlyBatteryNotificationEnabled());

        keepTextualBatteryNotificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            repository.setTextOnlyBatteryNotificationEnabled(isChecked);
            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
        });

        // Only shows the explanation toast; it changes no setting.
        findViewById(R.id.launchActivity_button_textOnlyModeInfo).setOnClickListener((clickedView) ->
                Toast.makeText(getApplicationContext(), getString(R.string.textonly_mode_information), Toast.LENGTH_LONG).show()
        );

        // Setup spinner for quad tap
        Spinner quadTapSpinner = findViewById(R.id.launchActivity_spinner_quadTap);

        // Same order rule as the double-tap list; the quad-tap and hexa-tap spinners reuse the
        // variables with fresh arrays and adapters.
        spinnerActions = new String[] {
                getString(Repository.TapAction.NONE.getStringRes()),
                getString(Repository.TapAction.PLAY_PAUSE.getStringRes()),
                getString(Repository.TapAction.NEXT_SONG.getStringRes()),
                getString(Repository.TapAction.PREVIOUS_SONG.getStringRes()),
                getString(Repository.TapAction.VOLUME_UP.getStringRes()),
                getString(Repository.TapAction.VOLUME_DOWN.getStringRes())
        };

        spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerActions);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        quadTapSpinner.setAdapter(spinnerAdapter);
        // Selection restored from Repository; a change is written back through setQuadTapAction
        // only when it differs from the stored value.
        quadTapSpinner.setSelection(repository.getQuadTapAction().getId());

        quadTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Repository.TapAction.tapActionFromId(position) != repository.getQuadTapAction()) {
                    repository.setQuadTapAction(Repository.TapAction.tapActionFromId(position));
                    restartNeeded = true;
                    buttonDone.setText(R.string.save_changes);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Setup spinner for hexa tap
        Spinner hexaTapSpinner = findViewById(R.id.launchActivity_spinner_hexaTap);

        spinnerActions = new String[] {
                getString(Repository.TapAction.NONE.getStringRes()),
                getString(Repository.TapAction.PLAY_PAUSE.getStringRes()),
                getString(Repository.TapAction.NEXT_SONG.getStringRes()),
                getString(Repository.TapAction.PREVIOUS_SONG.getStringRes()),
                getString(Repository.TapAction.VOLUME_UP.getStringRes()),
                getString(Repository.TapAction.VOLUME_DOWN.getStringRes())
        };

        spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerActions);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        hexaTapSpinner.setAdapter(spinnerAdapter);
        // As for the other spinners, the position doubles as the TapAction id.
        hexaTapSpinner.setSelection(repository.getHexaTapAction().getId());

        hexaTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Repository.TapAction.tapActionFromId(position) != repository.getHexaTapAction()) {
                    repository.setHexaTapAction(Repository.TapAction.tapActionFromId(position));
                    restartNeeded = true;
                    buttonDone.setText(R.string.save_changes);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Load pro settings
        if (repository.hasQuavaLixProAccess()) {
            // First pass at the pro visibility; the updateView call at the end of onCreate applies
            // the full set of rules and may override it.
            constraintLayoutProSettings.setVisibility(View.VISIBLE);
            constraintLayoutGetPro.setVisibility(View.GONE);
        }

        // Setup the auto pause switch
        Switch autoPauseSwitch = findViewById(R.id.launchActivity_switch_pauseOnTakeOut);
        // The pro-only switches are wired whatever the access state; only their container's
        // visibility depends on pro state.
        autoPauseSwitch.setChecked(repository.isAutoPauseEnabled());

        autoPauseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            repository.setAutoPauseEnabled(isChecked);
            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
        });

        // Setup battery warnings switch
        Switch batteryWarningSwitch = findViewById(R.id.launchActivity_switch_showBatteryWarnings);
        batteryWarningSwitch.setChecked(repository.showBatteryWarnings());

        batteryWarningSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            repository.setShowBatteryWarnings(isChecked);
            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
        });

        // Setup disable controls switch
        Switch disableControlsSwitch = findViewById(R.id.launchActivity_switch_disableControls);
        // Each of these switches writes to Repository on every change; leaving through the done
        // button restarts the service in any case.
        disableControlsSwitch.setChecked(repository.areControlsDisabled());

        disableControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            repository.setDisableControls(isChecked);
            restartNeeded = true;
            buttonDone.setText(R.string.save_changes);
        });

        // Start onClick listener for done button
        buttonDone.setOnClickListener(v -> {
            // Check that permissions are granted,
            // if so, then transition to main activity
            if (arePermissionsGranted(getApplicationContext())) {
                // Granted permissions are not enough: an installed listed package blocks leaving
                // and shows a dialog, just as it blocks the automatic forward.
                if (areCompetitorAppsInstalled(getApplicationContext())) {
                    // Log event
                    firebaseAnalytics.logEvent("onDone_competitorApps_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                    DialogUtils.showAlertDialogWithText(LaunchActivity.this, null, getString(R.string.uninstall_other_airpods_apps));
                } else {
                    // Log event
                    firebaseAnalytics.logEvent("onDone_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                    // Restart the service just to be sure
                    MainActivity.restartQuavaLixService(getApplicationContext());

                    // Transition to main activity
                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    // The service is restarted on every successful done tap, whether or not a
                    // setting changed.
                    startActivity(intent);
                    finish();
                }

            } else {
                // If not, then tell the user to grant permissions to make Quavalix work
                // Log event
                firebaseAnalytics.logEvent("onDone_permissionsNeeded_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                // Missing permissions keep the user on this screen with an explanatory dialog.
                DialogUtils.showAlertDialogWithText(LaunchActivity.this, null, getString(R.string.grant_permissions_to_use_quavalix));
            }
        });

        // Runs after every view reference and listener is in place and settles the initial pro
        // visibility from Repository.
        updateView();

        // Start the broadcast receiver for service communication
        IntentFilter filter = new IntentFilter();
        // A broadcast with this action makes the screen redraw the pro section, so a trial state
        // change made elsewhere shows while the screen is open.
        filter.addAction("QUAVALIX_TRIAL_STATUS_UPDATED");
        serviceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("QUAVALIX_TRIAL_STATUS_UPDATED".equals(intent.getAction())) {
                    updateView();
                }
            }
        };
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(serviceBroadcastReceiver, filter);

        // If billing fails, then user can manually query the purchases
        textViewHello.setOnClickListener(v -> {
            // A missing client is rebuilt, and the user is told to try again because the new
            // client connects asynchronously.
            if (billingClient == null) {
                setupBillingClient();
                Toast.makeText(this, getString(R.string.billing_try_again), Toast.LENGTH_LONG).show();
            }

            // Reads purchases from the client synchronously; only in-app items are requested.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getPurchasesList() != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    // Only a purchase for the pro product in the PURCHASED state unlocks; pending
                    // purchases and other products are passed over.
                    if (purchase.getSku().equals(SKU_QUAVALIX_PRO) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Toast.makeText(this, getString(R.string.pro_unlocked), Toast.LENGTH_LONG).show();

                        // The flags are written and the service restarted only on the first
                        // detection, so repeated taps do not restart it again.
                        if (!repository.isQuavaLixProPurchased()) {
                            repository.setQuavaLixProPurchased(true);
                            repository.setQuavalixProTrialOver(true);

                            MainActivity.restartQuavaLixService(getApplicationContext());
                        }

                        // Unacknowledged purchases are acknowledged here too, with the same log
                        // event as the purchase listener.
                        if (!purchase.isAcknowledged()) {
                            // Log event
                            firebaseAnalytics.logEvent("onQuavaLixProPurchased_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                            // Purchase acknowledge
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            });
                        }

                        updateView();
                        // Returning after the first match skips the not-found toast below.
                        return;
                    }
                }
            }

            // Reached when the list is null or holds no purchased pro item.
            Toast.makeText(this, getString(R.string.cannot_find_purchase), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Chooses among three exits. It closes the activity when the permissions fragment is open and
     * requirements are unmet. It restarts the service and goes straight to MainActivity when
     * permissions are granted and the fragment was not opened at start-up. Otherwise it falls back
     * to default back handling.
     */
    @Override
    public void onBackPressed() {
        // Log event
        firebaseAnalytics.logEvent("onBackPressed_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

        // If the user is in the permission fragment, and the permissions are not set, or competitors are installed
        // then don't allow the back button to go back, and just close the activity.
        if (isPermissionsFragmentOpened && (!arePermissionsGranted(getApplicationContext()) || areCompetitorAppsInstalled(getApplicationContext()))) {
            // Finishing instead of popping keeps the user from reaching the settings behind the
            // fragment while requirements are unmet.
            finish();

            // If we are in the launch activity, but the permissions are granted, we open main activity.
            // This check is useful to ensure we transition to MainActivity only if the user edits the permissions.
        } else if (arePermissionsGranted(getApplicationContext()) && !permissionsEdited) {
            // Restart the service just to be sure
            MainActivity.restartQuavaLixService(getApplicationContext());

            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

        } else {
            // Reached when permissions are missing or the fragment was opened at creation; the
            // default handling pops a back stack entry or finishes the activity.
            super.onBackPressed();
        }
    }

    // Open permissions fragment
    public void openPermissionsFragment() {
        // Set before the transaction so onBackPressed treats the fragment as open.
        isPermissionsFragmentOpened = true;

        PermissionsFragment permissionsFragment = PermissionsFragment.createInstance();
        // Adding to android.R.id.content lays the fragment over the whole activity content instead
        // of replacing a container, and the back stack entry lets default back handling remove it.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slidein_up, R.anim.slideout_down)
                .add(android.R.id.content, permissionsFragment, "PermissionsFragment")
                .addToBackStack("PermissionsFragment")
                .commit();
    }

    // Return if the permissions are granted
    public static boolean arePermissionsGranted(Context context) {
        // All three must hold; being static, the check can run with any context, including from
        // the timer's thread and from other classes.
        return (hasNotificationAccess(context) && hasFineLocationPermission(context) && hasBackgroundLocationPermission(context));
    }

    public static boolean hasNotificationAccess(Context context) {
        // The secure setting lists the enabled notification listener components; the check is a
        // substring match of this package name within it, and a null value counts as no access.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");

        return (listeners != null && listeners.contains(context.getPackageName()));
    }

    public static boolean hasFineLocationPermission(Context context) {
        // Fine location is required on every API level.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // On API level 29 or lower this returns true without a check; only newer levels require
        // the separate background location grant.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }

    private void setupBillingClient() {
        // The purchase listener receives the results of billing flows started by this client; OK
        // and ITEM_ALREADY_OWNED both count as success when a purchase list is present.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    // If pro has been purchased, enable it and restart the service
                    if (billingResult != null && (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Unlocking requires the pro product in the PURCHASED state; a pending
                            // purchase is skipped.
                            if (purchase.getSku().equals(SKU_QUAVALIX_PRO) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Writing the flags only when not yet purchased keeps repeated
                                // callbacks from restarting the service each time.
                                if (!repository.isQuavaLixProPurchased()) {
                                    repository.setQuavaLixProPurchased(true);
                                    repository.setQuavalixProTrialOver(true);

                                    MainActivity.restartQuavaLixService(getApplicationContext());
                                    updateView();
                                }

                                // Acknowledgement is separate from unlocking, so a purchase that
                                // is already unlocked but not yet acknowledged is still
                                // acknowledged.
                                if (!purchase.isAcknowledged()) {
                                    // Log event
                                    firebaseAnalytics.logEvent("onQuavaLixProPurchased_launchActivity", QuavaLixService.getEventBundle(getApplicationContext(), repository));

                                    // Purchase acknowledge
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult1 -> {
                                    });
                                }
                            }
                        }
                    }
                }).build();

        // Connect to Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            // Both follow-up queries start only after a successful connection; a failed setup or a
            // later disconnect leaves skuDetailsQuavaLixPro null, so buying shows the
            // cannot-connect toast.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Get list of purchasable items
                    List<String> skuList = new ArrayList<>();
                    skuList.add(SKU_QUAVALIX_PRO);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // The product details arrive asynchronously and are stored for
                    // startQuavaLixProPurchase; an error or an empty list leaves the field unset.
                    billingClient.querySkuDetailsAsync(params.build(),
                            (billingResult1, skuDetailsList) -> {

                                // Process the result.
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && !skuDetailsList.isEmpty()) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        if (skuDetails.getSku().equals(SKU_QUAVALIX_PRO)) {
                                            skuDetailsQuavaLixPro = skuDetails;
                                        }
                                    }
                                }

                            });

                    // If the user has already bought the pro version, then enable pro
                    Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // This restore path runs on each successful connection and checks
                    // isAcknowledged rather than purchase state, so an unacknowledged purchase is
                    // not restored here; the greeting tap covers that case.
                    if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : purchaseResult.getPurchasesList()) {
                            if (purchase.getSku().equals(SKU_QUAVALIX_PRO) && purchase.isAcknowledged()) {
                                if (!repository.isQuavaLixProPurchased()) {
                                    repository.setQuavaLixProPurchased(true);
                                    repository.setQuavalixProTrialOver(true);

                                    MainActivity.restartQuavaLixService(getApplicationContext());
                                    updateView();
                                }
                            }
                        }
                    }
                }
            }

            // A lost connection is not retried here.
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Needs the product details from the connection step and otherwise only shows a toast; the
     * purchase outcome arrives in the listener set in setupBillingClient, not here.
     */
    private void startQuavaLixProPurchase() {
        // Cannot connect to Google Play
        if (skuDetailsQuavaLixPro == null) {
            Toast.makeText(getApplicationContext(), R.string.cannot_conntect_to_play, Toast.LENGTH_LONG).show();
            return;
        }

        // Purchase flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsQuavaLixPro)
                .build();
        // Opens the billing flow's purchase screen over this activity.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Branches are checked in order and the first match wins. For example, access with a running
     * trial and 1 remaining day shows both the buy button and the pro settings; with 2 days left
     * only the settings show. Access without a purchase or a running trial matches no branch and
     * leaves visibility as it was. The final check then hides the get-pro box when pro is disabled
     * or permissions are missing.
     */
    private void updateView() {
        // If pro is purchased, hide the get pro section and show the pro settings
        if (repository.hasQuavaLixProAccess() && repository.isQuavaLixProPurchased()) {
            constraintLayoutGetPro.setVisibility(View.GONE);
            constraintLayoutProSettings.setVisibility(View.VISIBLE);
        } else if (repository.hasQuavaLixProAccess() && repository.isQuavaLixProTrialRunning()) {
            // If trial is running and it's less than two days from the end, then show the buy button
            if (repository.getQuavaLixProTrialRemainingDays() < 2 && !repository.isQuavaLixProPurchased()) {
                // Near the end of a trial the test button is hidden and the buy button shown,
                // while the pro settings stay usable.
                buttonTestPro.setVisibility(View.GONE);
                buttonGetPro.setVisibility(View.VISIBLE);
                constraintLayoutGetPro.setVisibility(View.VISIBLE);
                constraintLayoutProSettings.setVisibility(View.VISIBLE);

                // Otherwise the trial is running, so we are good
            } else {
                constraintLayoutGetPro.setVisibility(View.GONE);
                constraintLayoutProSettings.setVisibility(View.VISIBLE);
            }
        } else if (!repository.hasQuavaLixProAccess() && !repository.isQuavaLixProTrialOver()) {
            // No access and the trial unused: offer only the test button.
            constraintLayoutProSettings.setVisibility(View.GONE);
            buttonTestPro.setVisibility(View.VISIBLE);
            buttonGetPro.setVisibility(View.GONE);
            constraintLayoutGetPro.setVisibility(View.VISIBLE);
        } else if (!repository.hasQuavaLixProAccess() && repository.isQuavaLixProTrialOver()) {
            // No access and the trial used: offer only the buy button.
            constraintLayoutProSettings.setVisibility(View.GONE);
            buttonTestPro.setVisibility(View.GONE);
            buttonGetPro.setVisibility(View.VISIBLE);
            constraintLayoutGetPro.setVisibility(View.VISIBLE);
        }

        // If permissions are not granted, no need to show the buy button, user must grant permissions first
        if (QUAVALIX_PRO_DISABLED || !arePermissionsGranted(getApplicationContext())) {
            // Applied after the branches so it overrides any of them.
            constraintLayoutGetPro.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true as soon as one listed package is installed; the list is fixed in code.
     */
    public static boolean areCompetitorAppsInstalled(Context context) {
        String[] apps = new String[] {
                "org.android.devone.podsmaster",
                "com.hashhash.android.podroidpro",
                "com.craftstore.podscontrol",
                "com.finestone.podroid",
                "com.devtwo.materialpods",
                "ru.devthree.podscontrol",
                "com.devfour.airdroid"
        };

        for (int i = 0; i < apps.length; i++) {
            if (isAppInstalled(context, apps[i])) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and that case becomes false.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Free up broadcast receivers and the launch timer if app closed
    @Override
    protected void onDestroy() {
        // The receiver is created in onCreate, so the null check matters only if onCreate did not
        // get that far.
        if (serviceBroadcastReceiver != null) {
            unregisterReceiver(serviceBroadcastReceiver);
        }
        // Stops the polling task if the activity is destroyed before it forwarded, so it cannot
        // start MainActivity afterwards.
        if (timer != null) {
            timer.cancel();
        }

        super.onDestroy();
    }
}
