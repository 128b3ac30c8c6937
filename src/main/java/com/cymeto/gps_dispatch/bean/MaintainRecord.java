/*
 * Holds one row of the maintenance record report as seven text fields with getters and setters. No
 * field is parsed or checked, so numbers and times stay in whatever text form they were set with.
 */
package com.cymeto.gps_dispatch.bean;

/**
 * 维修保养记录报表的一行(BeanUtil.maintainRecordParse 填写)。
 */
public class MaintainRecord {
	private String id;
	private String vehcode;
	private String type;
	/**
	 * Kept as text; compute with it only after parsing, which can fail on empty or non-numeric
	 * values.
	 */
	private String fee;
	private String endtime;
	private String status;
	private String bz;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVehcode() {
		return vehcode;
	}

	public void setVehcode(String vehcode) {
		this.vehcode = vehcode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}
}
