/*
 * Carries one route's settings between Android components as a Parcelable: identity and creator,
 * service hours and fare, display values such as Width, Color and Alarm_Yaw, per-direction
 * mileage, times and first and last station ids, vehicle distances, and up and down station lists.
 * Instances are filled through setters or rebuilt from a Parcel by CREATOR, which calls the Parcel
 * constructor. That constructor and writeToParcel must handle the same fields in the same order,
 * because a Parcel keeps no field names and is read back strictly in sequence.
 */
package com.cymeto.gps_dispatch.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Line implements Parcelable {
	private int ID;
	private String Name;
	private int Creator;
	private boolean Air_conditioning;
	private boolean Ic_card;
	private String Start_time;
	private String End_time;
	private String Start_time_down;
	private String End_time_down;
	private float Tick_price;
	private float Alarm_Yaw;
	private float Width;
	/**
	 * Backs two accessor pairs, getLineColor/setLineColor and getColor/setColor, so a value set
	 * through either pair is returned by both.
	 */
	private int Color;
	private float OnMiles;
	private float DownMiles;
	private float Time_Up;
	private float Time_Down;
	private int BigVehicleDistance;
	private int SmallVehicleDistance;
	private int FirstStation_up;
	private int LastStation_up;
	private int LastStation_down;
	private int FirstStation_down;
	/**
	 * Both station lists stay null until set, since neither constructor assigns them directly;
	 * after unparcelling they are the ArrayLists produced by readArrayList.
	 */
	private List<Station> Station_up;
	private List<Station> Station_down;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getCreator() {
		return Creator;
	}

	public void setCreator(int creator) {
		Creator = creator;
	}

	public String getStart_time() {
		return Start_time;
	}

	public void setStart_time(String start_time) {
		Start_time = start_time;
	}

	public String getEnd_time() {
		return End_time;
	}

	public void setEnd_time(String end_time) {
		End_time = end_time;
	}

	public float getAlarm_Yaw() {
		return Alarm_Yaw;
	}

	public void setAlarm_Yaw(float alarm_Yaw) {
		Alarm_Yaw = alarm_Yaw;
	}

	public float getWidth() {
		return Width;
	}

	public void setWidth(float width) {
		Width = width;
	}

	public int getLineColor() {
		return Color;
	}

	public void setLineColor(int color) {
		Color = color;
	}

	public float getOnMiles() {
		return OnMiles;
	}

	public void setOnMiles(float onMiles) {
		OnMiles = onMiles;
	}

	public float getDownMiles() {
		return DownMiles;
	}

	public void setDownMiles(float downMiles) {
		DownMiles = downMiles;
	}

	public float getTime_Up() {
		return Time_Up;
	}

	public void setTime_Up(float time_Up) {
		Time_Up = time_Up;
	}

	public float getTime_Down() {
		return Time_Down;
	}

	public void setTime_Down(float time_Down) {
		Time_Down = time_Down;
	}

	public String getStart_time_down() {
		return Start_time_down;
	}

	public void setStart_time_down(String start_time_down) {
		Start_time_down = start_time_down;
	}

	public String getEnd_time_down() {
		return End_time_down;
	}

	public void setEnd_time_down(String end_time_down) {
		End_time_down = end_time_down;
	}

	public float getTick_price() {
		return Tick_price;
	}

	public void setTick_price(float tick_price) {
		Tick_price = tick_price;
	}

	public boolean isAir_conditioning() {
		return Air_conditioning;
	}

	public void setAir_conditioning(boolean air_conditioning) {
		Air_conditioning = air_conditioning;
	}

	public boolean isIc_card() {
		return Ic_card;
	}

	public void setIc_card(boolean ic_card) {
		Ic_card = ic_card;
	}

	public int getBigVehicleDistance() {
		return BigVehicleDistance;
	}

	public void setBigVehicleDistance(int bigVehicleDistance) {
		BigVehicleDistance = bigVehicleDistance;
	}

	public int getSmallVehicleDistance() {
		return SmallVehicleDistance;
	}

	public void setSmallVehicleDistance(int smallVehicleDistance) {
		SmallVehicleDistance = smallVehicleDistance;
	}

	public int getFirstStation_up() {
		return FirstStation_up;
	}

	public void setFirstStation_up(int firstStation_up) {
		FirstStation_up = firstStation_up;
	}

	public int getLastStation_up() {
		return LastStation_up;
	}

	public void setLastStation_up(int lastStation_up) {
		LastStation_up = lastStation_up;
	}

	public int getLastStation_down() {
		return LastStation_down;
	}

	public void setLastStation_down(int lastStation_down) {
		LastStation_down = lastStation_down;
	}

	public int getFirstStation_down() {
		return FirstStation_down;
	}

	public void setFirstStation_down(int firstStation_down) {
		FirstStation_down = firstStation_down;
	}

	public int getColor() {
		return Color;
	}

	public void setColor(int color) {
		Color = color;
	}

	public List<Station> getStation_down() {
		return Station_down;
	}

	public void setStation_down(List<Station> station_down) {
		Station_down = station_down;
	}

	public List<Station> getStation_up() {
		return Station_up;
	}

	public void setStation_up(List<Station> station_up) {
		Station_up = station_up;
	}

	/**
	 * Leaves every field at its Java default: 0, 0.0f, false, or null for strings and lists.
	 */
	public Line() {
		super();
	}

	/**
	 * Restores fields in exactly the order writeToParcel wrote them; adding, removing or
	 * reordering a field on one side only shifts every later read onto the wrong values.
	 */
	public Line(Parcel source) {
		ID = source.readInt();
		Name = source.readString();
		Creator = source.readInt();
		// Booleans travel as ints, 1 for true and 0 for false; any nonzero value reads back as
		// true.
		Air_conditioning = source.readInt() != 0;
		Ic_card = source.readInt() != 0;
		Start_time = source.readString();
		End_time = source.readString();
		Start_time_down = source.readString();
		End_time_down = source.readString();
		Tick_price = source.readFloat();
		Alarm_Yaw = source.readFloat();
		Width = source.readFloat();
		Color = source.readInt();
		OnMiles = source.readFloat();
		DownMiles = source.readFloat();
		Time_Up = source.readFloat();
		Time_Down = source.readFloat();
		BigVehicleDistance = source.readInt();
		SmallVehicleDistance = source.readInt();
		FirstStation_up = source.readInt();
		LastStation_up = source.readInt();
		LastStation_down = source.readInt();
		FirstStation_down = source.readInt();
		// Station's class loader is passed so readArrayList can resolve the element classes; the
		// up list is read first, matching the order in writeToParcel.
		Station_up = source.readArrayList(Station.class.getClassLoader());
		Station_down = source.readArrayList(Station.class.getClassLoader());
	}

	/**
	 * Zero means the parcelled contents include no file descriptors needing special handling.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the same fields in the same order the Parcel constructor reads them; flags is not
	 * consulted.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID);
		dest.writeString(Name);
		dest.writeInt(Creator);
		dest.writeInt(Air_conditioning ? 1 : 0);
		dest.writeInt(Ic_card ? 1 : 0);
		dest.writeString(Start_time);
		dest.writeString(End_time);
		dest.writeString(Start_time_down);
		dest.writeString(End_time_down);
		dest.writeFloat(Tick_price);
		dest.writeFloat(Alarm_Yaw);
		dest.writeFloat(Width);
		dest.writeInt(Color);
		dest.writeFloat(OnMiles);
		dest.writeFloat(DownMiles);
		dest.writeFloat(Time_Up);
		dest.writeFloat(Time_Down);
		dest.writeInt(BigVehicleDistance);
		dest.writeInt(SmallVehicleDistance);
		dest.writeInt(FirstStation_up);
		dest.writeInt(LastStation_up);
		dest.writeInt(LastStation_down);
		dest.writeInt(FirstStation_down);
		// writeList writes each element by its own runtime type, so the Station elements must be
		// of a kind Parcel can write; a null list is written as a -1 length, which readArrayList
		// returns as null.
		dest.writeList(Station_up);
		dest.writeList(Station_down);
	}

	/**
	 * Android looks up this public static field named CREATOR to rebuild Line objects; newArray
	 * only allocates an array of nulls of the given size.
	 */
	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {

		public Line createFromParcel(Parcel source) {
			return new Line(source);
		}

		public Line[] newArray(int size) {
			return new Line[size];
		}
	};
	

}
