package com.torrorix.kd.bean;

/**
 * 遥控反馈信息(getFeedBack.aspx的一条记录)
 */
public class GoodsInfo {

	/** 反馈ID */
	private String id;
	/** 用户昵称 */
	private String nickname;
	/** 用户头像URL */
	private String avatarUrl;
	private String price;
	private String stock;
	/** 反馈内容 */
	private String content;
	/** 遥控更新时间(keyUpTime) */
	private String keyUpdateTime;
	private String category;
	/** 反馈时间 */
	private String feedbackTime;

	/**
	 * Every field here is a string that stays null until set, and nothing in this class parses or
	 * checks the values.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Kept as text, not a date; this class does no date parsing.
	 */
	public String getKeyUpdateTime() {
		return keyUpdateTime;
	}

	public void setKeyUpdateTime(String keyUpdateTime) {
		this.keyUpdateTime = keyUpdateTime;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getFeedbackTime() {
		return feedbackTime;
	}

	public void setFeedbackTime(String feedbackTime) {
		this.feedbackTime = feedbackTime;
	}
}
