package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * A user's private values for one remote: the fields of the private-value record, in its order.
 */
public class OrderInfo implements Serializable {
	/**
	 * The id is fixed so serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * userId is the only string here that starts null; the other strings start as empty strings.
	 */
	private String userId;
	private String keyId = "";
	private String note = "";
	private String personalNote = "";
	/**
	 * Starts at -1 rather than 0, so a record whose status was never set can be told apart from
	 * one set to 0.
	 */
	private int userStatus = -1;
	private String content = "";
	private String feedbackTime = "";
	private String feedbackNote = "";
	private String customPartNo = "";
	private String retailPrice = "";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPersonalNote() {
		return personalNote;
	}

	public void setPersonalNote(String personalNote) {
		this.personalNote = personalNote;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setFeedbackTime(String feedbackTime) {
		this.feedbackTime = feedbackTime;
	}

	public String getFeedbackNote() {
		return feedbackNote;
	}

	public void setFeedbackNote(String feedbackNote) {
		this.feedbackNote = feedbackNote;
	}

	public String getCustomPartNo() {
		return customPartNo;
	}

	public void setCustomPartNo(String customPartNo) {
		this.customPartNo = customPartNo;
	}

	public String getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(String retailPrice) {
		this.retailPrice = retailPrice;
	}
}
