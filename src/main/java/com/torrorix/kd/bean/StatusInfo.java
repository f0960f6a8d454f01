package com.torrorix.kd.bean;

/**
 * 汽车品牌(brandpage.aspx的一条记录)
 */
public class StatusInfo {

	/** 品牌ID,也是LOGO图片的名称 */
	private int code;
	/** 品牌名称 */
	private String message;
	/** 分组字母A~Z,或"#"、"@" */
	private String detail = "";

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
