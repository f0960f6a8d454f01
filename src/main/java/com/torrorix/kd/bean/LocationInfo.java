package com.torrorix.kd.bean;

/**
 * 经销商信息(dealercitypage.aspx / dealerPage.aspx的一条记录)
 */
public class LocationInfo {

	/** 省份/地区 */
	private String address = "";
	/** 经销商名称 */
	private String city = "";
	/** 电话 */
	private String district = "";
	/** 街道地址 */
	private String street = "";
	/** 纬度,"0.000000"表示没有位置 */
	private String latitude = "";
	/** 经度,"0.000000"表示没有位置 */
	private String longitude = "";
	/** 备注 */
	private String remark = "";
	/** 与当前位置的距离(排序用) */
	private float accuracy;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
}
