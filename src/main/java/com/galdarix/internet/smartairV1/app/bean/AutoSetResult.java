/*
 * A Result that carries two Devinfo lists, cloudDevinfo and sleeplineDevinfo.
 */
package com.galdarix.internet.smartairV1.app.bean;

import java.util.ArrayList;

public class AutoSetResult extends Result {
	public ArrayList<Devinfo> cloudDevinfo;
	public ArrayList<Devinfo> sleeplineDevinfo;
}
