/*
 * Holds a logged-in user's account, server connection, role flags and trip-timing settings, and
 * carries them between Android components as a Parcelable. The fields are read and written through
 * plain getters and setters, with two exceptions. setUser_id also sets the manager flag from the
 * id's decimal text. isVeh() works out the vehicle-owner role from the id and that flag rather
 * than reading its own field. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so any added, removed or reordered field needs the same change in
 * both places.
 */
package com.cymeto.gps_dispatch.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymeto.gps_dispatch.utils.C;

public class User implements Parcelable {

    /**
     * Its decimal text decides the manager flag in setUser_id and the result of isVeh().
     */
    private int user_id;
    /**
     * The string fields that start as null stay null until set; Parcel.writeString accepts null
     * and readString gives null back, so a null survives a round trip.
     */
    private String username = null;
    private String password = null;
    private String server_name = null;
    private String server_ip = null;
    private String http_address = null;
    private String tcp_ip = null;
    private String tcp_port = null;
    private String session_id;
    private String versionName = "19.11.20";
    private String last_time;
    private boolean isbus;
    /**
     * Set from the id's prefix by setUser_id and directly by setManager, so whichever of the two
     * runs last decides the value.
     */
    private boolean isManager;
    private boolean modify;
    private String unusual_info;
    private String welcome_url;
    private String use_help;
    //是否为车主身份
    private boolean isVeh;
    private int allowOvertimeSummit;
    private int allowOvertimeApprove;
    private int term_type;
    private int groupid;
    //司机手机号
    private String c_phone;
    //司机考核预约
    private int triptime_cf;
    //车主姓名
    private String driver_name = "";
    //车主密码
    private String driver_pass_word = "";
    //车主ID
    private String driver_id = "";
    //车组
    private String vehgroupid = "";
    //时间-实际里程
    private int triptime_sjlc=-1;
    //时间-发送短信
    private int triptime_fsdx=-1;
    public int getTerm_type() {
        return term_type;
    }

    public void setTerm_type(int term_type) {
        this.term_type = term_type;
    }

    public int getGroupid() {
        return groupid;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    /**
     * Leaves every field at its declared default; isManager stays false until setUser_id or
     * setManager is called.
     */
    public User() {
        super();
    }

    /**
     * Reads the values in the same order writeToParcel wrote them, one per field; a mismatch in
     * order or type would shift every later value into the wrong field. Booleans come back from
     * single bytes, so any non-zero byte means true.
     */
    protected User(Parcel in) {
        this.user_id = in.readInt();
        this.username = in.readString();
        this.password = in.readString();
        this.server_name = in.readString();
        this.server_ip = in.readString();
        this.http_address = in.readString();
        this.tcp_ip = in.readString();
        this.tcp_port = in.readString();
        this.session_id = in.readString();
        this.versionName = in.readString();
        this.last_time = in.readString();
        this.isbus = in.readByte() != 0;
        this.isManager = in.readByte() != 0;
        this.modify = in.readByte() != 0;
        this.unusual_info = in.readString();
        this.welcome_url = in.readString();
        this.use_help = in.readString();
        this.isVeh = in.readByte() != 0;
        this.allowOvertimeSummit = in.readInt();
        this.allowOvertimeApprove = in.readInt();
        this.term_type = in.readInt();
        this.groupid = in.readInt();
        this.c_phone = in.readString();
        this.triptime_cf = in.readInt();
        this.driver_name = in.readString();
        this.driver_pass_word = in.readString();
        this.driver_id = in.readString();
        this.vehgroupid = in.readString();
        this.triptime_sjlc=in.readInt();
        this.triptime_fsdx=in.readInt();
    }

    /**
     * Android uses this creator to rebuild a User from a Parcel, for example one sent in an Intent
     * extra; newArray returns an array whose slots are all null.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public boolean isModify() {
        return modify;
    }

    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public boolean isbus() {
        return isbus;
    }

    public void setIsbus(boolean isbus) {
        this.isbus = isbus;
    }

    public boolean isManager() {
        return isManager;
    }

    /**
     * Overwrites the value that setUser_id derived, so calling it after setUser_id changes both
     * isManager() and isVeh().
     */
    public void setManager(boolean manager) {
        isManager = manager;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public String getHttp_address() {
        return http_address;
    }

    public void setHttp_address(String http_address) {
        this.http_address = http_address;
    }

    public String getTcp_ip() {
        return tcp_ip;
    }

    public void setTcp_ip(String tcp_ip) {
        this.tcp_ip = tcp_ip;
    }

    public String getTcp_port() {
        return tcp_port;
    }

    public void setTcp_port(String tcp_port) {
        this.tcp_port = tcp_port;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public int getUser_id() {
        return user_id;
    }

    /**
     * The id is turned into decimal text and checked against C.CAR_FLAG: a match marks the user as
     * a non-manager, any other id marks a manager. A negative id such as -5 becomes "-5", so it
     * matches only a flag that also begins with a minus sign.
     */
    public void setUser_id(int user_id) {
        this.user_id = user_id;
        //判断此登录用户的身份是车主还是经理
        if (String.valueOf(user_id).startsWith(C.CAR_FLAG))
            this.setManager(false);
        else
            this.setManager(true);
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getLast_time() {
        return last_time;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_pass_word() {
        return driver_pass_word;
    }

    public void setDriver_pass_word(String driver_pass_word) {
        this.driver_pass_word = driver_pass_word;
    }

    public String getVehgroupid() {
        return vehgroupid;
    }

    public void setVehgroupid(String vehgroupid) {
        this.vehgroupid = vehgroupid;
    }

    public String getUnusual_info() {
        return unusual_info;
    }

    public void setUnusual_info(String unusual_info) {
        this.unusual_info = unusual_info;
    }

    public String getWelcome_url() {
        return welcome_url;
    }

    public void setWelcome_url(String welcome_url) {
        this.welcome_url = welcome_url;
    }

    public String getUse_help() {
        return use_help;
    }

    public void setUse_help(String use_help) {
        this.use_help = use_help;
    }

    /**
     * Ignores the stored isVeh field and recomputes the role from the manager flag and the id
     * prefix. Right after setUser_id it equals !isManager(). If setManager(true) is called after a
     * flagged id, it returns false. If setManager(false) is called for an unflagged id, it still
     * returns false because the prefix test fails.
     */
    public boolean isVeh() {
        return !isManager && ("" + this.getUser_id()).startsWith(C.CAR_FLAG);
    }

    /**
     * The stored value only travels through the parcel; isVeh() never reads it.
     */
    public void setIsVeh(boolean veh) {
        isVeh = veh;
    }

    public int getAllowOvertimeSummit() {
        return allowOvertimeSummit;
    }

    public void setAllowOvertimeSummit(int allowOvertimeSummit) {
        this.allowOvertimeSummit = allowOvertimeSummit;
    }

    public int getAllowOvertimeApprove() {
        return allowOvertimeApprove;
    }

    public int getTriptime_sjlc() {
        return triptime_sjlc;
    }

    public void setTriptime_sjlc(int pTriptime_sjlc) {
        triptime_sjlc = pTriptime_sjlc;
    }

    public int getTriptime_fsdx() {
        return triptime_fsdx;
    }

    public void setTriptime_fsdx(int pTriptime_fsdx) {
        triptime_fsdx = pTriptime_fsdx;
    }

    public void setAllowOvertimeApprove(int allowOvertimeApprove) {
        this.allowOvertimeApprove = allowOvertimeApprove;
    }

    public String getC_phone() {
        return c_phone;
    }

    public void setC_phone(String c_phone) {
        this.c_phone = c_phone;
    }

    public int getTriptime_cf() {
        return triptime_cf;
    }

    public void setTriptime_cf(int pTriptime_cf) {
        triptime_cf = pTriptime_cf;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.user_id);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.server_name);
        dest.writeString(this.server_ip);
        dest.writeString(this.http_address);
        dest.writeString(this.tcp_ip);
        dest.writeString(this.tcp_port);
        dest.writeString(this.session_id);
        dest.writeString(this.versionName);
        dest.writeString(this.last_time);
        dest.writeByte(this.isbus ? (byte) 1 : 0);
        dest.writeByte(this.isManager ? (byte) 1 : 0);
        dest.writeByte(this.modify ? (byte) 1 : 0);
        dest.writeString(this.unusual_info);
        dest.writeString(this.welcome_url);
        dest.writeString(this.use_help);
        dest.writeByte(this.isVeh ? (byte) 1 : 0);
        dest.writeInt(this.allowOvertimeSummit);
        dest.writeInt(this.allowOvertimeApprove);
        dest.writeInt(this.term_type);
        dest.writeInt(this.groupid);
        dest.writeString(this.c_phone);
        dest.writeInt(this.triptime_cf);
        dest.writeString(this.driver_name);
        dest.writeString(this.driver_pass_word);
        dest.writeString(this.driver_id);
        dest.writeString(this.vehgroupid);
        dest.writeInt(this.triptime_sjlc);
        dest.writeInt(this.triptime_fsdx);
    }
}
