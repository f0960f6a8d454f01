package com.torrorix.kd.bean;

/**
 * 选择器的一项
 */
public class LabelCount {

	/** 显示的文字 */
	private String label = "";

	/**
	 * label starts as an empty string and this class has no setter, so this never returns null.
	 */
	public String getLabel() {
		return label;
	}
}
