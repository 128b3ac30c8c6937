/*
 * Holds one node of a vehicle tree together with that vehicle's live status, position, contact,
 * terminal and video-access fields, plus tree and UI state (level, parent, child ids, expanded,
 * selected). Plain setters fill it; getChildren and setChild give access to the child list. As a
 * Parcelable it is flattened by writeToParcel and rebuilt by the Parcel constructor, which must
 * read every field in exactly the order and type it was written. A new field therefore has to be
 * added to both at the same position.
 */
package com.cymeto.gps_dispatch.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆树的节点(车辆、车组或线路, 由 id 前缀区分: 10 车辆, 117 车组, 335 线路), 也保存车辆的实时状态。
 * Parcelable, 以便放进 Intent 在界面之间传递。
 */
public class CarNode implements Parcelable {
	private int id;
	private int group_id;
	private String group_name;
	private String self_code;
	private String vehicle_code;
	private String line_id;
	private String station_id;
	private int angle;
	private int state;
	private int alarm;
	private float speed;
	/**
	 * Map position type from the AMap SDK; it may be null, which the parcel code records with a
	 * flag.
	 */
	private LatLng latLng_abc;
	private String time;
	private float oil_quantity;
	private String telephone;
	private String sim_code;
	private String terminal_code;
	private String video_ip;
	private String video_port;
	private String video_username;
	private String video_password;
	private String video_terminal;
	private String video_type;
	private String ownername;
	private String vehlen;
	private int stopTime;
	private float odometer;
	private String address;
	private String remark;
	private int level;
	/**
	 * The children list is created here, so getChildren never returns null and the Parcel
	 * constructor can read straight into it.
	 */
	private int parent;    private List<Integer> children = new ArrayList<Integer>();
	private boolean expand;
	/**
	 * expand and select hold list UI state and travel through the parcel with the rest of the
	 * data.
	 */
	private boolean select;

	/**
	 * No-argument constructor for building a node field by field; the Parcel constructor is the
	 * other way to create one.
	 */
	public CarNode() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroup_id() {
		return group_id;
	}

	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getSelf_code() {
		return self_code;
	}

	public void setSelf_code(String self_code) {
		this.self_code = self_code;
	}

	public String getVehicle_code() {
		return vehicle_code;
	}

	public void setVehicle_code(String vehicle_code) {
		this.vehicle_code = vehicle_code;
	}

	public String getLine_id() {
		return line_id;
	}

	public void setLine_id(String line_id) {
		this.line_id = line_id;
	}

	public void setStation_id(String station_id) {
		this.station_id = station_id;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getAlarm() {
		return alarm;
	}

	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public LatLng getLatLng_abc() {
		return latLng_abc;
	}

	public void setLatLng_abc(LatLng latLng_abc) {
		this.latLng_abc = latLng_abc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public float getOil_quantity() {
		return oil_quantity;
	}

	public void setOil_quantity(float oil_quantity) {
		this.oil_quantity = oil_quantity;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getSim_code() {
		return sim_code;
	}

	public void setSim_code(String sim_code) {
		this.sim_code = sim_code;
	}

	public String getTerminal_code() {
		return terminal_code;
	}

	public void setTerminal_code(String terminal_code) {
		this.terminal_code = terminal_code;
	}

	public String getVideo_ip() {
		return video_ip;
	}

	public void setVideo_ip(String video_ip) {
		this.video_ip = video_ip;
	}

	public String getVideo_port() {
		return video_port;
	}

	public void setVideo_port(String video_port) {
		this.video_port = video_port;
	}

	public String getVideo_username() {
		return video_username;
	}

	public void setVideo_username(String video_username) {
		this.video_username = video_username;
	}

	public String getVideo_password() {
		return video_password;
	}

	public void setVideo_password(String video_password) {
		this.video_password = video_password;
	}

	public String getVideo_terminal() {
		return video_terminal;
	}

	public void setVideo_terminal(String video_terminal) {
		this.video_terminal = video_terminal;
	}

	public String getVideo_type() {
		return video_type;
	}

	public void setVideo_type(String video_type) {
		this.video_type = video_type;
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

	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	public float getOdometer() {
		return odometer;
	}

	public void setOdometer(float odometer) {
		this.odometer = odometer;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}
	/**
	 * Returns the live list, not a copy; a caller that adds to or clears it changes this node.
	 */
	public List<Integer> getChildren() {
		return children;
	}

	/** 追加一个子节点 id。 */
	public void setChild(Integer child) {
		// Appends without checking for duplicates, so adding the same id twice lists it twice.
		children.add(child);
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	/**
	 * Shows a subset of fields for logging; telephone, SIM and the video login fields are left
	 * out.
	 */
	@Override
	public String toString() {
		return "CarNode{id=" + id + ", self_code=" + self_code + ", vehicle_code=" + vehicle_code + ", group_id="
				+ group_id + ", level=" + level + ", parent=" + parent + ", children=" + children + ", state=" + state
				+ ", alarm=" + alarm + ", speed=" + speed + ", latLng_abc=" + latLng_abc + ", time=" + time
				+ ", terminal_code=" + terminal_code + ", video_terminal=" + video_terminal + ", video_type=" + video_type + "}";
	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in a fixed order that the Parcel constructor mirrors; strings may be null,
	 * since writeString stores null and readString returns it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(group_id);
		dest.writeString(group_name);
		dest.writeString(self_code);
		dest.writeString(vehicle_code);
		dest.writeString(line_id);
		dest.writeString(station_id);
		dest.writeInt(angle);
		dest.writeInt(state);
		dest.writeInt(alarm);
		dest.writeFloat(speed);
		// A 1/0 flag tells the reader whether two doubles follow: a node with no position writes
		// only 0, while one at (1.5, 2.5) writes 1, then 1.5, then 2.5.
		dest.writeInt(latLng_abc == null ? 0 : 1);
		if (latLng_abc != null) {
			dest.writeDouble(latLng_abc.latitude);
			dest.writeDouble(latLng_abc.longitude);
		}
		dest.writeString(time);
		dest.writeFloat(oil_quantity);
		dest.writeString(telephone);
		dest.writeString(sim_code);
		dest.writeString(terminal_code);
		dest.writeString(video_ip);
		dest.writeString(video_port);
		dest.writeString(video_username);
		dest.writeString(video_password);
		dest.writeString(video_terminal);
		dest.writeString(video_type);
		dest.writeString(ownername);
		dest.writeString(vehlen);
		dest.writeInt(stopTime);
		dest.writeFloat(odometer);
		dest.writeString(address);
		dest.writeString(remark);
		dest.writeInt(level);
		// writeList tags each element with its type, so the reader gets Integer values back.
		dest.writeInt(parent);        dest.writeList(children);
		// Booleans go out as ints, 1 for true and 0 for false, and are read back by comparing with
		// 1.
		dest.writeInt(expand ? 1 : 0);
		dest.writeInt(select ? 1 : 0);
	}

	/**
	 * Reads in exactly writeToParcel's order; any mismatch shifts every later field and yields
	 * wrong values.
	 */
	protected CarNode(Parcel in) {
		id = in.readInt();
		group_id = in.readInt();
		group_name = in.readString();
		self_code = in.readString();
		vehicle_code = in.readString();
		line_id = in.readString();
		station_id = in.readString();
		angle = in.readInt();
		state = in.readInt();
		alarm = in.readInt();
		speed = in.readFloat();
		// The flag decides whether the two doubles are read at all. Java evaluates the arguments
		// left to right, so latitude is read before longitude, matching the write order.
		if (in.readInt() == 1) latLng_abc = new LatLng(in.readDouble(), in.readDouble());
		time = in.readString();
		oil_quantity = in.readFloat();
		telephone = in.readString();
		sim_code = in.readString();
		terminal_code = in.readString();
		video_ip = in.readString();
		video_port = in.readString();
		video_username = in.readString();
		video_password = in.readString();
		video_terminal = in.readString();
		video_type = in.readString();
		ownername = in.readString();
		vehlen = in.readString();
		stopTime = in.readInt();
		odometer = in.readFloat();
		address = in.readString();
		remark = in.readString();
		level = in.readInt();
		// readList appends into the list created at the field declaration, which is empty in a new
		// object; the class loader lets it rebuild the Integer elements.
		parent = in.readInt();        in.readList(children, Integer.class.getClassLoader());
		expand = in.readInt() == 1;
		select = in.readInt() == 1;
	}

	/**
	 * Required by Parcelable: Android calls createFromParcel to rebuild a node, for example from
	 * an Intent's extras, and newArray for arrays of nodes.
	 */
	public static final Creator<CarNode> CREATOR = new Creator<CarNode>() {
		@Override
		public CarNode createFromParcel(Parcel in) {
			return new CarNode(in);
		}

		@Override
		public CarNode[] newArray(int size) {
			return new CarNode[size];
		}
	};
}
