/*
 * Tests the Pro trial and purchase through LaunchActivity, opened the way MainActivity's Pro
 * buttons and settings button open it. A trial is set up by writing a start date a whole number of
 * days back. A purchase is set up by adding a Purchase to BillingClient's static list before the
 * screen opens. Results are read from toasts, Repository flags and section visibility. AsyncTasks
 * run on the calling thread, so billing work finishes within each click.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Repository repository;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        AppState.grantAllPermissions(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        repository = Repository.getInstance(app);
    }

    private void startTrial(long daysAgo) {
        repository.setQuavaLixProTrialRunning(true);
        // Moves the start back by whole days; as the tests assert, 3 days back leaves 1 remaining
        // day and 5 days back has ended the trial.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - daysAgo * DAY);
    }

    /** LaunchActivity as one of MainActivity's Pro buttons opens it. */
    private static LaunchActivity openFromMain(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        // The Pro button's intent is taken from MainActivity and opened as it is, so its extras
        // reach LaunchActivity.
        return AppState.open(AppState.nextStarted(main));
    }

    private static int visibility(LaunchActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void testProStartsTheTrialOnce() {
        LaunchActivity activity = openFromMain(R.id.mainActivity_button_testPro);
        // Before the trial starts, the Pro settings section is hidden.
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));

        activity.findViewById(R.id.launchActivity_button_testPro).performClick();
        assertEquals(app.getString(R.string.pro_unlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(repository.isQuavaLixProTrialRunning());
        assertTrue(repository.hasQuavaLixProAccess());
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_constraintLayout_getPro));

        activity.findViewById(R.id.launchActivity_button_testPro).performClick();
        // A second click while the trial runs only shows a toast; it doesn't start the trial
        // again.
        assertEquals(app.getString(R.string.trial_is_running), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndedTrialCannotBeStartedAgain() {
        startTrial(5);
        LaunchActivity activity = openFromMain(R.id.mainActivity_button_getPro);
        // An ended trial hides testPro and shows getPro, yet the hidden button's click still
        // answers with trial_already_used.
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_button_getPro));
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_button_testPro));

        activity.findViewById(R.id.launchActivity_button_testPro).performClick();
        assertEquals(app.getString(R.string.trial_already_used), ShadowToast.getTextOfLatestToast());
        assertFalse(repository.hasQuavaLixProAccess());
        assertEquals("Done", ((Button) activity.findViewById(R.id.launchActivity_button_done)).getText().toString());
    }

    @Test
    public void theLastDayOfTheTrialShowsGetProAndTheTrialsEndRefreshesTheScreen() {
        startTrial(3);
        Intent settings = new Intent(app, LaunchActivity.class).putExtra("isInSettingsMode", true);
        LaunchActivity activity = AppState.open(settings);
        // Three days into the trial, one day remains, and the screen shows both the Pro settings
        // and getPro.
        assertEquals(1, repository.getQuavaLixProTrialRemainingDays());
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_button_getPro));
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_button_testPro));

        startTrial(5);
        // The broadcast alone refreshes the open screen after the start date moves 5 days back.
        app.sendBroadcast(new Intent("QUAVALIX_TRIAL_STATUS_UPDATED"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_constraintLayout_getPro));
    }

    @Test
    public void withoutAPurchaseBillingFindsNothingToBuyOrRestore() {
        startTrial(5);
        LaunchActivity activity = openFromMain(R.id.mainActivity_button_getPro);

        activity.findViewById(R.id.launchActivity_button_getPro).performClick();
        // With an empty purchases list, buying shows cannot_conntect_to_play and restoring through
        // the hello text finds nothing.
        assertEquals(app.getString(R.string.cannot_conntect_to_play), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.launchActivity_textView_hello).performClick();
        assertEquals(app.getString(R.string.cannot_find_purchase), ShadowToast.getTextOfLatestToast());
        assertFalse(repository.isQuavaLixProPurchased());
        assertFalse(repository.hasQuavaLixProAccess());
    }

    @Test
    public void aPurchaseUnlocksProAndIsAcknowledged() {
        Purchase purchase = new Purchase("quavalix_pro_01", Purchase.PurchaseState.PURCHASED, "token", false);
        // The purchase is made but not yet acknowledged; the last constructor argument is the
        // acknowledged flag, as the next test's true shows.
        BillingClient.purchases.add(purchase);
        LaunchActivity activity = AppState.openSettings();
        // Billing setup takes only acknowledged purchases.
        assertFalse(repository.isQuavaLixProPurchased());

        // Clicking the hello text restores the purchase, which acknowledges it and ends the trial.
        activity.findViewById(R.id.launchActivity_textView_hello).performClick();
        assertEquals(app.getString(R.string.pro_unlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(repository.isQuavaLixProPurchased());
        assertTrue(repository.isQuavaLixProTrialOver());
        assertTrue(repository.hasQuavaLixProAccess());
        assertTrue(purchase.isAcknowledged());
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));
        assertEquals(View.GONE, visibility(activity, R.id.launchActivity_constraintLayout_getPro));
    }

    @Test
    public void billingSetupRestoresAnAcknowledgedPurchase() {
        BillingClient.purchases.add(new Purchase("quavalix_pro_01", Purchase.PurchaseState.PURCHASED, "token", true));
        LaunchActivity activity = AppState.openSettings();
        // An acknowledged purchase is restored during billing setup, without any click.
        assertTrue(repository.isQuavaLixProPurchased());
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchActivity_constraintLayout_proSettings));
    }
}
