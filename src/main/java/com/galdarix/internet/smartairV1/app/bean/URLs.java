/*
 * Collects the base addresses for outgoing requests as constants, each made by joining a scheme,
 * HOST and a trailing slash.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.io.Serializable;

/**
 * @TODO 处理所有要向外网发送请求的地址
 * 
 */
public class URLs implements Serializable {

	public final static String HTTP = "http://";
	public final static String HTTPS = "https://";
	public final static String HOST = "";
	private final static String URL_SPLITTER = "/";
	private final static String URL_UNDERLINE = "_";
	/**
	 * Both login addresses are built from HOST, so editing HOST changes the plain login address
	 * and the HTTPS login address together.
	 */
	private final static String URL_API_HOST = HTTP + HOST + URL_SPLITTER;
	public final static String LOGIN_VALIDATE_HTTP = URL_API_HOST;
	public final static String LOGIN_VALIDATE_HTTPS = HTTPS + HOST
			+ URL_SPLITTER;

}
