package com.torrorix.kd.bean;

/**
 * 推送消息(GetPush.aspx的一条记录)
 */
public class ResultInfo {

	/** 编号 */
	private int id;
	/** 消息内容 */
	private String content;
	/** 消息时间 */
	private String time;

	/**
	 * id reads 0 until set; content and time stay null until set.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
