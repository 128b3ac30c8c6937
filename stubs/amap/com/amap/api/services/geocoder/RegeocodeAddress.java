// Stand-in for the AMap search SDK's RegeocodeAddress. There is no address service, so the fields name the point's
// own grid cells: province is the point rounded to 1 degree, city to 0.1, district to 0.01, and the formatted
// address is the point to 0.00001 degree, e.g. "(30.12345,120.12345)".
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class RegeocodeAddress {
    private final LatLonPoint point;

    RegeocodeAddress(LatLonPoint point) {
        this.point = point;
    }

    private String cell(int digits) {
        String f = "%." + digits + "f";
        return String.format(Locale.US, "(" + f + "," + f + ")", point.getLatitude(), point.getLongitude());
    }

    public String getFormatAddress() {
        return cell(5);
    }

    public String getProvince() {
        return cell(0);
    }

    public String getCity() {
        return cell(1);
    }

    public String getDistrict() {
        return cell(2);
    }
}
