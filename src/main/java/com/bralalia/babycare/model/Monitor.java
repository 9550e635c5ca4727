/*
 * Represents one measurement session for an account in bct_monitor, keyed by its start time string
 * and flagged when fever was found. It points back to its Account through account_id. Its datas
 * loader reaches the MonitorData rows whose monitor_start_time column holds this start time.
 */
package com.bralalia.babycare.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.ManyToOne;
import net.tsz.afinal.annotation.sqlite.OneToMany;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.OneToManyLazyLoader;

/**
 * 测量对象
 * 
 * 
 */

@Table(name = "bct_monitor")
public class Monitor {
	@ManyToOne(column = "account_id")
	private Account account;
	@OneToMany(manyColumn = "monitor_start_time")
	private OneToManyLazyLoader<Monitor, MonitorData> datas;
	private boolean isFever;

	@Id
	private String startTime;

	public Monitor() {
		super();
	}

	public Monitor(String startTime, boolean isFever, Account account) {
		super();
		this.startTime = startTime;
		this.isFever = isFever;
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public OneToManyLazyLoader<Monitor, MonitorData> getDatas() {
		return datas;
	}

	public String getStartTime() {
		return startTime;
	}

	public boolean isFever() {
		return isFever;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setDatas(OneToManyLazyLoader<Monitor, MonitorData> datas) {
		this.datas = datas;
	}

	public void setFever(boolean isFever) {
		this.isFever = isFever;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	@Override
	public String toString() {
		// Needs a non-null account, or building the text throws NullPointerException.
		return startTime + ", account=" + account.getName() + ", isFever="
				+ isFever;
	}
}
