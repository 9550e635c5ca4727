/*
 * Drives the main screen's connect and disconnect through its menu, back key and dialogs, with
 * Thermometer objects playing the device's side against the running Bluetooth service through
 * their connected, disconnected, discovered and reads calls. Each test starts from setUp, which
 * stores one child with a device address and a 38 °C alarm and then starts the main screen, so
 * that child is the one shown and connected. Tests then check the toolbar title, the latest toast,
 * the child's state number, the stored readings and the monitor tile. The state number goes from 1
 * while connecting to 2 once connected, and back to 0 after a disconnection or a failure.
 */
package com.bralalia.babycare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Monitor;
import com.bralalia.babycare.model.MonitorData;
import com.bralalia.babycare.service.Thermometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect and disconnect, live readings, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Device address given to the stored child; each Thermometer must be built with this same
     * address to act as that child's device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    Account mia;
    ActivityController<PopActivity> controller;
    PopActivity activity;

    @Before
    public void setUp() {
        Host.setUp();
        // The 38 °C alarm set here is what turns the second reading in the tile test into an
        // alarm.
        mia = Host.child("Mia", 38f, ADDRESS);
        controller = Robolectric.buildActivity(PopActivity.class).setup();
        activity = controller.get();
        // Runs what the start posted to the main looper, so the main fragment and its menu are in
        // place before a test acts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Connects the shown child in one step: the menu starts the connection and a new Thermometer
     * answers as connected. Tests that later read or disconnect through the device use the
     * returned object.
     */
    Thermometer connect() {
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        return new Thermometer(Host.service(), ADDRESS).connected();
    }

    @Test
    public void connectsAndDisconnectsThroughTheMenu() {
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        assertEquals(activity.getString(R.string.connecting), activity.toolbar.getTitle());
        assertEquals(1, mia.getState());
        // Connecting puts the service in the foreground, so a foreground notification must have
        // been posted.
        assertNotNull(shadowOf(Host.service()).getLastForegroundNotification());

        Thermometer thermometer = new Thermometer(Host.service(), ADDRESS).connected();
        assertEquals(activity.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Mia", activity.toolbar.getTitle());
        assertEquals(2, mia.getState());

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        // Disconnection waits for the confirmation dialog's positive button, and
        // Thermometer.idle() runs before the title is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        assertEquals(activity.getString(R.string.disconnecting), activity.toolbar.getTitle());
        // Only the device's disconnected answer completes the disconnection: it brings the toast,
        // state 0, and no measuring device left in the app.
        thermometer.disconnected();
        assertEquals(activity.getString(R.string.disconnect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mia.getState());
        assertFalse(Host.app().hasMeasuringDevices());
    }

    @Test
    public void aConnectionWithoutServicesFailsAfterFortySeconds() {
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        // the timeout holds though the screen pauses meanwhile
        controller.pause().resume();
        // Forty seconds of main-looper clock with no connected answer is enough for the attempt to
        // be given up, toasted as a failure and set back to state 0.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mia.getState());
    }

    @Test
    public void aReconnectionSoonAfterADisconnectionStaysConnected() {
        Thermometer thermometer = connect();
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        thermometer.disconnected();
        // Reconnects within the same forty seconds. The forty-second idle afterwards checks that
        // nothing left pending from the earlier round drops the new connection.
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        thermometer.connected();
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(2, mia.getState());
        assertEquals("Mia", activity.toolbar.getTitle());
    }

    @Test
    public void theMenuIsBuiltOnceAndNotOnEveryFrame() {
        // Lets a first stretch of frames run and then takes the connect item. After one more
        // second of frames the very same object must still be found, which would fail if the menu
        // were inflated again on a frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MenuItem connect = activity.toolbar.getMenu().findItem(R.id.action_connect);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(connect, activity.toolbar.getMenu().findItem(R.id.action_connect));
    }

    @Test
    public void aFailedDiscoveryIsReported() {
        shadowOf(activity).clickMenuItem(R.id.action_connect);
        // A discovery answer with status 129 is treated as a failed connection and reported the
        // same way as a timeout.
        new Thermometer(Host.service(), ADDRESS).discovered(129);
        assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mia.getState());
    }

    @Test
    public void backAsksToDisconnectAndTwiceWithinTwoSecondsExits() {
        Thermometer thermometer = connect();
        // While a device is connected, back asks to disconnect instead of leaving.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message_disconnect), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        thermometer.disconnected();

        // Once disconnected, the first back only shows a toast. The second back follows with no
        // clock advance, so it is well within two seconds and finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.double_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReadingIsStoredAndShownOnTheTile() {
        Thermometer thermometer = connect();
        // The first two arguments make the value 36.5, stored with position 4. The test expects
        // one new monitor session for the child, holding this reading as its first data row.
        thermometer.reads(36, 5, 3, 0, -40, 0);

        List<Monitor> monitors = App.database.findAllByWhere(Monitor.class, "account_id='mia'");
        assertEquals(1, monitors.size());
        MonitorData data = monitors.get(0).getDatas().getList().get(0);
        assertEquals(36.5f, data.getValue(), 0f);
        assertEquals(4, data.getPosition());
        // The same reading also reaches the app's per-device temperature and the tile text, which
        // carries the short unit of the current scale.
        assertEquals(36.5f, Host.app().getTemperature(ADDRESS), 0f);
        MainFragment main = (MainFragment) activity.contentFragment;
        assertEquals("36.5" + App.temperatureUnitShort, ((android.widget.TextView) main.monitorPopView.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.popview_monitor,
                shadowOf(main.monitorPopView.getBackground()).getCreatedFromResId());

        // 38.2 is above the child's 38 alarm, so the tile switches to the alarm background. The
        // reading joins the same session, which now holds two rows.
        thermometer.reads(38, 2, 3, 0, -40, 0);
        assertEquals(R.drawable.popview_monitor_alarm,
                shadowOf(main.monitorPopView.getBackground()).getCreatedFromResId());
        assertEquals(2, monitors.get(0).getDatas().getList().size());
    }
}
