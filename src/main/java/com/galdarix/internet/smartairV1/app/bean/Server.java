package com.galdarix.internet.smartairV1.app.bean;

/**
 * 服务器实体
 */
public class Server extends Entity {

	/**
	 * 服务器名称
	 */
	public String name;
	
	/**
	 * IP地址
	 */
	public String ip;

	/**
	 * 端口
	 */
	public String port;
}
