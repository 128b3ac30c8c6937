/*
 * Holds a title and a path fixed at construction and hands them to the player through the two
 * IVideoInfo getters.
 */
package com.cymeto.gps_dispatch.bean;

import com.jia.jsplayer.bean.IVideoInfo;

/**
 * 播放器(JsPlayer)要播放的视频: 标题和地址(本地路径或 URL)。
 */
public class VideoInfo implements IVideoInfo {
	private static final long serialVersionUID = 1L;

	private final String title;
	private final String path;

	public VideoInfo(String title, String path) {
		this.title = title;
		this.path = path;
	}

	@Override
	public String getVideoTitle() {
		return title;
	}

	@Override
	public String getVideoPath() {
		return path;
	}
}
