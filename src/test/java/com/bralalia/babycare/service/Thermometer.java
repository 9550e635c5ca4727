/*
 * Acts as the thermometer on the GATT the app's BluetoothLeService holds for one address. The
 * constructor offers a service with the measurement characteristic for discovery. Each step method
 * then calls the app's own GATT callback directly and runs the main looper briefly. Build it only
 * after the app has a GATT for that address, and call connected() before readings.
 */
package com.bralalia.babycare.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a thermometer through Robolectric's Bluetooth shadows: the GATT connection the service
 * opened gets its connection, discovery and measurement callbacks.
 */
public class Thermometer {
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
            UUID.fromString(GattAttributes.TEMPERATURE_MEASUREMENT),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    public Thermometer(BluetoothLeService service, String address) {
        gatt = service.contexts[service.indexOfAddress(address)].getBluetoothGatt();
        BluetoothGattService gattService = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        gattService.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(gattService);
    }

    /** Lets the main looper deliver what the callbacks broadcast. */
    public static void idle() {
        // Every step method ends here, so the app's reaction to a callback is delivered before the
        // caller asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Connects; Robolectric's GATT then discovers the services at once. */
    public Thermometer connected() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle();
        return this;
    }

    /**
     * status reaches onServicesDiscovered as given: 0 is GATT_SUCCESS, and any other value reports
     * a failed discovery.
     */
    public Thermometer discovered(int status) {
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, status);
        idle();
        return this;
    }

    public Thermometer disconnected() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        return this;
    }

    /** A measurement: byte 2 the whole degrees, byte 3 the tenth (high nibble) and the battery. */
    public Thermometer reads(int degrees, int tenth, int battery, int x, int y, int z) {
        // battery has only the low four bits, so a value above 15 spills into the tenth nibble.
        // Degrees wrap past 127 as a signed byte, x, y and z are cut to one byte each, and bytes 0
        // and 1 stay 0.
        measurement.setValue(new byte[] {0, 0, (byte) degrees, (byte) (tenth << 4 | battery),
                (byte) x, (byte) y, (byte) z});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        idle();
        return this;
    }

    public Thermometer rssi(int rssi) {
        // Status 0, success, with the given signal strength.
        shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, rssi, 0);
        idle();
        return this;
    }
}
