package com.dalmelia.apdemo.domain;

/**
 * One page of a Wi-Fi/hotspot guide pager: its number, kind, title, GIF drawable and message
 * string resource.
 */
public class CollocateWifi {

	/**
	 * GUIDE is an ordinary guide page; SET_WIFI is the page that sends the user to the system
	 * Wi-Fi settings.
	 */
	public enum PageType {
		GUIDE, SET_WIFI
	}

	private int index;
	private String pageType = PageType.GUIDE.name();
	private String titleMessage;
	private int gifResId;
	private int message;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPageType() {
		return pageType;
	}

	public void setPageType(String pageType) {
		this.pageType = pageType == null ? PageType.GUIDE.name() : pageType;
	}

	public String getTitleMessage() {
		return titleMessage;
	}

	public void setTitleMessage(String titleMessage) {
		this.titleMessage = titleMessage;
	}

	/** 0 when the page has no image. */
	public int getGifResId() {
		return gifResId;
	}

	public void setGifResId(int gifResId) {
		this.gifResId = gifResId;
	}

	/** A string resource id. */
	public int getMessage() {
		return message;
	}

	public void setMessage(int message) {
		this.message = message;
	}
}
