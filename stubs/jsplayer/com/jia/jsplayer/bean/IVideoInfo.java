// Stand-in for the JsPlayer library's IVideoInfo: what JsPlayer.setPath takes (the app's
// bean.VideoInfo implements it).
package com.jia.jsplayer.bean;

import java.io.Serializable;

public interface IVideoInfo extends Serializable {
    String getVideoTitle();

    String getVideoPath();
}
