/*
 * Carries the details returned for an app update: the new version name, a feature description and
 * a download url, each null until set.
 */
package com.bralalia.babycare.model;

//用户版本更新带回信息
public class UpdataInfo {

	private String feature;
	private String newVerName;
	private String url;

	public String getFeature() {
		return feature;
	}

	public String getNewVerName() {
		return newVerName;
	}

	public String getUrl() {
		return url;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public void setNewVerName(String newVerName) {
		this.newVerName = newVerName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
