/*
 * Opens RippleDeviceScanActivity from the main screen's connect item for Mia, who has no
 * thermometer yet, and passes it scan results made in the test through every registered LE scan
 * callback. Found devices become labels and images inside rippleBackground, which the tests read
 * back by label text and, for size, through the label's RelativeLayout anchor. The chosen address
 * returns to PopActivity as an activity result, which stores it on Mia and starts connecting.
 * Other tests run the scan's ten-second timeout, the animated centre that restarts or stops it,
 * the rescan item and the Bluetooth-off dialog.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.service.Thermometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find a thermometer: the scan screen, its name filter and the centre; Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The child made in setUp, kept so its state can be read as the connection goes on.
     */
    Account mia;
    PopActivity main;
    /**
     * Set by openScan, because receiveResult must name the intent that was started for a result.
     */
    Intent scanIntent;

    @Before
    public void setUp() {
        Host.setUp();
        // A null address makes the connect item open the scan instead of connecting.
        mia = Host.child("Mia", 38f, null);
        main = Robolectric.buildActivity(PopActivity.class).setup().get();
        // Idling lets the service binding connect before any menu click.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands one found device, with an empty scan record, to every scan callback the adapter holds;
     * with no scan running there are no callbacks and nothing is found.
     */
    static void found(String address, String name, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    static boolean scanning() {
        // A scan counts as running while at least one LE callback stays registered.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** The label the screen shows for a device, or null. */
    static TextView label(RippleDeviceScanActivity scan, String text) {
        // Walks every child and keeps the last match, so a repeated label returns the later view;
        // the result is null when nothing matches.
        TextView found = null;
        for (int i = 0; i < scan.rippleBackground.getChildCount(); i++) {
            View child = scan.rippleBackground.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                found = (TextView) child;
            }
        }
        return found;
    }

    /** The width of a device's image, found through the rule that anchors its label to it. */
    static int width(RippleDeviceScanActivity scan, TextView label) {
        // getRules() holds 0 for unset verbs and RelativeLayout.TRUE (-1) for boolean ones; the
        // first entry of 100000 or more is taken as the id of the view the label is anchored to,
        // the device's image.
        for (int rule : ((RelativeLayout.LayoutParams) label.getLayoutParams()).getRules()) {
            if (rule >= 100000) {
                return scan.findViewById(rule).getLayoutParams().width;
            }
        }
        // -1 when the label has no such anchor.
        return -1;
    }

    /** The connect menu item of a child without a thermometer opens the scan for a result. */
    ActivityController<RippleDeviceScanActivity> openScan() {
        shadowOf(main).clickMenuItem(R.id.action_connect);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The connect item starts the scan for a result with code 1002.
        assertEquals(1002, started.requestCode);
        scanIntent = started.intent;
        assertEquals(RippleDeviceScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        return Robolectric.buildActivity(RippleDeviceScanActivity.class, scanIntent).setup();
    }

    @Test
    public void aFoundThermometerIsStoredOnTheChildAndConnected() {
        RippleDeviceScanActivity scan = openScan().get();
        assertEquals(scan.getString(R.string.ripple_connect_title), scan.getSupportActionBar().getTitle());
        assertTrue(scanning());
        // The given name is not shown: the label reads BabyCheck_ plus the address's last two
        // bytes, here AB and CD.
        found("00:11:22:33:AB:CD", "BBC-T1", -60);

        label(scan, "BabyCheck_ABCD").performClick();
        // Choosing a label finishes the scan with RESULT_OK, hands back the address in
        // new_device_address and stops scanning.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("00:11:22:33:AB:CD", result.getStringExtra("new_device_address"));
        assertFalse(scanning());

        // Delivering the result to main stores the address on Mia and starts the connection: Mia's
        // state is 1 while waiting and 2 once the thermometer answers.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, result);
        assertEquals("00:11:22:33:AB:CD", App.database.findById("mia", Account.class).getDeviceAddress());
        assertEquals(1, mia.getState());
        new Thermometer(Host.service(), "00:11:22:33:AB:CD").connected();
        assertEquals(2, mia.getState());
        assertEquals("Mia", main.toolbar.getTitle());
    }

    @Test
    public void onlyBabyThermometersAreShownEachSizedByItsSignal() {
        RippleDeviceScanActivity scan = openScan().get();
        // Both "BabyCheck 2" and "BBC-T1" count as thermometers, while "Phone" and a device with
        // no name get no label; 0001 is reported twice with the same signal.
        found("00:11:22:33:00:02", "BabyCheck 2", -40);
        found("00:11:22:33:00:01", "BBC-T1", -60);
        found("00:11:22:33:00:01", "BBC-T1", -60);
        found("00:11:22:33:00:03", "Phone", -50);
        found("00:11:22:33:00:04", null, -50);

        // The stronger -40 signal draws a 51-wide image and -60 a 38-wide one.
        assertEquals(38, width(scan, label(scan, "BabyCheck_0001")));
        assertEquals(51, width(scan, label(scan, "BabyCheck_0002")));
        assertNull(label(scan, "BabyCheck_0003"));
        assertNull(label(scan, "BabyCheck_0004"));
    }

    @Test
    public void otherDevicesFoundAfterAThermometerDrawNothingMore() {
        RippleDeviceScanActivity scan = openScan().get();
        found("00:11:22:33:00:01", "BBC-T1", -60);
        // Counted after the thermometer's views are in, so a later device that is not a
        // thermometer must add no child at all.
        int views = scan.rippleBackground.getChildCount();
        found("00:11:22:33:00:03", "Phone", -50);
        assertEquals(views, scan.rippleBackground.getChildCount());
    }

    /** Lets the centre's spring move: Robolectric's paused frames advance with the clock. */
    static void frames() {
        // 100 steps of 16 ms run 1.6 s of clock.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    void tapCentre(RippleDeviceScanActivity scan) {
        // The centre reacts to a press and release pair, and frames() after each lets its
        // animation run on the paused clock.
        scan.centralView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        frames();
        scan.centralView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        frames();
    }

    @Test
    public void theScanStopsAfterTenSecondsAndTheCentreRestartsOrStopsIt() {
        ActivityController<RippleDeviceScanActivity> controller = openScan();
        RippleDeviceScanActivity scan = controller.get();
        found("00:11:22:33:00:01", "BBC-T1", -60);
        // Ten seconds of clock end the scan, but the thermometer's label stays on screen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(scanning());
        assertNotNull(label(scan, "BabyCheck_0001"));

        // A tap while stopped starts a new scan and clears the old labels; a tap while scanning
        // stops it.
        tapCentre(scan);
        assertTrue(scanning());
        assertNull(label(scan, "BabyCheck_0001"));
        tapCentre(scan);
        assertFalse(scanning());

        // back from a pause the scan starts again, and the centre still stops it
        controller.pause().resume();
        assertTrue(scanning());
        tapCentre(scan);
        assertFalse(scanning());
    }

    @Test
    public void theRescanItemStartsANewScanAfterOneEnded() {
        RippleDeviceScanActivity scan = openScan().get();
        found("00:11:22:33:00:01", "BBC-T1", -60);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(scanning());

        // The frames let the rescan start, after which the old labels are gone.
        shadowOf(scan).clickMenuItem(R.id.action_rescan);
        frames();
        assertTrue(scanning());
        assertNull(label(scan, "BabyCheck_0001"));
    }

    @Test
    public void withBluetoothOffConnectingAsksToTurnItOn() {
        // With the adapter off, connect asks first instead of opening the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(main).clickMenuItem(R.id.action_connect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_message_bluetooth_not_enabled), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        // Accepting asks the system to enable Bluetooth, started for a result with code 1001.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
    }
}
