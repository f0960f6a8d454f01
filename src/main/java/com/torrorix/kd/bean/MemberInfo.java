package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 遥控器信息(keypage.aspx的一条记录,13个字段依次对应下列字段)
 */
public class MemberInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 0: KeyID */
	private int id;
	/** 1: PartNo(默认名称) */
	private String name;
	/** 2: KD版本,"1"正式 / "2"其他 */
	private String avatar;
	/** 3: 频率(MHz) */
	private String gender;
	/** 4: 类型 */
	private String birthday;
	/** 5: FCC ID," "表示无 */
	private String region = "";
	/** 6: 附加信息(remoteExtra) */
	private String level;
	/** 7: 使用帮助(Code Helps)," "表示无 */
	private String address = "";
	/** 8 */
	private String score;
	/** 9 */
	private String phone;
	/** 10: 等级,"0"以红色显示 */
	private String status = "";
	/** 11: 数据更新时间(keyUpdateTime) */
	private String createTime;
	/** 12: 用户定制的PartNo," "表示无 */
	private String updateTime = "";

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

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
