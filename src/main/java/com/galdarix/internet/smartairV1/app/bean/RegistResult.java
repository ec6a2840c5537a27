/*
 * Holds the register answer as plain strings, all null until a parser sets them; the fields are
 * protected so LoginResult can read them directly in its toString.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * Answer of userauth/register, filled by XMLParserUtil.getRegistResult. "ERROR_OK" in error means
 * success.
 */
public class RegistResult extends Base {

	private static final long serialVersionUID = 1L;

	/**
	 * error is kept as the server's code string, and error_info is the text that goes with it.
	 */
	protected String error;
	protected String error_info;
	protected String session;
	protected String num;
	protected String province;
	protected String city;
	protected String ip;
	protected String port;
	protected String name;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError_info() {
		return error_info;
	}

	public void setError_info(String error_info) {
		this.error_info = error_info;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setName(String name) {
		this.name = name;
	}
}
