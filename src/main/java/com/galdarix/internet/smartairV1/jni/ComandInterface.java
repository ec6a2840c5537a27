package com.galdarix.internet.smartairV1.jni;

import com.galdarix.internet.smartairV1.app.bean.DevStInfo;

/**
 * Receives the functions of a status report, one call per function, decoded by CommandMapping.
 * Switches arrive as booleans, wind and mode as the 0..3 index DevStInfo uses.
 */
public interface ComandInterface {

	void operSwitch(boolean onOff, DevStInfo dev);

	void setTemperature(String temp, DevStInfo dev);

	void setEnvTemperature(String temp, DevStInfo dev);

	void setWindV(int indexOfWindCmd, DevStInfo dev);

	void operTBExhaust(boolean onOff, DevStInfo dev);

	void operLRExhaust(boolean onOff, DevStInfo dev);

	void setMode(int indexOfModeCmd, DevStInfo dev);

	void operFormaldehyde(boolean onOff, DevStInfo dev);

	void operSelfClean(boolean onOff, DevStInfo dev);

	void operElecHeating(boolean onOff, DevStInfo dev);

	void operHealth(boolean onOff, DevStInfo dev);

	void operOxygen(boolean onOff, DevStInfo dev);

	void operHumidification(boolean onOff, DevStInfo dev);

	void operSwingWind(boolean onOff, DevStInfo dev);

	void setHumidification(String humidification, DevStInfo dev);

	void setStartupTime(String startUpTime, DevStInfo dev);

	void setAirQuality(int indexOfAirQualityCmd, DevStInfo dev);

	void operElecLock(boolean onOff, DevStInfo dev);

	void operMoving(boolean onOff, DevStInfo dev);
}
