package com.torrorix.kd.bean;

/**
 * 广告信息(advertpage.aspx的一条记录:标题即图片编号,副标题,链接)
 */
public class ArticleInfo {

	/** 标题,也是广告图片的编号 */
	private String title = "";
	/** 副标题,轮播时显示 */
	private String subtitle;
	/** 点击后打开的链接 */
	private String link;

	/**
	 * title starts as an empty string rather than null, unlike subtitle and link, which stay null
	 * until set.
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
