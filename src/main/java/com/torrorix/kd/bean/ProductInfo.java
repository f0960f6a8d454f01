package com.torrorix.kd.bean;

/**
 * 生成码记录(MobileUseKey.aspx的一条记录)
 */
public class ProductInfo {

	/** KeyID */
	private int id;
	private String name;
	/** PartNo */
	private String cover;
	private String price;
	/** 系统 */
	private String description;
	/** 日期 */
	private String unit;
	private String stock;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}
}
