package com.torrorix.kd.bean;

/**
 * 已配对的KD设备(数据库kd600_table_name的一行)
 */
public class ShippingInfo {

	/** 设备名称 */
	private String name;
	/** 设备MAC地址 */
	private String macAddress = "";
	/** 设备密码 */
	private String password;
	/** 其他 */
	private String other;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * macAddress starts as an empty string rather than null; name, password and other stay null
	 * until set.
	 */
	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
}
