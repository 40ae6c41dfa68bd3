/*
 * Records one photo-restoration job: three int option flags, the paths of the old and new images,
 * and the moment the job was created. Every field is filled by a single init call.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;

public class OldRestore implements Serializable {
	private static final long serialVersionUID = 1L;
	private int withRestore;
	private int withScratch;
	private int withColor;
	
	private String oldPath;
	private String newPath;
	
	private long createTime;
	
	/**
	 * The argument order puts newPath before oldPath, unlike the field order; createTime is taken
	 * from the clock at call time.
	 */
	public void init(int withRestore, int withScratch, int withColor, String newPath, String oldPath) {
		this.withRestore = withRestore;
		this.withScratch = withScratch;
		this.withColor = withColor;
		this.newPath = newPath;
		this.oldPath = oldPath;
		this.createTime = System.currentTimeMillis();
	}

	public int getWithRestore() {
		return withRestore;
	}

	public int getWithScratch() {
		return withScratch;
	}
	
	public int getWithColor() {
		return withColor;
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	public long getCreateTime() {
		return createTime;
	}
}
