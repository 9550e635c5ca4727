/*
 * Shared set-up for the tests. It reaches the running App and its Bluetooth service, prepares the
 * Bluetooth adapter, frame pacing and first-run preferences, and stores children the way the app
 * does. setUp must run before a screen is built, and child must run before any screen that should
 * see that child.
 */
package com.bralalia.babycare;

import android.bluetooth.BluetoothAdapter;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.service.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that tests share: the Bluetooth adapter and a stored child. */
class Host {
    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static BluetoothLeService service() {
        return app().bluetoothService;
    }

    /**
     * The host's part before a screen starts: the Bluetooth adapter on, the frames paced by the
     * clock as on a device, the drawer already learned and the first-run screens seen.
     */
    static void setUp() {
        // With the choreographer paused, frames are delivered only as the main looper's clock is
        // advanced.
        ShadowChoreographer.setPaused(true);
        ShadowLooper.idleMainLooper();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App.preferences.edit().putBoolean("showed_first_ad", true)
                .putBoolean("navigation_drawer_learned", true).commit();
    }

    /** Stores a child as the add-account screen does. */
    static Account child(String name, float alarmC, String deviceAddress) {
        Account account = new Account(name.toLowerCase(), name);
        // The alarm is kept in both scales, Celsius first and then Fahrenheit: 38 °C gives 38 × 9
        // / 5 + 32 = 100.4 °F.
        account.setAlarmTemperature(new float[] {alarmC, alarmC * 9 / 5 + 32});
        account.setDeviceAddress(deviceAddress);
        App.database.save(account);
        // The child is saved to the database and also added to the app's in-memory list of
        // accounts, which is what the screens read.
        App.accounts.add(account);
        return account;
    }
}
