package com.torrorix.kd.bean;

/**
 * 视频信息(VideoPage.aspx的一条记录)
 */
public class PageInfo {

	/** 编号,也是图片的名称 */
	private int id;
	/** 视频名称 */
	private String videoName;
	/** 视频URL */
	private String videoUrl;

	/**
	 * id reads 0 until set; videoName and videoUrl stay null until set.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
