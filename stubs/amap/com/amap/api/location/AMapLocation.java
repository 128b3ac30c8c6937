// Stand-in for the AMap location SDK's AMapLocation: an android.location.Location with an error code (0 = success)
// and address fields. There is no address service, so the fields name the point's own grid cells: city is the point
// rounded to 0.1 degree, district to 0.01, street to 0.001, and the address is the point to 0.00001 degree.
package com.amap.api.location;

import android.location.Location;
import android.os.Parcel;

import java.util.Locale;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String city = "", district = "", street = "", address = "";

    public AMapLocation(Location location) {
        super(location);
        city = cell(1);
        district = cell(2);
        street = cell(3);
        address = cell(5);
    }

    private String cell(int digits) {
        String f = "%." + digits + "f";
        return String.format(Locale.US, "(" + f + "," + f + ")", getLatitude(), getLongitude());
    }

    void clearAddress() {
        city = district = street = address = "";
    }

    void setError(int code, String info) {
        errorCode = code;
        errorInfo = info;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(errorCode);
        dest.writeString(errorInfo);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(street);
        dest.writeString(address);
    }

    public static final Creator<AMapLocation> CREATOR = new Creator<AMapLocation>() {
        @Override
        public AMapLocation createFromParcel(Parcel in) {
            AMapLocation l = new AMapLocation(Location.CREATOR.createFromParcel(in));
            l.setError(in.readInt(), in.readString());
            l.city = in.readString();
            l.district = in.readString();
            l.street = in.readString();
            l.address = in.readString();
            return l;
        }

        @Override
        public AMapLocation[] newArray(int size) {
            return new AMapLocation[size];
        }
    };
}
