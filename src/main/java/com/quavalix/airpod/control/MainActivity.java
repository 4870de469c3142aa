/*
 * Shows battery levels and charging state for a paired set of earbuds and their case, read from
 * BLE advertisements, and decides which pairing hint, trial text and pro buttons are visible from
 * Repository state. onCreate binds the views and buttons, makes sure QuavaLixService is running,
 * and calls setupBluetoothConnection. That method's broadcast receiver and headset proxy call
 * onAirPodsConnected or onAirPodsDisconnected and start or stop the LE scan. Each scan result goes
 * through scanCallback into processAirPodsData, which debounces the left, right and case digits
 * into the status fields, and updateViewWithValues renders them. onDestroy stops the scan and
 * releases the receivers and the proxy.
 */
package com.quavalix.airpod.control;

import android.app.ActivityManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final boolean DEBUG_ENABLE_TOASTS = false;

    private static String TAG = "QuavaLix";
    private TextView textViewAirPodLeft;
    private TextView textViewAirPodRight;
    private TextView textViewAirPodCase;
    private boolean maybeConnected = false;
    private long timestampLastConnected = 0;
    /**
     * Committed level digits shown on screen; they start at AIRPOD_STATUS_DISCONNECTED, so the
     * first render reads as disconnected.
     */
    private int statusAirPodLeft = 0x10;
    private int statusAirPodRight = 0x10;
    private int statusAirPodCase = 0x10;

    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * 16 can't come from one parsed hex digit (range 0 to 15), so this value never collides with a
     * real reading.
     */
    private static final int AIRPOD_STATUS_DISCONNECTED = 0x10;
    /**
     * 15 is what a parsed 'F' digit yields, so an F reading renders as unavailable instead of
     * "150%".
     */
    private static final int AIRPOD_STATUS_UNAVAILABLE = 0x0F;
    private boolean chargingAirPodLeft;
    private boolean chargingAirPodRight;
    private boolean chargingAirPodCase;
    private ImageView imageViewAirPodLeft;
    private ImageView imageViewAirPodCase;
    private ImageView imageViewAirPodRight;
    private ProgressBar progressBar;
    /**
     * Candidate readings awaiting confirmation; processAirPodsData copies a candidate into the
     * matching status field only when the next reading repeats it.
     */
    private int tmpStatusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
    private int tmpStatusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
    private int tmpStatusAirPodCase = AIRPOD_STATUS_DISCONNECTED;

    private static final long RECENT_BEACONS_MAX_T_NS = 10000000000L; // 10 seconds
    /**
     * Static, so the list outlives any single activity instance; it is cleared whenever the
     * adapter turns off or the device disconnects.
     */
    private static ArrayList<ScanResult> recentBeacons = new ArrayList<>();
    private Repository repository;
    private FirebaseAnalytics firebaseAnalytics;
    private boolean bothAirPodsInEars = false;
    BroadcastReceiver bluetoothBroadcastReceiver;
    BroadcastReceiver serviceBroadcastReceiver;
    BroadcastReceiver screenBroadcastReceiver;
    private static byte[] lastBytes = new byte[0];
    private TextView textViewTrialStatus;
    private Button buttonTestPro;
    private Button buttonGetPro;
    private boolean airPodsConnected = false;
    private TextView textViewPairingHint;
    /**
     * Starts true so the pairing hint stays hidden until checkBondedDevices has looked at the
     * bonded set.
     */
    private boolean airPodsBonded = true;
    /**
     * Kept so onDestroy can close the headset profile proxy.
     */
    private BluetoothProfile headsetProxy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        repository = Repository.getInstance(getApplicationContext());
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        textViewAirPodLeft = findViewById(R.id.mainActivity_textView_airPodLeft);
        textViewAirPodRight = findViewById(R.id.mainActivity_textView_airPodRight);
        textViewAirPodCase = findViewById(R.id.mainActivity_textView_airPodCase);
        textViewTrialStatus = findViewById(R.id.mainActivity_textView_trialStatus);
        textViewPairingHint = findViewById(R.id.mainActivity_textView_pairingHint);

        imageViewAirPodLeft = findViewById(R.id.mainActivity_imageView_airPodLeft);
        imageViewAirPodCase = findViewById(R.id.mainActivity_imageView_airPodCase);
        imageViewAirPodRight = findViewById(R.id.mainActivity_imageView_airPodRight);

        buttonTestPro = findViewById(R.id.mainActivity_button_testPro);
        buttonGetPro = findViewById(R.id.mainActivity_button_getPro);
        progressBar = findViewById(R.id.mainActivity_progressBar);

        // Each pro button hands off to LaunchActivity with a one-flag extra and then finishes this
        // activity, so onDestroy releases the scan, proxy and receivers.
        buttonTestPro.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, LaunchActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("testPro", true);
            intent.putExtras(extras);
            startActivity(intent);
            finish();

        });

        buttonGetPro.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, LaunchActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("getPro", true);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        });

        findViewById(R.id.mainActivity_button_airPodCaseInfo).setOnClickListener(view -> {
            DialogUtils.showAlertDialogWithText(MainActivity.this, getString(R.string.information), getString(R.string.airpods_case_information));
        });


        // Renders the initial 0x10 statuses as disconnected before any Bluetooth callback can
        // change them.
        updateViewWithValues();
        findViewById(R.id.mainActivity_button_settings).setOnClickListener(view -> {
            openSettings();
        });
        updateView();
        // An appLaunch extra forces a stop-and-start of the service; otherwise the service is
        // started only when it isn't already listed as running.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("appLaunch") && extras.getBoolean("appLaunch"))
            restartQuavaLixService(getApplicationContext());
        else {
            if (!isServiceRunning(getApplicationContext(), QuavaLixService.class))
                startQuavaLixService(getApplicationContext());
        }

        setupBluetoothConnection();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("QUAVALIX_TRIAL_STATUS_UPDATED");
        // Refreshes the trial and pro views whenever the service broadcasts a trial status change.
        serviceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("QUAVALIX_TRIAL_STATUS_UPDATED".equals(intent.getAction())) {
                    updateView();
                }
            }
        };

        registerReceiver(serviceBroadcastReceiver, intentFilter);
    }

    /**
     * Not bonded overrides everything and shows only the pairing hint. After that the first
     * matching purchase or trial branch applies, and any view a branch doesn't touch keeps its
     * previous visibility.
     */
    private void updateView() {
        textViewPairingHint.setVisibility(View.GONE);
        if (!airPodsBonded){
            textViewPairingHint.setVisibility(View.VISIBLE);
            textViewTrialStatus.setVisibility(View.GONE);
            buttonGetPro.setVisibility(View.GONE);
            buttonTestPro.setVisibility(View.GONE);
            return;
        }
        if (repository.isQuavaLixProPurchased()) {
            textViewTrialStatus.setVisibility(View.GONE);
            buttonGetPro.setVisibility(View.GONE);
            buttonTestPro.setVisibility(View.GONE);
        } else if (!repository.hasQuavaLixProAccess() && !repository.isQuavaLixProTrialOver()) {
            buttonTestPro.setVisibility(View.VISIBLE);
        } else if (repository.hasQuavaLixProAccess() && repository.isQuavaLixProTrialRunning() && !repository.isQuavaLixProPurchased()) {
            // The trial text appears only near the end: 1 remaining day gives "<1" followed by the
            // trial_days_left string, and 2 or more days hides it.
            if (repository.getQuavaLixProTrialRemainingDays() < 2) {
                buttonGetPro.setVisibility(View.VISIBLE);
                textViewTrialStatus.setVisibility(View.VISIBLE);
                textViewTrialStatus.setText("<" + repository.getQuavaLixProTrialRemainingDays() + getString(R.string.trial_days_left));
            } else {
                buttonGetPro.setVisibility(View.GONE);
                textViewTrialStatus.setVisibility(View.GONE);
            }
        } else if (!repository.hasQuavaLixProAccess() && repository.isQuavaLixProTrialOver()) {
            buttonGetPro.setVisibility(View.VISIBLE);
            textViewTrialStatus.setVisibility(View.VISIBLE);
            textViewTrialStatus.setText(getString(R.string.trial_over));
        }
    }

    /**
     * Same hand-off as the pro buttons, this time with an isInSettingsMode extra.
     */
    private void openSettings() {
        Intent intent = new Intent(MainActivity.this, LaunchActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isInSettingsMode", true);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checks bonding each time the activity returns to the foreground, so pairing done
        // elsewhere updates the hint.
        checkBondedDevices();
    }

    /**
     * Maps each status digit to text: 0x10 becomes disconnected, 0x0F becomes unavailable, and any
     * other n becomes n followed by "0%", so 7 shows as "70%".
     */
    private void updateViewWithValues() {
        if (textViewAirPodLeft != null && textViewAirPodRight != null && textViewAirPodCase != null) {
            textViewAirPodLeft.setText(statusAirPodLeft == AIRPOD_STATUS_DISCONNECTED ? getString(R.string.disconnected) : (statusAirPodLeft == AIRPOD_STATUS_UNAVAILABLE ? getString(R.string.unavailable) : statusAirPodLeft + "0%"));
            textViewAirPodCase.setText(statusAirPodCase == AIRPOD_STATUS_DISCONNECTED ? getString(R.string.disconnected) : (statusAirPodCase == AIRPOD_STATUS_UNAVAILABLE ? getString(R.string.unavailable) : statusAirPodCase + "0%"));
            textViewAirPodRight.setText(statusAirPodRight == AIRPOD_STATUS_DISCONNECTED ? getString(R.string.disconnected) : (statusAirPodRight == AIRPOD_STATUS_UNAVAILABLE ? getString(R.string.unavailable) : statusAirPodRight + "0%"));
            // The progress bar stays up only while all three values are unavailable, which is the
            // state onAirPodsConnected sets; once any one reading commits, the bar is hidden. It
            // is never shown from here.
            if (progressBar != null && (!(statusAirPodLeft == AIRPOD_STATUS_UNAVAILABLE && statusAirPodRight == AIRPOD_STATUS_UNAVAILABLE && statusAirPodCase == AIRPOD_STATUS_UNAVAILABLE))) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void setupBluetoothConnection() {
        Log.d(TAG, "##### setupBluetoothConnection: ");

        // Adapter state changes are handled for every device, but connect and disconnect events
        // are acted on only when QuavaLixService.checkUUID accepts the device.
        bluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    // Turning off is treated like a disconnect, so the views show disconnected
                    // instead of the last levels.
                    if (state == BluetoothAdapter.STATE_OFF ||
                            state == BluetoothAdapter.STATE_TURNING_OFF) {
                        onAirPodsDisconnected();
                        stopScanningForAirPodsData();
                        recentBeacons.clear();
                    }
                    // When the adapter is back on, only the scan restarts; the connected state
                    // waits for an ACL or headset event.
                    if (state == BluetoothAdapter.STATE_ON) {
                        scanForAirPodsData();
                    }
                }

                if (device != null && !action.isEmpty() && QuavaLixService.checkUUID(device)) {
                    if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                        onAirPodsConnected();
                        // A disconnect stopped the scan, so it starts again here.
                        scanForAirPodsData();
                    }
                    if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                        airPodsConnected = false;
                        stopScanningForAirPodsData();
                        onAirPodsDisconnected();
                        recentBeacons.clear();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The headset and A2DP actions are registered, but the receiver only acts on adapter state
        // and ACL connect or disconnect.
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + 76); // Apple Inc.

        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        registerReceiver(bluetoothBroadcastReceiver, intentFilter);
        BluetoothManager btManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();

        // The headset proxy arrives asynchronously; checking its connected devices covers a device
        // that was already connected before the receiver was registered.
        btAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProxy = bluetoothProfile;
                    BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                    for (BluetoothDevice device : devices) {
                        if (QuavaLixService.checkUUID(device)) {
                            onAirPodsConnected();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    // Losing the proxy service is treated as a disconnect.
                    onAirPodsDisconnected();
                }
            }
        }, BluetoothProfile.HEADSET);

        // The proxy callback can still arrive after this call and set airPodsBonded to true
        // through onAirPodsConnected.
        checkBondedDevices();
        Log.d(TAG, "##### setupBluetoothConnection: airPodsBonded=" + airPodsBonded);
        // Scanning starts whatever the connection state, so levels can arrive before any connect
        // event.
        if (btAdapter.isEnabled()) {
            scanForAirPodsData();
        }
    }

    /**
     * Sets airPodsBonded from whether any bonded device passes QuavaLixService.checkUUID, then
     * refreshes the hint and pro views.
     */
    private void checkBondedDevices() {
        BluetoothManager btManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        // Reset first so an unpaired device, or an empty bonded set, leaves the hint showing. With
        // the adapter off the bonded set always reads empty, so the last known state is kept.
        if (btAdapter.isEnabled()) airPodsBonded = false;
        for (BluetoothDevice d :
                btAdapter.getBondedDevices()) {
            if (QuavaLixService.checkUUID(d)) airPodsBonded = true;
        }
        updateView();
    }

    /**
     * Resets both committed and candidate values to unavailable, so the first new reading only
     * becomes a candidate. The screen shows unavailable with the progress bar until a second
     * matching reading commits. A connection also counts as bonded, which hides the pairing hint.
     */
    private void onAirPodsConnected() {
        airPodsConnected = true;
        statusAirPodLeft = AIRPOD_STATUS_UNAVAILABLE;
        statusAirPodRight = AIRPOD_STATUS_UNAVAILABLE;
        statusAirPodCase = AIRPOD_STATUS_UNAVAILABLE;
        tmpStatusAirPodLeft = AIRPOD_STATUS_UNAVAILABLE;
        tmpStatusAirPodRight = AIRPOD_STATUS_UNAVAILABLE;
        tmpStatusAirPodCase = AIRPOD_STATUS_UNAVAILABLE;

        imageViewAirPodLeft.setColorFilter(getColor(R.color.imageTint));
        imageViewAirPodCase.setColorFilter(getColor(R.color.imageTint));
        imageViewAirPodRight.setColorFilter(getColor(R.color.imageTint));

        updateViewWithValues();
        progressBar.setVisibility(View.VISIBLE);
        airPodsBonded = true;
        updateView();
    }

    /**
     * Mirrors onAirPodsConnected with the disconnected value and the light tint; it leaves
     * airPodsBonded and the pro views as they are.
     */
    private void onAirPodsDisconnected() {
        airPodsConnected = false;
        statusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
        statusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
        statusAirPodCase = AIRPOD_STATUS_DISCONNECTED;
        tmpStatusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
        tmpStatusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
        tmpStatusAirPodCase = AIRPOD_STATUS_DISCONNECTED;

        imageViewAirPodLeft.setColorFilter(getColor(R.color.imageTintLight));
        imageViewAirPodCase.setColorFilter(getColor(R.color.imageTintLight));
        imageViewAirPodRight.setColorFilter(getColor(R.color.imageTintLight));

        updateViewWithValues();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Fetches the LE scanner on every call and starts it with the filters from QuavaLixService.
     */
    private void scanForAirPodsData() {
        try {
            BluetoothManager btManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            bluetoothLeScanner = btAdapter.getBluetoothLeScanner();
            if (btAdapter.isEnabled()) {
                List<ScanFilter> filters = QuavaLixService.getScanFilters();

                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // Use Low Latency for aggressive scanning
                        .setReportDelay(2) // Batch results with a 2 ms report delay
                        .build();

                bluetoothLeScanner.startScan(filters, settings, scanCallback);
            } else {
                // Throwing here routes the adapter-off case to the catch, which only prints: no
                // scan starts and nothing is retried.
                throw new Exception("########## BT Off");
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void stopScanningForAirPodsData() {
        Log.d(TAG, "########### stopScanningForAirPodsData: ");
        try {
            // The scanner field stays null until scanForAirPodsData has run at least once; any
            // stopScan error is only printed.
            if (bluetoothLeScanner != null && scanCallback != null)
                bluetoothLeScanner.stopScan(scanCallback);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Because the settings use a non-zero report delay, results arrive through onBatchScanResults,
     * and each one is forwarded to onScanResult with a callbackType of -1, which the handler
     * ignores.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(-1, result);
            }
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // 0x004c is 76, the same company ID used in the headset category filter. A missing
                // scan record, a short string or a non-hex digit throws inside this try, and that
                // result is dropped without touching the views.
                String decoded = QuavaLixService.decodeHex(result.getScanRecord().getManufacturerSpecificData(0x004c));
                processAirPodsData(decoded);
                updateViewWithValues();

                // Set only after a result was parsed without error.
                timestampLastConnected = System.currentTimeMillis();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Reads single hex digits from fixed positions of the decoded string: 12 and 13 for the two
     * sides (which is left depends on isFlipped), 14 for the charging bits and 15 for the case.
     * The string therefore needs at least 16 characters.
     */
    private void processAirPodsData(String decoded) {
        Log.d(TAG, "##### processAirPodsData: " + decoded);
        String leftStr, rightStr;
        boolean lessThanXUpdates = true;
        if (QuavaLixService.isFlipped(decoded)) {
            leftStr = decoded.charAt(12) + "";
            rightStr = decoded.charAt(13) + "";
        } else {
            leftStr = decoded.charAt(13) + "";
            rightStr = decoded.charAt(12) + "";
        }
        String caseStr = decoded.charAt(15) + "";
        String statusStr = decoded.charAt(14) + "";

        int tmpLeft = Integer.parseInt(leftStr, 16);
        int tmpRight = Integer.parseInt(rightStr, 16);
        int tmpCase = Integer.parseInt(caseStr, 16);

        // This is a two-step debounce. If a candidate is pending (status differs from tmp), a
        // matching reading commits it and a different one replaces it. If nothing is pending, a
        // changed reading becomes the new candidate. For example, with status 7 and tmp 7, a
        // reading of 6 sets tmp to 6 and the next 6 sets status to 6; a stray 5 in between
        // restarts the wait.
        if (statusAirPodLeft != tmpStatusAirPodLeft) {
            if (tmpLeft == tmpStatusAirPodLeft) {
                statusAirPodLeft = tmpStatusAirPodLeft;
            } else {
                tmpStatusAirPodLeft = tmpLeft;
                lessThanXUpdates = false;
            }
        } else {
            if (tmpStatusAirPodLeft != tmpLeft) {
                tmpStatusAirPodLeft = tmpLeft;
                lessThanXUpdates = false;
            }
        }

        // Same debounce for the case digit; any candidate change also clears lessThanXUpdates.
        if (statusAirPodCase != tmpStatusAirPodCase) {
            if (tmpCase == tmpStatusAirPodCase) {
                statusAirPodCase = tmpStatusAirPodCase;
            } else {
                tmpStatusAirPodCase = tmpCase;
                lessThanXUpdates = false;
            }
        } else {
            if (tmpStatusAirPodCase != tmpCase) {
                tmpStatusAirPodCase = tmpCase;
                lessThanXUpdates = false;
            }
        }

        // Same debounce for the right digit.
        if (statusAirPodRight != tmpStatusAirPodRight) {
            if (tmpRight == tmpStatusAirPodRight) {
                statusAirPodRight = tmpStatusAirPodRight;
            } else {
                tmpStatusAirPodRight = tmpRight;
                lessThanXUpdates = false;
            }
        } else {
            if (tmpStatusAirPodRight != tmpRight) {
                tmpStatusAirPodRight = tmpRight;
                lessThanXUpdates = false;
            }
        }

        // Bits 0, 1 and 2 of the digit at index 14 set the left, right and case charging flags;
        // for example, 5 (binary 101) marks left and case as charging.
        int status = Integer.parseInt(statusStr, 16);
        chargingAirPodLeft = (status & (1 << 0)) != 0;
        chargingAirPodRight = (status & (1 << 1)) != 0;
        chargingAirPodCase = (status & (1 << 2)) != 0;

        // bothAirPodsInEars changes only when pro access and auto-pause are both on and no
        // candidate changed in this result; then a 'B' at index 11 sets it and any other character
        // clears it.
        if (repository.hasQuavaLixProAccess() && repository.isAutoPauseEnabled()) {
            if (lessThanXUpdates) {
                if (decoded.charAt(11) == 'B') {
                    if (!bothAirPodsInEars) {
                        bothAirPodsInEars = true;
                    }
                } else {
                    if (decoded.charAt(11) != 'B') {
                        if (bothAirPodsInEars) {
                            bothAirPodsInEars = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without the permissions LaunchActivity checks. From API 26 the start goes
     * through startForegroundService, which obliges the service to call startForeground shortly
     * after.
     */
    public static void startQuavaLixService(Context context) {
        if (!LaunchActivity.arePermissionsGranted(context)) return;

        Intent intent = new Intent(context, QuavaLixService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Runs off the main thread because of the 500 ms sleep, which gives the kill broadcast time to
     * be handled before the new start. If the permission check fails, the service stays stopped.
     */
    public static void restartQuavaLixService(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                killService(context);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startQuavaLixService(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Matches by fully qualified class name. From API 26, getRunningServices reports only the
     * caller's own services, which still covers this app's service.
     */
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        String serviceClassName = serviceClass.getName();
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < mServices.size(); i++) {
            if (mServices.get(i).service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only sends the QUAVALIX_KILL_SERVICE broadcast and returns without waiting for the service
     * to stop.
     */
    public static void killService(Context context) {
        context.sendBroadcast(new Intent("QUAVALIX_KILL_SERVICE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed here; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan stops before the proxy and receivers are released, so no scan callback updates
        // views during teardown.
        stopScanningForAirPodsData();
        if (headsetProxy != null)
            ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
        // onCreate always registers bluetoothBroadcastReceiver, so it is unregistered
        // unconditionally; the other two receivers are checked for null first.
        unregisterReceiver(bluetoothBroadcastReceiver);
        if (screenBroadcastReceiver != null)
            unregisterReceiver(screenBroadcastReceiver);
        if (serviceBroadcastReceiver != null)
            unregisterReceiver(serviceBroadcastReceiver);
    }
}
