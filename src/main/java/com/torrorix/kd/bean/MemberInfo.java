package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 遥控器信息(keypage.aspx的一条记录,13个字段依次对应下列字段)
 */
public class MemberInfo implements Serializable {

	/**
	 * The id is fixed at 1, so serialized copies stay readable after compatible field changes.
	 * Change it only to make old copies fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/** 0: KeyID */
	private int id;
	/** 1: PartNo(默认名称) */
	private String name;
	/** 2: KD版本,"1"正式 / "2"其他 */
	private String kdVersion;
	/** 3: 频率(MHz) */
	private String frequency;
	/** 4: 类型 */
	private String type;
	/** 5: FCC ID," "表示无 */
	private String fccId = "";
	/** 6: 附加信息(remoteExtra) */
	private String remoteExtra;
	/** 7: 使用帮助(Code Helps)," "表示无 */
	private String codeHelp = "";
	/** 8 */
	private String score;
	/** 9 */
	private String phone;
	/** 10: 等级,"0"以红色显示 */
	private String grade = "";
	/** 11: 数据更新时间(keyUpdateTime) */
	private String keyUpdateTime;
	/** 12: 用户定制的PartNo," "表示无 */
	private String customPartNo = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKdVersion() {
		return kdVersion;
	}

	public void setKdVersion(String kdVersion) {
		this.kdVersion = kdVersion;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * fccId, codeHelp, grade and customPartNo start as empty strings; the other strings start
	 * null. A single space marks "none", so test for " " as well as for empty.
	 */
	public String getFccId() {
		return fccId;
	}

	public void setFccId(String fccId) {
		this.fccId = fccId;
	}

	public String getRemoteExtra() {
		return remoteExtra;
	}

	public void setRemoteExtra(String remoteExtra) {
		this.remoteExtra = remoteExtra;
	}

	public String getCodeHelp() {
		return codeHelp;
	}

	public void setCodeHelp(String codeHelp) {
		this.codeHelp = codeHelp;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Compare as exact text: only the string "0" has the red meaning, not "00" or " 0".
	 */
	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getKeyUpdateTime() {
		return keyUpdateTime;
	}

	public void setKeyUpdateTime(String keyUpdateTime) {
		this.keyUpdateTime = keyUpdateTime;
	}

	public String getCustomPartNo() {
		return customPartNo;
	}

	public void setCustomPartNo(String customPartNo) {
		this.customPartNo = customPartNo;
	}
}
