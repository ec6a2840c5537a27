/*
 * SleepLineInfo holds an error code and text along with the custom and system sleep curves.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class SleepLineInfo {

	/** 错误码 */
	public String error;
	/** 错误信息 */
	public String error_info;
	/** 用户自定义曲线数组 */
	public ArrayList<Curve> customCurves;
	/** 系统曲线数组 */
	public ArrayList<Curve> systemCurves;
}
