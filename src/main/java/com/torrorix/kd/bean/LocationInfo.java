package com.torrorix.kd.bean;

/**
 * 经销商信息(dealercitypage.aspx / dealerPage.aspx的一条记录)
 */
public class LocationInfo {

	/** 省份/地区 */
	private String region = "";
	/** 经销商名称 */
	private String dealerName = "";
	/** 电话 */
	private String phone = "";
	/** 街道地址 */
	private String street = "";
	/** 纬度,"0.000000"表示没有位置 */
	private String latitude = "";
	/** 经度,"0.000000"表示没有位置 */
	private String longitude = "";
	/** 备注 */
	private String remark = "";
	/** 与当前位置的距离(排序用) */
	private float distance;

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDealerName() {
		return dealerName;
	}

	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * The no-location marker is the exact text "0.000000". A text comparison against it will not
	 * match "0" or "0.0".
	 */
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

	/**
	 * distance reads 0 until set, so a record that was never measured comes first in an ascending
	 * sort.
	 */
	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}
