/*
 * Stores one medical note for an account in bct_medical, keyed by its time string. A note holds
 * drug and physical treatment text, a temperature, and a link to the owning Account through the
 * account_id column. The temperature is kept both as a transient two-slot array and as persisted C
 * and F fields. The full constructor and all three temperature setters write both forms so they
 * match.
 */
package com.bralalia.babycare.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.ManyToOne;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

/**
 * 就医信息(备注)对象
 * 
 * 
 */

@Table(name = "bct_medical")
public class Medical {
	@ManyToOne(column = "account_id")
	private Account account;
	private String drugTreatment;
	private String physicalTreatment;
	@Id
	private String time;
	@Transient
	private float[] temperature;
	private float temperatureC;
	private float temperatureF;

	public Medical() {
		super();
	}

	/**
	 * The temperature array must be non-null with at least two slots and is kept by reference;
	 * slot 0 becomes temperatureC and slot 1 temperatureF.
	 */
	public Medical(String time, String drugTreatment,
			String physicalTreatment, float[] temperature, Account account) {
		super();
		this.time = time;
		this.drugTreatment = drugTreatment;
		this.physicalTreatment = physicalTreatment;
		this.temperature = temperature;
		this.temperatureC = temperature[0];
		this.temperatureF = temperature[1];
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public String getDrugTreatment() {
		return drugTreatment;
	}

	public String getPhysicalTreatment() {
		return physicalTreatment;
	}

	public float[] getTemperature() {
		return temperature;
	}

	public float getTemperatureC() {
		return temperatureC;
	}

	public float getTemperatureF() {
		return temperatureF;
	}

	public String getTime() {
		return time;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setDrugTreatment(String drugTreatment) {
		this.drugTreatment = drugTreatment;
	}

	public void setPhysicalTreatment(String physicalTreatment) {
		this.physicalTreatment = physicalTreatment;
	}

	public void setTemperature(float[] temperature) {
		this.temperature = temperature;
		this.temperatureC = temperature[0];
		this.temperatureF = temperature[1];
	}

	public void setTemperatureC(float temperatureC) {
		this.temperatureC = temperatureC;
		// Created on first use, so setTemperatureC(39.0f) on a fresh object leaves {39.0, 0.0}
		// until the F value is set.
		if (this.temperature == null) {
			this.temperature = new float[2];
		}
		this.temperature[0] = temperatureC;
	}

	public void setTemperatureF(float temperatureF) {
		this.temperatureF = temperatureF;
		if (this.temperature == null) {
			this.temperature = new float[2];
		}
		this.temperature[1] = temperatureF;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// Throws NullPointerException when no account is set, for example after the no-argument
		// constructor.
		return time + ", account=" + account.getName();
	}
}
