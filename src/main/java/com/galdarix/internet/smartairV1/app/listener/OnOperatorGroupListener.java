package com.galdarix.internet.smartairV1.app.listener;

import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;

public interface OnOperatorGroupListener {

	/**
	 * source creates a group with target。
	 */
	void createGroup(DevStInfo source,DevStInfo target);
	
	/**
	 * add dev to joinee
	 */
	void addDev2Group(Group joinee,DevStInfo dev);
	
	
	/**
	 * Counterpart of addDev2Group: takes dev out of fromGroup.
	 */
	void removeDevFromGroup(Group fromGroup,DevStInfo dev);
}
