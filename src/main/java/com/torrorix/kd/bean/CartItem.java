package com.torrorix.kd.bean;

/**
 * 应用数据项(getappData.aspx的一条记录:友情链接或首页大图)
 */
public class CartItem {

	/** 编号,也是图片kdImg/AppData/<编号>.png的名称 */
	private int id;
	/** 名称 */
	private String name;
	/** 链接 */
	private String link;
	/** 类别 */
	private int type;
	/** 备注 */
	private String remark;

	/**
	 * id and type are ints that read 0 until set; name, link and remark stay null until set.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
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
