/*
 * Plain data holder for one region row, filled only through setters. Only cid and cityName have
 * getters, so pid, nodeType and showOrder can be set here but not read back.
 */
package com.dalmenia.logistics.entity;

/**
 * One row of base.db tb_city: a province, city or district. pid is the cid of the row above it
 * ("-1" for a province).
 */
public class City {
	private String cid;
	private String pid;
	private String cityName;
	private String nodeType;
	private String showOrder;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public void setShowOrder(String showOrder) {
		this.showOrder = showOrder;
	}
}
