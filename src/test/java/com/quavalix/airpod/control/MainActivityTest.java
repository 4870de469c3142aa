/*
 * Tests MainActivity's status screen against a bonded device that carries the earbuds' UUID.
 * Connection broadcasts move the levels from Disconnected to Unavailable, and scan results built
 * by AppState.beacon fill them in once two packets agree. Further tests cover the pairing hint,
 * the trial and Pro buttons, the case info dialog and the service restart on an app launch. Scan
 * results are delivered synchronously, and the main looper is idled after each broadcast, so views
 * can be read at once.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice earbuds;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        AppState.grantAllPermissions(app);
        // AsyncTasks run at once on the calling thread, so background work the screen starts has
        // finished when the test reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        earbuds = AppState.earbuds("00:11:22:33:44:55");
        // The earbuds stay the only bonded device unless a test replaces the set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(earbuds));
    }

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // views are read.
        ShadowLooper.idleMainLooper();
    }


    private void scan(String digits) {
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; with RSSI and timestamp
        // fixed, only the digits vary between packets.
        AppState.scanCallbackOf(adapter).onScanResult(1, AppState.beacon(earbuds, digits, -50, 1));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String[] levels(MainActivity activity) {
        // Index 0 is left, 1 is the case and 2 is right.
        return new String[] {text(activity, R.id.mainActivity_textView_airPodLeft),
                text(activity, R.id.mainActivity_textView_airPodCase),
                text(activity, R.id.mainActivity_textView_airPodRight)};
    }

    @Test
    public void theScreenShowsTheLevelsOfConnectedEarbudsAndStartsTheService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Creating the screen starts QuavaLixService.
        assertEquals(QuavaLixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Disconnected", levels(activity)[0]);

        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));
        // Connected but without a beacon yet, the levels read Unavailable and the progress bar
        // shows.
        assertEquals("Unavailable", levels(activity)[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainActivity_progressBar).getVisibility());

        // Not flipped: left is digit 13, right digit 12, case digit 15.
        scan("7B7805");
        // The second identical packet confirms the levels: digit 13 is 8 for 80% left, digit 15 is
        // 5 for 50% case, and digit 12 is 7 for 70% right.
        scan("7B7805");
        assertEquals("80%", levels(activity)[0]);
        assertEquals("50%", levels(activity)[1]);
        assertEquals("70%", levels(activity)[2]);
        assertEquals(View.GONE, activity.findViewById(R.id.mainActivity_progressBar).getVisibility());

        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, earbuds));
        assertEquals("Disconnected", levels(activity)[0]);

        // Reconnected while the screen is open, the earbuds are scanned for again.
        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));
        // Only digit 12 changes, from 7 to 6, which affects the right side; left stays 80% from
        // digit 13.
        scan("7B6805");
        scan("7B6805");
        assertEquals("80%", levels(activity)[0]);

        controller.pause().stop().destroy();
        // Destroying the screen stops its scan, so no callback is left on the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aLevelShowsOnlyOnceTwoPacketsInARowAgreeAndTheFlipBitSwapsSides() {
        MainActivity activity = open();
        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));

        scan("5B7805");
        assertEquals("Unavailable", levels(activity)[0]);
        // Left, digit 12 when flipped, goes 7 then 6 and stays unconfirmed; right, digit 13, is 8
        // in both packets and shows 80%.
        scan("5B6805");
        assertEquals("Unavailable", levels(activity)[0]);
        assertEquals("80%", levels(activity)[2]);
        // The third packet repeats 6 in digit 12, which confirms left.
        scan("5B6805");
        // Flipped: left is digit 12.
        assertEquals("60%", levels(activity)[0]);
        assertEquals("80%", levels(activity)[2]);

        // Turning Bluetooth off resets the levels to Disconnected without an ACL disconnect.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("Disconnected", levels(activity)[0]);
    }

    @Test
    public void onlyDevicesWithTheEarbudsUuidCountAndThePairingHintFollowsTheBondedOnes() {
        // A bonded device with a different UUID doesn't count as earbuds, so the pairing hint
        // shows.
        shadowOf(adapter).setBondedDevices(Collections.singleton(AppState.device("AA:AA:AA:AA:AA:AA", "0000110b-0000-1000-8000-00805f9b34fb")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainActivity_textView_pairingHint).getVisibility());

        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, AppState.device("BB:BB:BB:BB:BB:BB")));
        // One device with no UUIDs and one with the wrong UUID both connect, yet the levels stay
        // Disconnected.
        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, AppState.device("CC:CC:CC:CC:CC:CC", "0000110b-0000-1000-8000-00805f9b34fb")));
        assertEquals("Disconnected", levels(activity)[0]);

        shadowOf(adapter).setBondedDevices(Collections.singleton(earbuds));
        // Bonded devices are read again on resume, which hides the hint.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.mainActivity_textView_pairingHint).getVisibility());
    }

    @Test
    public void proButtonsAndTrialStatusFollowTheTrial() {
        MainActivity fresh = open();
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.mainActivity_button_testPro).getVisibility());
        fresh.findViewById(R.id.mainActivity_button_testPro).performClick();
        // testPro opens the next screen with the testPro extra and finishes this one.
        assertTrue(AppState.nextStarted(fresh).getBooleanExtra("testPro", false));
        assertTrue(fresh.isFinishing());

        Repository repository = Repository.getInstance(app);
        repository.setQuavaLixProTrialRunning(true);
        // A trial started 3 days ago shows "<1" followed by the days-left text and offers getPro.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - 3 * 86400000L);
        MainActivity lastDay = open();
        assertEquals("<1" + app.getString(R.string.trial_days_left), text(lastDay, R.id.mainActivity_textView_trialStatus));
        assertEquals(View.VISIBLE, lastDay.findViewById(R.id.mainActivity_button_getPro).getVisibility());
        lastDay.findViewById(R.id.mainActivity_button_getPro).performClick();
        assertTrue(AppState.nextStarted(lastDay).getBooleanExtra("getPro", false));

        repository.setQuavalixProTrialOver(true);
        MainActivity over = open();
        // Once the trial is marked over, the status reads trial_over, and settings still opens
        // with isInSettingsMode.
        assertEquals(app.getString(R.string.trial_over), text(over, R.id.mainActivity_textView_trialStatus));
        over.findViewById(R.id.mainActivity_button_settings).performClick();
        assertTrue(AppState.nextStarted(over).getBooleanExtra("isInSettingsMode", false));
    }

    @Test
    public void caseInfoDialogAndOptionsMenu() {
        MainActivity activity = open();
        activity.findViewById(R.id.mainActivity_button_airPodCaseInfo).performClick();
        assertEquals(app.getString(R.string.airpods_case_information),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.mainActivity_button_settings)).getMenu();
        // Inflates the options into a PopupMenu's menu; selecting the settings item reports it as
        // handled.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void anAppLaunchRestartsTheService() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("appLaunch", true);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        // An appLaunch extra broadcasts QUAVALIX_KILL_SERVICE and then starts the service again.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "QUAVALIX_KILL_SERVICE".equals(i.getAction())));
        assertEquals(QuavaLixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
