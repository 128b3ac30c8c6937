/*
 * Holds one trip punishment record together with its complaint and appeal details, every value
 * kept as a String, including times, scores, money and speed. Only getState does more than return
 * a field: while shengsuState is "0" it reports a fixed label instead of State. Because getState
 * calls getShengsuState, a subclass overriding that getter also changes what getState returns.
 */
package com.cymeto.gps_dispatch.bean;

public class TripPunishment {
	
	/**
	 * Declared ahead of the other fields, with its accessors beside it; like every field here it
	 * stays null until set.
	 */
	private String VehGroup;
	public String getVehGroup() {
		return VehGroup;
	}
	public void setVehGroup(String vehGroup) {
		VehGroup = vehGroup;
	}
	// 车辆车牌号
	private String vehcode;
	/**
	 * All fields are Strings, so numeric-looking values such as ActualPunishScore or avgSpeed are
	 * neither parsed nor range-checked here, and unset ones are null rather than 0.
	 */
	private String Reason;
	private String State;
	private String Feedback;
	private String ComplaintEndDate;
	private String ComplaintPhone;
	private String startime;
	private String endtime;
	private String gdruntime;
	private String sjruntime;
	private String latetime;
	private String ducheT;
	private String mianzeT;
	private String raodaoT;
	private String fromsname;
	private String Tosname;
	private String shengsuUrl;
	private String shengsuState;
	private String PunishState;
	private String PunishMemo;
	private String ActualPunishScore;
	private String ActualPunishMoney;
	private String avgSpeed;
	
	
	public String getReason() {
		return Reason;
	}
	public void setReason(String reason) {
		Reason = reason;
	}
	/**
	 * The match is exact, so only "0" selects the label; values like " 0" or "00" fall through.
	 * Example: shengsuState "0" with State "done" gives the label, while shengsuState "1" gives
	 * "done". The stored State is never altered, so it reappears once shengsuState changes.
	 */
	public String getState() {
		// shengsuState is the argument of equals, so an unset shengsuState is not "0" and State is
		// returned.
		if ("0".equals(getShengsuState())){
			return "未申诉";
		}
		return State;
	}
	/**
	 * Stores the value even while getState is hiding it behind the label.
	 */
	public void setState(String state) {
		State = state;
	}
	public String getFeedback() {
		return Feedback;
	}
	public void setFeedback(String feedback) {
		Feedback = feedback;
	}
	
	
	public String getComplaintEndDate() {
		return ComplaintEndDate;
	}
	public void setComplaintEndDate(String complaintEndDate) {
		ComplaintEndDate = complaintEndDate;
	}

	public String getComplaintPhone() {
		return ComplaintPhone;
	}
	public void setComplaintPhone(String complaintPhone) {
		ComplaintPhone = complaintPhone;
	}
	public String getGdruntime() {
		return gdruntime;
	}
	public void setGdruntime(String gdruntime) {
		this.gdruntime = gdruntime;
	}
	public String getRaodaoT() {
		return raodaoT;
	}
	public void setRaodaoT(String raodaoT) {
		this.raodaoT = raodaoT;
	}
	public String getMianzeT() {
		return mianzeT;
	}
	public void setMianzeT(String mianzeT) {
		this.mianzeT = mianzeT;
	}
	public String getDucheT() {
		return ducheT;
	}
	public void setDucheT(String ducheT) {
		this.ducheT = ducheT;
	}
	public String getSjruntime() {
		return sjruntime;
	}
	public void setSjruntime(String sjruntime) {
		this.sjruntime = sjruntime;
	}
	public String getLatetime() {
		return latetime;
	}
	public void setLatetime(String latetime) {
		this.latetime = latetime;
	}
	public String getFromsname() {
		return fromsname;
	}
	public void setFromsname(String fromsname) {
		this.fromsname = fromsname;
	}
	public String getTosname() {
		return Tosname;
	}
	public void setTosname(String tosname) {
		Tosname = tosname;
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
	public String getActualPunishMoney() {
		return ActualPunishMoney;
	}
	public void setActualPunishMoney(String actualPunishMoney) {
		ActualPunishMoney = actualPunishMoney;
	}
	public String getActualPunishScore() {
		return ActualPunishScore;
	}
	public void setActualPunishScore(String actualPunishScore) {
		ActualPunishScore = actualPunishScore;
	}
	public String getPunishMemo() {
		return PunishMemo;
	}
	public void setPunishMemo(String punishMemo) {
		PunishMemo = punishMemo;
	}
	public String getPunishState() {
		return PunishState;
	}
	public void setPunishState(String punishState) {
		PunishState = punishState;
	}
	/**
	 * Read by getState to choose between the fixed label and the stored State.
	 */
	public String getShengsuState() {
		return shengsuState;
	}
	public void setShengsuState(String shengsuState) {
		this.shengsuState = shengsuState;
	}
	public String getShengsuUrl() {
		return shengsuUrl;
	}
	public void setShengsuUrl(String shengsuUrl) {
		this.shengsuUrl = shengsuUrl;
	}
	/**
	 * Returned as the raw string given to setAvgSpeed; no unit or number format is imposed.
	 */
	public String getAvgSpeed() {
		return avgSpeed;
	}
	public void setAvgSpeed(String avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	public String getVehcode() {
		return vehcode;
	}
	public void setVehcode(String vehcode) {
		this.vehcode = vehcode;
	}
	
	
	
	
	

}
