/*
 * Groups what is tracked about one Bluetooth link: the remote address, an integer connection state
 * and its BluetoothGatt handle. It is an in-memory holder with no table annotation, and no setter
 * checks its argument.
 */
package com.bralalia.babycare.model;

import android.bluetooth.BluetoothGatt;

/**
 * 蓝牙对象(记录当前蓝牙状态)
 * 
 * 
 */

public class BluetoothContext {
	private String address;
	private BluetoothGatt bluetoothGatt;
	private int connectionState;

	/**
	 * Leaves the address and gatt handle null and the state at 0.
	 */
	public BluetoothContext() {
	}

	public BluetoothContext(String address, int connectionState,
			BluetoothGatt bluetoothGatt) {
		super();
		this.address = address;
		this.connectionState = connectionState;
		this.bluetoothGatt = bluetoothGatt;
	}

	public String getAddress() {
		return address;
	}

	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	public int getConnectionState() {
		return connectionState;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}
}
