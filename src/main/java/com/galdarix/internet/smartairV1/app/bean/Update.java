/*
 * Carries an app update reply: an error code and message, the app id, an integer version, the
 * download path and a forced-update flag kept as a string. toString prints every field for
 * logging.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class Update extends Entity {
	public String error;
	public String error_info;
	public String appid;//应用程序ID
	public int appversion;
	public String apppath;//更新地址
	public String ismust;//是否强制update
	@Override
	public String toString() {
		return "Update [error=" + error + ", error_info=" + error_info
				+ ", appid=" + appid + ", appversion=" + appversion
				+ ", apppath=" + apppath + ", ismust=" + ismust + "]";
	}
}
