/*
 * Serializable bundle of what a share action needs: title and its URLs, text, site, image path,
 * description and share URL. toString prints only some of these.
 */
package com.obvetro.scanner.model;

import java.io.Serializable;

public final class ShareContent implements Serializable {
	public String originTitleUrl;
	public String title;
	public String text;
	private String site;
	public String siteUrl;
	public String titleUrl;
	public String imagePath;
	public String description;
	
	public String  shareUrl;

	@Override
	public final String toString() {
		return "ShareContent [title=" + title + ", titleUrl=" + titleUrl + ", originTitleUrl=" + originTitleUrl + ", text=" + text + ", site=" + site + ", siteUrl=" + siteUrl + ", imagePath=" + imagePath + "]";
	}
}
