/*
 * Mutable holder for one trip's record: line, vehicle, driver, planned and actual start and
 * arrival times, start and end stations, two odometer readings, a note and a check flag. It has no
 * logic; every getter and setter reads or writes one field, and the fields are package-private, so
 * code in the same package may also use them directly.
 */
package com.cymeto.gps_dispatch.bean;

public class Trip {
	/**
	 * Like the other ints here it defaults to 0 when never set, which cannot be told apart from a
	 * real 0.
	 */
	int aId;
	// 线路id
	int lineId;
	// 线名
	String linename;
	// 车辆id
	int vehicleId;
	// 车辆车号
	String vehicleCode;
	// 计划发车时间
	String aTimeSD;
	// 计划到达时间
	String aTimeAD;
	// 实际发车时间
	String aTimeST;
	// 实际到达时间
	String aTimeAT;
	// 司机id
	int driverId;
	// 司机姓名
	String driverName;
	// 起点站id
	int dSid;
	// 起点站
	String dName;
	// 终点站id
	int eid;
	// 终点站
	String eName;
	// 行驶里程
	double aOdometer;
	/**
	 * Kept separate from aOdometer; nothing here relates or validates the two, and both default to
	 * 0.0.
	 */
	double trueOdometer;
	// 备注
	String c_Bz;
	int code;
	/**
	 * The bean accessors are isCheck and setCheck, so property-based tools see the property as
	 * check, while the field itself is named isCheck.
	 */
	boolean isCheck;
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getaId() {
		return aId;
	}
	public void setaId(int aId) {
		this.aId = aId;
	}
	public int getLineId() {
		return lineId;
	}
	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
	public String getLinename() {
		return linename;
	}
	public void setLinename(String linename) {
		this.linename = linename;
	}
	public int getVehicleId() {
		return vehicleId;
	}
	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}
	public String getVehicleCode() {
		return vehicleCode;
	}
	public void setVehicleCode(String vehicleCode) {
		this.vehicleCode = vehicleCode;
	}
	/**
	 * The time fields are plain strings returned exactly as stored; no parsing or format check
	 * happens here.
	 */
	public String getaTimeSD() {
		return aTimeSD;
	}
	public void setaTimeSD(String aTimeSD) {
		this.aTimeSD = aTimeSD;
	}
	public String getaTimeAD() {
		return aTimeAD;
	}
	public void setaTimeAD(String aTimeAD) {
		this.aTimeAD = aTimeAD;
	}
	public String getaTimeST() {
		return aTimeST;
	}
	public void setaTimeST(String aTimeST) {
		this.aTimeST = aTimeST;
	}
	public String getaTimeAT() {
		return aTimeAT;
	}
	public void setaTimeAT(String aTimeAT) {
		this.aTimeAT = aTimeAT;
	}
	public int getDriverId() {
		return driverId;
	}
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public int getdSid() {
		return dSid;
	}
	public void setdSid(int dSid) {
		this.dSid = dSid;
	}
	public String getdName() {
		return dName;
	}
	public void setdName(String dName) {
		this.dName = dName;
	}
	public int getEid() {
		return eid;
	}
	public void setEid(int eid) {
		this.eid = eid;
	}
	public String geteName() {
		return eName;
	}
	public void seteName(String eName) {
		this.eName = eName;
	}

	public double getaOdometer() {
		return aOdometer;
	}
	public void setaOdometer(double aOdometer) {
		this.aOdometer = aOdometer;
	}
	public double getTrueOdometer() {
		return trueOdometer;
	}
	public void setTrueOdometer(double trueOdometer) {
		this.trueOdometer = trueOdometer;
	}
	public String getC_Bz() {
		return c_Bz;
	}
	public void setC_Bz(String c_Bz) {
		this.c_Bz = c_Bz;
	}
	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

}
