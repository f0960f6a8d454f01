package com.torrorix.kd.bean;

/**
 * 设备系统文件信息(getSysFile.aspx的一条记录或设备上的文件列表)
 */
public class Credentials {

	/** 文件ID */
	private String username;
	/** 文件名(含扩展名,如.FIX、.TIP) */
	private String token = "";
	/** 文件版本 */
	private String password = "";

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
