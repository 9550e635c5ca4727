/*
 * Holds one tracked child's profile as a row of the bct_account table: name, sex, wrist side, a
 * position display flag, the bound device address and the alarm temperatures. The alarm limit is
 * stored twice, as a transient two-slot array and as the persisted alarmTemperatureC and
 * alarmTemperatureF fields. Each of the three temperature setters writes both forms, so they stay
 * in step. The current monitor, state and mute flag live only in memory, while the monitors loader
 * reaches Monitor rows through their account_id column.
 */
package com.bralalia.babycare.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.OneToMany;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;
import net.tsz.afinal.db.sqlite.OneToManyLazyLoader;

/**
 * 账户对象(宝贝)
 * 
 * 
 */

@Table(name = "bct_account")
public class Account {
	/**
	 * Slot 0 mirrors alarmTemperatureC and slot 1 mirrors alarmTemperatureF; the array stays null
	 * until one of the three temperature setters runs.
	 */
	@Transient
	private float[] alarmTemperature;
	private float alarmTemperatureC;
	private float alarmTemperatureF;
	@Transient
	private Monitor curMonitor;
	private String deviceAddress;
	private boolean isMale = true;
	private boolean isShowPosition = false;
	private boolean isWearRightHand = true;
	@Id
	private String id;
	private String name;
	@OneToMany(manyColumn = "account_id")
	private OneToManyLazyLoader<Account, Monitor> monitors;
	/**
	 * Kept only in memory and not stored with the row, so it starts at 0 on every new instance.
	 */
	@Transient
	private int state = 0;
	@Transient
	private boolean isMuted = false;

	/**
	 * Leaves every field at its declared default: male, right hand, position hidden, not muted,
	 * state 0 and the id null.
	 */
	public Account() {
		super();
	}

	public Account(String id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	// 获取温度极限值
	public float[] getAlarmTemperature() {
		return alarmTemperature;
	}

	public float getAlarmTemperatureC() {
		return alarmTemperatureC;
	}

	public float getAlarmTemperatureF() {
		return alarmTemperatureF;
	}

	// 获取当前正在监控对象
	public Monitor getCurMonitor() {
		return curMonitor;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getId() {
		return id;
	}

	public OneToManyLazyLoader<Account, Monitor> getMonitors() {
		return monitors;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	// 性别是否为男
	public boolean isMale() {
		return isMale;
	}

	public boolean isMuted() {
		return isMuted;
	}

	// 是否显示坐标
	public boolean isShowPosition() {
		return isShowPosition;
	}

	// 是否带在右手
	public boolean isWearRightHand() {
		return isWearRightHand;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later single setters write into it. The
	 * argument must be non-null with at least two slots; for example {38.5f, 101.3f} sets C to
	 * 38.5 and F to 101.3.
	 */
	public void setAlarmTemperature(float[] alarmTemperature) {
		this.alarmTemperature = alarmTemperature;
		alarmTemperatureC = alarmTemperature[0];
		alarmTemperatureF = alarmTemperature[1];
	}

	public void setAlarmTemperatureC(float alarmTemperatureC) {
		this.alarmTemperatureC = alarmTemperatureC;
		// Creates the array on first use, so setAlarmTemperatureC(38.5f) on a fresh object leaves
		// {38.5, 0.0} until the F value is set.
		if (this.alarmTemperature == null) {
			this.alarmTemperature = new float[2];
		}
		this.alarmTemperature[0] = alarmTemperatureC;
	}

	public void setAlarmTemperatureF(float alarmTemperatureF) {
		this.alarmTemperatureF = alarmTemperatureF;
		// Same lazy creation for slot 1, so setting only F leaves slot 0 at 0.0.
		if (this.alarmTemperature == null) {
			this.alarmTemperature = new float[2];
		}
		this.alarmTemperature[1] = alarmTemperatureF;
	}

	public void setCurMonitor(Monitor curMonitor) {
		this.curMonitor = curMonitor;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsMuted(boolean isMuted) {
		this.isMuted = isMuted;
	}

	// 设置性别是否为男
	public void setMale(boolean isMale) {
		this.isMale = isMale;
	}

	public void setMonitors(OneToManyLazyLoader<Account, Monitor> monitors) {
		this.monitors = monitors;
	}

	public void setName(String name) {
		this.name = name;
	}

	// 设置是否显示坐标
	public void setShowPosition(boolean isShowPosition) {
		this.isShowPosition = isShowPosition;
	}

	public void setState(int state) {
		this.state = state;
	}

	// 设置是否戴在右手
	public void setWearRightHand(boolean isWearRightHand) {
		this.isWearRightHand = isWearRightHand;
	}
}
