package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 遥控数据版本记录(keyverpage.aspx的一条记录)
 */
public class OrderRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 0: KeyID */
	private String orderId = "";
	/** 1: 遥控编号 */
	private String userId;
	/** 2: 数据版本 */
	private String createTime = "";
	/** 3: 标记,"1"需下载bin文件,"2"为新版本 */
	private String payTime = "";
	/** 4: 状态,"0"以红色显示 */
	private String status = "";
	/** 5: 更新时间,格式yyyy/MM/dd HH:mm:ss */
	private String shipTime;
	/** 遥控器列表中该遥控的等级 */
	private String flag;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getShipTime() {
		return shipTime;
	}

	public void setShipTime(String shipTime) {
		this.shipTime = shipTime;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
