package com.torrorix.kd.bean;

/**
 * 应用数据项(getappData.aspx的一条记录:友情链接或首页大图)
 */
public class CartItem {

	/** 编号,也是图片kdImg/AppData/<编号>.png的名称 */
	private int quantity;
	/** 名称 */
	private String productName;
	/** 链接 */
	private String productImage;
	/** 类别 */
	private int type;
	/** 备注 */
	private String remark;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductImage() {
		return productImage;
	}

	public void setProductImage(String productImage) {
		this.productImage = productImage;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
