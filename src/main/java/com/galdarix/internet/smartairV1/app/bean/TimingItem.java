/*
 * Describes one timed task: its id, time, command, repeat and period strings, a status compared
 * against START or STOP, and the Devinfo entries it applies to. isOff reads that status, and
 * toString prints every field for logging.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.List;

public class TimingItem extends Base{
	
	private static final long serialVersionUID = 2838040344077617602L;
	
	public static final String START="START";//打开
	public static final String STOP="STOP";//关闭
	public String taskid;
	public String time;
	public String command;
	public String repeat;
	public String period;
	public String status;
	
	public List<Devinfo> devinfos;
	
	/**
	 * 
	 * 关闭的
	 * @return
	 */
	public boolean isOff() {
		// Gives true only when status equals STOP exactly, so START or any other value gives
		// false. A null status throws NullPointerException here.
		return status.equals(STOP);
	}

	

	public TimingItem() {
		super();
	}



	public TimingItem(String taskid, String time,
			String mac, String command, String repeat,
			String period, String status,List<Devinfo> devinfos) {
		super();
		this.taskid = taskid;
		this.time = time;
		this.command = command;
		this.repeat = repeat;
		this.period = period;
		this.status = status;
		this.devinfos = devinfos;
	}
	@Override
	public String toString() {
		return "TimingItem [taskid=" + taskid + ", time=" + time + ", command="
				+ command + ", repeat=" + repeat + ", period=" + period
				+ ", status=" + status + ", devinfos=" + devinfos + "]";
	}
	
	
}
