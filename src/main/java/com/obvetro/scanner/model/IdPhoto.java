/*
 * Holds one ID-photo record: the original and cut-out image paths, the document type, the
 * background color index and a creation time, all set together by init.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;

public class IdPhoto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String originPath;	//证件照原图
	private String maskPath;	//证件照抠图
	private long createTime;	//创建时间
	private int type;			//证件照证件类型
	private int colorIndex;		//证件照背景颜色
	
	/**
	 * Stamps createTime from the current wall-clock millis, so a second init call replaces every
	 * field and the time.
	 */
	public void init(int type, int colorIndex, String originPath, String maskPath) {
		this.originPath = originPath;
		this.maskPath = maskPath;
		this.createTime = System.currentTimeMillis();
		this.type = type;
		this.colorIndex = colorIndex;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getOriginPath() {
		return originPath;
	}

	public String getMaskPath() {
		return maskPath;
	}
	
	public int getType() {
		return type;
	}
	
	public int getColorIndex() {
		return colorIndex;
	}
	
}
