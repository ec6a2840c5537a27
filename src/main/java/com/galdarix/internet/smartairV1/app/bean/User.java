/*
 * Plain holder of account strings with no checks or trimming; every field starts null except
 * usertype, and the two error fields are public rather than behind getters.
 */
package com.galdarix.internet.smartairV1.app.bean;

/**
 * Account data, filled by the login and register screens or by XMLParserUtil.parseUserInfo.
 * The user name is set with setUser and read with getUserName.
 */
public class User extends Base {

	private static final long serialVersionUID = 1L;

	/** 错误码, set by parseUserInfo */
	public String error;
	/** 错误信息, set by parseUserInfo */
	public String error_info;

	private String user;
	/**
	 * The password is stored as given; nothing in this class hashes or encodes it.
	 */
	private String pass;
	private String token;
	/** "1" is a plain account; sendRegister reads it, so it is never null. */
	private String usertype = "1";
	private String masteruser;
	private String checkmessage;
	private String nickname;
	private String sex;
	private String family;
	private String province;
	private String city;
	/**
	 * document_type and document_number are separate strings, and nothing here checks that they
	 * are set together.
	 */
	private String document_type;
	private String document_number;
	private String address;
	private String zip;
	private String phone;
	/**
	 * mobile and email are the only contact fields with getters; phone, address and zip can be set
	 * but not read through this class.
	 */
	private String mobile;
	private String email;

	public String getUserName() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsertype() {
		return usertype;
	}

	/**
	 * Pass a non-null value: sendRegister relies on this field never being null, and this setter
	 * does not check.
	 */
	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getMasteruser() {
		return masteruser;
	}

	public String getCheckmessage() {
		return checkmessage;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDocument_type(String document_type) {
		this.document_type = document_type;
	}

	public void setDocument_number(String document_number) {
		this.document_number = document_number;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
