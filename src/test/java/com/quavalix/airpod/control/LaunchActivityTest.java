/*
 * Tests LaunchActivity's start path through the package's launcher intent. The permissions
 * fragment stays up until notification access, fine location and background location are granted,
 * polling for each grant, and a competitor app keeps it from continuing. With everything granted,
 * the activity hands off to MainActivity on its own. Each test starts from AppState.freshInstall
 * and changes grants before or during the launch. poll sleeps in real time because the fragment
 * checks the grants from its own timer thread.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // A new install per test, so no grant from an earlier test remains.
        app = AppState.freshInstall();
    }

    private LaunchActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher entry is LaunchActivity, so the tests use the same
        // intent as a home-screen tap.
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        return AppState.open(launcher);
    }

    /** The permissions screen while it is shown; a dismissed one stays known to its back stack. */
    private static Fragment permissionsFragment(LaunchActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PermissionsFragment");
        // A removed fragment can still be found by its tag, and isAdded is what turns that case
        // into null.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private static int visibility(LaunchActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Lets the fragment's 500 ms poll run twice on its own thread, then the views it posted. */
    private static void poll() throws InterruptedException {
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherIntentShowsTheScreenAndOpensPermissionsWithoutThem() {
        LaunchActivity activity = launch();

        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_button_done));
        assertNotNull(permissionsFragment(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.permissionsFragment_button_grantPermissions));
    }

    @Test
    public void closingTheLaunchScreenStopsItsPolling() throws InterruptedException {
        // Snapshot of the live threads, so only the timer threads started by this launch are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Running the whole lifecycle up to destroy is what must cancel the timer.
        Robolectric.buildActivity(LaunchActivity.class, launcher).setup().pause().stop().destroy();

        // java.util.Timer names its thread "Timer-N"; a cancelled one ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (before.contains(thread) || !thread.getName().startsWith("Timer-")) continue;
            // Waits up to 2 s for the cancelled timer thread to end; a thread still alive after
            // that fails the test.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void withEverythingGrantedTheLaunchMovesOnToMainByItself() throws InterruptedException {
        AppState.grantAllPermissions(app);
        LaunchActivity activity = launch();
        // With every grant already in place, no permissions screen is added.
        assertNull(permissionsFragment(activity));

        // Setup doesn't start MainActivity directly, so the test waits in real time before reading
        // the started intent.
        Thread.sleep(1000);
        Intent main = AppState.nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The appLaunch extra marks a start from the launcher, and MainActivity restarts the
        // service on it.
        assertTrue(main.getBooleanExtra("appLaunch", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantAsksForEachMissingPermissionInTurnThenContinueDismisses() throws InterruptedException {
        LaunchActivity activity = launch();
        View grant = activity.findViewById(R.id.permissionsFragment_button_grantPermissions);

        grant.performClick();
        // Notification access is asked for first, by opening the system listener settings instead
        // of a runtime prompt.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, AppState.nextStarted(activity).getAction());

        // Back from the settings with access granted: fine location is asked for by itself.
        AppState.grantNotificationAccess(app);
        poll();
        // Fine location is requested alone; background location isn't bundled into the same
        // request.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        grant.performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // While background location is pending, the text switches to the all-time location hint
        // and continue stays hidden.
        assertEquals(app.getString(R.string.hint_alltime_location_access),
                ((TextView) activity.findViewById(R.id.permissionsFragment_textView_permissions)).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.permissionsFragment_button_continue));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        poll();
        // Once the poll sees every grant, grant is hidden and continue is shown.
        assertEquals(View.GONE, visibility(activity, R.id.permissionsFragment_button_grantPermissions));
        assertEquals(View.VISIBLE, visibility(activity, R.id.permissionsFragment_button_continue));

        activity.findViewById(R.id.permissionsFragment_button_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(permissionsFragment(activity));
    }

    @Test
    public void aCompetitorAppKeepsThePermissionsScreenOpenWithItsWarning() {
        AppState.grantAllPermissions(app);
        AppState.installCompetitorApp(app);
        LaunchActivity activity = launch();
        // Every grant is in place, yet the screen still shows because of the installed competitor
        // app.
        assertNotNull(permissionsFragment(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.permissionsFragment_textView_competitorApps));

        activity.findViewById(R.id.permissionsFragment_button_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(permissionsFragment(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.permissionsFragment_textView_competitorApps));
        // With the competitor app installed, continue neither dismisses the screen nor starts
        // MainActivity.
        assertNull(AppState.nextStarted(activity));
    }

    @Test
    public void notificationAccessIsDeclaredAndReadFromTheSystemSetting() {
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(
                new Intent("android.service.notification.NotificationListenerService"), 0);
        // Exactly one service answers the listener action, and it is guarded by the bind
        // permission the system requires of listeners.
        assertEquals(1, listeners.size());
        assertEquals(NotificationListener.class.getName(), listeners.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listeners.get(0).serviceInfo.permission);

        assertFalse(LaunchActivity.hasNotificationAccess(app));
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/other.app.Listener");
        // Another app's listener entry doesn't count; only this app's component in the setting
        // grants access.
        assertFalse(LaunchActivity.hasNotificationAccess(app));
        AppState.grantNotificationAccess(app);
        assertTrue(LaunchActivity.hasNotificationAccess(app));
    }
}
