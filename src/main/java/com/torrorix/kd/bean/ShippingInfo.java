package com.torrorix.kd.bean;

/**
 * 已配对的KD设备(数据库kd600_table_name的一行)
 */
public class ShippingInfo {

	/** 设备名称 */
	private String name;
	/** 设备MAC地址 */
	private String phone = "";
	/** 设备密码 */
	private String address;
	/** 其他 */
	private String zipCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}
