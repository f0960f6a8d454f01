package com.torrorix.kd.bean;

/**
 * 汽车品牌(brandpage.aspx的一条记录)
 */
public class StatusInfo {

	/** 品牌ID,也是LOGO图片的名称 */
	private int brandId;
	/** 品牌名称 */
	private String brandName;
	/** 分组字母A~Z,或"#"、"@" */
	private String letter = "";

	public int getBrandId() {
		return brandId;
	}

	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * letter starts as an empty string, which matches none of A~Z, "#" or "@", until it is set.
	 */
	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}
}
