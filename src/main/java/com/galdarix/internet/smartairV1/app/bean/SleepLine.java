package com.galdarix.internet.smartairV1.app.bean;

import java.util.List;

/**
 * A sleep curve. data is "HH:MM,temp,HH:MM,temp,…" and week is "1,…,7", as the server sends
 * them; temperatures is the same curve once a screen has split it. Used as a HashMap key by
 * identity (XMLParserUtil.parserGetExecuteSleepCurveForMac puts it before setting the id).
 * The older Curve holder has the same four strings but is neither an Entity nor Serializable.
 */
public class SleepLine extends Entity {

	private static final long serialVersionUID = 1L;

	/** true for a curve from the system list, false for the user's own */
	public boolean isSystemSleepLine;
	/** true while the curve runs on the current device */
	public boolean isExecute;

	private String name;
	private String data;
	private String week;
	/** time of the active run, from get_active_info_sy */
	private String time;
	private List<Temperature> temperatures;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<Temperature> getTemperatures() {
		return temperatures;
	}

	public void setTemperatures(List<Temperature> temperatures) {
		this.temperatures = temperatures;
	}
}
