/*
 * Pairs a device id with the result code of an executed command. Both values default to zero.
 */
package com.galdarix.internet.smartairV1.app.bean;

public class ComandExeResult extends Base {

	private static final long serialVersionUID = 1L;
	public int devID = 0;
	public int resultCode = 0;
	
	public ComandExeResult(int devId, int resultCode)
	{
		this.devID = devId;
		this.resultCode = resultCode;
	}
}
