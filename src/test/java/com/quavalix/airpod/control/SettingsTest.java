/*
 * Drives LaunchActivity in settings mode through AppState.openSettings and checks that each
 * spinner and switch writes its choice to Repository and that the done button reads Save changes
 * once something changes. On done, with permissions granted and no competitor app, the activity
 * broadcasts QUAVALIX_KILL_SERVICE, starts QuavaLixService again, opens MainActivity and finishes.
 * A competitor app or a missing permission instead shows a dialog and keeps the screen open.
 * Reopening the screen shows the stored values, and back either opens MainActivity or, without
 * permissions, only closes.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        AppState.grantAllPermissions(app);
        // Runs the restart's background work at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String doneText(LaunchActivity activity) {
        return ((Button) activity.findViewById(R.id.launchActivity_button_done)).getText().toString();
    }

    @Test
    public void settingsAreStoredShownAgainAndDoneRestartsTheServiceAndOpensMain() {
        LaunchActivity activity = AppState.openSettings();
        assertEquals("Done", doneText(activity));

        ((Spinner) activity.findViewById(R.id.launchActivity_spinner_doubleTap)).setSelection(2);
        // Spinner selections reach their listener through posted work, so the looper is idled
        // before the store is read; the switches below store at once without idling.
        ShadowLooper.idleMainLooper();
        Repository repository = Repository.getInstance(app);
        // Position 2 of the tap spinner maps to NEXT_SONG.
        assertEquals(Repository.TapAction.NEXT_SONG, repository.getDoubleTapAction());
        assertEquals("Save changes", doneText(activity));

        ((Switch) activity.findViewById(R.id.launchActivity_switch_showBatteryWarnings)).setChecked(true);
        assertTrue(repository.showBatteryWarnings());

        activity.findViewById(R.id.launchActivity_button_textOnlyModeInfo).performClick();
        // The info button shows its explanation as a toast.
        assertEquals(app.getString(R.string.textonly_mode_information), ShadowToast.getTextOfLatestToast());

        // Cleared so the next started service is the one the done button starts.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.launchActivity_button_done).performClick();
        // Idling runs the restart, whose background work setUp made run at once.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "QUAVALIX_KILL_SERVICE".equals(i.getAction())));
        assertEquals(QuavaLixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), AppState.nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        LaunchActivity reopened = AppState.openSettings();
        // The spinner comes back at position 2 from the stored NEXT_SONG.
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.launchActivity_spinner_doubleTap)).getSelectedItemPosition());
        assertTrue(((Switch) reopened.findViewById(R.id.launchActivity_switch_showBatteryWarnings)).isChecked());
    }

    @Test
    public void everySpinnerAndSwitchStoresItsValue() {
        // A trial started now gives Pro access by the rules RepositoryTest checks, set before the
        // screen opens.
        Repository.getInstance(app).setQuavaLixProTrialRunning(true);
        Repository.getInstance(app).setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis());
        LaunchActivity activity = AppState.openSettings();
        Repository repository = Repository.getInstance(app);

        ((Spinner) activity.findViewById(R.id.launchActivity_spinner_quadTap)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.launchActivity_spinner_hexaTap)).setSelection(5);
        ShadowLooper.idleMainLooper();
        // Positions 4 and 5 map to VOLUME_UP and VOLUME_DOWN.
        assertEquals(Repository.TapAction.VOLUME_UP, repository.getQuadTapAction());
        assertEquals(Repository.TapAction.VOLUME_DOWN, repository.getHexaTapAction());

        ((Switch) activity.findViewById(R.id.launchActivity_switch_showBatteryNotification)).setChecked(false);
        ((Switch) activity.findViewById(R.id.launchActivity_switch_keepTextualBatteryNotification)).setChecked(true);
        ((Switch) activity.findViewById(R.id.launchActivity_switch_pauseOnTakeOut)).setChecked(true);
        ((Switch) activity.findViewById(R.id.launchActivity_switch_disableControls)).setChecked(true);
        assertFalse(repository.showBatteryNotification());
        assertTrue(repository.isTextOnlyBatteryNotificationEnabled());
        assertTrue(repository.isAutoPauseEnabled());
        assertTrue(repository.areControlsDisabled());
        // Switch changes alone are enough to turn the label into Save changes.
        assertEquals("Save changes", doneText(activity));
    }

    @Test
    public void doneShowsADialogWhenAPermissionIsMissingOrACompetitorAppIsInstalled() {
        LaunchActivity activity = AppState.openSettings();
        // Installed after the screen opens, so the competitor check happens on the click itself.
        AppState.installCompetitorApp(app);
        activity.findViewById(R.id.launchActivity_button_done).performClick();
        assertEquals(app.getString(R.string.uninstall_other_airpods_apps), shownDialogMessage());
        // While the dialog is shown, no activity is started.
        assertNull(AppState.nextStarted(activity));

        // Denying background location makes the permission dialog the latest one shown.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.findViewById(R.id.launchActivity_button_done).performClick();
        assertEquals(app.getString(R.string.grant_permissions_to_use_quavalix), shownDialogMessage());
        assertFalse(activity.isFinishing());
    }

    private static String shownDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backOpensMainWhenGrantedAndClosesWhenPermissionsAreMissing() {
        LaunchActivity activity = AppState.openSettings();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), AppState.nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Without permissions the permissions screen is open, and back closes the app.
        Application fresh = AppState.freshInstall();
        // A separate fresh install with fine location denied opens straight in settings mode
        // through the isInSettingsMode extra.
        shadowOf(fresh).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent settings = new Intent(fresh, LaunchActivity.class).putExtra("isInSettingsMode", true);
        LaunchActivity withoutPermissions = AppState.open(settings);
        withoutPermissions.onBackPressed();
        // Back starts nothing here and only finishes the activity.
        assertNull(AppState.nextStarted(withoutPermissions));
        assertTrue(withoutPermissions.isFinishing());
    }
}
