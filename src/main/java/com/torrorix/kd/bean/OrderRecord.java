package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 遥控数据版本记录(keyverpage.aspx的一条记录)
 */
public class OrderRecord implements Serializable {

	/**
	 * The id is fixed so serialized copies stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** 0: KeyID */
	private String keyId = "";
	/** 1: 遥控编号 */
	private String keyNo;
	/** 2: 数据版本 */
	private String version = "";
	/** 3: 标记,"1"需下载bin文件,"2"为新版本 */
	private String downloadFlag = "";
	/** 4: 状态,"0"以红色显示 */
	private String status = "";
	/** 5: 更新时间,格式yyyy/MM/dd HH:mm:ss */
	private String updateTime;
	/** 遥控器列表中该遥控的等级 */
	private String grade;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyNo() {
		return keyNo;
	}

	public void setKeyNo(String keyNo) {
		this.keyNo = keyNo;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Compare as exact text. Only "1" and "2" carry a meaning, and the default "" has neither.
	 */
	public String getDownloadFlag() {
		return downloadFlag;
	}

	public void setDownloadFlag(String downloadFlag) {
		this.downloadFlag = downloadFlag;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * Stored as given. Nothing here checks the yyyy/MM/dd HH:mm:ss form, so code that parses it
	 * must cope with other text.
	 */
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}
}
