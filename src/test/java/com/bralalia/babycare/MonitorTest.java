/*
 * Drives MonitorActivity for the child "mia" through a connected Thermometer and checks what each
 * reading, signal report and menu action does to the screen, the chart and the stored session.
 * setUp connects Mia from PopActivity and pauses that screen, so every test starts with a live
 * connection and an open monitor. The helpers read label text, collect one chart data set's y
 * values and open a menu item's screen. Readings sent with reads() reach every open monitor, so
 * monitors opened later are checked against the same session.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.MonitorData;
import com.bralalia.babycare.service.Thermometer;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live monitor of a connected child, its signal levels and how it reads a measurement. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Shared by Mia's record and the Thermometer, so the connection made in setUp is Mia's.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Kept so tests can send readings, signal strengths and a disconnect to the monitor after
     * setUp.
     */
    Thermometer thermometer;
    MonitorActivity monitor;

    /** Connects Mia from the main screen, then opens her monitor on top of it. */
    @Before
    public void setUp() {
        Host.setUp();
        Host.child("Mia", 38f, ADDRESS);
        // Idling lets the service binding connect before the connect item is clicked.
        ActivityController<PopActivity> main = Robolectric.buildActivity(PopActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Mia already has an address, so this click connects to it instead of opening the scan
        // screen that ScanTest opens for a child without one.
        shadowOf(main.get()).clickMenuItem(R.id.action_connect);
        // connected() answers that connection; the same object later sends the readings and the
        // disconnect.
        thermometer = new Thermometer(Host.service(), ADDRESS).connected();
        // The main screen is paused, as it would be behind the monitor opened next.
        main.pause();
        // The monitor finds its child through the "account_id" extra, and "mia" is the id the
        // history and menu checks expect back.
        monitor = Robolectric.buildActivity(MonitorActivity.class,
                new Intent(Host.app(), MonitorActivity.class).putExtra("account_id", "mia")).setup().get();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Collects the y value of each entry of data set set, in chart order; set 0 holds the
     * temperatures and, once the position line is on, set 1 holds the position points.
     */
    static List<Float> values(LineData data, int set) {
        List<Float> values = new ArrayList<Float>();
        for (Entry e : data.getDataSetByIndex(set).getEntries()) {
            values.add(e.getVal());
        }
        return values;
    }

    /** The screen a menu item opens for Mia. */
    Intent started(int menuItem) {
        shadowOf(monitor).clickMenuItem(menuItem);
        Intent intent = shadowOf(monitor).getNextStartedActivity();
        // If the item starts nothing, intent is null and this check fails the test with a
        // NullPointerException.
        assertEquals("mia", intent.getStringExtra("account_id"));
        return intent;
    }

    @Test
    public void showsTheLiveReadingsOfAConnectedChild() {
        // Before any reading, the alarm label already shows Mia's 38 setting and the wear text
        // shows the right hand.
        assertEquals("38.0℃", text(monitor.alarmTemperatureText));
        assertEquals(monitor.getString(R.string.wear_hand_right), text(monitor.wearHandText));
        // The first two values give the whole degrees and the tenth, so these readings are 36.5
        // and 37.0; the third, 3, is the battery value that the battery test maps to battery_high.
        thermometer.reads(36, 5, 3, 0, -40, 0);
        // -70 lies between -75 (level 4) and -65 (level 5) in the signal test, so it shows level
        // 4.
        thermometer.reads(37, 0, 3, 0, -40, 0).rssi(-70);
        assertEquals("37.0℃", text(monitor.temperatureText));
        assertEquals(monitor.getString(R.string.battery_high), text(monitor.batteryText));
        assertEquals(monitor.getString(R.string.signal_level_4), text(monitor.signalText));
        LineData data = monitor.chart.getLineData();
        assertEquals(1, data.getDataSetCount());
        assertEquals(Arrays.asList(36.5f, 37f), values(data, 0));
        // The average covers every point drawn: (36.5 + 37) / 2 = 36.75.
        assertEquals("Average: 36.75°C", monitor.chart.getDescription());
        List<LimitLine> lines = monitor.chart.getAxisLeft().getLimitLines();
        // The left axis holds the alarm line first, at Mia's 38, and the normal line second, at
        // 37.
        assertEquals("Alarm 38.0°C", lines.get(0).getLabel());
        assertEquals(38f, lines.get(0).getLimit(), 0f);
        assertEquals("Normal 37.0°C", lines.get(1).getLabel());
        assertEquals(37f, lines.get(1).getLimit(), 0f);

        // the position line: the switch is stored on the child and the next reading draws it
        assertTrue(monitor.showPositionSwitch.isEnabled());
        monitor.showPositionSwitch.performClick();
        assertTrue(App.database.findById("mia", Account.class).isShowPosition());
        thermometer.reads(37, 2, 3, 0, -40, 0);
        data = monitor.chart.getLineData();
        // After the switch, the temperature set restarts with only the new 37.2 reading, and a
        // second set holds one position point at 40.
        assertEquals(Arrays.asList(37.2f), values(data, 0));
        assertEquals(Arrays.asList(40f), values(data, 1));
        // and the session in the history still gets every reading
        assertEquals(3, App.database.findAll(MonitorData.class).size());

        // Each of these items opens its screen for Mia, and started() checks that through the
        // account_id extra.
        assertEquals(SimpleHistoricalActivity.class.getName(),
                started(R.id.action_archives).getComponent().getClassName());
        assertEquals(MedicalActivity.class.getName(),
                started(R.id.action_medical).getComponent().getClassName());
        assertEquals(HeaderOverlayConfigurationActivity.class.getName(),
                started(R.id.action_personalize).getComponent().getClassName());

        // while connected the chart opens nothing; once disconnected it opens the history
        monitor.chart.performClick();
        assertNull(shadowOf(monitor).getNextStartedActivity());
        // Disconnecting asks first; only the positive button goes on to drop the connection.
        shadowOf(monitor).clickMenuItem(R.id.disconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thermometer.idle();
        // The device side of the disconnect; after it, the temperature shows the unknown text.
        thermometer.disconnected();
        assertEquals(monitor.getString(R.string.temperature_unknown), text(monitor.temperatureText));
        // After twenty seconds of clock the title is the child's name again.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("Mia", monitor.getSupportActionBar().getTitle());
        // Now that Mia is disconnected, the same chart click opens her history.
        monitor.chart.performClick();
        Intent history = shadowOf(monitor).getNextStartedActivity();
        assertEquals(SimpleHistoricalActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("mia", history.getStringExtra("account_id"));

        // For a child with a stored address, connect shows the waiting title at once, and the
        // toast follows only when the thermometer answers.
        shadowOf(monitor).clickMenuItem(R.id.connect);
        assertEquals(monitor.getString(R.string.encouraging_connect_device), monitor.getSupportActionBar().getTitle());
        thermometer.connected();
        assertEquals(monitor.getString(R.string.encouraging_connected_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMonitorOpenedLaterShowsTheSessionSoFarAndGoesOn() {
        // Two readings are stored before the second monitor opens: 36.5 and 37.0.
        thermometer.reads(36, 5, 3, 0, -40, 0).reads(37, 0, 3, 0, -40, 0);
        // Built from the first monitor's intent, so it opens for the same child.
        MonitorActivity again = Robolectric.buildActivity(MonitorActivity.class, monitor.getIntent())
                .setup().get();
        assertEquals("37.0℃", text(again.temperatureText));
        assertEquals(Arrays.asList(36.5f, 37f), values(again.chart.getLineData(), 0));
        assertEquals("Average: 36.75°C", again.chart.getDescription());
        // A reading after opening still reaches the late monitor: (36.5 + 37 + 37.3) / 3 =
        // 36.933..., shown as 36.93.
        thermometer.reads(37, 3, 3, 0, -40, 0);
        assertEquals(Arrays.asList(36.5f, 37f, 37.3f), values(again.chart.getLineData(), 0));
        assertEquals("Average: 36.93°C", again.chart.getDescription());
    }

    @Test
    public void inFahrenheitAMonitorOpenedLaterAveragesAndAlarmsInFahrenheit() {
        // The readings 38.0 and 39.0 arrive in Celsius; the unit is set to "1", the Fahrenheit row
        // in SettingsTest, only after they arrive.
        thermometer.reads(38, 0, 3, 0, -40, 0).reads(39, 0, 3, 0, -40, 0);
        App.preferences.edit().putString("temperature_format", "1").commit();
        MonitorActivity again = Robolectric.buildActivity(MonitorActivity.class, monitor.getIntent())
                .setup().get();
        // The Celsius mean 38.5 becomes 38.5 × 9 / 5 + 32 = 101.3.
        assertEquals("Average: 101.3°F", again.chart.getDescription());
        // With a 39 reading above Mia's 38 alarm, the temperature line is drawn in holo_red_light.
        assertEquals(again.getResources().getColor(android.R.color.holo_red_light),
                again.chart.getLineData().getDataSetByIndex(0).getColor());
    }

    @Test
    public void aConnectionToAFoundThermometerTimesOut() {
        // Leo has no address, so connect opens the scan, and the address it returns is one that no
        // Thermometer in this test answers.
        Host.child("Leo", 38f, null);
        ActivityController<MonitorActivity> controller = Robolectric.buildActivity(MonitorActivity.class,
                new Intent(Host.app(), MonitorActivity.class).putExtra("account_id", "leo")).setup();
        MonitorActivity leo = controller.get();
        shadowOf(leo).clickMenuItem(R.id.connect);
        Intent scan = shadowOf(leo).getNextStartedActivity();
        // the scan's result arrives while the monitor is paused, as it is behind the scan
        controller.pause();
        shadowOf(leo).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("new_device_address", "00:11:22:33:44:66"));
        controller.resume();
        // With no answer, after twenty seconds the monitor has stopped connecting and the title is
        // the child's name again.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(leo.connecting);
        assertEquals("Leo", leo.getSupportActionBar().getTitle());
    }

    @Test
    public void connectingAChildWithoutADeviceBeforeTheServiceIsBoundDoesNotCrash() {
        Host.child("Leo", 38f, null);
        MonitorActivity leo = Robolectric.buildActivity(MonitorActivity.class,
                new Intent(Host.app(), MonitorActivity.class).putExtra("account_id", "leo")).setup().get();
        // With no bound service, the connect click must return without throwing and without
        // opening the scan screen.
        Host.app().bluetoothService = null;
        shadowOf(leo).clickMenuItem(R.id.connect);
        assertNull(shadowOf(leo).getNextStartedActivity());
    }

    @Test
    public void theSignalHasFiveLevels() {
        // Each value pairs with the level below it: -91 is level 1, -90 already level 2, -85 level
        // 3, -75 level 4, and -65 or higher level 5, so each boundary value belongs to the higher
        // level.
        int[] rssi = {-91, -90, -85, -75, -65, -1};
        int[] level = {R.string.signal_level_1, R.string.signal_level_2, R.string.signal_level_3,
                R.string.signal_level_4, R.string.signal_level_5, R.string.signal_level_5};
        for (int i = 0; i < rssi.length; i++) {
            thermometer.rssi(rssi[i]);
            assertEquals("rssi " + rssi[i], monitor.getString(level[i]), text(monitor.signalText));
        }
        // A report of 0 after -95 leaves the shown level at 1, so here 0 does not show as a strong
        // signal.
        thermometer.rssi(-95).rssi(0);
        assertEquals(monitor.getString(R.string.signal_level_1), text(monitor.signalText));
    }

    @Test
    public void aMeasurementGivesTheTemperatureAndTheBatteryLevel() {
        int[] level = {R.string.battery_empty, R.string.battery_low, R.string.battery_middle,
                R.string.battery_high, R.string.battery_full};
        for (int battery = 0; battery < level.length; battery++) {
            // For battery value b the reading is 36.(2b+1): b = 0 gives 36.1 with battery_empty
            // and b = 4 gives 36.9 with battery_full, one label for each value from 0 to 4.
            thermometer.reads(36, 2 * battery + 1, battery, 0, -40, 0);
            assertEquals("36." + (2 * battery + 1) + "℃", text(monitor.temperatureText));
            assertEquals(monitor.getString(level[battery]), text(monitor.batteryText));
        }
    }
}
