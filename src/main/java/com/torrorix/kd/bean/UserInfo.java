package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 新产品信息(productPage.aspx的一条记录)
 */
public class UserInfo implements Serializable {

	/**
	 * The id is fixed so serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** 产品ID,也是图片的名称 */
	private int productId;
	/** 产品名称 */
	private String name;
	/** 类别,"0"标准 / "1"遥控 / "2"配件 */
	private String type;
	/** 系列 */
	private String series = "";
	/** 备注 */
	private String remark = "";

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Compare as exact text. "0", "1" and "2" are the known categories, and the default null
	 * matches none of them.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
