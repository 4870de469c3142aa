/*
 * Keeps the app's user settings and its trial and purchase state in one private SharedPreferences
 * file, reached through a lazily created static instance. Each getter reads its key, with a
 * default when the key is unset, and each setter writes it with apply(). Enum settings are stored
 * by their integer ids and mapped back by fromId methods that fall back to a default for unknown
 * ids. Trial state combines two stored flags with a start date. Pro access is granted while the
 * trial runs or after a purchase.
 */
package com.quavalix.airpod.control;

import android.content.Context;
import android.content.SharedPreferences;

public class Repository {

    private static final boolean DEBUG_ENABLE_QUAVALIX_PRO_ACCESS = false;

    /**
     * Name of the preferences file. The key strings below are the stored names, so renaming any of
     * them makes existing values read back as defaults.
     */
    private static String SHARED_PREFERENCES = "QuavaLixSharedPreferences";

    private static String SHARED_PREFERENCE_QUAVALIX_INSTALLATION_DATE =
            "QuavaLixInstallationDate";

    private static String SHARED_PREFERENCE_MUSIC_APP =
            "MusicApp";

    private static String SHARED_PREFERENCE_ACTION_DOUBLE_TAP =
            "ActionDoubleTap";

    private static String SHARED_PREFERENCE_ACTION_QUAD_TAP =
            "ActionQuadTap";

    private static String SHARED_PREFERENCE_ACTION_HEXA_TAP =
            "ActionHexaTap";

    private static String SHARED_PREFERENCE_QUAVALIX_PRO_PURCHASED =
            "QuavaLixProPurchased";

    private static String SHARED_PREFERENCE_AUTO_PAUSE_ENABLED =
            "AutoPauseEnabled";

    private static String SHARED_PREFERENCE_SHOW_BATTERY_NOTIFICATION =
            "ShowBatteryNotification";

    private static String SHARED_PREFERENCE_ENABLE_TEXT_ONLY_BATTERY_NOTIFICATION =
            "TextOnlyBatteryNotification";

    private static String SHARED_PREFERENCE_SHOW_BATTERY_WARNINGS =
            "ShowBatteryWarnings";

    private static String SHARED_PREFERENCE_DISABLE_CONTROLS =
            "DisableControls";

    private static String SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_RUNNING =
            "QuavaLixProTrialRunning";

    private static String SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_OVER =
            "QuavaLixProTrialOver";

    private static String SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_START_DATE =
            "QuavaLixProTrialStartDate";

    private static String SHARED_PREFERENCE_TRIAL_NOTIFICATION_LAST_DISPLAYED =
            "TrialNotificationLastDisplayed";

    private static String SHARED_PREFERENCE_BATTERY_WARNING_NOTIFICATION_LAST_DISPLAYED =
            "BatteryWarningNotificationLastDisplayed";


    /**
     * Creates the single instance from the first context passed and ignores later contexts; that
     * instance keeps the SharedPreferences obtained from the first context.
     */
    public static Repository getInstance(Context context) {
        if (instance == null) {
            instance = new Repository(context);
        }
        return instance;
    }

    private Repository(Context context) {
        sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Records the installation time on first creation only; a stored 0, the getter's default,
        // means it was never written.
        if (getQuavaLixInstallationDate() == 0) {
            setQuavaLixInstallationDate(DateUtils.getCurrentMillis());
        }
    }

    private static Repository instance;

    private SharedPreferences sharedPreferences;

    public long getQuavaLixInstallationDate() {
        return sharedPreferences.getLong(SHARED_PREFERENCE_QUAVALIX_INSTALLATION_DATE, 0);
    }

    public MusicApp getSelectedMusicApp() {

        // A missing or unknown id falls back to DEFAULT_APP.
        return MusicApp.musicAppFromId(sharedPreferences.getInt(SHARED_PREFERENCE_MUSIC_APP,
                MusicApp.DEFAULT_APP.getId()));
    }

    public TapAction getDoubleTapAction() {

        // Double tap defaults to PLAY_PAUSE, while the quad and hexa taps default to NONE.
        return TapAction.tapActionFromId(sharedPreferences.getInt(SHARED_PREFERENCE_ACTION_DOUBLE_TAP,
                TapAction.PLAY_PAUSE.getId()));
    }

    public TapAction getQuadTapAction() {

        return TapAction.tapActionFromId(sharedPreferences.getInt(SHARED_PREFERENCE_ACTION_QUAD_TAP,
                TapAction.NONE.getId()));
    }

    public TapAction getHexaTapAction() {

        return TapAction.tapActionFromId(sharedPreferences.getInt(SHARED_PREFERENCE_ACTION_HEXA_TAP,
                TapAction.NONE.getId()));
    }

    public boolean isQuavaLixProPurchased() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_PURCHASED, false);
    }

    public boolean isAutoPauseEnabled() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_AUTO_PAUSE_ENABLED, false);
    }

    public boolean showBatteryNotification() {

        // This is the only flag here that defaults to true.
        return sharedPreferences.getBoolean(SHARED_PREFERENCE_SHOW_BATTERY_NOTIFICATION, true);
    }

    public boolean isTextOnlyBatteryNotificationEnabled() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_ENABLE_TEXT_ONLY_BATTERY_NOTIFICATION,
                false);
    }

    public boolean showBatteryWarnings() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_SHOW_BATTERY_WARNINGS, false);
    }

    public boolean areControlsDisabled() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_DISABLE_CONTROLS, false);
    }

    public boolean isQuavaLixProTrialRunning() {

        // Requires both the running flag and a trial that is not over, either by its flag or by
        // its days. isQuavaLixProTrialStartedAndNotMarkedOver ignores the days.
        return sharedPreferences.getBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_RUNNING, false) &&
                !isQuavaLixProTrialOver();
    }

    /**
     * The stored flags alone: true from the trial's start until it is marked over, even after its
     * days have run out.
     */
    public boolean isQuavaLixProTrialStartedAndNotMarkedOver() {

        return sharedPreferences.getBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_RUNNING, false) &&
                !sharedPreferences.getBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_OVER, false);
    }

    public boolean isQuavaLixProTrialOver() {

        // The trial is over when it is marked so, or once the day count reaches 0 or below.
        return sharedPreferences.getBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_OVER, false) ||
                getQuavaLixProTrialRemainingDays() <= 0;
    }

    public long getQuavaLixProTrialStartDate() {

        // With no stored start date this returns the current time, so an unstarted trial reads as
        // freshly started with 4 days remaining.
        return sharedPreferences.getLong(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_START_DATE,
                DateUtils.getCurrentMillis());
    }

    public int getQuavaLixProTrialRemainingDays() {

        long now = DateUtils.getCurrentMillis();
        long trialStart = getQuavaLixProTrialStartDate();
        // Trial lasts three days
        long trialLength = 259200000L;
        long remainingMillis = trialStart + trialLength - now;


        // Integer division truncates toward zero before 1 is added. At the start, 259200000 /
        // 86400000 = 3, which gives 4. Half a day before the end, 43200000 gives 0 + 1 = 1. Half a
        // day after the end, -43200000 still gives 0 + 1 = 1. Only from one full day after the end
        // (-86400000 gives -1) does the result reach 0.
        int remainingDays = (int) (remainingMillis / 86400000L + 1);

        return remainingDays;
    }

    public boolean hasQuavaLixProAccess() {

        // The trial is checked first, then the purchase; either one alone grants access.
        if (isQuavaLixProTrialRunning()) {
            return true;
        } else if (isQuavaLixProPurchased()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both last-displayed getters return 1, not 0, when the value was never written.
     */
    public long getTrialNotificationLastDisplayed() {

        return sharedPreferences.getLong(SHARED_PREFERENCE_TRIAL_NOTIFICATION_LAST_DISPLAYED, 1);
    }

    public long getBatteryWarningNotificationLastDisplayed() {

        return sharedPreferences.getLong(SHARED_PREFERENCE_BATTERY_WARNING_NOTIFICATION_LAST_DISPLAYED, 1);
    }

    /**
     * apply() updates the in-memory values at once and writes the file in the background, so a
     * read right after a setter sees the new value.
     */
    public void setQuavaLixInstallationDate(long installationDate) {

        sharedPreferences.edit()
                .putLong(SHARED_PREFERENCE_QUAVALIX_INSTALLATION_DATE, installationDate).apply();
    }

    public void setSelectedMusicApp(MusicApp musicApp) {

        // A null argument is ignored and leaves the stored choice unchanged; the tap action
        // setters behave the same way.
        if (musicApp != null)
            sharedPreferences.edit()
                .putInt(SHARED_PREFERENCE_MUSIC_APP, musicApp.getId())
                .apply();
    }

    public void setDoubleTapAction(TapAction tapAction) {

        if (tapAction != null)
            sharedPreferences.edit()
                .putInt(SHARED_PREFERENCE_ACTION_DOUBLE_TAP, tapAction.getId())
                .apply();
    }

    public void setQuadTapAction(TapAction tapAction) {

        if (tapAction != null)
            sharedPreferences.edit()
                .putInt(SHARED_PREFERENCE_ACTION_QUAD_TAP, tapAction.getId())
                .apply();
    }

    public void setHexaTapAction(TapAction tapAction) {

        if (tapAction != null)
            sharedPreferences.edit()
                .putInt(SHARED_PREFERENCE_ACTION_HEXA_TAP, tapAction.getId())
                .apply();
    }

    public void setQuavaLixProPurchased(boolean purchased) {

        sharedPreferences.edit().putBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_PURCHASED,
                purchased).apply();
    }

    public void setAutoPauseEnabled(boolean enabled) {

        sharedPreferences.edit().putBoolean(SHARED_PREFERENCE_AUTO_PAUSE_ENABLED,
                enabled).apply();
    }

    public void setShowBatteryNotification(boolean showBatteryNotification) {

        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_SHOW_BATTERY_NOTIFICATION, showBatteryNotification)
                .apply();
    }

    public void setTextOnlyBatteryNotificationEnabled(boolean textOnlyBatteryNotification) {

        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_ENABLE_TEXT_ONLY_BATTERY_NOTIFICATION,
                        textOnlyBatteryNotification).apply();
    }

    public void setShowBatteryWarnings(boolean showBatteryWarnings) {

        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_SHOW_BATTERY_WARNINGS, showBatteryWarnings)
                .apply();
    }

    public void setDisableControls(boolean disableControls) {

        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_DISABLE_CONTROLS, disableControls)
                .apply();
    }

    public void setQuavaLixProTrialRunning(boolean trialRunning) {

        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_RUNNING, trialRunning)
                .apply();
    }

    public void setQuavalixProTrialOver(boolean trialOver) {

        // Once true, isQuavaLixProTrialOver reports true whatever the start date is.
        sharedPreferences.edit()
                .putBoolean(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_OVER, trialOver)
                .apply();
    }

    /**
     * Remaining days count from this value; until it is set, the start date reads as the current
     * time.
     */
    public void setQuavaLixProTrialStartDate(long startDate) {

        sharedPreferences.edit()
                .putLong(SHARED_PREFERENCE_QUAVALIX_PRO_TRIAL_START_DATE, startDate)
                .apply();
    }

    public void setTrialNotificationLastDisplayed(long trialNotificationLastDisplayed) {

        sharedPreferences.edit()
                .putLong(SHARED_PREFERENCE_TRIAL_NOTIFICATION_LAST_DISPLAYED,
                        trialNotificationLastDisplayed)
                .apply();
    }

    public void setBatteryWarningNotificationLastDisplayed(long warningNotificationLastDisplayed) {

        sharedPreferences.edit()
                .putLong(SHARED_PREFERENCE_BATTERY_WARNING_NOTIFICATION_LAST_DISPLAYED,
                        warningNotificationLastDisplayed)
                .apply();
    }


    /**
     * The ids are what gets stored, so changing one remaps values that are already saved.
     */
    public enum MusicApp {

        DEFAULT_APP(0,
                "Systems default app"),

        SPOTIFY(1,
                "Spotify");

        private int id;
        private String name;

        MusicApp(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() { return id; }
        public String getName() { return name; }

        /**
         * Any id other than 1 yields DEFAULT_APP.
         */
        public static MusicApp musicAppFromId(int id) {
            switch (id) {
                case 0: return DEFAULT_APP;
                case 1: return SPOTIFY;
                default: return DEFAULT_APP;
            }
        }
    }

    /**
     * Each action pairs its stored id with a string resource for its label.
     */
    public enum TapAction {

        NONE(0,
                R.string.action_none),

        PLAY_PAUSE(1,
                R.string.action_play_pause),

        NEXT_SONG(2,
                R.string.action_next_song),

        PREVIOUS_SONG(3,
                R.string.action_prev_song),

        VOLUME_UP(4,
                R.string.action_vol_up),

        VOLUME_DOWN(5,
                R.string.action_vol_down);

        private int id;
        private int res;

        TapAction(int id, int res) {
            this.id = id;
            this.res = res;
        }

        public int getId() { return id; }
        public int getStringRes() { return res; }

        /**
         * Ids outside 0 to 5 map to NONE, so an unrecognised stored value reads as no action.
         */
        public static TapAction tapActionFromId(int id) {
            switch (id) {
                case 0: return NONE;
                case 1: return PLAY_PAUSE;
                case 2: return NEXT_SONG;
                case 3: return PREVIOUS_SONG;
                case 4: return VOLUME_UP;
                case 5: return VOLUME_DOWN;
                default:return NONE;
            }
        }

    }
}
