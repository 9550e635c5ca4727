/*
 * Holds a single temperature sample from a monitoring session in bct_monitor_data: its time,
 * value, an integer position and the owning Monitor, joined through the monitor_start_time column.
 */
package com.bralalia.babycare.model;

import net.tsz.afinal.annotation.sqlite.ManyToOne;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 测量数据对象
 * 
 * 
 */

@Table(name = "bct_monitor_data")
public class MonitorData {
	@ManyToOne(column = "monitor_start_time")
	private Monitor monitor;
	/**
	 * The four-argument constructor does not set it, so it stays 0 until setId is called.
	 */
	private int id;
	private int position;
	private String time;
	private float value;

	public MonitorData() {
		super();
	}

	public MonitorData(String time, float value, int position,
			Monitor monitor) {
		super();
		this.time = time;
		this.value = value;
		this.position = position;
		this.monitor = monitor;
	}

	public int getId() {
		return id;
	}

	public Monitor getMonitor() {
		return monitor;
	}

	public int getPosition() {
		return position;
	}

	public String getTime() {
		return time;
	}

	public float getValue() {
		return value;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setValue(float value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Reads monitor and then its account, so both must be set. The value is printed with a
		// Celsius suffix, for example 37.2°C.
		return monitor.getAccount().getName() + ", " + time + ", " + value
				+ "°C, " + position + ", monitor=" + monitor.getStartTime();
	}
}
