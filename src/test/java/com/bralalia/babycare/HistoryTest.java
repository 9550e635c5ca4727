/*
 * Covers a child's session list and the detail screen for one session. Tests store sessions and
 * readings straight into App.database through session, then start SimpleHistoricalActivity or
 * MonitorDetailActivity with the child's id as an intent extra, plus the start time for a detail.
 * The list opens the detail for the tapped row, opens it at once when there is a single session,
 * and shows a no-data icon when there is none. The detail helper runs the loading task on the
 * calling thread and then idles the main looper, so the result is shown before the checks.
 */
package com.bralalia.babycare;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.model.Monitor;
import com.bralalia.babycare.model.MonitorData;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history of a child's sessions and the detail of one session. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    Account mia;

    @Before
    public void setUp() {
        Host.setUp();
        // The 38 °C alarm gives the chart's alarm limit line and, in Fahrenheit, the red line
        // colour.
        mia = Host.child("Mia", 38f, "00:11:22:33:44:55");
    }

    /** Stores a session as the service does: readings of {time, value, position code}. */
    Monitor session(String startTime, Object... readings) {
        // The session row is saved first, because each reading is saved against it.
        Monitor monitor = new Monitor(startTime, false, mia);
        App.database.save(monitor);
        // Readings come as flat triples of time string, Float value and Integer position code. A
        // count that is not a multiple of three, or a wrong type, fails on the index or the cast.
        for (int i = 0; i < readings.length; i += 3) {
            App.database.save(new MonitorData((String) readings[i], (Float) readings[i + 1],
                    (Integer) readings[i + 2], monitor));
        }
        return monitor;
    }

    static Intent forMia(Class<?> screen) {
        return new Intent(Host.app(), screen).putExtra("account_id", "mia");
    }

    @Test
    public void listsTheSessionsAndOpensTheOneTapped() {
        session("2024-05-01 10:00:00");
        session("2024-05-02 21:30:00");
        SimpleHistoricalActivity history = Robolectric.buildActivity(SimpleHistoricalActivity.class,
                forMia(SimpleHistoricalActivity.class)).setup().get();
        assertNull(shadowOf(history).getNextStartedActivity());
        ListView list = history.monitorListView;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, history.noDataIconView.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Rows show the start time to the minute followed by the short weekday; the second row is
        // the second session stored.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2024-05-02 21:30 Thu",
                ((TextView) row.findViewById(R.id.tv_item_content)).getText().toString());

        // Tapping a row passes the child's id and the full start time, seconds included, on to the
        // detail.
        list.performItemClick(row, 1, 1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(MonitorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("mia", detail.getStringExtra("account_id"));
        assertEquals("2024-05-02 21:30:00", detail.getStringExtra("monitor_start_time"));
    }

    @Test
    public void aSingleSessionOpensAtOnceAndNoneShowsTheNoDataIcon() {
        SimpleHistoricalActivity empty = Robolectric.buildActivity(SimpleHistoricalActivity.class,
                forMia(SimpleHistoricalActivity.class)).setup().get();
        assertEquals(View.VISIBLE, empty.noDataIconView.getVisibility());
        assertEquals(View.GONE, empty.monitorListView.getVisibility());
        assertNull(shadowOf(empty).getNextStartedActivity());

        session("2024-05-01 10:00:00");
        SimpleHistoricalActivity one = Robolectric.buildActivity(SimpleHistoricalActivity.class,
                forMia(SimpleHistoricalActivity.class)).setup().get();
        // With exactly one session, the list screen starts that session's detail on its own.
        Intent detail = shadowOf(one).getNextStartedActivity();
        assertEquals(MonitorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2024-05-01 10:00:00", detail.getStringExtra("monitor_start_time"));
    }

    /** Opens a session's detail; its loading task runs at once and reports on the next idle. */
    MonitorDetailActivity detail(String startTime) {
        // Runs each AsyncTask's background work at once on the calling thread. Its result is
        // posted to the main looper, and the idle below delivers it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MonitorDetailActivity detail = Robolectric.buildActivity(MonitorDetailActivity.class,
                forMia(MonitorDetailActivity.class).putExtra("monitor_start_time", startTime))
                .setup().get();
        ShadowLooper.idleMainLooper();
        return detail;
    }

    @Test
    public void showsASessionWithItsHighestAndAverage() {
        // Three readings of 36.5, 38.5 and 37.0, spanning four hours and five minutes.
        session("2024-05-01 10:00:00", "2024-05-01 10:00:00", 36.5f, 4,
                "2024-05-01 10:05:00", 38.5f, 3, "2024-05-01 14:05:00", 37.0f, 4);
        MonitorDetailActivity detail = detail("2024-05-01 10:00:00");
        assertEquals("2024-05-01 10:00", detail.toolbar.getTitle());
        // The time range runs from the first reading to the last, shown in 12-hour form.
        assertEquals("Time: 10:00 AM to 02:05 PM", detail.tookTimeView.getText().toString());
        assertEquals("Highest: 38.5°C", detail.highestView.getText().toString());
        // The highest reading is 38.5, and the average is (36.5 + 38.5 + 37.0) / 3 = 37.33, shown
        // to two decimals.
        assertEquals("Average: 37.33°C", detail.chart.getDescription());
        LineData data = detail.chart.getLineData();
        assertEquals(1, data.getDataSetCount());
        assertEquals(Arrays.asList(36.5f, 38.5f, 37f), MonitorTest.values(data, 0));
        List<LimitLine> lines = detail.chart.getAxisLeft().getLimitLines();
        // The alarm line comes from the child's 38 °C alarm, and the normal line sits below it.
        assertEquals("Alarm 38.0°C", lines.get(0).getLabel());
        assertEquals("Normal 37.0°C", lines.get(1).getLabel());

        // The position switch is stored on the account and brings a second data set, in which the
        // codes 4, 3 and 4 are drawn as 40, 38 and 40.
        detail.positionSwitch.performClick();
        assertTrue(App.database.findById("mia", Account.class).isShowPosition());
        data = detail.chart.getLineData();
        assertEquals(Arrays.asList(40f, 38f, 40f), MonitorTest.values(data, 1));
    }

    @Test
    public void inFahrenheitAFeverSessionIsDrawnInTheAlarmColour() {
        // Scale preference "1" is the one the tests use for Fahrenheit. The 38.5 reading is above
        // the alarm, so the line stays red in both views.
        App.preferences.edit().putString("temperature_format", "1").commit();
        session("2024-05-01 10:00:00", "2024-05-01 10:00:00", 36.5f, 4, "2024-05-01 10:05:00", 38.5f, 3);
        MonitorDetailActivity detail = detail("2024-05-01 10:00:00");
        int red = detail.getResources().getColor(android.R.color.holo_red_light);
        assertEquals(red, detail.chart.getLineData().getDataSetByIndex(0).getColor());
        detail.positionSwitch.performClick();
        assertEquals(red, detail.chart.getLineData().getDataSetByIndex(0).getColor());
    }

    @Test
    public void anUnknownSessionIsToldAndClosed() {
        // No session is stored, so the start time finds nothing, and the screen shows a toast and
        // closes.
        MonitorDetailActivity detail = detail("2024-05-01 10:00:00");
        assertEquals(detail.getString(R.string.detail_bad_monitor), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }
}
