package com.torrorix.kd.bean;

/**
 * 生成码记录(MobileUseKey.aspx的一条记录)
 */
public class ProductInfo {

	/** KeyID */
	private int id;
	private String name;
	/** PartNo */
	private String partNo;
	private String price;
	/** 系统 */
	private String system;
	/** 日期 */
	private String date;
	private String stock;

	/**
	 * id is an int that reads 0 until set; every other field is a string that stays null until
	 * set.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartNo() {
		return partNo;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}
}
