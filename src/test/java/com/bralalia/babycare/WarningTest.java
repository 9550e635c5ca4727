/*
 * Exercises the fever warning on a simulated thermometer. setUp registers child Mia at ADDRESS,
 * opens the main screen and connects through its menu. Only then does it attach a Thermometer to
 * the GATT the service holds for that address. Each test sends a reading with reads, takes the
 * started warning intent with nextWarning and runs WarningActivity from it. The tests then check
 * muting, the keyguard, the ringtone, the medical note, the on/off preference, other children and
 * Fahrenheit display.
 */
package com.bralalia.babycare;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;

import com.bralalia.babycare.model.Account;
import com.bralalia.babycare.service.Thermometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fever reading raises the warning; observe mutes it, medical deal opens a note. */
@RunWith(RobolectricTestRunner.class)
public class WarningTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    Account mia;
    PopActivity main;
    Thermometer thermometer;

    @Before
    public void setUp() {
        Host.setUp();
        // The readings below sit on either side of this 38: 37.9 raises no warning, while 38.5 and
        // above do.
        mia = Host.child("Mia", 38f, ADDRESS);
        main = Robolectric.buildActivity(PopActivity.class).setup().get();
        // Runs what the main screen posted during setup before the menu click.
        ShadowLooper.idleMainLooper();
        shadowOf(main).clickMenuItem(R.id.action_connect);
        // Must follow the click, because the Thermometer constructor takes the GATT the service
        // holds for ADDRESS.
        thermometer = new Thermometer(Host.service(), ADDRESS).connected();
    }

    /**
     * Drains the started-activity queue up to the first WarningActivity intent. Other activities
     * started before it are consumed, and null means no warning was started since the last drain.
     */
    Intent nextWarning() {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (WarningActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Opens the warning and lets a frame pass, so its views are attached to the window. */
    static WarningActivity open(Intent intent) {
        WarningActivity warning = Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
        Thermometer.idle();
        return warning;
    }

    @Test
    public void observeMutesTheChildForTenMinutes() {
        // Byte 3 becomes 5 << 4 | 3 = 0x53, which the extra below shows arriving as 38.5.
        thermometer.reads(38, 5, 3, 0, -40, 0);
        Intent warningIntent = nextWarning();
        assertEquals("mia", warningIntent.getStringExtra("account_id"));
        assertEquals(38.5f, warningIntent.getFloatExtra("temperature", 0), 0f);

        WarningActivity warning = open(warningIntent);
        assertEquals(warning.getString(R.string.title_activity_temperature_warn), warning.getSupportActionBar().getTitle());
        assertEquals("Mia", warning.nameText.getText().toString());
        assertTrue(Host.app().warningActive);
        Vibrator vibrator = (Vibrator) warning.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        warning.observeButton.performClick();
        Thermometer.idle();
        // Result code 1 is how the warning screen reports observe.
        assertEquals(1, shadowOf(warning).getResultCode());
        // Robolectric does not pass a finished activity's result back to its caller here, so the
        // test hands it to the main screen. The toast and the mute follow from that delivery.
        shadowOf(main).receiveResult(warningIntent, 1, shadowOf(warning).getResultIntent());
        assertEquals(main.getString(R.string.muted_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(mia.isMuted());

        thermometer.reads(39, 0, 3, 0, -40, 0);
        // 39.0 would warn, but the muted child raises nothing.
        assertNull(nextWarning());
        // Advancing the looper clock ten minutes lifts the mute and sends the resume broadcast
        // checked next.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(mia.isMuted());
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(
                i -> "com.vo.bct.ACTION_RESUME_WARNING_ALERT".equals(i.getAction())));
    }

    @Test
    public void aWarningWithTheScreenOffUnlocksItUntilTheWarningCloses() {
        // With the screen reported off, a warning disables the app's keyguard lock, and destroying
        // the warning enables it again.
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        thermometer.reads(39, 0, 3, 0, -40, 0);
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(Host.app().keyguardLock);
        assertFalse(lock.isEnabled());
        Robolectric.buildActivity(WarningActivity.class, nextWarning()).setup().destroy();
        assertTrue(lock.isEnabled());
    }

    @Test
    public void aSecondWarningRingsAgain() throws Exception {
        // As with the alarm stream audible at the start (Robolectric's is at 0), the player is
        // prepared, and it keeps the real player's states: a stopped player does not start.
        Host.app().ringtonePlayer.prepare();
        shadowOf(Host.app().ringtonePlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        thermometer.reads(39, 0, 3, 0, -40, 0);
        Intent warningIntent = nextWarning();
        ActivityController<WarningActivity> first = Robolectric.buildActivity(WarningActivity.class, warningIntent).setup();
        // Playback may begin after a delay, so it is polled. The second poll below passes only if
        // the app makes the stopped player startable again for the same intent.
        UpdateTest.waitFor(() -> Host.app().ringtonePlayer.isPlaying());
        first.destroy();
        assertFalse(Host.app().ringtonePlayer.isPlaying());
        Robolectric.buildActivity(WarningActivity.class, warningIntent).setup();
        UpdateTest.waitFor(() -> Host.app().ringtonePlayer.isPlaying());
    }

    @Test
    public void aWarningTheMainScreenWasOpenedWithIsShownOnce() {
        ActivityController<PopActivity> opened = Robolectric.buildActivity(PopActivity.class,
                new Intent(Host.app(), PopActivity.class).putExtra("warning_temperature", 39f)
                        .putExtra("account_id", "mia")).setup();
        Intent warning = shadowOf(opened.get()).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        // Pause and resume run the main screen's resume path again; no second start shows the
        // warning extras are acted on once.
        opened.pause().resume();
        assertNull(shadowOf(opened.get()).getNextStartedActivity());
    }

    @Test
    public void medicalDealOpensANoteWithTheTemperature() {
        // 39 and 2 make 39.2; the note must carry exactly this value and Mia's id.
        thermometer.reads(39, 2, 3, 0, -40, 0);
        WarningActivity warning = open(nextWarning());
        warning.medicalDealButton.performClick();
        Thermometer.idle();
        Intent note = shadowOf(warning).getNextStartedActivityForResult().intent;
        assertEquals(MedicalEditActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(39.2f, note.getFloatExtra("temperature", 0), 0f);
        assertEquals("mia", note.getStringExtra("account_id"));
    }

    @Test
    public void noWarningWhenTurnedOffOrBelowTheAlarm() {
        thermometer.reads(37, 9, 3, 0, -40, 0);
        assertNull(nextWarning());
        // With this preference off, even 39.0 starts no warning.
        App.preferences.edit().putBoolean("high_temperature_warning", false).commit();
        thermometer.reads(39, 0, 3, 0, -40, 0);
        assertNull(nextWarning());
    }

    @Test
    public void aFeverOfAnotherChildThanTheSelectedOneIsWarnedToo() {
        Host.child("Leo", 38f, null);
        // Leo has no thermometer address, so the reading below can only be Mia's, though Leo is
        // the selected child.
        main.drawerFragment.selectItem(1, "leo", true, "test");
        ShadowLooper.idleMainLooper();
        thermometer.reads(38, 6, 3, 0, -40, 0);
        assertEquals("mia", nextWarning().getStringExtra("account_id"));
    }

    @Test
    public void inFahrenheitTheTileShowsFahrenheitAndStillAlarms() {
        // Per the assertions, "1" selects Fahrenheit: 38.5 °C shows as 101.3 (38.5 × 9/5 + 32),
        // and the warning extra carries 101.3 as well.
        App.preferences.edit().putString("temperature_format", "1").commit();
        thermometer.reads(38, 5, 3, 0, -40, 0);
        MainFragment tiles = (MainFragment) main.contentFragment;
        assertEquals("101.3" + App.temperatureUnitShort,
                ((android.widget.TextView) tiles.monitorPopView.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.popview_monitor_alarm,
                shadowOf(tiles.monitorPopView.getBackground()).getCreatedFromResId());
        assertEquals(101.3f, nextWarning().getFloatExtra("temperature", 0), 0f);
    }
}
