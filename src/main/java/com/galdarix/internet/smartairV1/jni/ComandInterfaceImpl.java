/*
 * Implements ComandInterface by writing each decoded function into the matching public field of
 * the DevStInfo it is given. After CommandMapping has parsed a status line, that object holds the
 * latest reported values. Each method overwrites one field and nothing else. Booleans and 0..3
 * indexes are stored as they come, and strings are kept unparsed. Every method dereferences dev,
 * so a null device throws NullPointerException.
 */
package com.galdarix.internet.smartairV1.jni;

import com.galdarix.internet.smartairV1.app.bean.DevStInfo;

/**
 * Stores each reported function in the DevStInfo fields, with no UI work.
 */
public class ComandInterfaceImpl implements ComandInterface {

	@Override
	public void operSwitch(boolean onOff, DevStInfo dev) {
		dev.isOn = onOff;
	}

	@Override
	public void setTemperature(String temp, DevStInfo dev) {
		dev.temperature = temp;
	}

	@Override
	public void setEnvTemperature(String temp, DevStInfo dev) {
		dev.envTemperature = temp;
	}

	@Override
	public void setWindV(int indexOfWindCmd, DevStInfo dev) {
		// The index is a position in CommandMapping's wind code table; CommandMapping calls this
		// only for a code it found.
		dev.wind = indexOfWindCmd;
	}

	@Override
	public void operTBExhaust(boolean onOff, DevStInfo dev) {
		dev.tBExhaust = onOff;
	}

	@Override
	public void operLRExhaust(boolean onOff, DevStInfo dev) {
		dev.lRExhaust = onOff;
	}

	@Override
	public void setMode(int indexOfModeCmd, DevStInfo dev) {
		// lastMode is left to the control page, which compares it with mode to tell a mode change.
		dev.mode = indexOfModeCmd;
	}

	@Override
	public void operFormaldehyde(boolean onOff, DevStInfo dev) {
		dev.formaldehyde = onOff;
	}

	@Override
	public void operSelfClean(boolean onOff, DevStInfo dev) {
		dev.selfClean = onOff;
	}

	@Override
	public void operElecHeating(boolean onOff, DevStInfo dev) {
		dev.elecHeating = onOff;
	}

	@Override
	public void operHealth(boolean onOff, DevStInfo dev) {
		dev.health = onOff;
	}

	@Override
	public void operOxygen(boolean onOff, DevStInfo dev) {
		dev.oxygen = onOff;
	}

	@Override
	public void operHumidification(boolean onOff, DevStInfo dev) {
		// The on/off state goes to humidificationSwith, while the level passed to
		// setHumidification goes to humidification.
		dev.humidificationSwith = onOff;
	}

	@Override
	public void operSwingWind(boolean onOff, DevStInfo dev) {
		dev.swingWind = onOff;
	}

	@Override
	public void setHumidification(String humidification, DevStInfo dev) {
		dev.humidification = humidification;
	}

	@Override
	public void setStartupTime(String startUpTime, DevStInfo dev) {
		// The start-up time string is stored as given, without parsing.
		dev.startUpTime = startUpTime;
	}

	@Override
	public void setAirQuality(int indexOfAirQualityCmd, DevStInfo dev) {
		// The air quality index is stored as given, with no range check here.
		dev.airQuality = indexOfAirQualityCmd;
	}

	@Override
	public void operElecLock(boolean onOff, DevStInfo dev) {
		dev.elecLock = onOff;
	}

	@Override
	public void operMoving(boolean onOff, DevStInfo dev) {
		dev.moving = onOff;
	}
}
