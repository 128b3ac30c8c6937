// Stand-in for the Hikvision VMSNetSDK's RealPlayURL: a camera's live stream addresses (url1 main
// stream, url2 sub stream).
package com.hikvision.vmsnetsdk;

public class RealPlayURL {
    public String url1;
    public String url2;
}
