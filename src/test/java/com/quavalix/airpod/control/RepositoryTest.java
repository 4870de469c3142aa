/*
 * Checks the settings store behind Repository.getInstance: its defaults on a fresh install, that
 * values persist in the QuavaLixSharedPreferences file across a new instance, the fallbacks for
 * unknown stored ids, and the trial-day and Pro-access rules at their edges. reopened clears the
 * static instance field, so the next getInstance builds a new object that can only see what was
 * written to storage.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /**
     * A day in milliseconds, matching DateUtils.getCurrentMillis.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private Repository repository;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        repository = Repository.getInstance(app);
    }

    private Repository reopened() {
        // Dropping the cached singleton forces a new Repository, so only stored values survive.
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        return Repository.getInstance(app);
    }

    @Test
    public void defaultsAreAsDocumented() {
        assertEquals(Repository.TapAction.PLAY_PAUSE, repository.getDoubleTapAction());
        assertEquals(Repository.TapAction.NONE, repository.getQuadTapAction());
        assertEquals(Repository.TapAction.NONE, repository.getHexaTapAction());
        assertEquals(Repository.MusicApp.DEFAULT_APP, repository.getSelectedMusicApp());
        assertTrue(repository.showBatteryNotification());
        assertFalse(repository.isTextOnlyBatteryNotificationEnabled());
        assertFalse(repository.isAutoPauseEnabled());
        assertFalse(repository.showBatteryWarnings());
        assertFalse(repository.areControlsDisabled());
        assertFalse(repository.isQuavaLixProPurchased());
        assertFalse(repository.isQuavaLixProTrialRunning());
        assertFalse(repository.isQuavaLixProTrialOver());
        assertFalse(repository.hasQuavaLixProAccess());
        // The last warning time starts at 1 ms after the epoch, so the half-hour limit never holds
        // back a first warning.
        assertEquals(1, repository.getBatteryWarningNotificationLastDisplayed());
        // The installation date is recorded on first use; the test after this checks it stays the
        // same across a new instance.
        assertTrue(repository.getQuavaLixInstallationDate() > 0);
    }

    @Test
    public void valuesSurviveANewRepositoryAndUnknownIdsFallBack() {
        long installed = repository.getQuavaLixInstallationDate();
        repository.setQuadTapAction(Repository.TapAction.PREVIOUS_SONG);
        // Passing null leaves the stored PREVIOUS_SONG in place, as the reopened read shows.
        repository.setQuadTapAction(null);
        repository.setSelectedMusicApp(Repository.MusicApp.SPOTIFY);
        repository.setDisableControls(true);

        Repository again = reopened();
        assertEquals(Repository.TapAction.PREVIOUS_SONG, again.getQuadTapAction());
        assertEquals(Repository.MusicApp.SPOTIFY, again.getSelectedMusicApp());
        assertTrue(again.areControlsDisabled());
        assertEquals(installed, again.getQuavaLixInstallationDate());

        // Out-of-range ids go straight into the file, 9 for the double tap and -1 for the music
        // app; the existing instance reads them and falls back to NONE and DEFAULT_APP.
        app.getSharedPreferences("QuavaLixSharedPreferences", Context.MODE_PRIVATE).edit()
                .putInt("ActionDoubleTap", 9).putInt("MusicApp", -1).apply();
        assertEquals(Repository.TapAction.NONE, again.getDoubleTapAction());
        assertEquals(Repository.MusicApp.DEFAULT_APP, again.getSelectedMusicApp());
    }

    @Test
    public void trialDaysAndProAccessFollowTheirRulesAtTheEdges() {
        // Unstarted: reads as freshly started.
        assertEquals(4, repository.getQuavaLixProTrialRemainingDays());

        repository.setQuavaLixProTrialRunning(true);
        // Up to a day after the three days end, one day still counts.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - 4 * DAY + 60000);
        assertEquals(1, repository.getQuavaLixProTrialRemainingDays());
        assertTrue(repository.hasQuavaLixProAccess());

        // Four days and one millisecond ago: the count is 0, and the trial reads as over and no
        // longer running.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis() - 4 * DAY - 1);
        assertEquals(0, repository.getQuavaLixProTrialRemainingDays());
        assertTrue(repository.isQuavaLixProTrialOver());
        assertFalse(repository.isQuavaLixProTrialRunning());
        assertFalse(repository.hasQuavaLixProAccess());

        // The stored over flag ends a trial whatever its days; a purchase alone then gives access.
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis());
        // The over flag outweighs a start date of now.
        repository.setQuavalixProTrialOver(true);
        assertFalse(repository.hasQuavaLixProAccess());
        repository.setQuavaLixProPurchased(true);
        assertTrue(repository.hasQuavaLixProAccess());
    }
}
