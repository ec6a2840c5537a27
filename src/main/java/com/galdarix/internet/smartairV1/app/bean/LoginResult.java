package com.galdarix.internet.smartairV1.app.bean;

/**
 * Answer of userauth/login, filled by XMLParserUtil.getLoginResult (ip, port and name are those of
 * the BUSSAIRCMD server) or built by hand for a local login. Stored in prefs as key_loginInfo.
 */
public class LoginResult extends RegistResult {

	private static final long serialVersionUID = 1L;

	private String familyId;
	private String server;
	private String url;

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "LoginResult [error=" + error + ", error_info=" + error_info
				+ ", session=" + session + ", num=" + num + ", province="
				+ province + ", city=" + city + ", ip=" + ip + ", port=" + port
				+ ", name=" + name + ", familyId=" + familyId + ", server="
				+ server + ", url=" + url + "]";
	}
}
