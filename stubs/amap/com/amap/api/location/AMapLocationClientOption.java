// Stand-in for the AMap location SDK's AMapLocationClientOption: mode, interval and address switch of a client.
package com.amap.api.location;

public class AMapLocationClientOption {
    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    long interval = 2000;
    boolean needAddress = true;
    long httpTimeOut = 30000;

    /** Hight_Accuracy asks the GPS and network providers, Battery_Saving the network provider only. */
    public enum AMapLocationMode {
        Battery_Saving, Hight_Accuracy
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.mode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
        return this;
    }

    @Override
    public String toString() {
        return "mode=" + mode + ", interval=" + interval + ", needAddress=" + needAddress + ", httpTimeOut=" + httpTimeOut;
    }
}
