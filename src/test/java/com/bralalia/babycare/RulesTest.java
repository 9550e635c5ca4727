/*
 * Calls App's position rules and measuring slots and the service's connection limit directly,
 * without opening any screen. Position checks pass x, y, z triples through a seven-byte reading
 * and compare the returned index. The slot and connection tests fill three places, see a fourth
 * refused, then free room and try again.
 */
package com.bralalia.babycare;

import android.bluetooth.BluetoothAdapter;

import com.bralalia.babycare.service.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the live screens rest on: body position and the three measuring slots. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() {
        // Lets the service binding connect, as the app's start does.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Places x, y and z in the last three bytes of a seven-byte reading; the other bytes stay
     * fixed.
     */
    static int position(boolean rightHand, int x, int y, int z) {
        return App.detectPosition(new byte[] {0, 0, 36, 0, (byte) x, (byte) y, (byte) z}, rightHand);
    }

    @Test
    public void positionsForBothHandsAndAnUnmatchedReading() {
        // Each row is x, y, z and the expected position; the hand swaps results 2 and 3 and
        // results 0 and 1, while the rows giving 4 and 5 are the same for both hands.
        int[][] right = {{0, -40, 0, 4}, {40, 5, -10, 3}, {-40, 0, 0, 2}, {0, 0, -40, 1}, {0, 0, 40, 0}, {0, 40, 0, 5}};
        int[][] left = {{0, -40, 0, 4}, {40, 5, -10, 2}, {-40, 0, 0, 3}, {0, 0, -40, 0}, {0, 0, 40, 1}, {0, 40, 0, 5}};
        for (int[] r : right) {
            assertEquals(r[3], position(true, r[0], r[1], r[2]));
        }
        for (int[] l : left) {
            assertEquals(l[3], position(false, l[0], l[1], l[2]));
        }
        // A reading that matches no row gives 0.
        assertEquals(0, position(true, 40, 40, 0));
        // getPosition maps index 0 to 32 and index 5 to 42.
        assertEquals(32, App.getPosition(0));
        assertEquals(42, App.getPosition(5));
    }

    @Test
    public void atMostThreeThermometersAreMeasuredAtOnce() {
        App app = Host.app();
        // Three addresses fill every slot, and a fourth is refused with false rather than
        // replacing one.
        assertTrue(app.addMeasuringDevice("A"));
        assertTrue(app.addMeasuringDevice("B"));
        assertTrue(app.addMeasuringDevice("C"));
        assertFalse(app.hasFreeSlot());
        assertFalse(app.addMeasuringDevice("D"));
        // Temperatures are kept per address.
        app.putTemperature("B", 37.2f);
        assertEquals(37.2f, app.getTemperature("B"), 0f);
        // Removing A frees one slot, and B and C keep the app measuring.
        app.removeMeasuringDevice("A");
        assertTrue(app.hasFreeSlot());
        assertTrue(app.hasMeasuringDevices());
    }

    @Test
    public void theServiceHoldsThreeConnectionsAndUnbindingFreesThem() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Host.service();
        service.initialize();
        for (int i = 1; i <= 3; i++) {
            // Three different addresses are taken and the fourth is refused.
            assertTrue(service.connect("00:11:22:33:44:0" + i));
        }
        assertFalse(service.connect("00:11:22:33:44:04"));
        // Unbinding frees the held connections, so the same fourth address now connects.
        service.onUnbind(null);
        assertTrue(service.connect("00:11:22:33:44:04"));
    }
}
