package com.torrorix.kd.bean;

/**
 * 推送消息(GetPush.aspx的一条记录)
 */
public class ResultInfo {

	/** 编号 */
	private int total;
	/** 消息内容 */
	private String nextUrl;
	/** 消息时间 */
	private String prevUrl;

	public void setTotal(int total) {
		this.total = total;
	}

	public String getNextUrl() {
		return nextUrl;
	}

	public void setNextUrl(String nextUrl) {
		this.nextUrl = nextUrl;
	}

	public String getPrevUrl() {
		return prevUrl;
	}

	public void setPrevUrl(String prevUrl) {
		this.prevUrl = prevUrl;
	}
}
