package com.obvetro.scanner.model;

import java.io.Serializable;

/**
 * One photo-to-video result, kept in the "gifs" list file: the motion type, the source photo,
 * the downloaded video, the motion's title and when it was made.
 */
public final class Gif implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type;
	private String path;
	private String videoPath;
	private String name;
	private long createTime;

	/**
	 * Sets all fields and stamps createTime with the current time.
	 */
	public final void init(int type, String path, String videoPath, String name) {
		this.type = type;
		this.path = path;
		this.videoPath = videoPath;
		this.name = name;
		this.createTime = System.currentTimeMillis();
	}

	public final int getType() {
		return type;
	}

	public final String getPath() {
		return path;
	}

	public final String getVideoPath() {
		return videoPath;
	}

	public final String getName() {
		return name;
	}

	public final long getCreateTime() {
		return createTime;
	}
}
