package com.torrorix.kd.bean;

/**
 * 设备系统文件信息(getSysFile.aspx的一条记录或设备上的文件列表)
 */
public class Credentials {

	/** 文件ID */
	private String fileId;
	/** 文件名(含扩展名,如.FIX、.TIP) */
	private String fileName = "";
	/** 文件版本 */
	private String version = "";

	/**
	 * fileId starts null, while fileName and version start as empty strings, so only fileId needs
	 * a null check before use.
	 */
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
