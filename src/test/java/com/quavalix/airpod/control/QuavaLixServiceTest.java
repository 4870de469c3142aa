/*
 * Drives QuavaLixService under Robolectric and checks what it posts: the foreground notification
 * and its channel, the battery status notification (id 2) built from beacon scans of connected
 * earbuds, and the warning notification (id 3) for low batteries and the trial. Each test starts
 * from a fresh install with permissions granted and Bluetooth on. It then starts the service and
 * feeds it ACL and adapter broadcasts and scan results through the helpers. start and broadcast
 * idle the main looper afterwards, so posted work has run before the asserts read notifications or
 * the repository.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class QuavaLixServiceTest {

    /**
     * Scan times are in nanoseconds, so one second is 10^9; scanLevels stamps its three beacons at
     * 0, 1 and 2 s.
     */
    private static final long SECOND = 1000000000L;
    /**
     * A day in milliseconds, the unit of the trial start date taken from
     * DateUtils.getCurrentMillis.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Repository repository;
    private BluetoothAdapter adapter;
    private BluetoothDevice earbuds;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        AppState.grantAllPermissions(app);
        // Runs AsyncTask background work on the calling thread at once, so its results exist as
        // soon as the task is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        repository = Repository.getInstance(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Reports Bluetooth as enabled; one test later turns it off by broadcast to hide the
        // status.
        shadowOf(adapter).setEnabled(true);
        earbuds = AppState.earbuds("00:11:22:33:44:55");
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** The service as the system starts it for MainActivity.startQuavaLixService. */
    private QuavaLixService start() {
        // Flags 0 and start id 1 stand for one plain start; idling then runs what the service
        // posted while starting, such as the trial notices the trial test reads right after start
        // returns.
        QuavaLixService service = Robolectric.buildService(QuavaLixService.class, new Intent(app, QuavaLixService.class))
                .create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private void connect() {
        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));
    }


    /**
     * Calls the scan callback the service registered on the adapter directly, with callback type
     * 1; no looper is idled, and the asserts after scans read notifications without idling.
     */
    private void scan(BluetoothDevice device, String digits, int rssi, long nanos) {
        AppState.scanCallbackOf(adapter).onScanResult(1, AppState.beacon(device, digits, rssi, nanos));
    }

    /** Three beacons of the earbuds: two choose their address, the next confirms the levels. */
    private void scanLevels(String digits) {
        for (int i = 0; i < 3; i++) scan(earbuds, digits, -50, i * SECOND);
    }

    /** Two beacons of the earbuds in a row from the given second, which confirm new levels. */
    private void confirm(String digits, long second) {
        scan(earbuds, digits, -50, second * SECOND);
        scan(earbuds, digits, -50, (second + 1) * SECOND);
    }

    private Notification status() {
        // Id 2 is the battery status; null means it was never posted or has been cancelled.
        return shadowOf(notifications).getNotification(2);
    }

    private Notification warning() {
        // Id 3 carries both the low-battery warnings and the trial notices.
        return shadowOf(notifications).getNotification(3);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void runsInTheForegroundAndShowsTheBatteryStatusOfConnectedEarbuds() {
        QuavaLixService service = start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(notifications.getNotificationChannel("QuavaLixServiceNotificationChannel"));
        // The first active scan must use exactly the service's own filters.
        assertEquals(QuavaLixService.getScanFilters(), shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters());
        // Without connected earbuds no status is posted yet.
        assertNull(status());

        connect();
        // Connected but before any beacon, every slot reads Unavailable.
        assertEquals("Left: Unavailable · Case: Unavailable · Right: Unavailable", text(status()));

        // Not flipped: left is digit 13, right digit 12, case digit 15.
        scanLevels("7B7805");
        assertEquals("Left: 80% · Case: 50% · Right: 70%", text(status()));
        // The status uses a custom RemoteViews layout; applying it into a throwaway FrameLayout
        // inflates real views so each slot's text can be read.
        View layout = status().contentView.apply(app, new FrameLayout(app));
        assertEquals("80%", ((TextView) layout.findViewById(R.id.batteryNotification_textView_airPodLeft)).getText().toString());
        assertEquals("50%", ((TextView) layout.findViewById(R.id.batteryNotification_textView_airPodCase)).getText().toString());
        assertEquals("70%", ((TextView) layout.findViewById(R.id.batteryNotification_textView_airPodRight)).getText().toString());

        broadcast(AppState.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, earbuds));
        // Disconnecting the earbuds cancels the status.
        assertNull(status());
    }

    @Test
    public void theTextOnlyStatusIsOneLineAndBluetoothOffHidesIt() {
        repository.setTextOnlyBatteryNotificationEnabled(true);
        start();
        connect();
        scanLevels("7B7805");
        assertEquals("Left: 80% · Case: 50% · Right: 70%", text(status()));
        // In text-only mode the notification carries only its text and no custom content view.
        assertNull(status().contentView);

        // A STATE_OFF adapter broadcast removes the status even though the earbuds were never
        // disconnected.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertNull(status());
    }

    @Test
    public void withTheBatteryNotificationOffNoStatusIsPosted() {
        repository.setShowBatteryNotification(false);
        start();
        connect();
        scanLevels("7B7805");
        assertNull(status());
    }

    @Test
    public void withoutNotificationAccessTheStatusNotificationAsksForIt() {
        // An empty enabled_notification_listeners setting leaves no listener enabled, so the
        // status asks for access instead of showing levels.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        start();
        connect();
        assertEquals(app.getString(R.string.notification_content_grant_permission), text(status()));
    }

    @Test
    public void theBeaconSourceIsTwoInARowElseTheStrongestAndIsDroppedAfterTenSeconds() {
        start();
        connect();
        BluetoothDevice near = AppState.earbuds("AA:AA:AA:AA:AA:AA");
        BluetoothDevice far = AppState.earbuds("BB:BB:BB:BB:BB:BB");

        // Near is the stronger signal at -40 dBm against far's -90 dBm; the asserted 50% levels
        // are near's.
        scan(far, "7B9999", -90, 0);
        scan(near, "7B5555", -40, SECOND);
        scan(far, "7B9999", -90, 2 * SECOND);
        // Neither came twice in a row first: after 4.5 s the strongest signal is chosen.
        scan(far, "7B9999", -90, 5 * SECOND);
        scan(near, "7B5555", -40, 6 * SECOND);
        scan(far, "7B9999", -90, 6 * SECOND);
        scan(near, "7B5555", -40, 7 * SECOND);
        assertEquals("Left: 50% · Case: 50% · Right: 50%", text(status()));

        // The near one is gone for over 10 s: the choice starts over and the far one is taken.
        scan(far, "7B9999", -90, 18 * SECOND);
        // Near was last seen at 7 s, and far's beacon at 18 s comes 11 s later; with 19 and 20 s
        // this is the scanLevels pattern, two beacons to choose far and one to confirm 90%.
        scan(far, "7B9999", -90, 19 * SECOND);
        scan(far, "7B9999", -90, 20 * SECOND);
        assertEquals("Left: 90% · Case: 90% · Right: 90%", text(status()));
    }

    @Test
    public void lowBatteryWarnsOncePerHalfHourAndOnlyWithWarningsOn() {
        start();
        connect();
        // Warnings are off by default, so no warning is posted here.
        scanLevels("7B1805");
        assertNull(warning());

        repository.setShowBatteryWarnings(true);
        confirm("7B1705", 3);
        assertEquals(app.getString(R.string.airpods_battery_low), text(warning()));

        // With the old warning cancelled, a missing warning afterwards shows the half-hour limit
        // held it back, not that it was still on screen.
        notifications.cancel(3);
        confirm("7B1101", 5);
        assertNull(warning());

        // 31 × 60000 ms = 1,860,000 ms, one minute past the half hour, so a new warning may be
        // posted.
        repository.setBatteryWarningNotificationLastDisplayed(DateUtils.getCurrentMillis() - 31 * 60000);
        confirm("7B8801", 7);
        assertEquals(app.getString(R.string.airpods_case_battery_low), text(warning()));

        // 1 ms after the epoch is the fresh-install default per RepositoryTest, so the half hour
        // has long passed.
        repository.setBatteryWarningNotificationLastDisplayed(1);
        confirm("7B1101", 9);
        assertEquals(app.getString(R.string.airpods_and_case_battery_low), text(warning()));
    }

    @Test
    public void theTrialWarnsOnceADayAndItsEndIsMarkedAndAnnounced() {
        repository.setShowBatteryWarnings(true);
        repository.setQuavaLixProTrialRunning(true);
        // Three days into the trial the notice reads one day left.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - 3 * DAY);
        start();
        assertEquals(app.getString(R.string.notification_content_trial_days_left, 1), text(warning()));
        // Cancelling and then connecting shows the trial notice is not posted a second time that
        // day.
        notifications.cancel(3);
        connect();
        assertNull(warning());

        // Five days back lies beyond the four days after which RepositoryTest counts the trial
        // over.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - 5 * DAY);
        // Cleared so the first recorded broadcast is the trial status update.
        shadowOf(app).clearBroadcastIntents();
        start();
        assertTrue(repository.isQuavaLixProTrialOver());
        assertFalse(repository.hasQuavaLixProAccess());
        assertEquals("QUAVALIX_TRIAL_STATUS_UPDATED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(app.getString(R.string.notification_content_trial_over), text(warning()));

        // Handled once: a later start announces nothing.
        shadowOf(app).clearBroadcastIntents();
        // The trial is already marked over, so this start broadcasts nothing.
        start();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void restartKillsTheRunningServiceAndStartsItAgain() {
        QuavaLixService service = start();
        connect();
        // Cleared so getNextStartedService returns the start made by the restart.
        shadowOf(app).clearStartedServices();

        MainActivity.restartQuavaLixService(app);
        ShadowLooper.idleMainLooper();
        assertEquals(QuavaLixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The old instance stops itself and leaves the foreground, and its status notification
        // goes with it.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(status());
        // No receiver for the kill action stays registered once the old service is gone.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("QUAVALIX_KILL_SERVICE")).isEmpty());
    }

    @Test
    public void spotifysActiveBroadcastReachesTheDeclaredReceiver() {
        ShadowLog.clear();
        // No service is started here, so only a receiver declared for the app can log the Spotify
        // action.
        broadcast(new Intent("com.spotify.music.active"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("onReceive: Spotify com.spotify.music.active")));
    }
}
