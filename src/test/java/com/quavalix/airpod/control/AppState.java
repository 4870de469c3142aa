/*
 * Builds the shared Robolectric fixtures for the tests. freshInstall resets process-wide state,
 * and the grant methods add notification access and location on top of it. The open methods build
 * LaunchActivity through its real entry points and run what it posted. device, acl and beacon give
 * MainActivity and the service simulated earbuds: the device carries its UUIDs, acl wraps it in a
 * connection broadcast, and beacon builds a scan result for the callback that scanCallbackOf
 * finds.
 */
package com.quavalix.airpod.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A fresh install for each test, and the user's steps that the tests share. */
final class AppState {

    static Application freshInstall() {
        // Repository's single instance and the billing account outlive a test; the application doesn't.
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        BillingClient.purchases.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The normal permissions of the manifest, which the installer grants.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        return app;
    }

    static void grantNotificationAccess(Application app) {
        // The secure setting lists "package/class" entries, and writing this app's listener
        // component is what the notification access check reads as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
    }

    static void grantAllPermissions(Application app) {
        grantNotificationAccess(app);
        // Together with notification access, these are the three grants the permissions screen
        // asks for in turn.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static void installCompetitorApp(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.devtwo.materialpods";
        // Registering the package with the shadow package manager makes it visible to the app's
        // package lookups, which brings up the competitor warning.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** LaunchActivity as MainActivity's settings button opens it. */
    static LaunchActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainActivity_button_settings).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return open(intent);
    }

    static LaunchActivity open(Intent intent) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // Idling runs the messages LaunchActivity posted during setup before the test reads its
        // views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A Bluetooth device that reports the given service UUIDs. */
    static BluetoothDevice device(String address, String... uuids) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
        // Each string must be a valid UUID or ParcelUuid.fromString throws; with no strings, the
        // device reports an empty UUID array.
        for (int i = 0; i < uuids.length; i++) parcelUuids[i] = ParcelUuid.fromString(uuids[i]);
        shadowOf(device).setUuids(parcelUuids);
        return device;
    }

    static BluetoothDevice earbuds(String address) {
        return device(address, "74ec2172-0bad-4d01-8f77-997b2be0722a");
    }

    static ScanCallback scanCallbackOf(BluetoothAdapter adapter) {
        // Takes the first registered callback, so exactly one scan should be running; with none,
        // next() throws NoSuchElementException.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    static Intent acl(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * A beacon of 27 bytes of Apple's manufacturer data (company 76) whose hex digits 10 to 15
     * are the given ones: flip bits, in-ear state, the two earbud levels, charging bits, case level.
     */
    static ScanResult beacon(BluetoothDevice device, String digits10to15, int rssi, long timestampNanos) {
        byte[] data = new byte[27];
        data[0] = 0x07;
        data[1] = 0x19;
        for (int i = 0; i < 3; i++) {
            // Digit pair i fills byte 5 + i: for "7B7805", bytes 5, 6 and 7 get 0x7B, 0x78 and
            // 0x05.
            data[5 + i] = (byte) Integer.parseInt(digits10to15.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] advertisement = new byte[data.length + 4];
        // The length byte counts the type byte, the two company ID bytes and the 27 data bytes: 1
        // + 2 + 27 = 30.
        advertisement[0] = (byte) (data.length + 3);
        advertisement[1] = (byte) 0xFF;
        // The company ID is little-endian, so 76 goes in byte 2 and byte 3 stays zero.
        advertisement[2] = 76;
        System.arraycopy(data, 0, advertisement, 4, data.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, timestampNanos);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
