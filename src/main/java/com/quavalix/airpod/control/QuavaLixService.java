/*
 * Runs as a sticky foreground service that watches for a matching Bluetooth headset. It reads
 * battery and in-ear state from BLE manufacturer advertisements and turns the headset's
 * media-button presses into configurable tap actions. Bluetooth broadcasts and the headset profile
 * proxy call onAirPodsConnected and onAirPodsDisconnected, which set the shared status fields,
 * start or tear down a MediaSession with silent playback, and pick another app's MediaController
 * to send commands to. Scan results pass through address selection, hex decoding and
 * processAirPodsData, whose confirmed readings drive the status notification, low-battery warnings
 * and auto pause or resume. Media-button events on the session are counted and timed with
 * AsyncTasks to tell double, quad and hexa taps apart, and onCreate must run before onStartCommand
 * because the notification code reads the repository it sets.
 */
package com.quavalix.airpod.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuavaLixService extends Service {

    // DEBUG
    private final static String TAG = "QuavaLix";
    private final static boolean DEBUG_ENABLE_TOASTS = false;

    // NOTIFICATIONS
    private final static String NOTIFICATION_CHANNEL_ID_SERVICE = "QuavaLixServiceNotificationChannel";
    private final static int    NOTIFICATION_ID_SERVICE         = 1;
    private final static String NOTIFICATION_CHANNEL_ID_STATUS  = "QuavaLixStatusNotificationChannel";
    private final static int    NOTIFICATION_ID_STATUS          = 2;
    private final static String NOTIFICATION_CHANNEL_ID_WARNING = "QuavaLixWarningNotificationChannel";
    /**
     * Battery warnings and trial warnings both post under this ID, so a new warning of either kind
     * replaces whichever one is on screen.
     */
    private final static int    NOTIFICATION_ID_WARNING         = 3;

    // MEMBERS
    private FirebaseAnalytics firebaseAnalytics;
    private Repository repository;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder statusNotificationBuilder;
    /**
     * Starts true so the first reading after start can post the status notification.
     * processAirPodsData sets it again whenever a battery value is confirmed, and onScanResult
     * clears it after posting.
     */
    private boolean notificationUpdateRequired = true;
    private boolean isRunning = true;
    /**
     * While true, putting both earbuds in does not resume playback. It starts true and is cleared
     * only by a pause, by the play branch of the toggle, or by a skip, so auto-resume only happens
     * after playback has been controlled once.
     */
    private boolean preventAutoPlay = true;
    /**
     * A non-null double or quad task means a tap window is open; null means no timer is pending.
     * These two references are the whole state of the tap detector in the media button callback.
     */
    private AsyncTask doubleTapAsyncTask, quadTapAsyncTask, mediaPlayerAsyncTask;
    /**
     * Tap windows in milliseconds; getEventTimeOffset chooses which one applies.
     */
    private final int EVENT_TIME_OFFSET_SHORT = 200, EVENT_TIME_OFFSET_LONG = 800;
    private MediaSessionManager mediaSessionManager;
    private ComponentName componentName;
    private MediaController mediaController;
    private MediaSession mediaSession;
    /**
     * Sessions that already have the pre-Q playback callback, so each gets it only once.
     */
    private final Set<MediaSession.Token> watchedSessions = new HashSet<>();
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothProfile headsetProxy;
    /**
     * Address of the advertiser whose data is used. The empty string means none is chosen yet, and
     * onScanResult keeps collecting results until it picks one.
     */
    private String deviceAddress = "";
    /**
     * Valid beacons collected to choose deviceAddress; they are pruned to the last 10 seconds only
     * while an address is set.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Only ever incremented, so its parity carries over from one connection to the next.
     */
    private int mediaButtonCount = 0;   // used to allow only odd clicks
    private MediaPlayer mediaPlayer;

    // AIRPODS
    private boolean airPodsConnected = false;
    private long timestampLastConnected = 0;
    /**
     * A battery field holds one hex digit from 0 to 15 and is shown by appending "0%", so 7
     * becomes 70%. A digit of F equals this constant and therefore displays as unavailable; 16 can
     * never come from a digit, so it only marks the disconnected state set by code.
     */
    private static final int AIRPOD_STATUS_UNAVAILABLE = 15;
    private static final int AIRPOD_STATUS_DISCONNECTED = 16;
    /**
     * Levels 0 and 1 (00% and 10%) count as low; both marker values lie above it and never trigger
     * a warning.
     */
    private static final int BATTERY_WARNING_THRESHOLD = 2;
    /**
     * Confirmed values: these are shown in the notifications and tested for warnings.
     */
    private int statusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
    private int statusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
    private int statusAirPodCase = AIRPOD_STATUS_DISCONNECTED;
    /**
     * Candidate values: a reading moves into the confirmed field only when it arrives twice in a
     * row (see processAirPodsData).
     */
    private int tmpStatusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
    private int tmpStatusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
    private int tmpStatusAirPodCase = AIRPOD_STATUS_DISCONNECTED;
    /**
     * Set from the bits of the charging digit on every processed reading.
     */
    private boolean chargingAirPodLeft = false, chargingAirPodRight = false, chargingAirPodCase = false;
    /**
     * Last known in-ear state, so auto pause and resume act only when it changes.
     */
    private boolean bothAirPodsInEars = false, tmpBothAirPodsInEars = false;

    // TAP ACTIONS
    private Repository.TapAction doubleTapAction;
    private Repository.TapAction quadTapAction;
    private Repository.TapAction hexaTapAction;

    // BROADCAST RECEIVERS
    private BroadcastReceiver screenBroadcastReceiver;
    private BroadcastReceiver serviceBroadcastReceiver;
    private BroadcastReceiver bluetoothBroadcastReceiver;
    private BroadcastReceiver spotifyBroadcastReceiver;

    // DATA FROM AIRPODS
    private static final long RECENT_BEACONS_MAX_T_NS = 10000000000L;   // 10 seconds
    private static ArrayList<ScanResult> recentBeacons = new ArrayList<>();
    private static byte[] lastBytes = new byte[0];
    /**
     * Lookup table for decodeHex; indexing it by a nibble value gives an upper-case digit.
     */
    private static final char[] hexCharset = "0123456789ABCDEF".toCharArray();

    // REMOTE VIEWS
    private RemoteViews batteryNotificationLayout;
    /**
     * Read once in onCreate. When true, only the text content is set and no custom layout is
     * attached.
     */
    private boolean isTextOnlyBatteryNotificationEnabled;

    // TRIAL LENGTH
    public final static long QUAVALIX_PRO_TRIAL_DAYS = 3;


    // *********************************************************************************************
    // SERVICE START
    // *********************************************************************************************
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Create notification channels
        notificationManager = getSystemService(NotificationManager.class);
        // Each channel is created before the notification that posts to it, and
        // createServiceNotification calls startForeground on every start command. The repository
        // these calls read was set in onCreate, which the system runs before the first
        // onStartCommand.
        createServiceNotificationChannel();
        createServiceNotification();
        createStatusNotificationChannel();
        createStatusNotification();

        // Service supposed to restart after kill by OS
        return START_STICKY;
    }

    // *********************************************************************************************
    // UPDATE QUAVALIX TRIAL STATUS
    // *********************************************************************************************
    public void updateQuavaLixTrialStatus() {

        // Nothing happens unless a trial was started and not marked over; once its days run out it
        // no longer counts as running, but is still to be ended here. Expiry clears the running
        // flag, so it is handled only once.
        if (!repository.isQuavaLixProTrialStartedAndNotMarkedOver()) {
            return;
        }

        // Display notification for expired trial
        if (repository.getQuavaLixProTrialRemainingDays() <= 0) {
            // Expiry is stored before the broadcast so that receivers reading the repository see
            // the trial as over. The warning then shows the trial-over text because the remaining
            // days are still zero or less.
            repository.setQuavalixProTrialOver(true);
            repository.setQuavaLixProTrialRunning(false);

            // This service's own receiver is registered for this action, but its onReceive takes
            // no action on it.
            Intent updateIntent = new Intent("QUAVALIX_TRIAL_STATUS_UPDATED");
            sendBroadcast(updateIntent);

            createWarningNotificationChannel();
            createQuavaLixProTrialWarningNotification();

        } else if (repository.getQuavaLixProTrialRemainingDays() < 2 &&      // Trial should run out in less than 2 days
                   repository.getTrialNotificationLastDisplayed() < DateUtils.getCurrentMillis() - 24*60*60*1000) { // Last notification was displayed more than 24 hours ago

            // Example: with 1 day left and the last warning shown 25 hours ago, 25 h exceeds the
            // 24 h gap (86,400,000 ms), so the warning is shown and the time is stored. At 23
            // hours nothing happens.
            createWarningNotificationChannel();
            createQuavaLixProTrialWarningNotification();
            // The time is stored even when createQuavaLixProTrialWarningNotification returned
            // early because battery warnings are turned off.
            repository.setTrialNotificationLastDisplayed(DateUtils.getCurrentMillis());
        }
    }

    // *********************************************************************************************
    // UPDATE NOTIFICATION
    // *********************************************************************************************
    private void updateStatusNotification() {

        // When the battery notification is turned off, the method returns before any builder is
        // created or posted.
        if (!repository.showBatteryNotification()) {
            return;
        }

        // Get notification manager
        if (notificationManager == null) {
            notificationManager = getSystemService(NotificationManager.class);
        }

        // Create Notification
        if (statusNotificationBuilder == null) {
            // createStatusNotification leaves the builder null if the setting was off when the
            // service started, so it is built here on first use.
            createStatusNotification();
        }

        // Cancel if null
        if (statusNotificationBuilder == null) {
            return;
        }

        // Set content text
        statusNotificationBuilder.setContentText(  getString(R.string.left) +
                ((statusAirPodLeft == AIRPOD_STATUS_DISCONNECTED) ? getString(R.string.disconnected) : (statusAirPodLeft == AIRPOD_STATUS_UNAVAILABLE) ? getString(R.string.unavailable) : (statusAirPodLeft + "0%")) +
                getString(R.string._case) +
                ((statusAirPodCase == AIRPOD_STATUS_DISCONNECTED) ? getString(R.string.disconnected) : (statusAirPodCase == AIRPOD_STATUS_UNAVAILABLE) ? getString(R.string.unavailable) : (statusAirPodCase + "0%")) +
                getString(R.string._right) +
                ((statusAirPodRight == AIRPOD_STATUS_DISCONNECTED) ? getString(R.string.disconnected) : (statusAirPodRight == AIRPOD_STATUS_UNAVAILABLE) ? getString(R.string.unavailable) : (statusAirPodRight + "0%")) );

        // Set detailed battery notification layout (if not disabled in settings)
        if (!isTextOnlyBatteryNotificationEnabled) {

            // Cancel if batteryNotificationLayout is null
            if (batteryNotificationLayout == null) {
                // With the custom layout enabled but missing, the method returns before notify, so
                // even the updated text is not posted.
                return;
            }

            // Add status info
            batteryNotificationLayout.setTextViewText(R.id.batteryNotification_textView_airPodLeft, (statusAirPodLeft == AIRPOD_STATUS_DISCONNECTED) ? "-" : (statusAirPodLeft == AIRPOD_STATUS_UNAVAILABLE) ? "" : (statusAirPodLeft + "0%"));
            // Each layout slot shows "-" when disconnected, nothing when unavailable, and
            // otherwise the digit followed by "0%" (4 gives 40%). The text content set above uses
            // string resources for those two states instead.
            batteryNotificationLayout.setTextViewText(R.id.batteryNotification_textView_airPodCase, (statusAirPodCase == AIRPOD_STATUS_DISCONNECTED) ? "-" : (statusAirPodCase == AIRPOD_STATUS_UNAVAILABLE) ? "" : (statusAirPodCase + "0%"));
            batteryNotificationLayout.setTextViewText(R.id.batteryNotification_textView_airPodRight, (statusAirPodRight == AIRPOD_STATUS_DISCONNECTED) ? "-" : (statusAirPodRight == AIRPOD_STATUS_UNAVAILABLE) ? "" : (statusAirPodRight + "0%"));
        }

        // Update Notification
        if (notificationManager == null) {
            return;
        }
        // Posting again under the same ID updates the existing status notification instead of
        // adding a second one.
        notificationManager.notify(NOTIFICATION_ID_STATUS, statusNotificationBuilder.build());
    }

    // *********************************************************************************************
    // HIDE NOTIFICATION
    // *********************************************************************************************
    private void hideStatusNotification() {

        // Get notification manager
        if (notificationManager == null) {
            // The manager is fetched here as well, because this also runs from stopService, which
            // does not depend on onStartCommand having run.
            notificationManager = getSystemService(NotificationManager.class);
        }

        // Hide notification
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID_STATUS);
        }
    }

    // *********************************************************************************************
    // CREATE NOTIFICATION
    // *********************************************************************************************
    private void createServiceNotification() {

        // Skip if lower API than O
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O there are no channels, and the service is not put in the foreground
            // here.
            return;
        }

        // Create notification for foreground service
        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        // Tapping the notification opens LaunchActivity; the status and warning notifications use
        // the same target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                .setContentTitle("QuavaLix")
                .setContentText(getString(R.string.instruction_hide_notification)) // This should make the user aware that they can hide the notification
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // Puts the service in the foreground and shows this minimum-priority notification under ID
        // 1.
        startForeground(NOTIFICATION_ID_SERVICE, notification);


    }

    private void createStatusNotification() {

        // Leaves statusNotificationBuilder and the layout null when the battery notification is
        // off; callers check for that.
        if (!repository.showBatteryNotification()) {
            return;
        }

        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Create custom notification layout
        batteryNotificationLayout = new RemoteViews(getPackageName(), R.layout.notification_battery);

        // Create Notification
        statusNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_STATUS)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.notification_title_battery_status))
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Set custom layout for detailed battery status (if not disabled in settings)
        if (!isTextOnlyBatteryNotificationEnabled) {

            if (statusNotificationBuilder == null) {
                return;
            }

            // One RemoteViews serves as both the collapsed and the expanded view, so
            // updateStatusNotification has only one layout to change.
            statusNotificationBuilder
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(batteryNotificationLayout)
                    .setCustomBigContentView(batteryNotificationLayout);

        }

    }

    private void createBatteryWarningNotification() {

        // Returns before anything is posted or the display time is stored when battery warnings
        // are off.
        if (!repository.showBatteryWarnings()) {
            return;
        }

        // Get notification manager
        if (notificationManager == null) {
            notificationManager = getSystemService(NotificationManager.class);
        }

        // Create intent when tapped
        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Create Notification
        NotificationCompat.Builder warningNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_WARNING)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.notification_title_battery_warning))
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Change content based on what battery is running low
        if (statusAirPodCase < BATTERY_WARNING_THRESHOLD && (statusAirPodLeft < BATTERY_WARNING_THRESHOLD || statusAirPodRight < BATTERY_WARNING_THRESHOLD)) {
            // Example: case at 1 and left at 0 gives the combined text, and case at 1 with both
            // earbuds above 1 gives the case text. Case at 5 with left at 1 falls through to the
            // earbud text.
            warningNotificationBuilder.setContentText(getString(R.string.airpods_and_case_battery_low));
        } else if (statusAirPodCase < BATTERY_WARNING_THRESHOLD) {
            warningNotificationBuilder.setContentText(getString(R.string.airpods_case_battery_low));
        } else {
            warningNotificationBuilder.setContentText(getString(R.string.airpods_battery_low));
        }

        // Update Notification
        if (notificationManager == null) {
            return;
        }
        // The display time is stored only after posting; onScanResult compares it against a
        // 30-minute gap.
        notificationManager.notify(NOTIFICATION_ID_WARNING, warningNotificationBuilder.build());

        // Store last notification
        repository.setBatteryWarningNotificationLastDisplayed(DateUtils.getCurrentMillis());
    }

    private void createQuavaLixProTrialWarningNotification() {

        // Trial warnings depend on the same battery-warning setting as battery warnings.
        if (!repository.showBatteryWarnings()) {
            return;
        }

        // Get notification manager
        if (notificationManager == null) {
            notificationManager = getSystemService(NotificationManager.class);
        }

        // Create intent when tapped
        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Create Notification
        NotificationCompat.Builder warningNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_WARNING)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.notifiation_title_trial_warning))
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Change content based on the remaining trial days
        if (repository.getQuavaLixProTrialRemainingDays() <= 0) {
            // An expired trial gets a fixed text; otherwise the remaining day count is formatted
            // into the string.
            warningNotificationBuilder.setContentText(getString(R.string.notification_content_trial_over));
        } else {
            warningNotificationBuilder.setContentText(getString(R.string.notification_content_trial_days_left, repository.getQuavaLixProTrialRemainingDays()));
        }

        // Update Notification
        if (notificationManager == null) {
            return;
        }
        // Uses the warning ID, so it replaces any battery warning on screen.
        notificationManager.notify(NOTIFICATION_ID_WARNING, warningNotificationBuilder.build());

        // Log event
        firebaseAnalytics.logEvent("showTrialWarning_quavaLixService", getEventBundle(getApplicationContext(), repository));
    }

    private void removeWarningNotification() {

        // Get notification manager
        if (notificationManager == null) {
            notificationManager = getSystemService(NotificationManager.class);
        }

        // Hide notification
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID_WARNING);
        }

    }

    private void createStatusNotificationChannel() {

        // Skip if lower API than O
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // No status channel is created while the battery notification is off. notificationManager
        // is used here without a check, relying on onStartCommand to set it first.
        if (!repository.showBatteryNotification()) {
            return;
        }

        // The status channel uses default importance, warnings use high and the service
        // notification uses low.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_STATUS, getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    private void createWarningNotificationChannel() {

        // Skip if lower API than O
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Get notification manager
        if (notificationManager == null) {
            notificationManager = getSystemService(NotificationManager.class);
        }

        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_WARNING, getString(R.string.notification_channel_warning), NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);

    }

    private void createServiceNotificationChannel() {

        // Skip if lower API than O
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Like the status channel, this relies on onStartCommand having just set
        // notificationManager.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, getString(R.string.notification_channel_hide), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    // *********************************************************************************************
    // HANDLE AIRPODS CONNECTION
    // *********************************************************************************************
    private void onAirPodsConnected() {

        // Check if all permissions are granted
        if (!LaunchActivity.hasNotificationAccess(getApplicationContext())) {

            // Get notification manager
            if (notificationManager == null) {
                // Without notification access, the status notification shows a permission prompt
                // instead of levels and airPodsConnected stays false, so onScanResult will not
                // post battery levels.
                notificationManager = getSystemService(NotificationManager.class);
            }

            // Create Notification
            if (statusNotificationBuilder == null) {
                createStatusNotification();
            }

            // Cancel if null
            if (statusNotificationBuilder == null) {
                return;
            }

            // Set content text
            statusNotificationBuilder.setContentText(getString(R.string.notification_content_grant_permission));

            // Update Notification
            notificationManager.notify(NOTIFICATION_ID_STATUS, statusNotificationBuilder.build());

            return;
        }

        // The same prompt is shown when the other permissions are missing; both checks return
        // before any connection state changes.
        if (!LaunchActivity.arePermissionsGranted(getApplicationContext())) {

            // Get notification manager
            if (notificationManager == null) {
                notificationManager = getSystemService(NotificationManager.class);
            }

            // Create Notification
            if (statusNotificationBuilder == null) {
                createStatusNotification();
            }

            // Cancel if null
            if (statusNotificationBuilder == null) {
                return;
            }

            // Set content text
            statusNotificationBuilder.setContentText(getString(R.string.notification_content_grant_permission));

            // Update Notification
            notificationManager.notify(NOTIFICATION_ID_STATUS, statusNotificationBuilder.build());

            return;
        }

        // Mark AirPods as connected
        airPodsConnected = true;    // Only set as connected once permissions are granted
        // Confirmed and candidate values both start as unavailable, so the notification shows
        // unavailable until some reading has been seen twice.
        tmpStatusAirPodLeft = AIRPOD_STATUS_UNAVAILABLE;
        tmpStatusAirPodRight = AIRPOD_STATUS_UNAVAILABLE;
        tmpStatusAirPodCase = AIRPOD_STATUS_UNAVAILABLE;
        statusAirPodLeft = AIRPOD_STATUS_UNAVAILABLE;
        statusAirPodRight = AIRPOD_STATUS_UNAVAILABLE;
        statusAirPodCase = AIRPOD_STATUS_UNAVAILABLE;

        // Set up media session/controller if controls are not disabled
        if (!repository.areControlsDisabled()) {

            // Set up media session
            setupMediaSession();

            // Acquire music control over active music player
            if (mediaSessionManager == null) {
                // getActiveSessions and the listener are scoped through componentName, which names
                // the NotificationListener set up in onCreate.
                mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            }
            // Reset so that the loop below picks a fresh controller.
            mediaController = null;
            mediaSessionManager.addOnActiveSessionsChangedListener(mediaSessionListener, componentName);

            // Start silent background music
            playBackgroundPlayback();

            // Takes the first active session that does not belong to this app; the session
            // setupMediaSession has just created may be in the list and is skipped.
            for (MediaController mc: mediaSessionManager.getActiveSessions(componentName)) {
                if ((mediaController != null && mc.getPackageName().equals(mediaController.getPackageName())) ||
                        mc.getPackageName().equals(getPackageName())) {
                    continue;
                }

                mediaController = mc;
                Log.d(TAG, "##### onActiveSessionsChanged: MediaController=" + mc.getPackageName());
                break;
            }
        }

        // Trigger update
        updateQuavaLixTrialStatus();
        // The trial status is checked on each connection, then the notification is posted with the
        // unavailable values.
        updateStatusNotification();
    }

    private void onAirPodsDisconnected() {

        // Undoes everything onAirPodsConnected set, and also clears the chosen address and the
        // collected results so that the next connection picks the advertiser again.
        airPodsConnected = false;
        tmpStatusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
        tmpStatusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
        tmpStatusAirPodCase = AIRPOD_STATUS_DISCONNECTED;
        statusAirPodLeft = AIRPOD_STATUS_DISCONNECTED;
        statusAirPodRight = AIRPOD_STATUS_DISCONNECTED;
        statusAirPodCase = AIRPOD_STATUS_DISCONNECTED;
        deviceAddress = "";
        scanResults.clear();    // remove old records

        // Release media session
        releaseMediaSession();

        // Remove as a controller
        if (mediaSessionManager == null) {
            mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        }
        // Runs whether or not controls were enabled at connect time.
        if (mediaSessionManager != null) mediaSessionManager.removeOnActiveSessionsChangedListener(mediaSessionListener);
        mediaController = null;

        // Both status and warning notifications are removed; the foreground service notification
        // stays.
        hideStatusNotification();
        removeWarningNotification();
    }


    // *********************************************************************************************
    // ON CREATE
    // *********************************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();

        // Get database object
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // The repository must be set first, because the receivers, onStartCommand and every
        // notification method read it.
        repository = Repository.getInstance(getApplicationContext());

        // Tap actions and the layout choice are cached here for the lifetime of the service.
        doubleTapAction = repository.getDoubleTapAction();
        quadTapAction = repository.getQuadTapAction();
        hexaTapAction = repository.getHexaTapAction();

        isTextOnlyBatteryNotificationEnabled = repository.isTextOnlyBatteryNotificationEnabled();

        // Fetch component name
        componentName = new ComponentName(this, NotificationListener.class);

        firebaseAnalytics.logEvent("onCreate_quavaLixService", getEventBundle(getApplicationContext(), repository));

        // Register broadcast receiver for stopping service
        IntentFilter serviceInnerFilter = new IntentFilter();
        // The trial update action is registered alongside the kill action, but onReceive only
        // handles the kill action.
        serviceInnerFilter.addAction("QUAVALIX_KILL_SERVICE");
        serviceInnerFilter.addAction("QUAVALIX_TRIAL_STATUS_UPDATED");
        serviceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // isRunning is cleared first, then stopService tears down scanning, receivers and
                // playback, and only then is the foreground notification removed and the service
                // stopped. onDestroy later runs stopService again and finds the receivers already
                // null.
                if(intent.getAction() == "QUAVALIX_KILL_SERVICE") {
                    isRunning = false;
                    stopService();
                    stopForeground(true);
                    stopSelf();
                }
            }
        };
        registerReceiver(serviceBroadcastReceiver, serviceInnerFilter);

        bluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adapter state intents carry no device, so they are handled before the device
                // check, which then ends processing for them.
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Bluetooth going off ends the scan and the connection state together.
                    if (bluetoothState == BluetoothAdapter.STATE_TURNING_OFF || bluetoothState == BluetoothAdapter.STATE_OFF) {
                        stopScanningForAirPodsData();
                        onAirPodsDisconnected();

                        // Clear beacons
                        recentBeacons.clear();
                    }
                }

                // Every device event below must pass checkUUID; events for other devices are
                // ignored.
                if(bluetoothDevice == null || action.isEmpty() || !checkUUID(bluetoothDevice)) {
                    return;
                }

                // A link coming up both marks the earbuds connected and starts the BLE scan for
                // their data.
                if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    Log.d(TAG, "##### address: " + bluetoothDevice.getAddress());
                    onAirPodsConnected();

                    // Initial scan for AirPods data
                    scanForAirPodsData();
                }

                // A requested disconnect is treated the same as a completed one.
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                    stopScanningForAirPodsData();
                    onAirPodsDisconnected();

                    // Clear beacons
                    recentBeacons.clear();
                }
            }
        };

        // BLUETOOTH
        IntentFilter bluetoothFilter = new IntentFilter();
        // Several of these actions reach onReceive without any branch there to handle them.
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        bluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        bluetoothFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + 76);
        registerReceiver(bluetoothBroadcastReceiver, bluetoothFilter);

        // Setup connection listener
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // The proxy reports headsets already connected when the service starts, which no ACL
        // broadcast would announce.
        bluetoothAdapter.getProfileProxy(getApplicationContext(), new BluetoothProfile.ServiceListener(){
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d(TAG, "########## BT onServiceConnected " + profile);
                // The proxy is kept so that stopService can close it.
                if (profile == BluetoothProfile.HEADSET) {
                    Log.d(TAG, "########## BT PROXY SERVICE CONNECTED");
                    headsetProxy = proxy;
                    final BluetoothHeadset headset = (BluetoothHeadset)proxy;
                    // Only the first connected headset passing checkUUID is handled.
                    for (BluetoothDevice device : headset.getConnectedDevices()) {
                        if(!checkUUID(device)) {
                            continue;
                        }

                        Log.d(TAG, "######### BT PROXY: AIRPODS ALREADY CONNECTED");
                        onAirPodsConnected();

                        // Initial scan for AirPods data
                        scanForAirPodsData();

                        return;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Losing the headset proxy is treated as a disconnection.
                if (profile == BluetoothHeadset.HEADSET) {
                    Log.d(TAG, "######### BT PROXY SERVICE DISCONNECTED ");
                    onAirPodsDisconnected();
                }

            }
        }, BluetoothProfile.HEADSET);

        // Start scanning immediately if BT is already enabled
        if (bluetoothAdapter.isEnabled()) {
            // Scanning can begin before any connection is seen; onScanResult still posts levels
            // only once airPodsConnected is true.
            scanForAirPodsData();
        }

        // Update trial status
        updateQuavaLixTrialStatus();

    }

    // *********************************************************************************************
    // MEDIA BUTTON CONTROLS
    // *********************************************************************************************
    private MediaSessionManager.OnActiveSessionsChangedListener mediaSessionListener = new MediaSessionManager.OnActiveSessionsChangedListener() {

        @Override
        public void onActiveSessionsChanged(List<MediaController> controllers) {
            // Cleared first, so it stays null when no other app's session is active.
            mediaController = null;
            // On Android Q and later, the first session not owned by this app is chosen. The loop
            // variable shadows the field, hence QuavaLixService.this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (MediaController mediaController : controllers) {
                    Log.d(TAG, "########## onActiveSessionsChanged: Controllers=" + mediaController.getPackageName());
                    if (mediaController.getPackageName().equals(getPackageName())) {
                        continue;
                    }
                    QuavaLixService.this.mediaController = mediaController;
                    Log.d(TAG, "########## onActiveSessionsChanged: MediaController=" + mediaController.getPackageName());
                    break;
                }

            } else {

                // Before Android Q, the first controller is taken unless it belongs to this app,
                // in which case the second one is used. Example: [this app, player] gives the
                // player, and [this app] alone gives null.
                if (controllers.size() == 0) {
                    mediaController = null;
                } else if (controllers.get(0).getPackageName().contains(getPackageName())) { // First entry is the MediaController of QuavaLix itself
                    if (controllers.size() > 1) {
                        mediaController = controllers.get(1);
                        Log.d(TAG, "########### mediaSessionListener: MediaController=" + mediaController.getPackageName());
                    } else mediaController = null;
                } else {
                    // The package test uses contains in both directions, so a session whose
                    // package name contains this one, or is contained in it, counts as this app's
                    // own.
                    mediaController = controllers.get(0);
                    for (MediaController mc: mediaSessionManager.getActiveSessions(componentName)) {
                        if (!mc.getPackageName().contains(getPackageName()) && !getPackageName().contains(mc.getPackageName())) {
                            // A controller with a restart-on-state-change callback is attached
                            // only while connected, and only to tokens not yet in watchedSessions,
                            // because add returns false for a token already present.
                            if (airPodsConnected && watchedSessions.add(mc.getSessionToken())) {
                                MediaController controller = new MediaController(getApplicationContext(), mc.getSessionToken());
                                controller.registerCallback(new MediaController.Callback() {
                                    @Override
                                    public void onPlaybackStateChanged(PlaybackState state) {
                                        super.onPlaybackStateChanged(state);

                                        // Start silent background music if AirPods connected
                                        if (airPodsConnected) {
                                            playBackgroundPlayback();
                                        }

                                    }
                                });

                            }
                        }
                    }
                }

                // Start silent background music if AirPods connected
                if (airPodsConnected) {
                    playBackgroundPlayback();
                }

            }

        }
    };

    private void getMediaController() {
        // Fallback used by the execute methods when no controller is chosen. It takes the first
        // active session not owned by this app and leaves mediaController null if there is none.
        if (mediaSessionManager == null) {
            mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        }
        for (MediaController mc : mediaSessionManager.getActiveSessions(componentName)) {
            if (mc.getPackageName().equals(getPackageName())) {
                continue;
            }
            mediaController = mc;
            Log.d(TAG, "########### getMediaController: MediaController=" + mc.getPackageName());
            break;
        }
    }


    private void onDoubleTapDetected() {

        // Each tap is logged first. doubleTapAction, read in onCreate, then picks the command, and
        // NONE or any action without a case here does nothing.
        firebaseAnalytics.logEvent("onDoubleTap_quavaLixService", getEventBundle(getApplicationContext(), repository));

        switch (doubleTapAction) {

            case PLAY_PAUSE:
                executeToggleMusic();
                break;
            case NEXT_SONG:
                executeNextSong();
                break;
            case PREVIOUS_SONG:
                executePreviousSong();
                break;
            case VOLUME_UP:
                executeVolumeUp();
                break;
            case VOLUME_DOWN:
                executeVolumeDown();
                break;
            case NONE:  // Intentional fall through
            default:
                break;

        }

    }

    private void onQuadTapDetected() {

        // Same dispatch as the double tap, using quadTapAction.
        firebaseAnalytics.logEvent("onQuadTap_quavaLixService", getEventBundle(getApplicationContext(), repository));

        switch (quadTapAction) {

            case PLAY_PAUSE:
                executeToggleMusic();
                break;
            case NEXT_SONG:
                executeNextSong();
                break;
            case PREVIOUS_SONG:
                executePreviousSong();
                break;
            case VOLUME_UP:
                executeVolumeUp();
                break;
            case VOLUME_DOWN:
                executeVolumeDown();
                break;
            case NONE:  // Intentional fall through
            default:
                break;

        }

    }

    private void onHexaTapDetected() {

        // Same dispatch as the double tap, using hexaTapAction.
        firebaseAnalytics.logEvent("onHexaTap_quavaLixService", getEventBundle(getApplicationContext(), repository));

        switch (hexaTapAction) {

            case PLAY_PAUSE:
                executeToggleMusic();
                break;
            case NEXT_SONG:
                executeNextSong();
                break;
            case PREVIOUS_SONG:
                executePreviousSong();
                break;
            case VOLUME_UP:
                executeVolumeUp();
                break;
            case VOLUME_DOWN:
                executeVolumeDown();
                break;
            case NONE:  // Intentional fall through
            default:
                break;

        }

    }

    private int getEventTimeOffset() {

        // Example: with pro access and a quad action set, the window is 800 ms; otherwise it is
        // 200 ms. This reads the cached actions, while the media button callback reads them from
        // the repository.
        if (repository.hasQuavaLixProAccess() &&
           (quadTapAction != Repository.TapAction.NONE || hexaTapAction != Repository.TapAction.NONE)) {
            return EVENT_TIME_OFFSET_LONG;
        } else {
            return EVENT_TIME_OFFSET_SHORT;
        }

    }

    private void executeResume() {

        Log.d(TAG, "############# executeResume");

        // Uses the chosen controller or looks one up; when there is none, nothing is sent.
        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        // Only a paused player is resumed. A down event followed by an up event forms one key
        // press.
        if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PAUSED) {
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        }
    }

    private void executePause() {

        Log.d(TAG, "############# executePause");

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        // Only a playing player is paused, and only then is preventAutoPlay cleared, which makes
        // auto-resume possible.
        if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            preventAutoPlay = false;
        }

    }

    public void executeToggleMusic() {

        Log.d(TAG, "############# executeToggleMusic");

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        // A playing player is paused and a paused one is played; any other state, or no state at
        // all, sends nothing. Only the play branch clears preventAutoPlay.
        if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) { // If music is playing, pause it
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        } else if (mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackState.STATE_PAUSED) { // If music is paused, play it
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
            mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
            preventAutoPlay = false;
        }

    }

    public void executeNextSong() {

        Log.d(TAG, "############# executeNextSong");

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        // Skips are sent whatever the playback state is, and they also enable auto-resume.
        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        preventAutoPlay = false;
    }

    public void executePreviousSong() {

        Log.d(TAG, "############# previousSong");

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        preventAutoPlay = false;
    }

    public void executeVolumeUp() {

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        // Adjusts the volume through the chosen controller and shows the system volume UI.
        mediaController.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

    }

    public void executeVolumeDown() {

        if (mediaController == null) {
            getMediaController();
        }
        if (mediaController == null) {
            return;
        }

        mediaController.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

    }

    public void executeLaunchAssistant() {

        // Starts the voice command activity in a new task, which starting an activity from a
        // service context requires.
        Intent assistant = new Intent(Intent.ACTION_VOICE_COMMAND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(assistant);

    }


    // *********************************************************************************************
    // BLUETOOTH CONNECTION STATUS
    // *********************************************************************************************
    public static boolean checkUUID(BluetoothDevice bluetoothDevice) {
        // Matches when any service UUID the device reports equals one of these two; the array is
        // built on each call.
        ParcelUuid[] airPodsUuids = new ParcelUuid[]{ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"), ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")};
        ParcelUuid[] deviceUuids = bluetoothDevice.getUuids();

        // A device that reports no UUIDs never matches.
        if(deviceUuids == null) {
            return false;
        }

        for (ParcelUuid parcelUuid : deviceUuids) {
            for (ParcelUuid airPodsUuid : airPodsUuids) {
                if(parcelUuid.equals(airPodsUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // *********************************************************************************************
    // SCAN FOR AIRPODS DATA
    // *********************************************************************************************
    private void scanForAirPodsData() {

        Log.d(TAG, "##### scanForAirPodsData: ");

        try {
            // Any failure here, including Bluetooth being off, is caught and printed, so the scan
            // simply does not start.
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (!bluetoothAdapter.isEnabled()) {
                throw new Exception("########## BT Off");
            }
            List<ScanFilter> scanFilters = getScanFilters();

            // A report delay above zero asks the scanner to deliver results in batches through
            // onBatchScanResults.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(2)
                    .build();

            bluetoothLeScanner.startScan(scanFilters, settings, scanCallback);

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "##### BT onScanFailed: " + errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            for (ScanResult res : results) {
                // Batch results are fed one by one through onScanResult with callback type -1,
                // which that method does not read.
                onScanResult(-1, res);
            }
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.d(TAG, "##### onScanResult: ");

            try {

                // FETCH MANUFACTURER DATA
                byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(76);

                // SORT OUT FALSE HITS
                if (manufacturerData == null || manufacturerData.length != 27) {
                    // Only 27-byte payloads under company ID 76, the same ID the scan filter uses,
                    // go on; any others are dropped before they are recorded.
                    return;
                }

                // COLLECT DEVICES RSSI AND FLIP DATA
                scanResults.add(result);

                // DETERMINE DEVICE ADDRESS
                if (deviceAddress.equals("")) {

                    // If the first two results share an address, it is taken at once. Otherwise,
                    // once more than two results exist and the oldest is over 4.5 s older than
                    // this one, the strongest signal wins. Example: A at 0 s, B at 5 s, then A at
                    // 5.1 s gives 0 < 0.6, so the result with the highest RSSI decides.
                    if (scanResults.size() == 2 && scanResults.get(0).getDevice().getAddress().equals(scanResults.get(1).getDevice().getAddress())) {
                        deviceAddress = result.getDevice().getAddress();
                    }
                    else if (scanResults.size() > 2 && scanResults.get(0).getTimestampNanos() < result.getTimestampNanos() - 4500000000L) {    // 4.5 sec
                        ScanResult strongestRSSIScanResult = scanResults.get(0);
                        for (ScanResult scanResult: scanResults) {
                            if (scanResult.getRssi() > strongestRSSIScanResult.getRssi()) {
                                strongestRSSIScanResult = scanResult;
                            }
                        }
                        deviceAddress = strongestRSSIScanResult.getDevice().getAddress();
                    }
                } else {
                    // Remove results older than 10 seconds and check whether the device is still among the recent results
                    boolean resultsContainDevice = false;
                    // After a removal, i steps back so the element that moved into slot i is not
                    // skipped. Example: at 20 s, a result from 9 s is dropped because 9 < 20 - 10.
                    for (int i = 0; i < scanResults.size(); i++) {
                        if (scanResults.get(i).getTimestampNanos() < result.getTimestampNanos() - RECENT_BEACONS_MAX_T_NS) {
                            scanResults.remove(i);
                            i--;
                        } else if (scanResults.get(i).getDevice().getAddress().equals(deviceAddress)) {
                            resultsContainDevice = true;
                        }
                    }

                    // If the chosen address has fallen out of the last 10 seconds, it is dropped
                    // and selection starts over with the remaining results.
                    if (!resultsContainDevice) {
                        deviceAddress = "";
                    }
                }

                // Results from any other advertiser stop here, and so do all results while no
                // address is chosen.
                if (!result.getDevice().getAddress().equals(deviceAddress)) {
                    return;
                }

                // Debug preview
                String hex = decodeHex(manufacturerData);
                Log.d(TAG, "##### onScanResult: " + hex + " " + result.getDevice().getAddress() + " " + result.getRssi());

                // Process the data here
                processAirPodsData(hex);
                timestampLastConnected = System.currentTimeMillis();

                // The notification is refreshed only after a confirmed change or the first
                // reading, and only while connected with permissions granted.
                if (notificationUpdateRequired && airPodsConnected) {
                    updateStatusNotification();

                    // Send warning notification is battery level too low
                    if ( (statusAirPodLeft < BATTERY_WARNING_THRESHOLD || statusAirPodRight < BATTERY_WARNING_THRESHOLD || statusAirPodCase < BATTERY_WARNING_THRESHOLD) &&      // One of the batteries are low
                            repository.getBatteryWarningNotificationLastDisplayed() < DateUtils.getCurrentMillis() - 30*60*1000) {          // Last notification was displayed more than 30 min ago

                        // Example: case at 1 and the last warning shown 40 minutes ago gives 40 >
                        // 30 min (1,800,000 ms), so a warning is posted. At 20 minutes it is
                        // skipped.
                        createWarningNotificationChannel();
                        createBatteryWarningNotification();
                    }

                    // Cleared even when the warning was skipped, so the next post waits for
                    // another confirmed change.
                    notificationUpdateRequired = false; //reset
                }

            } catch (Throwable t) {
                // An exception, for example from a missing scan record, ends handling of this one
                // result only.
                t.printStackTrace();
            }
        }
    };

    private void processAirPodsData(String hex) {

        // Determine the battery level of the left and right AirPods
        String batteryLHexChar, batteryRHexChar;
        // hex holds two upper-case digits per byte, so indices 12 and 13 are the two digits of
        // byte 6. isFlipped decides which one is the left earbud: when flipped, left is read from
        // index 12, otherwise from index 13.
        if (isFlipped(hex)) {
            batteryLHexChar = hex.charAt(12) + "";
            batteryRHexChar = hex.charAt(13) + "";
        } else {
            batteryLHexChar = hex.charAt(13) + "";
            batteryRHexChar = hex.charAt(12) + "";
        }

        // Determine the battery level of the AirPods case
        String batteryCaseHexChar;
        // The case level is the second digit of byte 7, and the charging bits are its first digit.
        batteryCaseHexChar = hex.charAt(15) + "";

        // Determine charging status
        String chargingStatusHexChar;
        chargingStatusHexChar = hex.charAt(14) + "";

        // Translate battery level to integer values
        int batteryLInt = Integer.parseInt(batteryLHexChar, 16);
        int batteryRInt = Integer.parseInt(batteryRHexChar, 16);
        int batteryCaseInt = Integer.parseInt(batteryCaseHexChar, 16);

        // A new value is only taken over once it has been received twice in a row
        boolean batteryLChanged = true;
        // Example: with confirmed 5 and candidate 5, a 4 makes the candidate 4 and the changed
        // flag false. A second 4 confirms 4 and requests a notification update, and further 4s
        // change nothing and leave the flag true.
        if (statusAirPodLeft != tmpStatusAirPodLeft && batteryLInt == tmpStatusAirPodLeft) {
            statusAirPodLeft = tmpStatusAirPodLeft;
            notificationUpdateRequired = true;
        } else if (tmpStatusAirPodLeft != batteryLInt) {
            tmpStatusAirPodLeft = batteryLInt;
            batteryLChanged = false;
        }

        boolean batteryCaseChanged = true;
        // The same two-step confirmation applies to the case.
        if (statusAirPodCase != tmpStatusAirPodCase && batteryCaseInt == tmpStatusAirPodCase) {
            statusAirPodCase = tmpStatusAirPodCase;
            notificationUpdateRequired = true;
        } else if (tmpStatusAirPodCase != batteryCaseInt) {
            tmpStatusAirPodCase = batteryCaseInt;
            batteryCaseChanged = false;
        }

        boolean batteryRChanged = true;
        // The same two-step confirmation applies to the right earbud.
        if (statusAirPodRight != tmpStatusAirPodRight && batteryRInt == tmpStatusAirPodRight) {
            statusAirPodRight = tmpStatusAirPodRight;
            notificationUpdateRequired = true;
        } else if (tmpStatusAirPodRight != batteryRInt) {
            tmpStatusAirPodRight = batteryRInt;
            batteryRChanged = false;
        }

        // Read charging flags from the status bits
        int chargingStatusInt = Integer.parseInt(chargingStatusHexChar, 16);
        // Bit 0 marks left, bit 1 right and bit 2 the case. Example: digit 5 (0101) sets left and
        // case charging.
        chargingAirPodLeft = (chargingStatusInt & 0b00000001) != 0;
        chargingAirPodRight = (chargingStatusInt & 0b00000010) != 0;
        chargingAirPodCase = (chargingStatusInt & 0b00000100) != 0;

        // QuavaLix Pro: AutoPause / AutoPlay
        if (repository.hasQuavaLixProAccess() && repository.isAutoPauseEnabled() && batteryLChanged && batteryCaseChanged && batteryRChanged) { // Only check when no battery reading is awaiting confirmation

            // Index 11 is the second digit of byte 5. Only changes act: a B sets bothAirPodsInEars
            // and resumes unless preventAutoPlay is still set, and any other digit after a B
            // clears the flag and pauses.
            if (hex.charAt(11) == 'B' && (!bothAirPodsInEars)) { // 1011 = 11   1010 = 10
                bothAirPodsInEars = true;
                if (!preventAutoPlay) {
                    executeResume();
                }

            } else if (hex.charAt(11) != 'B' && bothAirPodsInEars) {
                bothAirPodsInEars = false;
                executePause();
            }

        }
    }

    // *********************************************************************************************
    // SCAN FILTERS
    // *********************************************************************************************
    public static List<ScanFilter> getScanFilters() {
        // The filter needs a 27-byte payload under company ID 76 whose first two bytes equal the
        // values set here. The mask bytes left at zero let the other 25 bytes take any value.
        byte[] manufacturerData = new byte[27];
        byte[] manufacturerDataMask = new byte[27];
        manufacturerData[0]     = (byte)0x07;
        manufacturerData[1]     = (byte)0x19;
        manufacturerDataMask[0] = (byte)0xFF;
        manufacturerDataMask[1] = (byte)0xFF;

        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setManufacturerData(76, manufacturerData, manufacturerDataMask);
        // Returned as an immutable list with a single filter.
        return Collections.singletonList(builder.build());
    }

    // *********************************************************************************************
    // STOP SCANNING
    // *********************************************************************************************
    private void stopScanningForAirPodsData() {
        Log.d(TAG, "########### stopScanningForAirPodsData: ");

        try {
            // Stops a scan only if scanForAirPodsData got as far as fetching the scanner; errors
            // are printed and ignored.
            if (bluetoothLeScanner != null && scanCallback != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    // *********************************************************************************************
    // DECODE BYTES TO HEX STRING
    // *********************************************************************************************
    public static String decodeHex(byte[] byteArray)
    {
        // Writes two characters per byte, high digit first. Example: bytes 0x1F and 0xAB give
        // "1FAB"; masking with 0xFF keeps a negative byte such as 0xAB from sign-extending.
        char[] hexChars = new char[byteArray.length * 2];
        for (int i = 0; i < byteArray.length; i++)
        {
            int v = byteArray[i] & 0xFF;
            hexChars[i * 2] = hexCharset[v >>> 4];
            hexChars[i * 2 + 1] = hexCharset[v & 0x0F];
        }
        return new String(hexChars);
    }

    // *********************************************************************************************
    // IS FLIPPED
    // *********************************************************************************************
    public static boolean isFlipped(String hex) {
        // Digit 10 plus 0x10 always has five binary digits, so charAt(3) is the bit worth 2.
        // Example: digit 5 gives 21, "10101", whose fourth character is '0', so it is flipped;
        // digit 6 gives "10110", which is not.
        return Integer.toString(Integer.parseInt("" + hex.charAt(10), 16) + 0x10, 2).charAt(3) == '0';
    }

    /**
     * A new session is created on each connection, with a callback that takes over media buttons
     * while connected; releaseMediaSession ends it on disconnection.
     */
    private void setupMediaSession() {

        // Create media session
        mediaSession = new MediaSession(this, TAG);

        // Add callback
        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                Log.d(TAG, "############## onMediaButtonEvent: " + mediaButtonIntent.getAction());
                if (mediaButtonIntent.getAction() == Intent.ACTION_MEDIA_BUTTON) {

                    // While disconnected, button events go to the default handling.
                    if (airPodsConnected) { // Only intercept buttons if AirPods are connected

                        // Only process odd clicks (i.e., first tap, no second tap, third tap)
                        mediaButtonCount++;
                        // Example: raw events 1, 3 and 5 are handled and 2 and 4 are ignored.
                        // Handled events arriving within the window of the previous one count as
                        // double, quad and hexa taps.
                        if (mediaButtonCount % 2 == 1) {

                            // Timers are used only with pro access and a quad or hexa action set;
                            // otherwise each handled event fires the double tap action at once.
                            if (repository.hasQuavaLixProAccess() &&
                                   (repository.getQuadTapAction() != Repository.TapAction.NONE || repository.getHexaTapAction() != Repository.TapAction.NONE)) { // Quad or hexa tap actions are set

                                // DOUBLE TAP DETECTED
                                if (doubleTapAsyncTask == null && quadTapAsyncTask == null) {
                                    // The first handled event sleeps for the tap window on a pool
                                    // thread. onPostExecute then runs on the main thread and fires
                                    // the double tap, unless the task was cancelled first.
                                    doubleTapAsyncTask = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {

                                            // Wait a bit to see if more clicks are pressed
                                            try {
                                                Thread.sleep(getEventTimeOffset());
                                                return null;
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);

                                            // No more clicks detected, fire action
                                            onDoubleTapDetected();
                                            doubleTapAsyncTask = null;
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                } else if (doubleTapAsyncTask != null && quadTapAsyncTask == null) {

                                    // QUAD TAP DETECTED - CANCEL DOUBLE TAP SCHEDULE
                                    doubleTapAsyncTask.cancel(true);
                                    // A second handled event inside the window cancels the double
                                    // tap. With a hexa action set, a new window waits for a third
                                    // event; without one, the quad tap fires at once.
                                    doubleTapAsyncTask = null;

                                    if (repository.hasQuavaLixProAccess() && repository.getHexaTapAction() != Repository.TapAction.NONE) { // Hexa tap action is set
                                        quadTapAsyncTask = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {

                                                // Wait a bit to see if more clicks are pressed
                                                try {
                                                    Thread.sleep(getEventTimeOffset());
                                                    return null;
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                super.onPostExecute(result);

                                                // No more clicks detected, fire action
                                                onQuadTapDetected();
                                                quadTapAsyncTask = null;
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    } else if (repository.hasQuavaLixProAccess()) {
                                        onQuadTapDetected();
                                    }

                                } else {

                                    // HEXA TAP DETECTED
                                    quadTapAsyncTask.cancel(true);
                                    // A third handled event inside the quad window cancels it and
                                    // fires the hexa tap.
                                    quadTapAsyncTask = null;

                                    if (repository.hasQuavaLixProAccess()) {
                                        onHexaTapDetected();
                                    }

                                }

                            } else {

                                // Fire onClickDetected now
                                onDoubleTapDetected();

                            }

                        }

                        // The event is consumed whether or not it was acted on, so the player
                        // never receives these buttons directly.
                        return true;

                    } else {
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }

                } else {

                    return super.onMediaButtonEvent(mediaButtonIntent);

                }
            }
        });

        // The flags and the active state let the session receive media buttons. It starts in the
        // connecting state until silent playback begins.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackState(playbackStateConnecting);
        mediaSession.setActive(true);
    }

    private void releaseMediaSession() {
        if (mediaSession == null) {
            return;
        }

        // Deactivates and releases the session; the field keeps the released session until the
        // next setupMediaSession replaces it.
        mediaSession.setActive(false);
        mediaSession.release();
    }


    // ---------------------------------------------------------------------------------------------
    private PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);

    /**
     * Field initializers run in declaration order, so the builder exists before these lines use
     * it. Each build takes the state set just before it, and all three states advertise the same
     * actions.
     */
    private  PlaybackState playbackStateConnecting = playbackStateBuilder.setState(PlaybackState.STATE_CONNECTING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build();
    private PlaybackState playbackStatePlaying = playbackStateBuilder.setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build();
    private PlaybackState playbackStatePaused = playbackStateBuilder.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build();



    // ---------------------------------------------------------------------------------------------
    private void  playBackgroundPlayback() {

        // A player from an earlier call is released before it is replaced
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Abort if silent audio clip is not found
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silence);
        // MediaPlayer.create returns null when the clip cannot be prepared; playback is then
        // skipped.
        if (mediaPlayer == null) {
            return;
        }

        // Set volume to low in case file is not fully silent
        float volume = (float) (1 - (Math.log(100 - 0) / Math.log(100)));
        // The expression is 1 - log(100)/log(100) = 0, so both channels play at zero volume.
        mediaPlayer.setVolume(volume, volume);

        // Set on complete listener
        mediaPlayer.setOnCompletionListener(mp -> {

            // On completion the player is torn down and the session reports paused. From Android Q
            // on, the clip starts again while still connected.
            mp.stop();
            mp.reset();
            mp.release();
            mediaSession.setPlaybackState(playbackStatePaused);
            mediaPlayer = null;

            // Repeat silent audio
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && airPodsConnected) {
                playBackgroundPlayback();
            }

        });

        // Play audio
        mediaPlayer.start();
        // The session reports playing after start. This needs mediaSession, which
        // setupMediaSession creates before the first call.
        mediaSession.setPlaybackState(playbackStatePlaying);
    }

    // ---------------------------------------------------------------------------------------------
    private void startBackgroundPlaybackAsyncTask() {

        // Stop running task
        stopBackgroundPlaybackAsyncTask();

        // Start new playing task
        mediaPlayerAsyncTask = new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {

                while (isRunning && !isCancelled()) {
                    try {
                        Thread.sleep(1000);
                        playBackgroundPlayback();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // ---------------------------------------------------------------------------------------------
    private void stopBackgroundPlaybackAsyncTask() {
        if (mediaPlayerAsyncTask != null) {
            mediaPlayerAsyncTask.cancel(true);
        }
        mediaPlayerAsyncTask = null;
    }

    // *********************************************************************************************
    // ON DESTROY
    // *********************************************************************************************
    @Override
    public void onDestroy() {

        // Teardown runs before the superclass call. After a kill broadcast this is its second run,
        // which skips the receivers already set to null.
        stopService();

        super.onDestroy();
    }

    // *********************************************************************************************
    // STOP SERVICE
    // *********************************************************************************************
    private void stopService() {

        // Called from the kill receiver and from onDestroy. Each receiver and the proxy is set to
        // null after release, so a second call does not release them again.
        stopScanningForAirPodsData();
        onAirPodsDisconnected();
        hideStatusNotification();
        removeWarningNotification();

        // Stop & release media player
        if (mediaPlayer != null) {
            // The silent player is stopped and released here because onAirPodsDisconnected does
            // not touch it.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Close the headset proxy
        if (headsetProxy != null) {
            ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
            headsetProxy = null;
        }

        // Unregister receivers
        if (bluetoothBroadcastReceiver != null) {
            unregisterReceiver(bluetoothBroadcastReceiver);
            bluetoothBroadcastReceiver = null;
        }
        if (spotifyBroadcastReceiver != null) {
            unregisterReceiver(spotifyBroadcastReceiver);
            spotifyBroadcastReceiver = null;
        }
        if (screenBroadcastReceiver != null) {
            unregisterReceiver(screenBroadcastReceiver);
            screenBroadcastReceiver = null;
        }
        if (serviceBroadcastReceiver != null) {
            unregisterReceiver(serviceBroadcastReceiver);
            serviceBroadcastReceiver = null;
        }

        // Release media session/controller
        mediaSessionManager.removeOnActiveSessionsChangedListener(mediaSessionListener);

    }

    public static Bundle getEventBundle(Context context, Repository repository) {

        // Every analytics event here carries these four values as strings: installation date,
        // purchase, access and remaining trial days.
        Bundle bundle = new Bundle();
        bundle.putString("installationDate", DateUtils.getFormattedDate(context, repository.getQuavaLixInstallationDate()));
        bundle.putString("isProPurchased", String.valueOf(repository.isQuavaLixProPurchased()));
        bundle.putString("hasProAccess", String.valueOf(repository.hasQuavaLixProAccess()));
        bundle.putString("trialRemainingDays", String.valueOf(repository.getQuavaLixProTrialRemainingDays()));

        return bundle;

    }

    // *********************************************************************************************
    // ON BIND
    // *********************************************************************************************
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only ever started.
        return null;
    }
}
