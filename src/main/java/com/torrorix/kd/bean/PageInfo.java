package com.torrorix.kd.bean;

/**
 * 视频信息(VideoPage.aspx的一条记录)
 */
public class PageInfo {

	/** 编号,也是图片的名称 */
	private int page;
	/** 视频名称 */
	private String pageSize;
	/** 视频URL */
	private String pageCount;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public String getPageCount() {
		return pageCount;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}
}
