/*
 * Tests how QuavaLixService turns earbud presses and in-ear changes into media commands for
 * another app's session. setUp registers a mocked MediaController as the active player. connect
 * starts the service and connects the earbuds, and press hands key events to the service's own
 * MediaSession. The Mockito invocations recorded on the player are then read back as the keys and
 * volume changes the service sent. Pro access comes from a trial started now, and
 * waitForMorePresses sleeps in real time so the service's waits for further presses can end.
 */
package com.quavalix.airpod.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.Invocation;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Tap actions and auto pause/resume, through the service's own media session. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {

    private Application app;
    private Repository repository;
    private BluetoothDevice earbuds;
    /** Another app's active session, which gets what the service sends. */
    private MediaController player;
    private ServiceController<QuavaLixService> service;

    @Before
    public void setUp() {
        app = AppState.freshInstall();
        AppState.grantAllPermissions(app);
        repository = Repository.getInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        earbuds = AppState.earbuds("00:11:22:33:44:55");
        player = mock(MediaController.class);
        // A mock returns null for getPackageName, so a package is stubbed in.
        when(player.getPackageName()).thenReturn("com.example.player");
        // The player starts out playing, so a toggling action is expected to pause it.
        playerState(PlaybackState.STATE_PLAYING);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
    }

    private void playerState(int state) {
        // Each call replaces the stub, so later reads of the playback state see the new state.
        when(player.getPlaybackState()).thenReturn(new PlaybackState.Builder().setState(state, 0, 1f).build());
    }

    private void startTrial() {
        repository.setQuavaLixProTrialRunning(true);
        repository.setQuavaLixProTrialStartDate(DateUtils.getCurrentMillis());
    }

    /** Starts the service as the system does and connects the earbuds. */
    private void connect() {
        // The ACL broadcast that follows is what connects the earbuds to the running service.
        service = Robolectric.buildService(QuavaLixService.class, new Intent(app, QuavaLixService.class)).create().startCommand(0, 1);
        app.sendBroadcast(AppState.acl(BluetoothDevice.ACTION_ACL_CONNECTED, earbuds));
        ShadowLooper.idleMainLooper();
    }

    private MediaSession session() {
        // Null when the service set up no session, as with controls disabled.
        return ReflectionHelpers.getField(service.get(), "mediaSession");
    }

    /** One press on the earbuds: a key down and a key up, handed to the service's session as the system does. */
    private void press() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            // dispatchMediaButton isn't public, so it is called by reflection, with the caller
            // given as "android", pid 0 and uid 0.
            ReflectionHelpers.callInstanceMethod(session(), "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                    ClassParameter.from(Intent.class, intent));
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the waits for more presses run out. */
    private static void waitForMorePresses() throws InterruptedException {
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
    }

    /** The keys sent to the other app, one for each key down and up. */
    private List<Integer> sentKeys() {
        List<Integer> keys = new ArrayList<>();
        for (Invocation invocation : mockingDetails(player).getInvocations()) {
            if (invocation.getMethod().getName().equals("dispatchMediaButtonEvent")) {
                KeyEvent event = invocation.getArgument(0);
                // Counting only key downs gives one entry per key sent, since each key arrives as
                // a down and up pair.
                if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(event.getKeyCode());
            }
        }
        return keys;
    }

    /** A confirmed beacon of the earbuds with the in-ear digit; the first ones set the levels. */
    private void beacon(char inEar, long second) {
        AppState.scanCallbackOf(BluetoothAdapter.getDefaultAdapter())
                .onScanResult(1, AppState.beacon(earbuds, "7" + inEar + "8805", -50, second * 1000000000L));
    }

    private void inEarStates(String states) {
        // Packet i gets timestamp i seconds, so "BBBBB3" spans seconds 0 to 5.
        for (int i = 0; i < states.length(); i++) beacon(states.charAt(i), i);
    }

    @Test
    public void withoutProEachPressFiresTheDoubleTapActionAtOnce() {
        // The quad action is ignored without Pro; each press runs the double-tap action, which,
        // left unset, pauses a playing player and plays a paused one.
        repository.setQuadTapAction(Repository.TapAction.NEXT_SONG);
        connect();
        press();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE), sentKeys());
        playerState(PlaybackState.STATE_PAUSED);
        press();
        // With the stub now reporting paused, the second press sends play.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), sentKeys());
    }

    @Test
    public void withProThePressCountChoosesDoubleQuadOrHexaAfterTheWaits() throws InterruptedException {
        startTrial();
        repository.setDoubleTapAction(Repository.TapAction.PREVIOUS_SONG);
        repository.setQuadTapAction(Repository.TapAction.NEXT_SONG);
        repository.setHexaTapAction(Repository.TapAction.VOLUME_UP);
        connect();

        press();
        // With Pro, nothing is sent during the press itself, since more presses could follow.
        assertEquals(List.of(), sentKeys());
        waitForMorePresses();
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS), sentKeys());

        press();
        press();
        waitForMorePresses();
        // Two presses choose the quad action.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT), sentKeys());

        press();
        press();
        press();
        waitForMorePresses();
        // Three presses choose the hexa action, a volume change rather than a key, so the key list
        // doesn't grow.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT), sentKeys());
        verify(player).adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    @Test
    public void withoutAHexaActionTwoPressesFireTheQuadActionAtOnce() throws InterruptedException {
        startTrial();
        repository.setQuadTapAction(Repository.TapAction.VOLUME_DOWN);
        connect();
        press();
        press();
        // With no hexa action set, a third press can't change the choice, so the quad action runs
        // without waiting.
        verify(player).adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        waitForMorePresses();
        assertEquals(List.of(), sentKeys());
    }

    @Test
    public void noneSendsNothing() {
        repository.setDoubleTapAction(Repository.TapAction.NONE);
        connect();
        press();
        // Getter calls are left out, since only reading the player's state sends it nothing.
        assertEquals(List.of(), mockingDetails(player).getInvocations().stream()
                .filter(i -> !i.getMethod().getName().startsWith("get")).toList());
    }

    @Test
    public void disabledControlsSetUpNoSessionAndADisconnectLetsButtonsPass() {
        repository.setDisableControls(true);
        connect();
        assertNull(session());
        // The service is destroyed so that connect builds a new one with the changed switch.
        service.destroy();

        repository.setDisableControls(false);
        connect();
        app.sendBroadcast(AppState.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, earbuds));
        ShadowLooper.idleMainLooper();
        // After the disconnect, the press reaches no player.
        press();
        assertEquals(List.of(), sentKeys());
    }

    @Test
    public void takingAnEarbudOutPausesAndPuttingItBackResumes() {
        startTrial();
        repository.setAutoPauseEnabled(true);
        connect();
        // Both in ('B') once the levels are confirmed, then one taken out, then back in.
        inEarStates("BBBBB3");
        // Only taking an earbud out pauses; the five earlier both-in packets confirm the state and
        // send nothing.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE), sentKeys());
        playerState(PlaybackState.STATE_PAUSED);
        beacon('B', 6);
        // With the player now paused, putting the earbud back sends play.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY), sentKeys());
    }

    @Test
    public void autoPauseNeedsProAndItsSwitch() {
        repository.setAutoPauseEnabled(true);
        connect();
        inEarStates("BBBBB3");
        // The mock records calls from both services, so the single check at the end covers both
        // cases.
        service.destroy();

        startTrial();
        repository.setAutoPauseEnabled(false);
        connect();
        inEarStates("BBBBB3");
        assertEquals(List.of(), sentKeys());
    }
}
