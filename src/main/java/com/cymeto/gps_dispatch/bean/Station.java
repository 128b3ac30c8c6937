/*
 * Holds one station's id, names, offLat/offLon position, radius, type and seq, filled through
 * setters; fields that have only a setter still travel when the object is serialized.
 */
package com.cymeto.gps_dispatch.bean;

import java.io.Serializable;

/**
 * 站点。Serializable: 站点表 Map&lt;String, Station&gt; 放在 Bundle 里传给选择界面。
 */
public class Station implements Serializable {
	/**
	 * A fixed version id keeps serialized stations readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String simpleName;
	private String remark;
	/**
	 * A float keeps about seven significant digits: near 120 degrees the step between values is
	 * about 0.000008 degree, under one metre.
	 */
	private float offLat;
	private float offLon;
	private float radius;
	private float reserve;
	private int parentID;
	private int type;
	private int seq;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public float getOffLat() {
		return offLat;
	}

	public void setOffLat(float offLat) {
		this.offLat = offLat;
	}

	public float getOffLon() {
		return offLon;
	}

	public void setOffLon(float offLon) {
		this.offLon = offLon;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setReserve(float reserve) {
		this.reserve = reserve;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
