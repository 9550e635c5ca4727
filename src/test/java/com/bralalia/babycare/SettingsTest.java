/*
 * Opens SettingsActivity from PopActivity's menu while Mia is connected and checks what each
 * preference does to the app and the main screen. Choices go through the preference's list dialog,
 * with Thermometer.idle() called between steps so the dialog closes, the value is stored and the
 * app's broadcast reaches the main screen. The language and exit-service results depend on whether
 * a thermometer is still connected, which connect() sets up and Thermometer.disconnected() ends.
 */
package com.bralalia.babycare;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bralalia.babycare.service.Thermometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the main screen's drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    PopActivity pop;
    /**
     * The settings request, kept so the exit result can be delivered back to pop against its
     * intent.
     */
    ShadowActivity.IntentForResult opened;

    @Before
    public void setUp() {
        Host.setUp();
        Host.child("Mia", 38f, ADDRESS);
        pop = Robolectric.buildActivity(PopActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    Thermometer connect() {
        shadowOf(pop).clickMenuItem(R.id.action_connect);
        // Mia has an address, so connect goes straight to the thermometer, and its 37.0 reading
        // fills the main tile.
        return new Thermometer(Host.service(), ADDRESS).connected().reads(37, 0, 3, 0, -40, 0);
    }

    SettingsActivity settings() {
        shadowOf(pop).clickMenuItem(R.id.action_settings);
        opened = shadowOf(pop).getNextStartedActivityForResult();
        // Settings is started for a result with code 1005.
        assertEquals(1005, opened.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        Thermometer.idle();
        return settings;
    }

    /** Taps the list entry, then the item in the dialog it shows. */
    static void choose(SettingsActivity settings, String key, int item) {
        // performClick on the screen shows the entry's list dialog, and item is the row chosen in
        // it.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        Thermometer.idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        Thermometer.idle(); // the dialog closes and stores the choice
        Thermometer.idle(); // the app's broadcast is delivered
    }

    /** Taps an entry as the list does. */
    static Intent click(SettingsActivity settings, String key) {
        // Entries that start a screen for a result are read through
        // getNextStartedActivityForResult instead, as the account entry is.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        return shadowOf(settings).getNextStartedActivity();
    }

    String tile() {
        // The first child of the monitor pop view holds the text of Mia's tile.
        return ((TextView) ((MainFragment) pop.contentFragment).monitorPopView.getChildAt(0)).getText().toString();
    }

    @Test
    public void theUnitRedrawsTheMainScreenAndTheEntriesOpenTheirScreens() {
        connect();
        assertEquals("37.0℃", tile());
        SettingsActivity settings = settings();
        // Row 1 is Fahrenheit: the format, the unit and the summary change, and the tile is
        // redrawn from 37.0 to 37 × 9 / 5 + 32 = 98.6.
        choose(settings, "temperature_format", 1);
        assertEquals(1, App.temperatureFormat);
        assertEquals("°F", App.temperatureUnit);
        assertEquals("°F", settings.findPreference("temperature_format").getSummary());
        assertEquals("98.6℉", tile());

        // The entry keyed by the child's id opens HeaderOverlayConfigurationActivity for a result,
        // with code 1003.
        click(settings, "mia");
        ShadowActivity.IntentForResult account = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1003, account.requestCode);
        assertEquals(HeaderOverlayConfigurationActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals("mia", account.intent.getStringExtra("account_id"));
        assertEquals(TermsAndConditionsActivity.class.getName(),
                click(settings, "terms_and_conditions").getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), click(settings, "about_us").getComponent().getClassName());
    }

    @Test
    public void aLanguageIsAppliedAndRestartsTheAppUnlessConnected() {
        Thermometer thermometer = connect();
        SettingsActivity settings = settings();
        // Row 2 is Simplified Chinese; the locale and resources change at once, but while
        // connected the app only warns and pop stays.
        choose(settings, "language", 2);
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        assertEquals("宝宝体温", Host.app().getString(R.string.app_name));
        assertEquals("中文", settings.findPreference("language").getSummary());
        assertEquals(pop.getString(R.string.disconnect_before_reboot), ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isFinishing());

        thermometer.disconnected();
        // Row 1 is US English; with nothing connected, pop starts SplashScreen and finishes.
        choose(settings, "language", 1);
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals("Baby Care", Host.app().getString(R.string.app_name));
        assertEquals(SplashScreen.class.getName(), shadowOf(pop).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pop.isFinishing());
    }

    @Test
    public void exitServiceClosesTheAppUnlessADeviceIsMeasuring() {
        Thermometer thermometer = connect();
        SettingsActivity settings = settings();
        // While measuring, exit only shows a toast: settings stays open and no service is unbound.
        click(settings, "exit_service");
        assertEquals(settings.getString(R.string.exit_service_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().isEmpty());

        thermometer.disconnected();
        // Once disconnected, exit unbinds the service once and finishes with RESULT_FIRST_USER,
        // and pop finishes when that result reaches it.
        click(settings, "exit_service");
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
        shadowOf(pop).receiveResult(opened.intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(pop.isFinishing());
    }
}
