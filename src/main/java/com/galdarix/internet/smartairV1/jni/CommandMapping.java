package com.galdarix.internet.smartairV1.jni;

import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;

/**
 * Reads the "code:value" fields of a status line (the reverse of DevStInfo.genCmdString) and hands
 * each function to a ComandInterface. Fields that are not "code:value" with a known code, such as
 * STATUS, the mac, the sn, ERROR_OK or END, are ignored.
 */
public class CommandMapping {

	/** Wind codes in the order of DevStInfo.wind (0..3). */
	private static final String[] WIND_VALUES = { "30e0W2", "30e0W3", "30e0W4", "30e0W6" };
	/** Mode codes in the order of DevStInfo.mode (0..3). */
	private static final String[] MODE_VALUES = { "30e0M1", "30e0M2", "30e0M3", "30e0M5" };
	private static final String ON = Constants.CMD_OPEN;

	private ComandInterface cmdInterface;

	public CommandMapping(ComandInterface cmdInterface) {
		this.cmdInterface = cmdInterface;
	}

	public void parseCommand(String[] fields, DevStInfo dev) {
		for (String field : fields) {
			parseCommand(field, dev);
		}
	}

	public void parseCommand(String field, DevStInfo dev) {
		if (field == null) {
			return;
		}
		String[] kv = field.split(":");
		if (kv.length != 2) {
			return;
		}
		String code = kv[0];
		String value = kv[1];
		boolean on = ON.equals(value);
		if (Constants.CMD_SWITCH.equals(code)) {
			cmdInterface.operSwitch(on, dev);
		} else if (Constants.CMD_TEMP.equals(code)) {
			cmdInterface.setTemperature(value, dev);
		} else if (Constants.CMD_WIND.equals(code)) {
			int index = indexOf(WIND_VALUES, value);
			if (index >= 0) {
				cmdInterface.setWindV(index, dev);
			}
		} else if (Constants.CMD_TBEXHAUST.equals(code)) {
			cmdInterface.operTBExhaust(on, dev);
		} else if (Constants.CMD_LREXHAUST.equals(code)) {
			cmdInterface.operLRExhaust(on, dev);
		} else if (Constants.CMD_MODE.equals(code)) {
			int index = indexOf(MODE_VALUES, value);
			if (index >= 0) {
				cmdInterface.setMode(index, dev);
			}
		} else if (Constants.CMD_FORMAL.equals(code)) {
			cmdInterface.operFormaldehyde(on, dev);
		} else if (Constants.CMD_SELFCLEAN.equals(code)) {
			cmdInterface.operSelfClean(on, dev);
		} else if (Constants.CMD_HEATING.equals(code)) {
			cmdInterface.operElecHeating(on, dev);
		} else if (Constants.CMD_HEALTH.equals(code)) {
			cmdInterface.operHealth(on, dev);
		} else if (Constants.CMD_OXYGEN.equals(code)) {
			cmdInterface.operOxygen(on, dev);
		} else if (Constants.CMD_HUMI.equals(code)) {
			cmdInterface.operHumidification(on, dev);
		} else if (Constants.CMD_ELECLOCK.equals(code)) {
			cmdInterface.operElecLock(on, dev);
		} else if (Constants.CMD_MOVING.equals(code)) {
			cmdInterface.operMoving(on, dev);
		}
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
