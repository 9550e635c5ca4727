/*
 * Records one Bluetooth device as a row of bct_device, keyed by its address, with persisted
 * connection and monitoring flags that both start false.
 */
package com.bralalia.babycare.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 设备对象
 * 
 * 
 */

@Table(name = "bct_device")
public class Device {
	@Id
	private String address;
	private boolean isConnect = false;
	private boolean isMonitoring = false;
	/**
	 * Transient, so it is never written to the table and is null after a load until it is set in
	 * memory.
	 */
	@Transient
	private String accountId;

	public Device() {
		super();
	}

	public Device(String address) {
		super();
		this.address = address;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAddress() {
		return address;
	}

	public boolean isConnect() {
		return isConnect;
	}

	public boolean isMonitoring() {
		return isMonitoring;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}

	public void setMonitoring(boolean isMonitoring) {
		this.isMonitoring = isMonitoring;
	}

	@Override
	public String toString() {
		// Prints only the address, for example device=null for an instance built with the
		// no-argument constructor.
		return "device=" + address;
	}
}
