package com.torrorix.kd.bean;

/**
 * 遥控反馈信息(getFeedBack.aspx的一条记录)
 */
public class GoodsInfo {

	/** 反馈ID */
	private String id;
	/** 用户昵称 */
	private String title;
	/** 用户头像URL */
	private String description;
	private String price;
	private String stock;
	/** 反馈内容 */
	private String cover;
	/** 遥控更新时间(keyUpTime) */
	private String status;
	private String category;
	/** 反馈时间 */
	private String remark;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
