/*
 * A Result extended with one public funcId string.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class BoundDevFuncResult extends Result {

	/**
	 * 功能id字符串
	 */
	public String funcId;
}
