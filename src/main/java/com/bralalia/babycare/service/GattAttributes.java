/*
 * Maps known GATT UUID strings to Chinese labels and exposes the temperature measurement UUID that
 * BluetoothLeService matches against.
 */
package com.bralalia.babycare.service;

import java.util.HashMap;

public class GattAttributes {
	private static HashMap<String, String> descriptions;
	static {
		descriptions = new HashMap<String, String>();
		descriptions.put("0000fff0-0000-1000-8000-00805f9b34fb", "温度计");
		descriptions.put("0000fff4-0000-1000-8000-00805f9b34fb", "温度测量值");
		descriptions.put("00002a00-0000-1000-8000-00805f9b34fb", "厂家名称");
	}

	public static String TEMPERATURE_MEASUREMENT = "0000fff4-0000-1000-8000-00805f9b34fb";
}
