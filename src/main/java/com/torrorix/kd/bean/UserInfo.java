package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 新产品信息(productPage.aspx的一条记录)
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 产品ID,也是图片的名称 */
	private int userId;
	/** 产品名称 */
	private String nickname;
	/** 类别,"0"标准 / "1"遥控 / "2"配件 */
	private String avatar;
	/** 系列 */
	private String token = "";
	/** 备注 */
	private String phone = "";

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
