package com.torrorix.kd.bean;

/**
 * 排行榜用户信息
 */
public class RegionInfo {

	/** 名次 */
	private String number;
	/** 用户名 */
	private String name;
	/** 生成次数 */
	private String matCount;

	/**
	 * The rank is text, so sorting on it puts "10" before "2".
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMatCount() {
		return matCount;
	}

	public void setMatCount(String matCount) {
		this.matCount = matCount;
	}
}
