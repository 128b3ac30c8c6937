/*
 * Holds the figures for one completed trip: line and stations, vehicle and its unit, scheduled and
 * actual times, run, late, stop and idle durations, speed, mileage, income, oil, violations, a
 * note and an image flag. Every field is public and also has a getter and setter, so direct field
 * access and the accessors read and write the same storage. Times and durations are Strings passed
 * through unparsed, while measured quantities are floats.
 */
package com.cymeto.gps_dispatch.bean;

public class TripRecord {

	// 班次车次号
	public int code;
	// 线名
	public String linename;
	// 起点站
	public String fromsname;
	// 终点站
	public String tosname;
	// 车辆
	public int vehid;
	// 车号
	public String vehcode;
	// 车辆所在单位
	public String ownername;
	// 车辆长度
	public String vehlen;
	// 规定开始时间
	public String rulestartime;
	// 规定结束时间
	public String ruleendtime;
	// 发车时间
	public String startime;
	// 落站时间
	public String endtime;
	// 正点、晚点、早点
	public String earlyorlate;
	// 实际运行时间
	public String sjruntime;
	// 规定运行时间
	public String gdruntime;
	// 晚点时间
	public String latetime;
	// 停车时间
	public String stoptime;
	// 怠速时间
	public String slowtime;
	// 平均速度
	public float avgspeed;
	// 理论里程
	public float llmileage;
	// 实际里程
	public float sjmileage;
	// 营运收入
	public float tripcose;
	// 油耗
	public float oil;
	// 违章
	public String Punishment;
	// 备注
	public String bz;
	/**
	 * Its accessors are isHaveImage and setHaveImage, so property-based tools see haveImage while
	 * field-based mapping sees IsHaveImage.
	 */
	public boolean IsHaveImage;
	/**
	 * The int and float fields default to 0 and 0.0f, so an unset value reads the same as a real
	 * zero, while unset String fields stay null.
	 */
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getLinename() {
		return linename;
	}
	public void setLinename(String linename) {
		this.linename = linename;
	}
	public String getFromsname() {
		return fromsname;
	}
	public void setFromsname(String fromsname) {
		this.fromsname = fromsname;
	}
	public String getTosname() {
		return tosname;
	}
	public void setTosname(String tosname) {
		this.tosname = tosname;
	}
	public int getVehid() {
		return vehid;
	}
	public void setVehid(int vehid) {
		this.vehid = vehid;
	}
	public String getVehcode() {
		return vehcode;
	}
	public void setVehcode(String vehcode) {
		this.vehcode = vehcode;
	}
	public String getOwnername() {
		return ownername;
	}
	public void setOwnername(String ownername) {
		this.ownername = ownername;
	}
	public String getVehlen() {
		return vehlen;
	}
	public void setVehlen(String vehlen) {
		this.vehlen = vehlen;
	}
	public String getRulestartime() {
		return rulestartime;
	}
	public void setRulestartime(String rulestartime) {
		this.rulestartime = rulestartime;
	}
	public String getRuleendtime() {
		return ruleendtime;
	}
	public void setRuleendtime(String ruleendtime) {
		this.ruleendtime = ruleendtime;
	}
	public String getStartime() {
		return startime;
	}
	public void setStartime(String startime) {
		this.startime = startime;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	/**
	 * Returns the stored text as is; nothing here computes it from startime, rulestartime or
	 * latetime.
	 */
	public String getEarlyorlate() {
		return earlyorlate;
	}
	public void setEarlyorlate(String earlyorlate) {
		this.earlyorlate = earlyorlate;
	}
	public String getSjruntime() {
		return sjruntime;
	}
	public void setSjruntime(String sjruntime) {
		this.sjruntime = sjruntime;
	}
	public String getGdruntime() {
		return gdruntime;
	}
	public void setGdruntime(String gdruntime) {
		this.gdruntime = gdruntime;
	}
	public String getLatetime() {
		return latetime;
	}
	public void setLatetime(String latetime) {
		this.latetime = latetime;
	}
	public String getStoptime() {
		return stoptime;
	}
	public void setStoptime(String stoptime) {
		this.stoptime = stoptime;
	}
	public String getSlowtime() {
		return slowtime;
	}
	public void setSlowtime(String slowtime) {
		this.slowtime = slowtime;
	}
	/**
	 * A float here, whereas TripPunishment keeps its average speed as a String.
	 */
	public float getAvgspeed() {
		return avgspeed;
	}
	public void setAvgspeed(float avgspeed) {
		this.avgspeed = avgspeed;
	}
	public float getLlmileage() {
		return llmileage;
	}
	public void setLlmileage(float llmileage) {
		this.llmileage = llmileage;
	}
	public float getSjmileage() {
		return sjmileage;
	}
	public void setSjmileage(float sjmileage) {
		this.sjmileage = sjmileage;
	}
	/**
	 * Returns the value as stored; no arithmetic here relates it to mileage or oil.
	 */
	public float getTripcose() {
		return tripcose;
	}
	public void setTripcose(float tripcose) {
		this.tripcose = tripcose;
	}
	public float getOil() {
		return oil;
	}
	public void setOil(float oil) {
		this.oil = oil;
	}
	
	/**
	 * Punishment is a single String, not a TripPunishment object; its content is whatever was set.
	 */
	public String getPunishment() {
		return Punishment;
	}
	public void setPunishment(String punishment) {
		Punishment = punishment;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	/**
	 * Reads IsHaveImage, which is false until setHaveImage(true) is called.
	 */
	public boolean isHaveImage() {
		return IsHaveImage;
	}
	public void setHaveImage(boolean isHaveImage) {
		this.IsHaveImage = isHaveImage;
	}
	

}
